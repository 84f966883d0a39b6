/*
 * Keeps a project's settings in tb_projeto and its motion points in tb_ponto through a
 * ProjectStore, and passes the settings between components as a Parcelable. attach inserts the row
 * and takes its id, which save, saveChanges, reload, addPoint and prepare all use as their key, so
 * a stored id must exist before those calls. Points are scaled by getScale when written, and
 * prepare replaces the in-memory point list and mask from the database. The prepare overload
 * taking a Context also decodes the photo from path.
 */
package brarinex.motionphotoeffect.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A project: the photo, its motion points and its freeze mask, with the preview and export
 * settings. Points and mask are kept in photo coordinates; the editor works on the photo scaled
 * to 800 px on its longer side, so getScale() converts between the two.
 */
public class Project implements Parcelable {

    /**
     * mascara holds the PNG bytes written by saveChanges; it is the only nullable column, and
     * fields() never fills it.
     */
    public static String CREATE_TABLE = "CREATE TABLE tb_projeto(id INTEGER PRIMARY KEY,nome TEXT NOT NULL,caminho TEXT NOT NULL,largura INTEGER NOT NULL,altura INTEGER NOT NULL,tempo INTEGER NOT NULL,duracao INTEGER NOT NULL,resolucao INTEGER NOT NULL,mascara BLOB)";
    public static String DROP_TABLE = "DROP TABLE IF EXISTS tb_projeto";

    private long id;
    private String name;
    private String path;
    private int width;
    private int height;
    /**
     * Length of one preview cycle in ms.
     */
    private int tempo = 10000;
    /**
     * Length of the exported video in ms.
     */
    private int duration = 10000;
    /**
     * Longer side of the exported video.
     */
    private int resolution;
    private Bitmap source;
    private Bitmap bitmap;
    /**
     * Iteration works on a snapshot, so the list can change during a loop without
     * ConcurrentModificationException; prepare swaps in a new list, so lists taken earlier from
     * getItems keep the old points.
     */
    private List<Point> items = new CopyOnWriteArrayList<>();

    /**
     * Size comes from the photo, and resolution starts at its longer side, so 1200x900 gives 1200;
     * id stays 0 until attach.
     */
    public Project(String name, Bitmap source, String path) {
        this.name = name;
        this.source = source;
        this.path = path;
        this.width = source.getWidth();
        this.height = source.getHeight();
        this.resolution = Math.max(width, height);
    }

    /**
     * Only id is set here; findProject calls reload right after to fill the other fields.
     */
    Project(long id) {
        this.id = id;
    }

    /**
     * The read order must match writeToParcel; source and bitmap stay null and items stays empty
     * until prepare.
     */
    protected Project(Parcel in) {
        id = in.readLong();
        name = in.readString();
        path = in.readString();
        width = in.readInt();
        height = in.readInt();
        tempo = in.readInt();
        duration = in.readInt();
        resolution = in.readInt();
    }

    /**
     * id and mascara are left out, so save never touches the stored mask.
     */
    private ContentValues fields() {
        ContentValues values = new ContentValues();
        values.put("nome", name);
        values.put("caminho", path);
        values.put("largura", width);
        values.put("altura", height);
        values.put("tempo", tempo);
        values.put("duracao", duration);
        values.put("resolucao", resolution);
        return values;
    }

    /**
     * xInit and yInit are left out, so finishPoint never moves a stored start.
     */
    private ContentValues pointFields(Point point) {
        ContentValues values = new ContentValues();
        values.put("xFim", point.getXFim());
        values.put("yFim", point.getYFim());
        values.put("estatico", point.isFixed() ? 1 : 0);
        return values;
    }

    private String[] idArgs(long rowId) {
        return new String[]{String.valueOf(rowId)};
    }

    public void attach(ProjectStore store) {
        // SQLiteDatabase.insert returns -1 on failure, and that value then becomes the id.
        id = store.getWritableDatabase().insert("tb_projeto", null, fields());
    }

    public void save(ProjectStore store) {
        store.getWritableDatabase().update("tb_projeto", fields(), "id = ?", idArgs(id));
    }

    /**
     * Saves the fields and the freeze mask, as PNG.
     */
    public void saveChanges(ProjectStore store) {
        ContentValues values = fields();
        // With no mask, mascara is absent from values, so the stored blob is kept.
        if (bitmap != null) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // PNG is lossless, and the quality argument has no effect for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            values.put("mascara", png.toByteArray());
        }
        store.getWritableDatabase().update("tb_projeto", values, "id = ?", idArgs(id));
    }

    /**
     * Reads the stored fields back; false when the project is not stored.
     */
    public boolean reload(ProjectStore store) {
        Cursor cursor = store.getReadableDatabase().query("tb_projeto",
                new String[]{"nome", "caminho", "largura", "altura", "tempo", "duracao", "resolucao"},
                "id = ?", idArgs(id), null, null, null);
        try {
            // When no row matches, the fields stay as they were.
            if (!cursor.moveToFirst()) {
                return false;
            }
            name = cursor.getString(0);
            path = cursor.getString(1);
            width = cursor.getInt(2);
            height = cursor.getInt(3);
            tempo = cursor.getInt(4);
            duration = cursor.getInt(5);
            resolution = cursor.getInt(6);
            return true;
        } finally {
            cursor.close();
        }
    }

    /**
     * The point comes in editor coordinates and is stored in photo coordinates; its row id is set
     * on it.
     */
    public void addPoint(ProjectStore store, Point point) {
        // With a 1600x1200 photo the scale is 2, so an editor point at (100,50) ending at (150,80)
        // is stored as (200,100) ending at (300,160).
        Point stored = point.scale(getScale());
        ContentValues values = pointFields(stored);
        values.put("id_projeto", id);
        values.put("xInit", stored.getX());
        values.put("yInit", stored.getY());
        // The row id goes onto the caller's point, not the scaled copy, so finishPoint and
        // deleteSelected can later find the row.
        point.setId(store.getWritableDatabase().insert("tb_ponto", null, values));
    }

    /**
     * Stores the end and the fixed flag the point has now.
     */
    public void finishPoint(ProjectStore store, Point point) {
        // Only the end and the fixed flag are rewritten, after the same scaling addPoint uses; the
        // row is chosen by the id addPoint set.
        store.getWritableDatabase().update("tb_ponto", pointFields(point.scale(getScale())), "id = ?", idArgs(point.getId()));
    }

    public void deleteSelected(ProjectStore store, List<Point> points) {
        SQLiteDatabase db = store.getWritableDatabase();
        for (Point point : points) {
            // Each point is deleted by its own id in a separate statement.
            db.delete("tb_ponto", "id = ?", idArgs(point.getId()));
        }
    }

    /**
     * Loads the stored points and freeze mask.
     */
    public void prepare(ProjectStore store) {
        SQLiteDatabase db = store.getReadableDatabase();
        items = new CopyOnWriteArrayList<>();
        Cursor cursor = db.query("tb_ponto", new String[]{"id", "xInit", "yInit", "xFim", "yFim", "estatico"},
                "id_projeto = ?", idArgs(id), null, null, "id");
        try {
            while (cursor.moveToNext()) {
                // Fixed rows use the three-argument constructor, so their stored end is ignored
                // and end equals start. The coordinates come back in photo units and are not
                // scaled.
                Point point = cursor.getInt(5) == 1
                        ? new Point(cursor.getFloat(1), cursor.getFloat(2), true)
                        : new Point(cursor.getFloat(1), cursor.getFloat(2), cursor.getFloat(3), cursor.getFloat(4));
                point.setId(cursor.getLong(0));
                items.add(point);
            }
        } finally {
            cursor.close();
        }
        cursor = db.query("tb_projeto", new String[]{"mascara"}, "id = ?", idArgs(id), null, null, null);
        try {
            // getBlob gives null for a NULL mascara, which leaves bitmap null.
            byte[] png = cursor.moveToFirst() ? cursor.getBlob(0) : null;
            bitmap = png == null ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
        } finally {
            cursor.close();
        }
    }

    /**
     * Also decodes the photo from its saved file.
     */
    public void prepare(Context context, ProjectStore store) {
        prepare(store);
        // BitmapFactory.decodeFile returns null when the file cannot be read; checkReady relies on
        // that.
        source = BitmapFactory.decodeFile(path);
    }

    /**
     * Loads everything and tells whether the photo could be read.
     */
    public boolean checkReady(Context context, ProjectStore store) {
        prepare(context, store);
        return source != null;
    }

    /**
     * Longer side of the photo over the editor's 800 px.
     */
    public float getScale() {
        // 1600x1200 gives 2.0 and 400x300 gives 0.5. Before reload fills width and height, both
        // are 0 and the scale is 0.
        return Math.max(width, height) / 800f;
    }

    public void setSize(int size) {
        // setSize and setResolution both write the same field.
        resolution = size;
    }

    public void setScaledBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Bitmap getSource() {
        return source;
    }

    /**
     * Returns the same bitmap as getSource.
     */
    public Bitmap getSourceBitmap() {
        return source;
    }

    public List<Point> getItems() {
        return items;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getTempo() {
        return tempo;
    }

    public void setTempo(int tempo) {
        this.tempo = tempo;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getResolution() {
        return resolution;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the stored fields travel; bitmaps and points are loaded again with prepare.
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(tempo);
        dest.writeInt(duration);
        dest.writeInt(resolution);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires this CREATOR to rebuild a Project through the Parcel constructor.
     */
    public static final Creator<Project> CREATOR = new Creator<Project>() {
        @Override
        public Project createFromParcel(Parcel in) {
            return new Project(in);
        }

        @Override
        public Project[] newArray(int size) {
            return new Project[size];
        }
    };
}
