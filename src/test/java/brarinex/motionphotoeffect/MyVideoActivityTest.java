/*
 * Robolectric tests of the video list screen against a fake media provider. setUp registers the
 * provider under the authority media, takes the app's output folder from Utils.getOutputFolder,
 * points external storage two levels above it and adds four video rows, of which only two have a
 * file inside that folder. The tests expect those two alone to be listed, second.mp4 ahead of
 * first.mp4. They then drive a card's share, play and delete buttons, the delete going through its
 * confirmation dialog.
 */
package brarinex.motionphotoeffect;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import brarinex.motionphotoeffect.activity.MyVideoActivity;
import brarinex.motionphotoeffect.activity.VideoViewActivity;
import brarinex.motionphotoeffect.draw.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyVideoActivityTest {

    /**
     * Stands in for Android's media provider: video rows in an in-memory table, one row when the
     * URI ends in its id.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so the video helper can write rows straight into the table the provider queries.
         * It exists only after onCreate, which is why setUp registers the provider before adding
         * rows.
         */
        static SQLiteDatabase videos;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, so every new provider starts with an empty
            // table.
            videos = SQLiteDatabase.create(null);
            videos.execSQL("CREATE TABLE video(_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, _size INTEGER, duration INTEGER, date_added INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<String> path = uri.getPathSegments();
            if (path.size() == 4) {
                selection = "_id = ?";
                args = new String[]{path.get(3)};
            }
            return videos.query("video", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        /**
         * Like getType, insert and update, it changes no row and reports nothing done.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private File folder;

    /**
     * Inserts a row whose _data is the file's path. With onDisk false only the row is made, so it
     * names a file that does not exist.
     */
    private File video(long id, File dir, String name, boolean onDisk) throws IOException {
        File file = new File(dir, name);
        if (onDisk) {
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[]{0, 0, 0, 24});
            }
        }
        ContentValues row = new ContentValues();
        row.put("_id", id);
        row.put("_data", file.getPath());
        row.put("_display_name", name);
        MediaProvider.videos.insert("video", null, row);
        return file;
    }

    private MyVideoActivity open() {
        return Robolectric.buildActivity(MyVideoActivity.class).setup().get();
    }

    /**
     * Asks the adapter for a fresh item view each time, with no view to recycle, so after a
     * deletion position 0 reflects the shortened list.
     */
    private View card(MyVideoActivity activity, int position) {
        GridView grid = (GridView) activity.findViewById(R.id.list);
        return grid.getAdapter().getView(position, null, grid);
    }

    @Before
    public void setUp() throws IOException {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        folder = Utils.getOutputFolder(RuntimeEnvironment.getApplication().getString(R.string.images_folder));
        // As on a device, the public Movies folder lies in the external storage.
        ShadowEnvironment.setExternalStorageDirectory(folder.getParentFile().getParentFile().toPath());
        // Rows 1 and 3 are real files in the output folder, row 2 has no file and row 4 lies in a
        // sibling folder, so only 1 and 3 should reach the list.
        video(1, folder, "first.mp4", true);
        video(2, folder, "gone.mp4", false);
        video(3, folder, "second.mp4", true);
        video(4, new File(folder.getParentFile(), "Elsewhere"), "other.mp4", true);
    }

    @Test
    public void theExportedVideosAreListedNewestFirst() {
        MyVideoActivity activity = open();

        assertEquals(2, ((GridView) activity.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals("second", ((TextView) card(activity, 0).findViewById(R.id.textViewName)).getText().toString());
        assertEquals("first", ((TextView) card(activity, 1).findViewById(R.id.textViewName)).getText().toString());
    }

    @Test
    public void aVideoIsSharedPlayedAndDeletedAfterConfirmation() {
        MyVideoActivity activity = open();
        GridView grid = (GridView) activity.findViewById(R.id.list);
        File second = new File(folder, "second.mp4");

        card(activity, 0).findViewById(R.id.shareIcon).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, whose stream is a content URI naming the folder and
        // file rather than the file path.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://brarinex.motionphotoeffect.provider/videos/MotionPhotoEffect/second.mp4", shared.toString());

        card(activity, 0).findViewById(R.id.l1).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(second.getPath(), play.getStringExtra("videourl"));

        // Declining must keep both the file and its card. The later dialog is fetched afresh
        // because getLatestAlertDialog returns the newest one shown.
        card(activity, 0).findViewById(R.id.deleteIcon).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Editing.settle();
        assertTrue(second.exists());
        assertEquals(2, grid.getAdapter().getCount());

        card(activity, 0).findViewById(R.id.deleteIcon).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Editing.settle();
        assertFalse(second.exists());
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("first", ((TextView) card(activity, 0).findViewById(R.id.textViewName)).getText().toString());
    }
}
