/*
 * Drives ScreenshotButtonService through Robolectric's ServiceController and checks the floating
 * button it puts in the window manager. setUp creates the service unbound. The helpers read the
 * one window view, let the main looper run before reading the button's position, send touch events
 * straight to the button, and count the capture broadcasts. The tests cover showing and hiding
 * with binding, tap versus drag, snapping to an edge with 5dp and 24dp margins, rotation, several
 * clients and the manifest check.
 */
package com.pelnovel.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotButtonServiceTest {
    private Application app;
    private ServiceController<ScreenshotButtonService> controller;
    private WindowManager windowManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(ScreenshotButtonService.class).create();
        windowManager = (WindowManager) controller.get().getSystemService(Context.WINDOW_SERVICE);
    }

    private List<View> windowViews() {
        return ((ShadowWindowManagerImpl) shadowOf(windowManager)).getViews();
    }

    private View button() {
        List<View> views = windowViews();
        // Every helper that finds the button also asserts that the service added exactly one
        // window view and that it is a ScreenshotButton.
        assertEquals(1, views.size());
        assertTrue(views.get(0) instanceof ScreenshotButton);
        return views.get(0);
    }

    private WindowManager.LayoutParams position() {
        // Idling the main looper for a second lets work the service posted there run before the
        // layout params are read, such as placing the button after a release or a rotation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return (WindowManager.LayoutParams) button().getLayoutParams();
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same and meta state is 0; sending the event to the view
        // itself skips any window hit testing.
        button().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private int dp(int value) {
        // The int cast truncates toward zero, e.g. density 1.5 gives dp(5) = 7, so every expected
        // position uses this same rounding.
        return (int) (value * app.getResources().getDisplayMetrics().density);
    }

    private Point screen() {
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return size;
    }

    private int captures() {
        int count = 0;
        // Counts only broadcasts carrying CAPTURE_ACTION among all those the application has
        // recorded, so other broadcasts don't change the totals.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (ScreenshotButtonService.CAPTURE_ACTION.equals(intent.getAction())) count++;
        }
        return count;
    }

    @Test
    public void buttonShowsWhileBoundBroadcastsOnTapAndGoesWithTheService() {
        // Right after create, before any client binds, the button is already in the window but
        // hidden.
        assertEquals(View.GONE, button().getVisibility());

        controller.bind();
        assertEquals(View.VISIBLE, button().getVisibility());
        WindowManager.LayoutParams params = position();
        assertEquals(-dp(5), params.x);
        assertEquals(dp(24), params.y);

        touch(MotionEvent.ACTION_DOWN, 20, 20);
        touch(MotionEvent.ACTION_UP, 20, 20);
        assertEquals(1, captures());

        controller.unbind();
        assertEquals(View.GONE, button().getVisibility());

        controller.destroy();
        // Destroy must remove the view from the window manager, not just hide it.
        assertTrue(windowViews().isEmpty());
    }

    @Test
    public void dragMovesWithoutCaptureAndSnapsToTheNearerEdgeWithinTheMargins() {
        controller.bind();
        position();

        touch(MotionEvent.ACTION_DOWN, 20, 20);
        touch(MotionEvent.ACTION_MOVE, 200, 300);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button().getLayoutParams();
        // The button follows the finger: from the start at (-5dp, 24dp), a move from (20,20) to
        // (200,300) adds 180 to x and 280 to y.
        assertEquals(-dp(5) + 180, params.x);
        assertEquals(dp(24) + 280, params.y);
        touch(MotionEvent.ACTION_MOVE, 300, 460);
        touch(MotionEvent.ACTION_UP, 300, 460);
        // A drag this large counts as a move, so letting go sends no capture.
        assertEquals(0, captures());

        params = position();
        View button = button();
        // Released right of the middle, the button snaps to the right edge and overhangs it by
        // 5dp, the mirror of x = -5dp on the left; y is expected at the bottom bound that keeps a
        // 24dp margin.
        assertEquals(screen().x - button.getMeasuredWidth() + dp(5), params.x);
        assertEquals(screen().y - button.getMeasuredHeight() - dp(24), params.y);

        // let go left of the middle, it goes back to the left edge
        touch(MotionEvent.ACTION_DOWN, 300, 300);
        touch(MotionEvent.ACTION_MOVE, 100, 300);
        touch(MotionEvent.ACTION_UP, 100, 300);
        // From the right edge, a 200 px move left puts the release left of the middle, so x
        // returns to -5dp.
        assertEquals(-dp(5), position().x);
    }

    @Test
    public void smallJitterStillCaptures() {
        controller.bind();
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        // A 10dp move is expected to stay within the tap tolerance.
        touch(MotionEvent.ACTION_MOVE, 20 + dp(10), 20);
        touch(MotionEvent.ACTION_UP, 20 + dp(10), 20);
        assertEquals(1, captures());
    }

    @Test
    public void rotationSnapsToTheNewEdgeAndMargins() {
        controller.bind();
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        touch(MotionEvent.ACTION_MOVE, 300, 460);
        touch(MotionEvent.ACTION_UP, 300, 460);
        position();

        RuntimeEnvironment.setQualifiers("+land");
        // Changing the qualifiers only updates the resources, so the test passes the new
        // configuration to the service itself.
        controller.get().onConfigurationChanged(app.getResources().getConfiguration());
        WindowManager.LayoutParams params = position();
        View button = button();
        assertTrue(screen().x > screen().y);
        // In landscape the same snap rule applies against the new, wider screen.
        assertEquals(screen().x - button.getMeasuredWidth() + dp(5), params.x);
        assertEquals(screen().y - button.getMeasuredHeight() - dp(24), params.y);
    }

    @Test
    public void buttonStaysWhileAnotherClientIsBound() {
        controller.bind();
        Intent other = new Intent(app, ScreenshotButtonService.class).setAction("other");
        // A second intent with a different action acts as a second client.
        controller.get().onBind(other);
        controller.unbind();
        assertEquals(View.VISIBLE, button().getVisibility());
        // A copy rather than the same object is unbound, so the service is expected to match
        // clients by the intent's content; the button hides only once this last client leaves.
        controller.get().onUnbind(new Intent(other));
        assertEquals(View.GONE, button().getVisibility());
    }

    @Test
    public void isAvailableWhenTheAppDeclaresTheService() {
        assertTrue(ScreenshotButtonService.isAvailable(app));
        shadowOf(app.getPackageManager()).removeService(new ComponentName(app, ScreenshotButtonService.class));
        assertFalse(ScreenshotButtonService.isAvailable(app));
    }
}
