/*
 * Unit tests of three parts of the drawing model. Frame computes the cross-fade alpha over a
 * cycle. draw.Utils splits a photo by a mask into a moving layer and a still layer. Point and
 * Triangle are copied by parcel and by copy.
 */
package brarinex.motionphotoeffect;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import brarinex.motionphotoeffect.Utils.Point;
import brarinex.motionphotoeffect.Utils.Triangle;
import brarinex.motionphotoeffect.draw.Frame;
import brarinex.motionphotoeffect.draw.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayersTest {

    @Test
    public void twoPhasesHalfACycleApartFadeIntoEachOther() {
        Frame frame = Frame.getInstance();
        // Alpha is 0 at the start of a 10000 ms cycle and 255 halfway. At each time sampled every
        // 700 ms, two phases 5000 ms apart sum to 255 within 1, so as one fades out the other
        // fades in.
        assertEquals(0, frame.computeAlpha(10000, 0));
        assertEquals(255, frame.computeAlpha(10000, 5000));
        for (int time = 0; time < 10000; time += 700) {
            int sum = frame.computeAlpha(10000, time) + frame.computeAlpha(10000, (time + 5000) % 10000);
            assertEquals(255, sum, 1);
        }
    }

    @Test
    public void theMaskSplitsAFrameIntoAMovingAndAStillLayer() {
        Bitmap photo = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // A mask of half the size is stretched over the photo: it freezes the left half.
        Bitmap mask = Bitmap.createBitmap(10, 5, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 5; y++) {
                mask.setPixel(x, y, Color.RED);
            }
        }

        // maskBitmap keeps what the mask leaves clear, the moving layer, and maskBitmapLowRes
        // keeps what it covers, the still layer. Pixel x 2 lies in the stretched left half and x
        // 17 in the right half.
        Bitmap moving = Utils.maskBitmap(photo, mask, Bitmap.Config.ARGB_8888);
        Bitmap still = Utils.maskBitmapLowRes(photo, mask, Bitmap.Config.ARGB_8888);
        assertEquals(Color.TRANSPARENT, moving.getPixel(2, 5));
        assertEquals(Color.BLUE, moving.getPixel(17, 5));
        assertEquals(Color.BLUE, still.getPixel(2, 5));
        assertEquals(Color.TRANSPARENT, still.getPixel(17, 5));

        // With no mask everything moves: the moving layer is the whole photo and the still layer
        // is empty.
        assertEquals(Color.BLUE, Utils.maskBitmap(photo, null, Bitmap.Config.ARGB_8888).getPixel(2, 5));
        assertEquals(Color.TRANSPARENT, Utils.maskBitmapLowRes(photo, null, Bitmap.Config.ARGB_8888).getPixel(17, 5));
    }

    @Test
    public void aParcelledPointKeepsItsStartAndATriangleCopies() {
        Parcel parcel = Parcel.obtain();
        new Point(30, 40, 50, 60).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // After a parcel round trip the start stays at (30,40), the first two constructor values.
        Point point = (Point) Point.CREATOR.createFromParcel(parcel);
        assertEquals(30, point.getXInit(), 0);
        assertEquals(40, point.getYInit(), 0);

        Triangle triangle = new Triangle(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), point,
                new Point(0, 0, true), new Point(0, 9, true));
        // copy is not called directly but through reflection. The copy shares the same Point
        // objects instead of new ones.
        Triangle copy = ReflectionHelpers.callInstanceMethod(triangle, "copy");
        assertSame(point, copy.getPointA());
    }
}
