/*
 * Drives the editor's tool bar and its mask and selection overlays through one shared instance
 * bound to the current Activity. getInstance stores the Activity and runs initViews, which looks
 * up the buttons, seek bars and panels, rebuilds the paints and starts a fresh MaskLayer. onClick
 * then sets the mode code, swaps each tool's plain button with its hover view and reports the tool
 * through the ToolListener given to setCallback. The two inner seek listeners turn slider
 * positions into brush size, sequence size and preview time. cutAt and eraseAt edit the mask
 * bitmap held by MaskLayer and record the touch point, and drawOverlay composites that mask, the
 * dashed selection rectangle and the brush circle onto a frame.
 */
package brarinex.motionphotoeffect.draw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import brarinex.motionphotoeffect.R;
import brarinex.motionphotoeffect.Utils.Point;
import brarinex.motionphotoeffect.Utils.Triangle;

import java.text.NumberFormat;

/**
 * Registered as the click listener of every tool button and its hover view, so one onClick handles
 * them all by view id.
 */
public class Tools implements View.OnClickListener {

    /**
     * Base outline width in pixels. drawOverlay divides it by the view scale, and
     * buildBrushPreview adds it twice to the preview size so the outline fits.
     */
    private static float strokeWidth = 4;

    /**
     * Sequence sizes range from 24 to 240.
     */
    public static final int sequenceMax = 240;
    /**
     * The sequence slider's progress is offset by this minimum, so its max is sequenceMax -
     * sequenceMin = 216.
     */
    public static final int sequenceMin = 24;
    /**
     * Starting sequenceSize, shown as progress 64 - 24 = 40 when the sequence tool opens.
     */
    private static final int defaultSize = 64;

    /**
     * Single shared instance, created on the first getInstance call and kept across later calls.
     * The static getters read it.
     */
    @SuppressLint("StaticFieldLeak")
    private static Tools instance;
    /**
     * Activity whose views initViews looks up. Each getInstance call replaces it.
     */
    @SuppressLint("StaticFieldLeak")
    private static Activity activity;
    /**
     * Each tool has a plain button and a hover view, and onClick shows one of the pair while
     * setting the other GONE.
     */
    private ImageView btMovimento, btMovimento_hover;
    private ImageView btMovSequence, btMovSequence_hover;
    private ImageView btSelect, btSelect_hover;
    private ImageView btZoom, btZoom_hover;
    private ImageView btEstabilizar, btEstabilizar_hover;
    private ImageView btMask, btMask_hover;
    private ImageView btApagarMascara, btApagarMascara_hover;
    /**
     * Shown by a tap selection in selectArea or through setDeleteVisible, and hidden at the start
     * of every click.
     */
    private ImageView btDelete;
    /**
     * Badge that shows the preview time while the speed slider is being dragged.
     */
    private ImageView detalhesTopo;
    /**
     * Must be set through setCallback before any tool button is clicked, since onClick and the
     * seek listeners call it without a null check.
     */
    private ToolListener callback;
    private MaskLayer maskLayer;
    /**
     * circlePaint outlines the brush circle and fillPaint fills the brush preview. initViews
     * rebuilds both.
     */
    private Paint circlePaint, fillPaint;
    /**
     * Outline for the selection rectangle; drawOverlay resets its dash pattern and width on every
     * call to follow the scale.
     */
    private Paint dashPaint;

    /**
     * Shared between the brush tools and the sequence tool. BrushSeekListener reads mode to decide
     * which value the progress controls.
     */
    private SeekBar seekTamanhoPincel;
    /**
     * Inverted time slider: progress 0 means the longest time, 10000, and its max of 8000 means
     * 2000.
     */
    private SeekBar seekTempoVelocidade;

    private RelativeLayout subToolTamMascara;
    private RelativeLayout subToolVelocidadePreview;


    /**
     * When true, drawOverlay outlines the brush at the last touch point.
     */
    private boolean brushVisible = false;
    /**
     * Gates drawing of the selection rectangle. selectArea sets it, and setSelectionActive can set
     * or clear it.
     */
    private boolean selectionActive = false;
    private boolean previewShown = false;

    /**
     * Brush radius before scaling; the slider keeps it in 3..100 (progress 0..97 plus 3).
     */
    private int brushSize = 20;
    /**
     * The slider keeps it in 24..240.
     */
    private int sequenceSize = defaultSize;
    /**
     * Preview time in milliseconds, shown divided by 1000 as seconds.
     */
    private int tempo = 10000;

    /**
     * Tool code set by onClick: 1 motion, 2 stabilize, 3 mask, 4 select, 5 sequence, 6 erase, 7
     * zoom, and 0 for any view id without a case.
     */
    private int mode = 0;
    /**
     * Overlay alpha, 0..255, applied to the mask layer at the end of initViews.
     */
    private int maskAlpha = 150;
    /**
     * Corners of the last drag passed to selectArea, in the same coordinates as the layers.
     */
    private Point selectionStart, selectionEnd;

    private boolean toolsEnabled = true;
    /**
     * Last point passed to cutAt or eraseAt. drawOverlay centres the brush circle there.
     */
    private float touchX, touchY;
    /**
     * True only after the erase button is clicked; every click first resets it.
     */
    private boolean eraseMode = false;





    /**
     * Private, so instances come only from getInstance.
     */
    private Tools() {
    }


    /**
     * Events sent from tool clicks, slider moves and preview toggles. Bitmap arguments carry a
     * preview icon, or null, as in BrushSeekListener's release call.
     */
    public interface ToolListener {
        void onMotionSelected();
        void onSelectSelected();
        void onStabilizeSelected();
        void onDeleteSelected();
        void onPreviewStarted();
        void onPreviewStopped();
        void onMaskSelected();
        void onEraseSelected();
        /**
         * Receives the new brush radius and a preview circle from buildBrushPreview.
         */
        void onBrushChanged(int size, Bitmap bitmap);
        void onSpeedChanged(int tempo);
        void onSpeedReleased(int tempo);
        void onSequenceSelected();
        /**
         * Receives a size with the icon from buildSequenceIcon, or with a null bitmap when the
         * slider is released.
         */
        void onSequenceChanged(int size, Bitmap bitmap);
        void onZoomSelected();
    }






    /**
     * Reuses the existing instance but rebinds it to act and reruns initViews each time. That
     * starts a new empty MaskLayer, so any mask drawn before is dropped. Call it after the
     * Activity's layout is set, because initViews looks up views by id.
     */
    public static Tools getInstance(Activity act) {
        if (instance == null)
            instance = new Tools();
        activity = act;
        instance.initViews();

        return instance;
    }



    /**
     * Returns the live mask bitmap, not a copy. It is null before getInstance or while no mask
     * exists.
     */
    public static Bitmap getMaskBitmap() {
        return instance != null ? instance.maskLayer.maskBitmap : null;
    }



    /**
     * Needs getInstance to have run; unlike the other static getters it has no fallback.
     */
    public static int getBrushSize() {
        return instance.brushSize;
    }



    /**
     * 150 matches the starting maskAlpha, so callers see the same value before and after
     * getInstance.
     */
    public static int getMaskAlpha() {
        return instance == null ? 150 : instance.maskAlpha;
    }



    /**
     * Falls back to red, the colour MaskLayer's overlay paint is given.
     */
    public static int getMaskColor() {
        return instance == null ? Color.RED : instance.maskLayer.getOverlayColor();
    }



    /**
     * Builds an icon whose width follows sequenceSize: the bitmap is sequenceSize + 10 wide and 10
     * high, and the Point is built from 5, 5 and sequenceSize + 5, 5 inside that 5-pixel margin.
     * With the default 64 the icon is 74 by 10.
     */
    private Bitmap buildSequenceIcon() {
        Bitmap bmp = Bitmap.createBitmap(sequenceSize + 10, 10, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Point linha = new Point(5f, 5f, sequenceSize + 5, 5f);
        linha.drawPoint(canvas, 255, 1f);
        linha.drawLine(canvas, 255, 1f);
        return bmp;
    }



    /**
     * Side length is 2 * brush + 2 * strokeWidth so the outline, which straddles the circle's
     * edge, stays inside. With brush 20 the bitmap is 48 by 48, the circle has radius 20 centred
     * at (24, 24), and the 4-pixel outline reaches 22 from the centre.
     */
    private Bitmap buildBrushPreview() {
        Bitmap bmp = Bitmap.createBitmap(Math.round(getBrushSize() * 2 + strokeWidth * 2),
                Math.round(getBrushSize() * 2 + strokeWidth * 2), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);


        // Restores the base width, since drawOverlay leaves circlePaint at a scaled width.
        circlePaint.setStrokeWidth(strokeWidth);
        // Mask mode (3) previews red; every other mode, erase included, previews green.
        if (mode == 3)
            fillPaint.setColor(Color.RED);
        else
            fillPaint.setColor(Color.GREEN);
        // Fill first, then the outline on top with the same centre and radius.
        canvas.drawCircle(Math.round(bmp.getWidth() / (float) 2), Math.round(bmp.getHeight() / (float) 2), getBrushSize(), fillPaint);

        canvas.drawCircle(Math.round(bmp.getWidth() / (float) 2), Math.round(bmp.getHeight() / (float) 2), getBrushSize(), circlePaint);
        return bmp;
    }





    /**
     * Records the touch for the brush outline and removes a circle from the mask. It returns the
     * removed piece, or null when there is no mask.
     */
    public Bitmap cutAt(float x, float y, float scale) {
        touchX = x;
        touchY = y;
        return maskLayer.cutAt(x, y, scale);
    }






    /**
     * Null until initViews has created the mask layer.
     */
    public BlurMaskFilter getBlurFilter(float scale) {
        return maskLayer != null ? maskLayer.createBlurFilter(scale) : null;
    }






    /**
     * Maps a time to the inverted slider: tempo 4000 gives progress 6000, which SpeedSeekListener
     * maps back to 10000 - 6000 / 8000 * 8000 = 4000. Each setProgress that changes the bar runs
     * the listener with fromUser false, which rewrites this.tempo from the bar. Stepping through 1
     * and 2 first makes the final call a change for most targets. Out-of-range values are clamped
     * by the bar, so 1000 is read back as 2000.
     */
    public void setTempo(int tempo) {
        this.tempo = tempo;
        seekTempoVelocidade.setProgress(1);
        seekTempoVelocidade.setProgress(2);
        seekTempoVelocidade.setProgress(10000-tempo);
    }

    /**
     * A null argument drops the mask. Otherwise MaskLayer keeps its own mutable copy, so later
     * edits leave b untouched.
     */
    public void setMaskBitmap(Bitmap b) {
        if (b == null)
            maskLayer.clear();
        else
            maskLayer.setBitmap(b);
    }

    /**
     * b must be mutable because a Canvas is built on it. Layers go on in the order mask, selection
     * rectangle, brush outline, so the outlines sit above the mask.
     */
    public void drawOverlay(Bitmap b, float scale) {

        maskLayer.drawOn(b);
        Canvas canvas = new Canvas(b);
        // Keeps outlines near strokeWidth on screen when zoomed, but never below half of it: scale
        // 1 gives 4, and scale 4 gives max(1, 2) = 2.
        float tamStroke = Math.max( strokeWidth / scale, strokeWidth / 2 );

        // Both corners come from selectArea; setSelectionActive(false) hides the rectangle without
        // forgetting them.
        if (selectionStart != null && selectionEnd != null && selectionActive) {
            // desenha o quadrado de seleção


            dashPaint.setPathEffect(new DashPathEffect(new float[]{Triangle.dashLength / scale,
                    Triangle.dashLength * 2f / scale}, 0f));
            dashPaint.setStrokeWidth(tamStroke);


            // Dash and gap lengths were divided by scale so the pattern keeps its on-screen
            // spacing at any zoom.
            canvas.drawRect(
                            selectionStart.getX(),
                            selectionStart.getY(),
                            selectionEnd.getX(),
                            selectionEnd.getY(),
                            dashPaint);
            Log.w("-----tamStroke",""+tamStroke);
        }


        if (brushVisible) {
            // desenha o brush em circulo
            circlePaint.setStrokeWidth(tamStroke);
            // Radius is divided by scale like the circles in MaskLayer, so the outline matches the
            // area cutAt and eraseAt affect.
            canvas.drawCircle(touchX, touchY, getBrushSize() / scale, circlePaint);
        }
    }








    /**
     * Stores the drag corners and marks every layer inside their bounding box as selected and
     * every other layer as not selected.
     */
    public void selectArea(Point start, Point end, float scale) {
        selectionStart = start;
        selectionEnd = end;
        // Normalises the corners so left and top are the minima whatever the drag direction: start
        // (50, 80) and end (10, 20) give Rect(10, 20, 50, 80). Rect.contains includes the left and
        // top edges but excludes the right and bottom ones.
        final Rect r = new Rect(Math.round(end.getX() < start.getX() ? end.getX() : start.getX()),
                Math.round(end.getY() < start.getY() ? end.getY() : start.getY()),
                Math.round(end.getX() > start.getX() ? end.getX() : start.getX()),
                Math.round(end.getY() > start.getY() ? end.getY() : start.getY()));

        selectionActive = true;

        Anim.getInstance().forEachLayer(new Anim.LayerVisitor() {
            @Override
            public void visit(Point layer) {
                layer.setSelected(r.contains(Math.round(layer.getX()), Math.round(layer.getY())));
            }
        });
        // A drag no longer than 20 * scale counts as a tap. At scale 2, any drag up to 40 also
        // selects layers within 40 of the end point and shows the delete button. A longer drag
        // relies on the rectangle alone and leaves the delete button as it was.
        if (start.distanceTo(end) <= scale * 20.0) {
            Anim.getInstance().forEachLayer( new Anim.LayerVisitor() {
                @Override
                public void visit(Point layer) {
                    if (layer.isWithin(end, scale * 20.0)) {
                        layer.setSelected(true);
                        btDelete.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Visitor that clears the selected flag of each layer it is given; clearSelection passes it to
     * Anim.
     */
    class DeselectAction implements Anim.LayerVisitor {
        final Tools owner;
        DeselectAction(Tools owner) {
            this.owner = owner;
        }

        @Override
        public void visit(Point layer) {
            layer.setSelected(false);
        }
    }








    /**
     * Must be called before the first tool click or slider drag, since those paths call the
     * listener directly.
     */
    public void setCallback(ToolListener callback) {
        this.callback = callback;
    }





    /**
     * Only toggles drawing of the rectangle; the layers' selected flags stay as they are.
     */
    public void setSelectionActive(boolean selectionActive) {
        this.selectionActive = selectionActive;
    }








    /**
     * Records the touch point and adds a brush circle to the mask through MaskLayer.eraseAt,
     * returning only the newly covered area.
     */
    public Bitmap eraseAt(float x, float y, float scale) {
        touchX = x;
        touchY = y;
        return maskLayer.eraseAt(x, y, scale);
    }








    /**
     * Deselects every layer through DeselectAction and hides the delete button.
     */
    public void clearSelection() {
        Anim.getInstance().forEachLayer(new DeselectAction(this));
        btDelete.setVisibility(View.INVISIBLE);
    }

    public void setBrushVisible(boolean brushVisible) {
        this.brushVisible = brushVisible;
    }

    public void setDeleteVisible(boolean visible) {
        btDelete.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public int getSequenceSize() {
        return sequenceSize;
    }

    public void setMaskPanelVisible(boolean visivel) {
        subToolTamMascara.setVisibility(visivel ? View.VISIBLE : View.INVISIBLE);
    }

    public void setSpeedPanelVisible(boolean visivel) {
        subToolVelocidadePreview.setVisibility(visivel ? View.VISIBLE : View.INVISIBLE);
    }

    public int getMode() {
        return mode;
    }

    /**
     * Only a change from disabled to enabled resets the preview flag and hides both panels and the
     * delete button; disabling keeps them as they are. The plain buttons are toggled; their hover
     * views are not touched here.
     */
    public void setToolsEnabled(boolean enabled) {
        if (enabled && !toolsEnabled) {
            previewShown = false;
            subToolTamMascara.setVisibility(View.INVISIBLE);
            subToolVelocidadePreview.setVisibility(View.INVISIBLE);
            btDelete.setVisibility(View.INVISIBLE);
        }

        toolsEnabled = enabled;
            btEstabilizar.setEnabled(enabled);
            btMovimento.setEnabled(enabled);
            btMovSequence.setEnabled(enabled);
            btMask.setEnabled(enabled);
            btApagarMascara.setEnabled(enabled);
            btSelect.setEnabled(enabled);
            btZoom.setEnabled(enabled);

        }


    public boolean isPreviewShown() {
        return previewShown;
    }

    /**
     * hidePreview and showPreview keep previewShown and the speed panel in step and notify the
     * listener if one is set.
     */
    public void hidePreview() {
        previewShown = false;
        subToolVelocidadePreview.setVisibility(View.INVISIBLE);

        if (callback != null) callback.onPreviewStopped();
    }

    public void showPreview() {
        previewShown = true;
        subToolVelocidadePreview.setVisibility(View.VISIBLE);


        if (callback != null) callback.onPreviewStarted();
    }











    /**
     * Rebuilds all state bound to the Activity. Every button starts disabled until
     * setToolsEnabled(true) runs. The new MaskLayer starts empty, and its alpha is set to
     * maskAlpha at the end.
     */
    public void initViews() {

        maskLayer = new MaskLayer(this);
        detalhesTopo = activity.findViewById(R.id.detalhesTopo);
        detalhesTopo.setVisibility(View.INVISIBLE);

        dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dashPaint.setFilterBitmap(true);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setColor(Color.WHITE);
        dashPaint.setStrokeWidth(strokeWidth);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setFilterBitmap(true);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStrokeWidth(strokeWidth);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setFilterBitmap(true);
        fillPaint.setStyle(Paint.Style.FILL);
        // buildBrushPreview later sets fillPaint's colour, so these starting values only last
        // until the first preview.
        fillPaint.setAlpha(maskLayer.getOverlayAlpha());
        fillPaint.setColor(maskLayer.getOverlayColor());

        btMovimento = activity.findViewById(R.id.btMovimento);
        btMovimento.setEnabled(false);
        btMovimento.setOnClickListener(this);
        btMovimento_hover = activity.findViewById(R.id.btMovimento_hover);
        btMovimento_hover.setEnabled(false);
        btMovimento_hover.setOnClickListener(this);


        btMovSequence = activity.findViewById(R.id.btMovSequence);
        btMovSequence.setEnabled(false);
        btMovSequence.setOnClickListener(this);
        btMovSequence_hover = activity.findViewById(R.id.btMovSequence_hover);
        btMovSequence_hover.setEnabled(false);
        btMovSequence_hover.setOnClickListener(this);

        btSelect = activity.findViewById(R.id.btSelect);
        btSelect.setEnabled(false);
        btSelect.setOnClickListener(this);
        btSelect_hover = activity.findViewById(R.id.btSelect_hover);
        btSelect_hover.setEnabled(false);
        btSelect_hover.setOnClickListener(this);

        btZoom = activity.findViewById(R.id.btZoom);
        btZoom.setEnabled(false);
        btZoom.setOnClickListener(this);
        btZoom_hover = activity.findViewById(R.id.btZoom_hover);
        btZoom_hover.setEnabled(false);
        btZoom_hover.setOnClickListener(this);

        btEstabilizar = activity.findViewById(R.id.btEstabilizar);
        btEstabilizar.setEnabled(false);
        btEstabilizar.setOnClickListener(this);
        btEstabilizar_hover = activity.findViewById(R.id.btEstabilizar_hover);
        btEstabilizar_hover.setEnabled(false);
        btEstabilizar_hover.setOnClickListener(this);

        btMask = activity.findViewById(R.id.btMask);
        btMask.setEnabled(false);
        btMask.setOnClickListener(this);
        btMask_hover = activity.findViewById(R.id.btMask_hover);
        btMask_hover.setEnabled(false);
        btMask_hover.setOnClickListener(this);

        btApagarMascara = activity.findViewById(R.id.btApagarMascara);
        btApagarMascara.setEnabled(false);
        btApagarMascara.setOnClickListener(this);
        btApagarMascara_hover = activity.findViewById(R.id.btApagarMascara_hover);
        btApagarMascara_hover.setEnabled(false);
        btApagarMascara_hover.setOnClickListener(this);

        btDelete = activity.findViewById(R.id.btDelete);
        btDelete.setVisibility(View.INVISIBLE);
        btDelete.setOnClickListener(this);






        seekTamanhoPincel = activity.findViewById(R.id.seekTamanhoPincel);
        seekTamanhoPincel.setOnSeekBarChangeListener(new BrushSeekListener(this));

        seekTempoVelocidade = activity.findViewById(R.id.seekTempoVelocidade);
        // Max 8000 is the span 10000 - 2000 between the longest and shortest preview time.
        seekTempoVelocidade.setMax(10000 - 2000);
        seekTempoVelocidade.setOnSeekBarChangeListener(new SpeedSeekListener(this));


        subToolTamMascara = activity.findViewById(R.id.subToolTamMascara);
        subToolTamMascara.setVisibility(View.INVISIBLE);
        subToolVelocidadePreview = activity.findViewById(R.id.subToolVelocidadePreview);
        subToolVelocidadePreview.setVisibility(View.INVISIBLE);

        // clear does nothing on a freshly built layer. setOverlayAlpha applies maskAlpha to the
        // overlay paint used by drawOn.
        maskLayer.clear();
        maskLayer.setOverlayAlpha(maskAlpha);

        previewShown = false;
    }


    /**
     * Every click first hides both panels and the delete button and leaves erase mode, then the
     * branch for the view id restores what that tool needs. Any id without a case, hover views
     * included, falls to default and sets mode 0.
     */
    @Override
    public void onClick(View v) {

        subToolTamMascara.setVisibility(View.INVISIBLE);
        subToolVelocidadePreview.setVisibility(View.INVISIBLE);
        btDelete.setVisibility(View.INVISIBLE);
        eraseMode = false;

        switch (v.getId()) {
            // Each tool case follows the same pattern: set the hover image, show the hover view
            // and hide the plain one, swap every other tool back to its plain button, hide the
            // preview, set mode and call the listener.
            case R.id.btEstabilizar:
                btEstabilizar_hover.setImageResource(R.drawable.stabilize_overhad);
                clearSelection();
                btEstabilizar.setVisibility(View.GONE);
                btEstabilizar_hover.setVisibility(View.VISIBLE);
                btApagarMascara_hover.setVisibility(View.GONE);
                btApagarMascara.setVisibility(View.VISIBLE);
                btMovimento.setVisibility(View.VISIBLE);
                btMovimento_hover.setVisibility(View.GONE);
                btMovSequence.setVisibility(View.VISIBLE);
                btMovSequence_hover.setVisibility(View.GONE);
                btMask.setVisibility(View.VISIBLE);
                btMask_hover.setVisibility(View.GONE);
                btSelect.setVisibility(View.VISIBLE);
                btSelect_hover.setVisibility(View.GONE);
                btZoom.setVisibility(View.VISIBLE);
                btZoom_hover.setVisibility(View.GONE);
                // hidePreview fires onPreviewStopped first, so in these cases the listener hears
                // the preview stop before the tool selection.
                hidePreview();
                mode=2;

                callback.onStabilizeSelected();
                break;

            case R.id.btMovimento:
                btMovimento_hover.setImageResource(R.drawable.motion_overhad);
                clearSelection();
                btMovimento.setVisibility(View.GONE);
                btMovimento_hover.setVisibility(View.VISIBLE);
                btApagarMascara_hover.setVisibility(View.GONE);
                btApagarMascara.setVisibility(View.VISIBLE);
                btMask.setVisibility(View.VISIBLE);
                btMask_hover.setVisibility(View.GONE);
                btMovSequence.setVisibility(View.VISIBLE);
                btMovSequence_hover.setVisibility(View.GONE);
                btEstabilizar.setVisibility(View.VISIBLE);
                btEstabilizar_hover.setVisibility(View.GONE);
                btSelect.setVisibility(View.VISIBLE);
                btSelect_hover.setVisibility(View.GONE);
                btZoom.setVisibility(View.VISIBLE);
                btZoom_hover.setVisibility(View.GONE);
                hidePreview();
                mode=1;

                callback.onMotionSelected();
                break;

            case R.id.btMovSequence:
                btMovSequence_hover.setImageResource(R.drawable.sequence_overhad);
                clearSelection();
                btMovSequence.setVisibility(View.GONE);
                btMovSequence_hover.setVisibility(View.VISIBLE);
                btMask.setVisibility(View.VISIBLE);
                btMask_hover.setVisibility(View.GONE);
                btApagarMascara_hover.setVisibility(View.GONE);
                btApagarMascara.setVisibility(View.VISIBLE);
                btMovimento.setVisibility(View.VISIBLE);
                btMovimento_hover.setVisibility(View.GONE);
                btEstabilizar.setVisibility(View.VISIBLE);
                btEstabilizar_hover.setVisibility(View.GONE);
                btSelect.setVisibility(View.VISIBLE);
                btSelect_hover.setVisibility(View.GONE);
                btZoom.setVisibility(View.VISIBLE);
                btZoom_hover.setVisibility(View.GONE);
                hidePreview();
                mode=5;

                // The sequence tool borrows the size panel, with progress 0..216 mapping to
                // 24..240.
                subToolTamMascara.setVisibility(View.VISIBLE);
                seekTamanhoPincel.setMax(sequenceMax - sequenceMin);
                seekTamanhoPincel.setProgress(sequenceSize - sequenceMin);

                callback.onSequenceSelected();
                // Sent directly with a fresh icon because BrushSeekListener ignores the
                // programmatic setProgress above.
                callback.onSequenceChanged(sequenceSize, buildSequenceIcon());
                break;

            case R.id.btSelect:
                btSelect_hover.setImageResource(R.drawable.select_overhad);
                btSelect.setVisibility(View.GONE);
                btSelect_hover.setVisibility(View.VISIBLE);
                btApagarMascara_hover.setVisibility(View.GONE);
                btApagarMascara.setVisibility(View.VISIBLE);
                btMovimento.setVisibility(View.VISIBLE);
                btMovimento_hover.setVisibility(View.GONE);
                btMovSequence.setVisibility(View.VISIBLE);
                btMovSequence_hover.setVisibility(View.GONE);
                btEstabilizar.setVisibility(View.VISIBLE);
                btEstabilizar_hover.setVisibility(View.GONE);
                btZoom.setVisibility(View.VISIBLE);
                btZoom_hover.setVisibility(View.GONE);
                btMask.setVisibility(View.VISIBLE);
                btMask_hover.setVisibility(View.GONE);
                clearSelection();
                hidePreview();
                mode=4;
                callback.onSelectSelected();
                break;

            case R.id.btMask:
                btMask_hover.setImageResource(R.drawable.mask_overhad);
                btMask.setVisibility(View.GONE);
                btMask_hover.setVisibility(View.VISIBLE);
                btApagarMascara_hover.setVisibility(View.GONE);
                btApagarMascara.setVisibility(View.VISIBLE);
                btMovimento.setVisibility(View.VISIBLE);
                btMovimento_hover.setVisibility(View.GONE);
                btMovSequence.setVisibility(View.VISIBLE);
                btMovSequence_hover.setVisibility(View.GONE);
                btEstabilizar.setVisibility(View.VISIBLE);
                btEstabilizar_hover.setVisibility(View.GONE);
                btSelect.setVisibility(View.VISIBLE);
                btSelect_hover.setVisibility(View.GONE);
                btZoom.setVisibility(View.VISIBLE);
                btZoom_hover.setVisibility(View.GONE);
                clearSelection();
                hidePreview();
                mode=3;
                subToolTamMascara.setVisibility(View.VISIBLE);
                // Progress 0..97 plus 3 gives a brush radius of 3..100; brushSize 20 shows as 17.
                seekTamanhoPincel.setMax(97);
                seekTamanhoPincel.setProgress(brushSize - 3);

                callback.onMaskSelected();
                callback.onBrushChanged(getBrushSize(), buildBrushPreview());
                break;

            // Delete keeps the current mode. The button was already hidden at the top of onClick.
            case R.id.btDelete:
                hidePreview();
                callback.onDeleteSelected();
                break;

            case R.id.btApagarMascara:
                btApagarMascara_hover.setImageResource(R.drawable.erase_overhad);
                btApagarMascara_hover.setVisibility(View.VISIBLE);
                btApagarMascara.setVisibility(View.GONE);
                btMask.setVisibility(View.VISIBLE);
                btMask_hover.setVisibility(View.GONE);
                btMovimento.setVisibility(View.VISIBLE);
                btMovimento_hover.setVisibility(View.GONE);
                btMovSequence.setVisibility(View.VISIBLE);
                btMovSequence_hover.setVisibility(View.GONE);
                btEstabilizar.setVisibility(View.VISIBLE);
                btEstabilizar_hover.setVisibility(View.GONE);
                btSelect.setVisibility(View.VISIBLE);
                btSelect_hover.setVisibility(View.GONE);
                btZoom.setVisibility(View.VISIBLE);
                btZoom_hover.setVisibility(View.GONE);
                clearSelection();
                hidePreview();
                // Set after the common reset at the top, so erase mode lasts only until the next
                // click.
                eraseMode = true;
                mode = 6;
                subToolTamMascara.setVisibility(View.VISIBLE);
                seekTamanhoPincel.setMax(97);
                seekTamanhoPincel.setProgress(brushSize - 3);

                callback.onEraseSelected();
                callback.onBrushChanged(getBrushSize(), buildBrushPreview());
                break;
            // Unlike the other tool cases, zoom does not call clearSelection, so selected layers
            // stay selected.
            case R.id.btZoom:
                btZoom_hover.setImageResource(R.drawable.zoom_overhad);
                btZoom.setVisibility(View.GONE);
                btZoom_hover.setVisibility(View.VISIBLE);
                btApagarMascara_hover.setVisibility(View.GONE);
                btApagarMascara.setVisibility(View.VISIBLE);
                btMovimento.setVisibility(View.VISIBLE);
                btMovimento_hover.setVisibility(View.GONE);
                btMovSequence.setVisibility(View.VISIBLE);
                btMovSequence_hover.setVisibility(View.GONE);
                btEstabilizar.setVisibility(View.VISIBLE);
                btEstabilizar_hover.setVisibility(View.GONE);
                btSelect.setVisibility(View.VISIBLE);
                btSelect_hover.setVisibility(View.GONE);
                btMask.setVisibility(View.VISIBLE);
                btMask_hover.setVisibility(View.GONE);
                hidePreview();
                mode=7;

                callback.onZoomSelected();
                break;

            default:
                mode = 0;
                break;
        }
    }


    /**
     * Puts the plain images back on the plain buttons; hover views keep whatever image onClick
     * set.
     */
    public void resetButtons()
    {
        btMovimento.setImageResource(R.drawable.motion);
        btMovSequence.setImageResource(R.drawable.sequence);
        btSelect.setImageResource(R.drawable.select);
        btZoom.setImageResource(R.drawable.zoom);
        btEstabilizar.setImageResource(R.drawable.stabilize);
        btMask.setImageResource(R.drawable.mask);
        btApagarMascara.setImageResource(R.drawable.eraser);

    }

    /**
     * Maps the inverted time slider to tempo and, during a drag, draws the value into the top
     * badge.
     */
    class SpeedSeekListener implements SeekBar.OnSeekBarChangeListener {
        final Tools owner;

        SpeedSeekListener(Tools owner) {
            this.owner = owner;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress 0 gives 10000 and progress at max gives 2000. At max 8000, progress 2000
            // gives 10000 - 0.25 * 8000 = 8000. It also runs for programmatic changes, which
            // setTempo depends on.
            owner.tempo = 10000 - Math.round((progress / (float) seekBar.getMax()) * (10000 - 2000));
            // Only user drags redraw the badge and notify the listener.
            if (fromUser) {
                NumberFormat fmt = NumberFormat.getInstance();
                fmt.setMaximumFractionDigits(1);
                // desenha um circulo com o tempo em segundos, e atualiza os detalhes do topo
                Bitmap b = Bitmap.createBitmap(detalhesTopo.getWidth(), detalhesTopo.getHeight(), Bitmap.Config.ARGB_8888);
                // The badge bitmap takes detalhesTopo's current size, so that view must already be
                // laid out with a non-zero width and height, or createBitmap throws.
                Canvas c = new Canvas(b);
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setFilterBitmap(true);
                p.setColor(ResourcesCompat.getColor(activity.getResources(), R.color.colorAccent, null));
                p.setStyle(Paint.Style.FILL);
                // The circle radius is half the height minus 2, and the 4-pixel white ring drawn
                // next straddles it: with a height of 100 the radius is 48 and the ring ends at
                // 50, the badge edge.
                c.drawCircle(b.getWidth() / 2, b.getHeight() / 2, c.getHeight() / 2 - 2, p);
                p.setColor(Color.WHITE);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(4);
                c.drawCircle(b.getWidth() / 2, b.getHeight() / 2, c.getHeight() / 2 - 2, p);
                p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(Color.WHITE);
                p.setTextAlign(Paint.Align.CENTER);
                p.setTextSize(60);
                p.setFakeBoldText(true);
                // Seconds with at most one decimal in the device locale, so 7500 shows as 7.5s
                // with a decimal point and 8000 as 8s. Ascent is negative, so subtracting half of
                // descent + ascent moves the baseline down until the glyphs are centred.
                c.drawText(fmt.format(owner.tempo / 1000f) + "s",
                        Math.round(c.getWidth() / 2f), // fica centralizado na horizontal
                        Math.round(c.getHeight() / 2f - (p.descent() + p.ascent()) / 2), // centralizado na vertical
                        p);
                detalhesTopo.setImageBitmap(b);
                owner.callback.onSpeedChanged(owner.tempo);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // The badge is visible only between touch start and touch stop.
            detalhesTopo.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            detalhesTopo.setVisibility(View.INVISIBLE);
            // The final tempo goes out on release, after the continuous onSpeedChanged calls made
            // during the drag.
            owner.callback.onSpeedReleased(owner.tempo);
        }
    }

    /**
     * Drives brushSize or sequenceSize from the shared size slider, depending on mode.
     */
    class BrushSeekListener implements SeekBar.OnSeekBarChangeListener {
        final Tools owner;

        BrushSeekListener(Tools owner) {
            this.owner = owner;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Ignores programmatic changes such as onClick's setProgress, so opening a tool does
            // not overwrite the stored size.
            if(!fromUser)
            {
                return;
            }

            // Modes other than 3, 5 and 6 leave both sizes unchanged.
            switch (owner.mode)
            {
                case 5:
                    // Progress 40 gives 24 + 40 = 64, the default.
                    owner.sequenceSize = sequenceMin + progress;
                    owner.callback.onSequenceChanged(owner.sequenceSize, owner.buildSequenceIcon());
                    Log.e("ProgressSequ","yes");
                    break;
                case 6:
                case 3:
                    // Progress 17 gives 17 + 3 = 20, the starting brush.
                    owner.brushSize = progress + 3;
                    owner.callback.onBrushChanged(owner.brushSize, owner.buildBrushPreview());
                    break;
            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Sent on release whatever the mode, with a null icon.
            owner.callback.onSequenceChanged(owner.sequenceSize, null);
            Log.e("Stop","yes");
        }
    }

    /**
     * Holds the mask as an ARGB bitmap and edits it with a blurred circle whose radius is the
     * brush size divided by the view scale.
     */
    private class MaskLayer {
        /**
         * Null means no mask. eraseAt creates it on demand, and setBitmap replaces it.
         */
        private Bitmap maskBitmap;
        /**
         * Draws into maskBitmap and is rebuilt whenever maskBitmap is created or replaced.
         */
        private Canvas overlayCanvas;
        /**
         * Blur radius as a fraction of the scaled brush radius, not in pixels.
         */
        private float blurRadius = 0.1f;
        /**
         * Starting filter only; eraseAt and cutAt replace eraserPaint's filter on every call.
         */
        private BlurMaskFilter blurFilter = new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL);
        /**
         * Shared by eraseAt and cutAt, which each set its transfer mode step by step. cutAt leaves
         * it in CLEAR mode, so eraseAt resets it to null before drawing.
         */
        private Paint eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Tools owner;

        protected MaskLayer(Tools owner) {
            this.owner = owner;
            overlayPaint.setAntiAlias(true);
            overlayPaint.setFilterBitmap(true);
            overlayPaint.setStyle(Paint.Style.FILL);
            overlayPaint.setAlpha(150);
            overlayPaint.setColor(Color.RED);
            overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            overlayPaint.setMaskFilter(blurFilter);

            eraserPaint.setStyle(Paint.Style.FILL);
            eraserPaint.setFilterBitmap(true);
            eraserPaint.setColor(Color.RED);
            eraserPaint.setMaskFilter(blurFilter);
        }

        public int getOverlayColor() {
            return overlayPaint.getColor();
        }

        /**
         * Pinta um pedaco da mascara original
         * @param x - coordenada X do ponto de toque
         * @param y - coordeandao Y do ponto de toque
         * @return bitmap da area acrescentada
         */
        public Bitmap eraseAt(float x, float y, float scale) {
            // The first call allocates a mask sized Anim.getWidth() by Anim.getHeight().
            if (maskBitmap == null) {
                maskBitmap = Bitmap.createBitmap(Anim.getWidth(), Anim.getHeight(), Bitmap.Config.ARGB_8888);
                overlayCanvas = new Canvas(maskBitmap);
            }
            eraserPaint.setMaskFilter(createBlurFilter(scale));
            // b starts transparent and ends holding only the part of the circle not already in the
            // mask.
            Bitmap b = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            // Plain blending for the circle, since the mode may still be CLEAR or DST_OUT from an
            // earlier call.
            eraserPaint.setXfermode(null);
            c.drawCircle(x, y, getBrushSize() * (1 / scale), eraserPaint);
            // DST_OUT removes from the circle every pixel where the mask already has coverage.
            eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            c.drawBitmap(maskBitmap, 0, 0, eraserPaint);
            eraserPaint.setXfermode(null);
            // Finally the same circle is painted into the mask itself with normal blending.
            overlayCanvas.drawCircle(x, y, getBrushSize() * (1 / scale), eraserPaint);
            return b;
        }

        /**
         * Cria um filtro com fade para o raio especificado
         * @return BlurMaskFilter
         */
        public BlurMaskFilter createBlurFilter(float scale) {
            // The blur grows with the brush and shrinks with zoom: brush 20 at scale 2 gives 20 *
            // 0.5 * 0.1 = 1.0.
            return new BlurMaskFilter(getBrushSize() * (1 / scale) * blurRadius,
                    BlurMaskFilter.Blur.NORMAL);
        }

        /**
         * Atualiza a opacidade da mascara
         * @param alpha - opacidade (0 a 255)
         */
        public void setOverlayAlpha(int alpha) {
            overlayPaint.setAlpha(alpha);
        }

        /**
         * Sobrescreve o bitmap da mascara
         * @param b - novo bitmap
         */
        public void setBitmap(Bitmap b) {
            // Copies into a mutable ARGB_8888 bitmap so the canvas can draw into it and the
            // caller's bitmap is left alone.
            maskBitmap = b.copy(Bitmap.Config.ARGB_8888, true);
            overlayCanvas = new Canvas(maskBitmap);
        }

        /**
         * Retorna o valor atual de opacidade da mascara
         * @return int - opacidade do 0 a 255
         */
        public int getOverlayAlpha() {
            return overlayPaint.getAlpha();
        }

        /**
         * Corta um pedaco da mascara
         * @param x - coordenada X do ponto de toque
         * @param y - coordeandao Y do ponto de toque
         * @return bitmap da area cortada
         */
        public Bitmap cutAt(float x, float y, float scale) {
            // With no mask there is nothing to cut, and the caller receives null.
            if (maskBitmap == null) return null;
            Bitmap b = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            eraserPaint.setMaskFilter(createBlurFilter(scale));
            eraserPaint.setXfermode(null);
            c.drawCircle(x, y, getBrushSize() * (1 / scale), eraserPaint);
            // DST_IN keeps mask pixels only where the blurred circle is, so b becomes the cut
            // piece.
            eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            c.drawBitmap(maskBitmap, 0, 0, eraserPaint);
            // CLEAR then erases the same circle from the mask, so the returned piece and the hole
            // match.
            eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            overlayCanvas.drawCircle(x, y, getBrushSize() * (1 / scale), eraserPaint);
            return b;
        }

        /**
         * Desenha a mascara sobre o bitmap especificado
         * @param b - bitmap a ser desenhado
         */
        public void drawOn(Bitmap b) {
            if (maskBitmap == null) return;
            Canvas canvas = new Canvas(b);
            // overlayPaint's alpha and blur apply to the whole mask as it is drawn over b, which
            // must be mutable.
            canvas.drawBitmap(maskBitmap, 0, 0, overlayPaint);
        }

        /**
         * Apaga a mascara
         */
        public void clear() {
            // Only drops the reference; anyone still holding the bitmap from getMaskBitmap keeps
            // it.
            if (maskBitmap != null)
                maskBitmap = null;
        }
    }

}
