package com.pelnovel.screenshot.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

public class ToastUtils {
    
    /**
     * Show the bitmap in the toast.
     */
    public static void showToast(Context c, Bitmap bitmap, String text, int duration) 
    {
        Toast toast = Toast.makeText(c, text, duration);
           
        // add bitmap  
        if (bitmap != null && toast.getView() instanceof LinearLayout) {
            // Casts the default toast view to LinearLayout; the image is inserted at index 0 so it
            // appears left of the text. A text toast without that view (an app that targets 30 or
            // later) is shown as plain text.
            LinearLayout toastLayout = (LinearLayout)toast.getView();   
            toastLayout.setOrientation(LinearLayout.HORIZONTAL);   
            ImageView toastImg = new ImageView(c);   
            // Image is a 60dp square, e.g. 120px at 2x density, scaled to fit without cropping.
            int imageSize = Math.round(60 * c.getResources().getDisplayMetrics().density);
            
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageSize, imageSize);
            toastImg.setLayoutParams(params);
            
            toastImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
            toastImg.setImageBitmap(bitmap);   
            toastLayout.addView(toastImg, 0);   
        }   
           
        toast.show();    
    }
}
