package brarinex.motionphotoeffect.Utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SQLite store of projects (tb_projeto) and their points (tb_ponto). The context is only used
 * once the database is first opened, so an Activity may ask for the store before it is attached.
 */
public class ProjectStore extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "motion.db";
    private static final int DATABASE_VERSION = 1;

    private ProjectStore(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static ProjectStore getInstance(Context context) {
        return new ProjectStore(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(Project.CREATE_TABLE);
        db.execSQL(Point.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(Point.DROP_TABLE);
        db.execSQL(Project.DROP_TABLE);
        onCreate(db);
    }

    /**
     * Returns the stored project with its fields, or null when there is none with that id. Its
     * photo, points and mask are loaded with prepare or checkReady.
     */
    public Project findProject(long id) {
        Project project = new Project(id);
        return project.reload(this) ? project : null;
    }

    public Project getProject(long id) {
        return findProject(id);
    }
}
