package com.pelnovel.screenshot;

import android.content.Context;
import android.widget.ImageButton;

/**
 * The floating button that ScreenshotButtonService shows; it draws the platform's camera icon.
 */
public class ScreenshotButton extends ImageButton {

    public ScreenshotButton(Context context) {
        super(context);
        // A framework drawable, so the library needs no image resource of its own.
        setImageResource(android.R.drawable.ic_menu_camera);
    }
}
