/*
 * Checks that the navigation bar controller hides the bar on a real decor view, lets the game show
 * it on request, and hides it again by itself once the main looper has run for a second.
 */
package com.galvivo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationBarControllerTest {

    @Test
    public void hidesTheBarAndHidesItAgainAfterTheUserShowsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = activity.getWindow().getDecorView();
        NavigationBarController controller = NavigationBarController.getInstance();

        controller.create(view);
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, view.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        controller.onWindowFocusChanged(true);
        controller.setNavigationVisibility(true);
        assertEquals(0, view.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // Advancing the main looper by 1000 ms runs any delayed work the controller posted after
        // showing the bar; the hide flag has to be back afterwards, or the bar would stay visible
        // after the user brought it up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, view.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
