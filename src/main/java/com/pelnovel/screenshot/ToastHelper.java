package com.pelnovel.screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

class ToastHelper {
    /**
     * A thumbnail is shown at the left of the text. With a null bitmap, or a text toast that has
     * no LinearLayout view (an app that targets 30 or later), this is a plain text toast.
     */
    static void showToast(Context context, Bitmap thumbnail, String toastText, int duration) {
        Toast toast = Toast.makeText(context, toastText, duration);
        if (thumbnail != null && toast.getView() instanceof LinearLayout) {
            // insert an image to the toast view
            LinearLayout layout = (LinearLayout) toast.getView();
            layout.setOrientation(LinearLayout.HORIZONTAL);

            // setup image view with bitmap
            ImageView imageView = new ImageView(context);
            // 60dp in pixels, e.g. density 2.0 gives 120 px square.
            int size = Math.round(60 * context.getResources().getDisplayMetrics().density);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageBitmap(thumbnail);

            // add image to toast
            layout.addView(imageView, 0);
        }

        toast.show();
    }
}
