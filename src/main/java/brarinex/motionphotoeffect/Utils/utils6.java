package brarinex.motionphotoeffect.Utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SQLite store of projects (tb_projeto) and their points (tb_ponto). The context is only used
 * once the database is first opened, so an Activity may ask for the store before it is attached.
 */
public class utils6 extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "motion.db";
    private static final int DATABASE_VERSION = 1;

    private utils6(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static utils6 getInstance(Context context) {
        return new utils6(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(utils3.CREATE_TABLE);
        db.execSQL(utils2.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(utils2.DROP_TABLE);
        db.execSQL(utils3.DROP_TABLE);
        onCreate(db);
    }

    /**
     * Returns the stored project with its fields, or null when there is none with that id. Its
     * photo, points and mask are loaded with prepare or checkReady.
     */
    public utils3 findProject(long id) {
        utils3 project = new utils3(id);
        return project.reload(this) ? project : null;
    }

    public utils3 getProject(long id) {
        return findProject(id);
    }
}
