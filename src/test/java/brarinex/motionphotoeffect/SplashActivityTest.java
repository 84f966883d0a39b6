/*
 * One Robolectric test of the home screen. The create button starts the editor and sets the static
 * ishome flag, and the editor opened from that intent shows the photo chooser with the main layout
 * hidden. The My Videos button starts the video list, which is empty here because this test adds
 * no videos.
 */
package brarinex.motionphotoeffect;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import brarinex.motionphotoeffect.activity.EditActivity;
import brarinex.motionphotoeffect.activity.MyVideoActivity;
import brarinex.splash.activity.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void homeOpensTheEditorAndMyVideos() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The static flag is cleared first so that seeing it true after the click proves the click
        // set it.
        SplashActivity.ishome = false;

        splash.findViewById(R.id.btCreate).performClick();
        Intent edit = shadowOf(splash).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(SplashActivity.ishome);
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.sp_ext).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.chooseimg).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.main_layout).getVisibility());

        splash.findViewById(R.id.btMyVideos).performClick();
        Intent videos = shadowOf(splash).getNextStartedActivity();
        assertEquals(MyVideoActivity.class.getName(), videos.getComponent().getClassName());
        MyVideoActivity list = Robolectric.buildActivity(MyVideoActivity.class, videos).setup().get();
        assertEquals(0, ((android.widget.GridView) list.findViewById(R.id.list)).getCount());
    }
}
