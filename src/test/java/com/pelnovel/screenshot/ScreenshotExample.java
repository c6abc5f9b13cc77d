/*
 * Shows the flow of a client app: it registers a receiver for the capture action, creates and
 * binds the service, reads where the floating button sits and taps it. The prints show the
 * button's state and position, and then the received action once the looper delivers the
 * broadcast.
 */
package com.pelnovel.screenshot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * A client app's part, run with `mvn -q test -Dtest=ScreenshotExample`: it receives the capture
 * action, has the service bound and taps the floating button.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotExample {

    @Test
    public void tapTheFloatingButton() {
        Application app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("The app received " + intent.getAction());
            }
        }, new IntentFilter(ScreenshotButtonService.CAPTURE_ACTION), Context.RECEIVER_NOT_EXPORTED);

        ScreenshotButtonService service = Robolectric.buildService(ScreenshotButtonService.class).create().bind().get();
        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        View button = ((ShadowWindowManagerImpl) shadowOf(windowManager)).getViews().get(0);
        // Runs what the service posted to the main looper, so the printed position is the settled
        // one.
        shadowOf(Looper.getMainLooper()).idle();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        System.out.println("The screenshot button " + (button.getVisibility() == View.VISIBLE ? "shows" : "is hidden")
                + " at x=" + params.x + ", y=" + params.y);

        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        // The up event comes 50 ms after the down at the same point, so it is a tap, not a drag.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        // Broadcasts reach registered receivers through the main looper, so onReceive prints only
        // after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
