package brarinex.motionphotoeffect.draw;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.widget.Toast;

import brarinex.motionphotoeffect.R;
import brarinex.motionphotoeffect.activity.EditActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers shared by the screens: permissions, icons, photo decoding and saving, and the masking
 * that splits a frame into its moving and its still layer.
 */
public class Utils {

    private Utils() {
    }

    /**
     * Calls back at once when every permission is granted; otherwise explains why in a dialog,
     * then asks for them with the given request code.
     */
    public static void requestPermissions(final Activity activity, final String[] permissions, String title, String text, final int requestCode, EditActivity.SimpleCallback callback) {
        boolean granted = true;
        for (String permission : permissions) {
            granted &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            callback.onComplete();
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity, permissions, requestCode);
                    }
                })
                .show();
    }

    public static Drawable getIcon(Context context, int drawable, int color) {
        Drawable icon = AppCompatResources.getDrawable(context, drawable).mutate();
        icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return icon;
    }

    public static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    /**
     * The largest power of two that keeps both sides at or above the requested size.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * The clockwise rotation in degrees that the image's EXIF orientation asks for, 0 if none.
     */
    public static int getRotation(Uri uri, Context context) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Writes the photo into the app's files as PNG and returns its path.
     */
    public static String saveBitmap(Context context, Bitmap bitmap, String name) throws IOException {
        File file = new File(context.getFilesDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * The moving layer: src with the frozen mask area cleared, or a copy of src without a mask.
     * The mask is stretched over src.
     */
    public static Bitmap maskBitmap(Bitmap src, Bitmap mask, Bitmap.Config config) {
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), config);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(src, 0, 0, null);
        if (mask != null) {
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            canvas.drawBitmap(mask, null, new Rect(0, 0, src.getWidth(), src.getHeight()), paint);
        }
        return result;
    }

    /**
     * The still layer: only the frozen mask area of src, transparent elsewhere, and all
     * transparent without a mask.
     */
    public static Bitmap maskBitmapLowRes(Bitmap src, Bitmap mask, Bitmap.Config config) {
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), config);
        if (mask != null) {
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(mask, null, new Rect(0, 0, src.getWidth(), src.getHeight()), paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(src, 0, 0, paint);
        }
        return result;
    }

    /**
     * A public folder for the videos, created if missing.
     */
    public static File getOutputFolder(String name) {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), name);
        folder.mkdirs();
        return folder;
    }

    public static void showDurationLimitMessage(Activity activity) {
        Toast.makeText(activity, R.string.duration_limit, Toast.LENGTH_SHORT).show();
    }

    public static void openProfessionalVersion(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(activity.getString(R.string.my_url) + activity.getPackageName())));
    }
}
