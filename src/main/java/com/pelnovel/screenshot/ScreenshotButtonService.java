/*
 * Shows a draggable floating button in its own window while at least one client is bound, and
 * broadcasts CAPTURE_ACTION when the button is tapped rather than dragged. onCreate adds the
 * button hidden, and onBind and onUnbind record bound intents in bindedIntents and toggle its
 * visibility. The touch listener moves the window with the finger. On release or cancel it hands
 * the current position to resetButtonPosition, which animates the window to the nearer side edge
 * and clamps it vertically. A configuration change runs the same snap. The position lives only in
 * the window's LayoutParams, which the touch listener and the animator both read and write.
 */
package com.pelnovel.screenshot;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This service is responsible for displaying the screenshot button and handling the appearing and 
 * disappearing animation. It broadcasts CAPTURE_ACTION when the user clicks the button. 
 */
public class ScreenshotButtonService extends Service {

    //the CAPTURE_ACTION is sent from screenshot button onClick
    public static final String CAPTURE_ACTION = "com.pelnovel.screenshot.ScreenshotButtonService.CAPTURE_ACTION";
    
    //intents currently bound; the button is only shown while any are bound
    private List<Intent.FilterComparison> bindedIntents = new ArrayList<Intent.FilterComparison>();
    
    //the floating button and the window manager that hosts it
    private ScreenshotButton screenshotButton;
    private WindowManager windowManager;
    
    //static utility function to check whether this service is declared
    public static boolean isAvailable(Context c) 
    {
       PackageManager pm = c.getPackageManager();

       Intent intent = new Intent(c, ScreenshotButtonService.class);
       // An explicit intent resolves only to this component, so the list is empty unless the app's
       // manifest declares the service.
       List<ResolveInfo> infos = pm.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);                
       if (infos.size() > 0) {
           return true;
       } 
       return false;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        
        //set up the button            
        screenshotButton = new ScreenshotButton(this);
        
        //set up the new window for the button
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, 
                WindowManager.LayoutParams.WRAP_CONTENT, 
                WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);    
        // With TOP|LEFT gravity, params.x and params.y are pixel offsets from the display's
        // top-left corner, which the drag and snap arithmetic relies on.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 100;
        
        //give the button drag behavior
        windowManager.addView(screenshotButton, params);
        // Drag state lives in the listener: DOWN records the window origin and the raw touch
        // point, MOVE offsets the window by the finger's travel, and UP or CANCEL snaps it to an
        // edge. DOWN must return true to receive the rest of the gesture.
        screenshotButton.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            // Becomes true once the finger strays past the threshold on either axis and stays true
            // until the next DOWN, so a drag that ends back near its start is still not a click.
            boolean dragged = false;
            @Override public boolean onTouch(View v, MotionEvent event) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams)screenshotButton.getLayoutParams();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        dragged = false;
                        return true;
                    case MotionEvent.ACTION_UP:
                        // A release without a drag counts as a tap; performClick runs the
                        // OnClickListener set below, which sends the broadcast.
                        if (!dragged) {
                            v.performClick();
                        }
                    // UP has no break and falls through to here, so both a tap and a drag end by
                    // snapping from the current position.
                    case MotionEvent.ACTION_CANCEL:
                        resetButtonPosition(params.x, params.y);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Raw coordinates are screen-based, so the window follows the finger
                        // wherever it has moved: origin (0, 100) with a touch at (40, 140) that
                        // moves to (90, 200) gives (50, 160). The threshold below is 10dp, e.g. 20
                        // px at density 2.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);
                        float currentX = event.getRawX();
                        float currentY = event.getRawY();
                        DisplayMetrics metrics = new DisplayMetrics();
                        windowManager.getDefaultDisplay().getMetrics(metrics); 
                        float threshold = 10 * metrics.density;
                        dragged = dragged || Math.abs(currentX - initialTouchX) > threshold || Math.abs(currentY - initialTouchY) > threshold;
                        windowManager.updateViewLayout(screenshotButton, params);
                        return true;
                }
                return false;
            }
        });
        
        //give the button click behavior
        screenshotButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {   
               
                //broadcast the capture action
                Intent i = new Intent();
                i.setAction(ScreenshotButtonService.CAPTURE_ACTION);
                sendBroadcast(i);
            }
        });
        
        //hide the button until a client binds
        screenshotButton.setVisibility(View.GONE);
        resetButtonPosition(0, 0);
    }
    
    @Override
    public IBinder onBind(Intent intent)
    {    
        bindedIntents.add(new Intent.FilterComparison(intent));
        screenshotButton.setVisibility(View.VISIBLE);
        // No binder is returned; clients bind only to keep the button shown, not to call into the
        // service.
        return null;
    }
    
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Removal matches the bound intent by filter equality (Android hands onUnbind another Intent
        // object); the button is hidden only when the list becomes empty.
        bindedIntents.remove(new Intent.FilterComparison(intent));
        if (bindedIntents.size() == 0)
        {
            screenshotButton.setVisibility(View.GONE);
        }
        return super.onUnbind(intent);
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (screenshotButton != null) {
            windowManager.removeView(screenshotButton);
        }
    }
    
    @Override 
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
    
    //determine the button position and animate it
    private void resetButtonPosition(int x, int y) {
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            display.getSize(size);
        } else {
            size.set(display.getWidth(), display.getHeight());
        }
        
        // The inset is negative (-10 px at density 2), so leftX lies left of zero and rightX lies
        // past the right edge minus the button width, leaving the button hanging slightly off
        // screen on either side.
        int inset = -5 * (int)getResources().getDisplayMetrics().density;
        int leftX = inset;
        int rightX = size.x - screenshotButton.getMeasuredWidth() - inset;
        
        int middleX = (int)(size.x / 2f);
                        
        // The side is chosen from the button's left coordinate against half the width: with width
        // 1080, x = 300 gives 780 > 540 and snaps left, while x = 800 gives 280 and snaps right.
        int destX = ((size.x - x) > middleX) ? leftX: rightX;
        
        int topY = (int)(24 * getResources().getDisplayMetrics().density);
        int bottomY = size.y - screenshotButton.getMeasuredHeight() - topY;
        // y is clamped between a 24dp top margin and the same margin above the bottom: at density
        // 2 on a 1920 px high display with a 100 px button, y = 1900 becomes 1920 - 100 - 48 =
        // 1772.
        int destY = Math.min(Math.max(y, topY), bottomY);
        
        PropertyValuesHolder x_holder = PropertyValuesHolder.ofInt("x", x, destX);
        PropertyValuesHolder y_holder = PropertyValuesHolder.ofInt("y", y, destY);
        
        ValueAnimator translationAnimator = ValueAnimator.ofPropertyValuesHolder(x_holder, y_holder);
  
        // Each frame writes both animated values into the window's current LayoutParams and
        // reapplies them.
        translationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams)screenshotButton.getLayoutParams();
                params.x = (Integer)valueAnimator.getAnimatedValue("x");
                params.y = (Integer)valueAnimator.getAnimatedValue("y");
                windowManager.updateViewLayout(screenshotButton, params);
            }
        });
        
        // Duration scales with horizontal distance only, up to 400 ms for a full width: moving
        // from 300 to -10 on a 1080 px display gives 310 / 1080 × 400 ≈ 114 ms. When x already
        // equals destX the duration is 0, and any vertical clamp happens at once.
        float percentage = Math.abs(destX - x) /(float)size.x;
        translationAnimator.setDuration((long)(400 * percentage));
                
        translationAnimator.start();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The display size can change here, for example on rotation, so the button is snapped
        // again from where it sits.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams)screenshotButton.getLayoutParams();
        resetButtonPosition(params.x, params.y);
    }
}
