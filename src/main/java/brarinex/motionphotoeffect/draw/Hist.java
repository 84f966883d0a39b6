package brarinex.motionphotoeffect.draw;

import android.graphics.Bitmap;

import brarinex.motionphotoeffect.Utils.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Single shared record of the editing steps, in the order they were made: points added or
 * removed, and mask changes with the mask from before and after the stroke.
 */
public class Hist {
    private static Hist instance;
    private final List<Step> steps = new ArrayList<>();

    private Hist() {
    }

    public static Hist getInstance() {
        if (instance == null) {
            instance = new Hist();
        }
        return instance;
    }

    public void clear() {
        steps.clear();
    }

    public void addStep(Point point, boolean added) {
        steps.add(new Step(Collections.singletonList(point), null, null, added));
    }

    /**
     * The list is copied, so later changes to the caller's list leave the step as it was.
     */
    public void addSelection(List<Point> points, boolean added) {
        steps.add(new Step(new ArrayList<>(points), null, null, added));
    }

    /**
     * The live mask keeps changing after the stroke, so a copy of it is kept. before is null when
     * there was no mask yet.
     */
    public void addBitmapStep(Bitmap before, Bitmap after, boolean added) {
        steps.add(new Step(null, before, after.copy(Bitmap.Config.ARGB_8888, false), added));
    }

    private static class Step {
        final List<Point> points;
        final Bitmap before;
        final Bitmap after;
        final boolean added;

        Step(List<Point> points, Bitmap before, Bitmap after, boolean added) {
            this.points = points;
            this.before = before;
            this.after = after;
            this.added = added;
        }
    }
}
