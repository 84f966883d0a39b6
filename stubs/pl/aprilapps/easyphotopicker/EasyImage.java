// Stand-in for EasyImage (pl.aprilapps.easyphotopicker, not served): opens the gallery to pick one
// image and hands it back to the caller as a file of its own.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

public class EasyImage {

    public enum ImageSource {
        GALLERY, CAMERA
    }

    public interface Callbacks {
        void onImagePickerError(Exception e, ImageSource source, int type);

        void onImagesPicked(List<File> imageFiles, ImageSource source, int type);

        void onCanceled(ImageSource source, int type);
    }

    private static final int REQ_PICK_PICTURE_FROM_GALLERY = 7458;
    private static final String PREFERENCES = "pl.aprilapps.easyphotopicker";
    private static final String KEY_TYPE = "type";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The type is kept until the result comes back, and handed to the callbacks then.
     */
    public static void openGallery(Activity activity, int type) {
        preferences(activity).edit().putInt(KEY_TYPE, type).commit();
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, REQ_PICK_PICTURE_FROM_GALLERY);
    }

    /**
     * Results of other requests are left alone. A picked image is copied into the cache, so the
     * caller gets a file it may read and delete.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, Callbacks callbacks) {
        if (requestCode != REQ_PICK_PICTURE_FROM_GALLERY) {
            return;
        }
        int type = preferences(activity).getInt(KEY_TYPE, 0);
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            callbacks.onCanceled(ImageSource.GALLERY, type);
            return;
        }
        try {
            File dir = new File(activity.getCacheDir(), "EasyImage");
            dir.mkdirs();
            File file = File.createTempFile("picked", ".img", dir);
            try (InputStream in = activity.getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(file)) {
                if (in == null) {
                    throw new IOException("Cannot open " + data.getData());
                }
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            callbacks.onImagesPicked(Collections.singletonList(file), ImageSource.GALLERY, type);
        } catch (IOException | SecurityException e) {
            callbacks.onImagePickerError(e, ImageSource.GALLERY, type);
        }
    }

    /**
     * This stand-in takes no photos with the camera, so there is never such a photo to return.
     */
    public static File lastlyTakenButCanceledPhoto(Context context) {
        return null;
    }

    public static void clearConfiguration(Context context) {
        preferences(context).edit().clear().commit();
    }
}
