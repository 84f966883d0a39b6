/*
 * Runs the motion-photo editor: the user picks an image (gallery through EasyImage and a UCrop
 * crop, a shared image, or a picker result), which is decoded downsampled, wrapped in a Project
 * kept in ProjectStore, and shown in a ZoomView. Each refresh renders the current Anim frame at
 * the zoom scale and lets Tools draw its overlay on it. Touches are mapped to bitmap coordinates
 * and handled according to the Tools mode: placing points, drawing point sequences, selecting
 * areas, or cutting and erasing the mask, with each finished gesture recorded in Hist.
 * ToolActionListener handles toolbar actions and AnimationFrameListener shows preview frames.
 * project, anim, canvasBitmap and projectLoaded are shared by all of these, and loadProject must
 * set anim before projectLoaded lets refreshZoomView run. Two interstitial ads are loaded in
 * onCreate; one is shown after saving and after cropping.
 */
package brarinex.motionphotoeffect.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.yalantis.ucrop.UCrop;

import brarinex.motionphotoeffect.R;
import brarinex.motionphotoeffect.Util;
import brarinex.motionphotoeffect.Utils.Point;
import brarinex.motionphotoeffect.Utils.Project;
import brarinex.motionphotoeffect.Utils.ProjectStore;
import brarinex.motionphotoeffect.draw.Anim;
import brarinex.motionphotoeffect.draw.Do;
import brarinex.motionphotoeffect.draw.Hist;
import brarinex.motionphotoeffect.draw.Tools;
import brarinex.motionphotoeffect.draw.Utils;
import brarinex.motionphotoeffect.zoomview.LupaView;
import brarinex.motionphotoeffect.zoomview.ZoomView;
import brarinex.splash.activity.SplashActivity;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

public class EditActivity extends AppCompatActivity
{

    /**
     * Null until the first onCreate. It is then overwritten by each new instance, as is
     * editactivity, which is cleared again when its instance is destroyed.
     */
    public static DisplayMetrics displayMetrics = null;
    public static EditActivity editactivity;

    static {
        // Runs once when the class loads, before any layout of this activity is inflated, so
        // AppCompat can load vector drawables from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled( true);
    }


    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP. ACTION_MOVE events that arrive while it is
     * false are consumed without effect.
     */
    private boolean touchActive = false;
    /**
     * Passed to anim.render on every refresh. It starts false.
     */
    private boolean flipped = false;

    private Anim anim;
    private Tools tools;
    /**
     * Points created during one mode-5 stroke. A fresh list replaces it on a mode-5 down that adds
     * a new point, and on up the whole list goes to history as one selection.
     */
    private List<Point> selectedPoints = new CopyOnWriteArrayList<>();
    /**
     * The last rendered frame with the tool overlay. The brush and sequence previews take their
     * width from it, so they need at least one refresh after a project loads.
     */
    private Bitmap canvasBitmap;
    /**
     * Mutable copy of the mask taken on a mode-3 or mode-6 down. It serves as the state before the
     * stroke when the bitmap step is recorded on up.
     */
    private Bitmap backupBitmap;

    /**
     * Gates refreshZoomView, touch handling and preview frames. loadProject sets it to true;
     * loadImage and releaseAnimation set it back to false.
     */
    private boolean projectLoaded = false;
    /**
     * Bitmap coordinates of the last ACTION_DOWN, which become the start of the point created
     * there.
     */
    private float startX;
    private float startY;

    private Project project;
    /**
     * Obtained when the activity object is constructed, with this activity as the argument, so it
     * exists before onCreate runs.
     */
    private ProjectStore projectStore = ProjectStore.getInstance(this);
    /**
     * Point being drawn by the current stroke. In mode 5 it is replaced each time the stroke
     * covers the sequence distance.
     */
    private Point currentPoint;
    private Hist history;

    private RelativeLayout.LayoutParams lupaParams;


    /**
     * Read by updateMenuIcons and the preview listeners, each of which checks it for null first.
     */
    private Menu menu;

    private InterstitialAd interstitialAd;
    private  ZoomView zoomView;
    private ImageView img_detail;
    private LupaView lupaView;
    RelativeLayout mainLayout;
    RelativeLayout emptyLayout;
    ImageView galleryImageView,chooseImageView;
    RelativeLayout toolbarLayout,drawerLayout;

    private HorizontalScrollView horizontalScrollView;

    private com.google.android.gms.ads.InterstitialAd mInterstitialAd;


/**
 * Output Uri of the last successful crop.
 */
private Uri imageUri;
    private ImageView ic_save,ic_preview,edit_back;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle("Motion In Photo");
        // Shared through the static field with code that has no activity reference.
        displayMetrics = this.getResources().getDisplayMetrics();
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        setContentView(R.layout.edit);

        // The AdMob interstitial starts loading here and is shown only later, after a save or a
        // crop, if it has finished loading.
        initAdmobInterstitial(this);
        loadAdmobInterstitial();

        // The second interstitial is shown from its own listener as soon as it loads.
        showFbFullAd();

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        editactivity = this;

        Do.create(this);
        drawerLayout=findViewById(R.id.drawer_layout);
        zoomView = findViewById(R.id.imageView);
        img_detail=findViewById(R.id.imageDetalhesTools);

        ic_save = findViewById(R.id.ic_save);
        ic_preview = findViewById(R.id.ic_preview);
        edit_back = findViewById(R.id.edit_back);

        emptyLayout = findViewById(R.id.sp_ext);
        mainLayout = findViewById(R.id.main_layout);
        toolbarLayout = findViewById(R.id.toolbar);

        galleryImageView=findViewById(R.id.imageee);
        chooseImageView=findViewById(R.id.chooseimg);
        horizontalScrollView=findViewById(R.id.horizontal_scroll);
        lupaView = findViewById(R.id.imageZoom);

        final Animation startAnimation = new AlphaAnimation(1.0f, 0.0f); // Change alpha from fully visible to invisible
        startAnimation.setDuration(500); // duration - half a second
        startAnimation.setInterpolator(new LinearInterpolator()); // do not alter animation rate
        startAnimation.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
        startAnimation.setRepeatMode(Animation.REVERSE); // Reverse animation at the end so the icon slowly appears and disappears
        chooseImageView.startAnimation(startAnimation); // Start animation on chooseImageView

        img_detail.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // The editor starts in the empty state. Only refreshZoomView, once a project is loaded,
        // switches to mainLayout.
        emptyLayout.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);


        projectLoaded = false;
        drawerLayout.setBackgroundColor(getResources().getColor(R.color.white));


        // The large gallery image opens the picker only while no project is loaded, while
        // chooseImageView opens it at any time. Picked files return through onActivityResult.
        galleryImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!projectLoaded){
                    EasyImage.openGallery(EditActivity.this, 0);
                }            }
        });

        chooseImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EasyImage.openGallery(EditActivity.this, 0);
            }
        });

        // The tool strip and detail image stay hidden until loadProject shows them. The magnifier
        // is shown only during touches in modes 2, 3 and 6.
        horizontalScrollView.setVisibility(View.INVISIBLE);
        img_detail.setVisibility(View.INVISIBLE);
        lupaView.setVisibility(View.INVISIBLE);
        zoomView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Hist and Tools are both obtained through getInstance, and tool events are routed back to
        // this activity through ToolActionListener.
        history = Hist.getInstance();
        tools = Tools.getInstance( EditActivity.this);
        tools.setCallback( new ToolActionListener( this));
        // Each pinch step re-renders the frame so that the overlay and brush sizes follow the new
        // zoom scale.
        zoomView.setScaleListener( new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public boolean onScale( ScaleGestureDetector detector)
            {
                refreshZoomView();
                return super.onScale( detector);
            }
        });
        zoomView.setOnTouchListener( new DrawTouchListener( this));

        // Pinch zoom starts enabled only in tool mode 7. onPreviewStopped uses the same test to
        // turn it back on.
        if ( tools.getMode() == 7)
        {
            zoomView.setZoomAtivado( true);
        }
        else
        {
            zoomView.setZoomAtivado( false);
        }

        // Asks for storage read and write access under request code 2, with ShowMainCallback as
        // the completion callback. When run, that callback shows the empty state.
        callback = new ShowMainCallback( this);
        Utils.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE }, getResources().getText( R.string.read_write).toString(), getResources().getText( R.string.permission_text).toString(), 2, callback);




        // Before leaving for SetResolutionActivity, the selection, preview and zoom are cleared so
        // that the editor is in a neutral state. The result returns under request code 100.
        ic_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tools.clearSelection();
                tools.hidePreview();

                zoomView.reset();

                Intent intent = new Intent( EditActivity.this, SetResolutionActivity.class);
                intent.putExtra( SetResolutionActivity.PROJECT_EXTRA, project);

                startActivityForResult( intent, 100);
                // Shows the interstitial right after launching the next screen, and only if it has
                // already loaded.
                showAdmobIntrestitial();

            }
        });

        // Toggles the animation preview. The selection is cleared first in both directions.
        ic_preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tools.clearSelection();
                if ( tools.isPreviewShown())
                {
                    tools.hidePreview();
                }
                else
                {
                    tools.showPreview();
                }
            }
        });

        edit_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();

            }
        });

        // A shared image is handled only on a fresh start, not when the activity is recreated from
        // saved state. It must arrive as ACTION_SEND with an image MIME type, and its Uri is read
        // from EXTRA_STREAM.
        if ( savedInstanceState == null)
        {
            Intent intent = getIntent();
            String action = intent.getAction();
            String type = intent.getType();
            if ( Intent.ACTION_SEND.equals(action) && type != null)
            {
                if ( type.startsWith("image/"))
                {
                    history.clear();
                    loadImage(intent.getParcelableExtra(Intent.EXTRA_STREAM));
                }
            }
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results are routed: the crop result goes to handleCropResult, and every
        // other OK result is offered to EasyImage, whose picked files start a crop in
        // onPhotosReturned.
        if (resultCode == RESULT_OK) {
            if (requestCode == UCrop.REQUEST_CROP) {
                handleCropResult(data);
            } else {
                EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
                    @Override
                    public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onImagesPicked(@NonNull List<File> imagesFiles, EasyImage.ImageSource source, int type) {
                        onPhotosReturned(imagesFiles);
                    }

                    @Override
                    public void onCanceled(EasyImage.ImageSource source, int type) {
                        //Cancel handling, you might wanna remove taken photo if it was canceled
                        if (source == EasyImage.ImageSource.CAMERA) {
                            File photoFile = EasyImage.lastlyTakenButCanceledPhoto(EditActivity.this);
                            if (photoFile != null) photoFile.delete();
                        }
                    }


                });
            }
        }

        // Request 100 is the save flow. When SplashActivity.ishome is set, this activity reports
        // OK to its caller and closes.
        if (requestCode == 100) {
            if (SplashActivity.ishome) {
                setResult(RESULT_OK);
                finish();
            }
        }
        // An idProjeto extra opens a stored project by id. The -1 default only applies if the
        // extra holds no long. Otherwise an OK result from request 1, the picker chooser, loads
        // the picked image.
        if (data != null) {
            if (data.hasExtra("idProjeto")) {
                history.clear();
                loadProject(projectStore.findProject(data.getLongExtra("idProjeto", -1)));
            } else if (requestCode == 1 && resultCode == RESULT_OK) {
                history.clear();
                loadImage(data.getData());
                drawerLayout.setBackgroundColor(getResources().getColor(R.color.white));

            }
        }
        // Runs after every result: if the open project can no longer be found in the store, the
        // editor is torn down to the empty state, history included.
        if (project != null && projectStore.findProject(project.getId()) == null) {
            history.clear();
            releaseAnimation();
            project = null;
            showEmptyState();
        }

        // Checked independently of the branches above, since a crop error does not arrive as
        // RESULT_OK.
        if (resultCode == UCrop.RESULT_ERROR) {
            handleCropError(data);

        }
    }
    /**
     * Only the first returned file is used. The crop output always goes to the same file name in
     * the cache directory, so each crop overwrites the previous one.
     */
    private void onPhotosReturned(List<File> returnedPhotos) {
        File file = returnedPhotos.get(0);
        Uri uri = Uri.fromFile(file);
        UCrop uCrop = UCrop.of(uri, Uri.fromFile(new File(getCacheDir(), Util.CROPPED_IMAGE_NAME)));

        uCrop = basisConfig(uCrop);
        uCrop = advancedConfig(uCrop);
        uCrop.start(this);

    }
    /**
     * Keeps the source aspect ratio and caps the cropped result at 1440 by 1440 pixels, which also
     * limits the size that loadImage later decodes.
     */
    private UCrop basisConfig(@NonNull UCrop uCrop) {

        uCrop = uCrop.useSourceImageAspectRatio();
        uCrop = uCrop.withMaxResultSize(1440, 1440);
        return uCrop;
    }

    /**
     * Sets JPEG compression for the cropped image.
     *
     * @param uCrop - ucrop builder instance
     * @return - ucrop builder instance
     */
    private UCrop advancedConfig(@NonNull UCrop uCrop) {
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        return uCrop.withOptions(options);
    }
    /**
     * A missing output Uri is ignored. Otherwise the cropped image becomes the new project, and
     * then the interstitial is shown if it is ready.
     */
    private void handleCropResult(@NonNull Intent result) {
        final Uri resultUri = UCrop.getOutput(result);
        if (resultUri != null) {
            Log.e("Image Uri",":===="+resultUri);

            imageUri=resultUri;
            loadImage(imageUri);
            showAdmobIntrestitial();

        }
    }
    private void handleCropError(@NonNull Intent result) {
        // Only logs the crop error message. The editor state is left unchanged.
        Log.i("Photos to Collage", UCrop.getError(result).getMessage());
    }


    @Override
    protected void onDestroy()
    {
        // Releases EasyImage's stored configuration and the second interstitial.
        EasyImage.clearConfiguration(this);
        interstitialAd.destroy();
        // The static reference is cleared only if it still points to this instance, so a newer
        // instance that already replaced it keeps its reference.
        if (editactivity == this) {
            editactivity = null;
        }
        super.onDestroy();

    }

    /**
     * NewApi is suppressed because RelativeLayout.LayoutParams.removeRule is used.
     */
    @SuppressLint("NewApi")
    private void adjustLupaPosition( float x, float y)
    {
        // Moves the magnifier to the side away from the finger. x and y are raw view coordinates.
        // For example, with a 1080 px wide zoomView and a 300 px magnifier, pad is 150. A touch
        // with x above 630 near the top moves it to the start side, and one with x below 450 moves
        // it to the end side.
        int pad = lupaView.getWidth()/2;
        if ( x > zoomView.getWidth() - lupaView.getWidth() - pad && y < zoomView.getY() + lupaView.getHeight() + pad)
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lupaView.getLayoutParams();
            params.removeRule( RelativeLayout.ALIGN_PARENT_END);
            params.addRule( RelativeLayout.ALIGN_PARENT_START);
            lupaView.setLayoutParams( params);

        }
        if ( x < lupaView.getWidth() + pad && y < zoomView.getY() + lupaView.getHeight() + pad)
        {
            lupaParams = (RelativeLayout.LayoutParams) lupaView.getLayoutParams();
            lupaParams.removeRule( RelativeLayout.ALIGN_PARENT_START);
            lupaParams.addRule( RelativeLayout.ALIGN_PARENT_END);
            lupaView.setLayoutParams( lupaParams);

        }
    }

    /**
     * The mask from Tools is at editing size and is stored scaled by project.getScale(). For
     * example, a scale of 0.5 turns a 2000x1000 mask into 1000x500. A null mask is skipped.
     */
    private void applyScaledBitmap( Bitmap bitmap)
    {
        if ( bitmap != null)
        {
            project.setScaledBitmap( Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * project.getScale()), Math.round(bitmap.getHeight() * project.getScale()), true));
            // Saving runs off the UI thread in BackgroundApplyTask after the scaled bitmap is set.
            new BackgroundApplyTask( this).execute();
        }
    }

    /**
     * Save and preview stay visible only while a project is open, and their icons are tinted
     * white.
     */
    private void updateMenuIcons( Menu menu)
    {
        if ( menu != null)
        {
            MenuItem item = menu.findItem( R.id.action_save);
            item.setIcon(Utils.getIcon( this, R.drawable.btn_save, Color.WHITE));
            item.setVisible(project != null);
            item = menu.findItem( R.id.action_preview);
            item.setIcon(Utils.getIcon( this, R.drawable.play, Color.WHITE));
            item.setVisible(project != null);

        }
    }

    private void loadProject( Project project)
    {
        // The previous animation is stopped and the tools are reset before anything else, even if
        // the new project then turns out not to be ready.
        releaseAnimation();
        // A project with no source that is not yet ready is only prepared here and is not
        // displayed by this call.
        if ( project.getSource() == null && !project.checkReady( this, projectStore))
        {
            project.prepare(projectStore);
            return;
        }

        img_detail.setClickable(false);

        this.project = project;
        projectLoaded = true;
        tools.setToolsEnabled(true);

        if (project.getBitmap() != null)
        {
            // Inverse of applyScaledBitmap: the stored bitmap is scaled by 1/scale for editing.
            // For example, a scale of 0.5 turns a 1000x500 bitmap into 2000x1000.
            tools.setMaskBitmap(Bitmap.createScaledBitmap(project.getBitmap(), Math.round(project.getBitmap().getWidth() * (1.0f / project.getScale())), Math.round(project.getBitmap().getHeight() * (1.0f / project.getScale())), true));
        }

        horizontalScrollView.setVisibility(View.VISIBLE);
        img_detail.setVisibility(View.VISIBLE);
        updateMenuIcons(menu);

        // anim must be set before refreshZoomView runs, because projectLoaded is already true and
        // the refresh renders through anim.
        anim = Anim.obtain( this.project);
        anim.setFrameListener( new AnimationFrameListener( this));
        refreshZoomView();

    }

    /**
     * Hides the editor and shows the picker layout. Project and animation state are left as they
     * are.
     */
    private void showEmptyState()
    {
        emptyLayout.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);

        img_detail.setClickable(true);

    }

    /**
     * The preview is hidden only if an animation existed. The tool and zoom reset runs in every
     * case. The anim field itself keeps its old value.
     */
    private void releaseAnimation()
    {
        if ( anim != null)
        {
            anim.stop( this);
            tools.hidePreview();
        }
        projectLoaded = false;
        tools.initViews();
        tools.setToolsEnabled(false);
        zoomView.reset();
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, and the second decodes a
     * downsampled bitmap.
     */
    public void loadImage( Uri imageUri)
    {

        projectLoaded = false;

        history.clear();
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        try
        {
            InputStream inputStream =  getContentResolver().openInputStream(imageUri);
            BitmapFactory.decodeStream(inputStream, null, opt);
            inputStream.close();

            // size is the longer side, capped at SetResolutionActivity.MAX_RESOLUTION. For
            // example, a 4000x3000 image gives 4000, which is lowered to the cap if the cap is
            // smaller. Both dimensions passed to calculateSampleSize use this one value.
            int size;
            if (opt.outWidth > opt.outHeight) {
                size = opt.outWidth;
            } else {
                size = opt.outHeight;
            }
            if (size > SetResolutionActivity.MAX_RESOLUTION) {
                size = SetResolutionActivity.MAX_RESOLUTION;
            }
            opt.inSampleSize = Utils.calculateSampleSize(opt, size, size);
            opt.inJustDecodeBounds = false;
            // Full ARGB with no dithering or density scaling, so the pixel size depends only on
            // inSampleSize.
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opt.inDither = false;
            opt.inScaled = false;
            try
            {
                // The stream is opened again because the bounds pass has already consumed the
                // first one.
                inputStream = getContentResolver().openInputStream(imageUri);
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, opt);
                inputStream.close();
                // The title is the project-name string plus a random number from 0 to 999999, and
                // it also names the saved file.
                String title = getResources().getString(R.string.project_name) + "_" + ( int)( Math.random() * 1000000);
                int rotation = Utils.getRotation( imageUri, this);
                // Only a positive rotation from Utils.getRotation is applied, by creating a
                // rotated copy of the bitmap.
                if ( rotation > 0)
                {
                    Matrix matrix = new Matrix();
                    matrix.setRotate(rotation);
                    bitmap = Bitmap.createBitmap( bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
                // The project gets a mutable copy of the bitmap, along with the result of saving
                // that bitmap under the title.
                Project project = new Project( title, bitmap.copy( Bitmap.Config.ARGB_8888, true), Utils.saveBitmap( this, bitmap, title));
                project.setSize( size);
                project.attach( projectStore);
                loadProject( project);

            }
            catch ( Exception e)
            {
                // Any failure in decoding, rotating or creating the project shows the same
                // load-failure toast as a failure to open the image.
                Toast.makeText( this, getResources().getText(R.string.load_image_fail), Toast.LENGTH_SHORT).show();
            }
        }
        catch ( Exception e)
        {
            Toast.makeText( this, getResources().getText(R.string.load_image_fail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Renders the current frame at the zoom scale, has Tools draw its overlay onto it, and feeds
     * the magnifier in modes 2, 3 and 6. The zoomView then shows that result. Nothing happens
     * while no project is loaded.
     */
    public void refreshZoomView()
    {
        if ( projectLoaded)
        {
            emptyLayout.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);

            canvasBitmap = anim.render(flipped, zoomView.getZoomScale());
            tools.drawOverlay(canvasBitmap, zoomView.getZoomScale());
            if (tools.getMode() == 3 || tools.getMode() == 6 || tools.getMode() == 2)
            {
                lupaView.updateBitmap(canvasBitmap, zoomView.getZoomScale());
            }
            zoomView.setImageBitmap(canvasBitmap);
            zoomView.invalidate();

        }
    }

    @Override
    public void onBackPressed()
    {
        finish();
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig)
    {
        super.onConfigurationChanged( newConfig);
    }

    @Override
    public void onLowMemory()
    {
        // Requests a garbage collection before passing the low-memory callback on.
        Runtime.getRuntime().gc();
        super.onLowMemory();
    }

    @Override
    public boolean onMenuOpened( int featureId, Menu menu)
    {
        return super.onMenuOpened( featureId, menu);
    }

    @Override
    protected void onNewIntent( Intent intent)
    {
        super.onNewIntent( intent);
        Toast.makeText(this,"NEW INTENT",Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPause()
    {
        // Hides the preview whenever the activity leaves the foreground.
        tools.hidePreview();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults);
        if ( requestCode == 2)
        {
            int length = grantResults.length;
            for ( int i = 0; i < length && grantResults[i] == PackageManager.PERMISSION_GRANTED; i++)
            {
            }
        }


    }

    @Override
    protected void onSaveInstanceState( Bundle outState)
    {
        super.onSaveInstanceState( outState);
    }


    /**
     * Receives toolbar events from Tools and applies them to the zoom state, the animation and the
     * project.
     */
    class ToolActionListener implements Tools.ToolListener
    {
        final EditActivity activity;

        ToolActionListener( EditActivity mainActivity)
        {
            this.activity = mainActivity;
        }
        @Override
        public void onBrushChanged(int mode, Bitmap preview)
        {
            if ( preview != null)
            {

                // Centers the brush preview on a transparent canvas the size of the last frame,
                // drawn at the mask alpha. For example, a 1000x800 frame and a 200x200 preview put
                // it at (400, 300).
                Bitmap drawPreview = Bitmap.createBitmap(canvasBitmap.getWidth(), canvasBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(drawPreview);
                float x = (drawPreview.getWidth() / 2.0f) - (preview.getWidth() / 2.0f);
                float y = (drawPreview.getHeight() / 2.0f) - (preview.getHeight() / 2.0f);
                Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG);
                paint.setFilterBitmap(true);
                paint.setAlpha(Tools.getMaskAlpha());
                canvas.drawBitmap(preview, x, y, paint);
                Log.e("Se Image ","33333====="+preview);
                img_detail.setImageBitmap(drawPreview);

                // Clear the preview after one second
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        img_detail.setImageBitmap(null);
                    }
                }, 1000);

            }
        }

        @Override
        public void onSequenceChanged(int size, Bitmap preview)
        {
            if ( preview != null)
            {

                // Draws a 50 px strip. Integer division centers the preview horizontally, and the
                // preview starts at the vertical middle. For example, with width 1000 and preview
                // 120, xRoot is 440 and yRoot is 25.
                Bitmap drawP = Bitmap.createBitmap(canvasBitmap.getWidth(),50, Bitmap.Config.ARGB_8888);
                Canvas canva = new Canvas(drawP);
                canva.drawColor( Color.argb( Tools.getMaskAlpha(), 0, 0, 0));

                float xRoot = (drawP.getWidth() / 2) - (preview.getWidth() / 2);
                float yRoot = (drawP.getHeight() / 2);
                canva.drawBitmap(preview, xRoot, yRoot, null);


                Log.e("Se Image ","1111====="+preview);
                img_detail.setImageBitmap(drawP);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        img_detail.setImageBitmap(null);
                    }
                }, 1000);
            }
            else
            {
                // A null preview leaves the detail image alone and only turns zoom off and
                // refreshes.
                zoomView.setZoomAtivado( false);
                refreshZoomView();
            }
        }

        /**
         * Called while the speed control is dragged. Only the running animation changes, and
         * nothing is persisted.
         */
        @Override
        public void onSpeedChanged(int value)
        {
            anim.setDuration(value);
        }

        /**
         * On release, the tempo is also stored in the project and saved.
         */
        @Override
        public void onSpeedReleased(int value)
        {
            anim.setDuration(value);
            project.setTempo(value);
            project.saveChanges(projectStore);
        }

        @Override
        public void onDeleteSelected()
        {
            // Deletion and the history step happen only when something is selected. The delete
            // button is hidden and the menu updated in every case.
            List<Point> temp = anim.getSelected();
            if ( temp != null && !temp.isEmpty())
            {
                project.deleteSelected( activity.projectStore, temp);
                anim.refreshSelection();
                history.addSelection(temp, false);
            }
            tools.setDeleteVisible(false);
            zoomView.setZoomAtivado( false);
            refreshZoomView();
            updateMenuIcons( menu);
        }

        /**
         * Each tool selection turns pinch zoom off and refreshes, so the overlay reflects the
         * newly chosen tool.
         */
        @Override
        public void onMaskSelected()
        {
            zoomView.setZoomAtivado( false);
            refreshZoomView();
        }

        @Override
        public void onEraseSelected()
        {
            zoomView.setZoomAtivado( false);
            refreshZoomView();
        }

        @Override
        public void onSelectSelected()
        {
            zoomView.setZoomAtivado( false);
            refreshZoomView();
        }

        @Override
        public void onStabilizeSelected(){
            zoomView.setZoomAtivado( false);
            refreshZoomView();
        }

        /**
         * The only tool action that turns pinch zoom on.
         */
        @Override
        public void onZoomSelected()
        {
            zoomView.setZoomAtivado( true);
            refreshZoomView();
        }

        @Override
        public void onPreviewStopped()
        {
            // Restores pinch zoom if the zoom tool is active, stops the animation and puts the
            // play icon back. The refresh replaces the last preview frame with the editing view.
            if ( tools.getMode() == 7)
            {
                zoomView.setZoomAtivado( true);
            }
            if ( anim != null)
            {
                anim.stop( activity);
            }
            if ( menu != null)
            {
                menu.findItem( R.id.action_preview).setIcon(Utils.getIcon( activity, R.drawable.play, Color.WHITE));
            }
            refreshZoomView();
        }

        @Override
        public void onMotionSelected()
        {
            zoomView.setZoomAtivado( false);
            refreshZoomView();
        }

        @Override
        public void onSequenceSelected()
        {
            zoomView.setZoomAtivado( false);
            refreshZoomView();
        }

        @Override
        public void onPreviewStarted()
        {
            // Resets the zoom and disables pinch zoom while the animation plays. The project is
            // reloaded from the store so that the animation and tempo use its saved state.
            zoomView.reset();
            if ( tools.getMode() == 7)
            {
                zoomView.setZoomAtivado( false);
            }
            project.reload(projectStore);
            tools.setTempo(project.getTempo());
            anim.setDuration(project.getTempo());
            anim.startAnimation();
            if ( menu != null)
            {
                menu.findItem( R.id.action_preview).setIcon(Utils.getIcon( activity, R.drawable.pause, Color.WHITE));
            }
        }
    }

    /**
     * Shows animation frames in zoomView while a project is loaded and the preview is on.
     * Otherwise frames are dropped, and the editing view from refreshZoomView stays on screen.
     */
    class AnimationFrameListener implements Anim.FrameCallback
    {
        final EditActivity act;

        AnimationFrameListener( EditActivity a)
        {
            this.act = a;
        }

        @Override
        public void onFrame(Bitmap frame)
        {
            if ( projectLoaded)
            {
                if ( tools.isPreviewShown())
                {
                    Log.e("Se Image ","77777====="+frame);
                    zoomView.setImageBitmap( frame);
                }

            }
        }
    }

    /**
     * One-method completion hook passed to permission requests.
     */
    public interface SimpleCallback
    {
        void onComplete();
    }
    /**
     * Opens the system image picker for internal media through a chooser, under request code 1,
     * and only if some activity can handle the pick intent.
     */
    class PickImageCallback implements SimpleCallback
    {
        EditActivity context;

        @Override
        public void onComplete()
        {
            Intent iPick = new Intent( Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            iPick.setType("image/*");
            if ( iPick.resolveActivity( context.getPackageManager()) != null)
            {
                Intent intentC = Intent.createChooser( iPick, context.getResources().getString(R.string.select_image));
                context.startActivityForResult( intentC, 1);
            }

        }
    }
    private SimpleCallback callback;
    /**
     * Completion callback passed with the permission request in onCreate. It returns the editor to
     * the empty state.
     */
    class ShowMainCallback implements SimpleCallback
    {
        final EditActivity activity;

        ShowMainCallback( EditActivity ac)
        {
            this.activity = ac;
        }
        @Override
        public void onComplete(){
            activity.showEmptyState();
        }
    }
    /**
     * Turns touches on zoomView into edits for the current tool mode. Events are consumed only
     * while a project is loaded and no preview is playing.
     */
    class DrawTouchListener implements View.OnTouchListener
    {
        final EditActivity activity;

        DrawTouchListener( EditActivity a)
        {
            activity = a;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if ( projectLoaded)
            {
                Rect bounding = zoomView.getDrawable().getBounds();
                int xOffset = ( zoomView.getWidth() - bounding.right) / 2;
                int yOffset = ( zoomView.getHeight() - bounding.bottom) / 2;

                if ( !tools.isPreviewShown())
                {
                    int actionIndex = event.getActionIndex();
                    float coords[] = { event.getX( actionIndex), event.getY( actionIndex)};

                    // Map the touch point from view coordinates to bitmap coordinates
                    Matrix transform = new Matrix();
                    // Inverting the image matrix and adding the scroll offset maps the touch from
                    // view coordinates to bitmap coordinates, so edits stay correct at any zoom
                    // and pan.
                    zoomView.getImageMatrix().invert( transform);
                    transform.postTranslate( zoomView.getScrollX(), zoomView.getScrollY());
                    transform.mapPoints( coords);

                    float x = coords[0];
                    float y = coords[1];
                    // The finger's current position as a Point. Mode 2 uses it as the overlay
                    // while dragging and adds it on up, and modes 4 and 5 compare against it.
                    Point activePoint = new Point( x, y, true);

                    tools.setSpeedPanelVisible(false);
                    tools.setMaskPanelVisible(false);

                    Paint mPaint = new Paint( Paint.ANTI_ALIAS_FLAG);
                    mPaint.setStyle( Paint.Style.FILL);
                    mPaint.setFilterBitmap( true);
                    mPaint.setColor( Color.RED);
                    mPaint.setMaskFilter( tools.getBlurFilter( zoomView.getZoomScale()));

                    // getAction is compared unmasked, so pointer-down and pointer-up events of
                    // extra fingers match none of these branches and fall through to return false.
                    if ( event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        touchActive = true;
                        startX = x;
                        startY = y;
                        currentPoint = new Point( startX, startY, true);
                        switch (tools.getMode())
                        {
                            // Starts a point at the finger, unless anim already contains an equal
                            // point. Move and up then set its end position.
                            case 1:
                                currentPoint = new Point( startX, startY, false);
                                if ( !anim.contains( currentPoint))
                                {
                                    project.addPoint( activity.projectStore, currentPoint);
                                    anim.addLayer( currentPoint);
                                }
                                break;

                            case 2:
                                adjustLupaPosition( event.getX(), event.getY());
                                refreshZoomView();
                                lupaView.setCenter( x, y);
                                lupaView.setVisibility( View.VISIBLE);
                                anim.setOverlay( activePoint);
                                break;

                            // Starts a sequence stroke. The stroke list is reset only when the
                            // first point is new.
                            case 5:
                                currentPoint = new Point( startX, startY, false);
                                if ( !anim.contains( currentPoint))
                                {
                                    project.addPoint( activity.projectStore, currentPoint);
                                    anim.addLayer( currentPoint);
                                    selectedPoints = new CopyOnWriteArrayList<>();
                                    selectedPoints.add( currentPoint);
                                }
                                break;

                            case 4:
                                tools.clearSelection();
                                break;

                            // A copy of the mask is saved before the first cut so that history can
                            // restore the state before the stroke.
                            case 6:
                                adjustLupaPosition(event.getX(), event.getY());
                                tools.setBrushVisible(true);
                                backupBitmap = Tools.getMaskBitmap();
                                if (backupBitmap != null) {
                                    backupBitmap = backupBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                }
                                tools.cutAt(startX, startY, zoomView.getZoomScale());
                                refreshZoomView();
                                lupaView.setCenter(x, y);
                                lupaView.setVisibility(View.VISIBLE);
                                break;

                            case 3:
                                adjustLupaPosition( event.getX(), event.getY());
                                tools.setBrushVisible(true);
                                backupBitmap = Tools.getMaskBitmap();
                                if ( backupBitmap != null)
                                {
                                    backupBitmap = backupBitmap.copy( Bitmap.Config.ARGB_8888, true);
                                }
                                tools.eraseAt(startX, startY, zoomView.getZoomScale());
                                refreshZoomView();
                                lupaView.setCenter( x, y);
                                lupaView.setVisibility( View.VISIBLE);
                                break;
                        }
                        // Every down ends with a refresh, including modes whose case has already
                        // refreshed.
                        refreshZoomView();
                        return true;
                    }
                    if ( event.getAction() == MotionEvent.ACTION_MOVE)
                    {
                        if ( !touchActive)
                        {
                            return true;
                        }

                        switch (tools.getMode())
                        {
                            case 1:
                                currentPoint.setEndPosition(x, y);
                                break;

                            case 2:
                                adjustLupaPosition( event.getX(), event.getY());
                                refreshZoomView();
                                lupaView.setCenter( x, y);
                                anim.setOverlay( activePoint);
                                break;

                            case 6:
                                adjustLupaPosition(event.getX(), event.getY());
                                tools.cutAt(x, y, zoomView.getZoomScale());
                                refreshZoomView();
                                lupaView.setCenter(x, y);
                                break;

                            case 3:
                                adjustLupaPosition( event.getX(), event.getY());
                                tools.eraseAt(x, y, zoomView.getZoomScale());
                                refreshZoomView();
                                lupaView.setCenter( x, y);
                                break;

                            case 4:
                                // The selection rectangle runs from the down point to the finger,
                                // with 1/zoom passed as a scale. The delete button follows whether
                                // anim has any selected point.
                                tools.selectArea( currentPoint, activePoint, 1 / zoomView.getZoomScale());
                                if (!anim.hasSelected()) {
                                    tools.setDeleteVisible(false);
                                }else{
                                    tools.setDeleteVisible(true);
                                }
                                break;

                            case 5:
                                currentPoint.setEndPosition(x, y);
                                // Once the distance from currentPoint to the finger reaches the
                                // sequence size divided by the zoom, that point is finished and a
                                // new one starts at the finger. For example, a size of 60 at zoom
                                // 2 starts a point every 30 bitmap pixels.
                                if ( currentPoint.distanceTo( activePoint) >= tools.getSequenceSize() / zoomView.getZoomScale())
                                {
                                    project.finishPoint(activity.projectStore, currentPoint);
                                    currentPoint = new Point(x, y, false);
                                    project.addPoint(activity.projectStore, currentPoint);
                                    anim.addLayer(currentPoint);
                                    selectedPoints.add(currentPoint);
                                }
                                break;


                        }
                        refreshZoomView();
                        return true;
                    }
                    if ( event.getAction() == MotionEvent.ACTION_UP) {
                        // Ending the stroke hides the magnifier in every mode, before the
                        // mode-specific commit.
                        touchActive = false;
                        lupaView.setVisibility( View.INVISIBLE);
                        switch (tools.getMode())
                        {
                            case 1:
                                currentPoint.setEndPosition(x, y);
                                project.finishPoint(activity.projectStore, currentPoint);
                                history.addStep(currentPoint, true);
                                break;

                            case 2:
                                // The overlay point placed by dragging is committed only on
                                // release and recorded as one history step.
                                project.addPoint(activity.projectStore, activePoint);
                                anim.addLayer(activePoint);
                                history.addStep(activePoint, true);
                                anim.setOverlay(null);
                                break;

                            case 6:
                                tools.setBrushVisible(false);
                                // The edited mask is saved scaled, and the before-and-after pair
                                // is added to history. In mode 6 an exception from history is
                                // swallowed, so the cut stays without an undo step.
                                Bitmap temp = Tools.getMaskBitmap();
                                applyScaledBitmap( temp);
                                try {
                                    history.addBitmapStep( backupBitmap, temp, false);
                                } catch (Exception e) {
                                }
                                break;

                            case 3:
                                tools.setBrushVisible(false);
                                temp = Tools.getMaskBitmap();
                                applyScaledBitmap(temp);
                                history.addBitmapStep(backupBitmap, temp, true);
                                break;

                            case 4:
                                tools.selectArea(currentPoint, activePoint, 1 / zoomView.getZoomScale());
                                tools.setSelectionActive(false);
                                break;

                            // Finishes the last point and records all points of the stroke
                            // together as one history selection.
                            case 5:
                                currentPoint.setEndPosition(x, y);
                                project.finishPoint(activity.projectStore, currentPoint);
                                history.addSelection(selectedPoints, true);
                                break;

                        }
                        refreshZoomView();
                        updateMenuIcons( menu);
                        return true;
                    }
                }
            }
            return false;
        }
    }
    /**
     * Saves the project off the UI thread. Tasks started with execute run one after another on
     * AsyncTask's default serial executor.
     */
    class BackgroundApplyTask extends AsyncTask<Object, Integer, Object>
    {
        final EditActivity activity;


        BackgroundApplyTask( EditActivity a)
        {
            this.activity = a;
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            project.saveChanges( activity.projectStore);
            return null;
        }
    }


    private void showFbFullAd(){


        // The placement id comes from a string resource. The ad is shown as soon as it finishes
        // loading, and only onAdLoaded has any behavior.
        interstitialAd = new InterstitialAd(this, getString(R.string.fb_inter));
        // Set a listener to get notified on changes or when the user interact with the ad.
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Show the ad
                if( interstitialAd != null && interstitialAd.isAdLoaded()) {
                    interstitialAd.show();
                }
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });

        interstitialAd.loadAd();
    }

    ///admob interstitial module

    private void initAdmobInterstitial(Context ctx){
        mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(ctx);
        mInterstitialAd.setAdUnitId(ctx.getResources().getString(R.string.admob_inter));
        // After the ad is closed, a new one is requested so that the next call to show can find a
        // loaded ad.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                loadAdmobInterstitial();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });
    }

    private void loadAdmobInterstitial(){
        // Does nothing until initAdmobInterstitial has created the ad.
        if (mInterstitialAd!= null){
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    private void showAdmobIntrestitial(){
        // If no ad has loaded yet, nothing is shown and no show is queued for later.
        if (mInterstitialAd!= null && mInterstitialAd.isLoaded()){
            mInterstitialAd.show();
        }
    }


}
