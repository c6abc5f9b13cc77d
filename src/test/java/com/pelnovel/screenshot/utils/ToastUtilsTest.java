/*
 * Checks ToastUtils.showToast. With a bitmap, the toast's view is a horizontal LinearLayout
 * holding a 60dp square image of that same bitmap, fitted to center, followed by the text, and the
 * duration is passed through. For an app targeting API 30 or above a text toast has no view, and
 * with no bitmap the toast shows the text alone.
 */
package com.pelnovel.screenshot.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToastUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void showsTheBitmapLeftOfTheText() {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        ToastUtils.showToast(context, bitmap, "Screenshot saved.", Toast.LENGTH_LONG);

        Toast toast = ShadowToast.getLatestToast();
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        LinearLayout layout = (LinearLayout) toast.getView();
        assertEquals(LinearLayout.HORIZONTAL, layout.getOrientation());
        assertEquals(2, layout.getChildCount());

        ImageView image = (ImageView) layout.getChildAt(0);
        // 60dp is rounded to pixels, e.g. density 1.5 gives 90.
        int size = Math.round(60 * context.getResources().getDisplayMetrics().density);
        assertEquals(size, image.getLayoutParams().width);
        assertEquals(size, image.getLayoutParams().height);
        assertEquals(ImageView.ScaleType.FIT_CENTER, image.getScaleType());
        assertSame(bitmap, ((BitmapDrawable) image.getDrawable()).getBitmap());
        assertEquals("Screenshot saved.", ((TextView) layout.getChildAt(1)).getText().toString());
    }

    @Test
    public void textToastWithoutViewShowsTheTextAlone() {
        // Targeting R (API 30) leaves the text toast without a view, so the expected result is the
        // text alone.
        context.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.R;
        ToastUtils.showToast(context, Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), "Screenshot saved.", Toast.LENGTH_LONG);

        assertTrue(ShadowToast.showedToast("Screenshot saved."));
    }

    @Test
    public void withoutBitmapShowsPlainTextToast() {
        ToastUtils.showToast(context, null, "Screenshot saved.", Toast.LENGTH_SHORT);

        assertTrue(ShadowToast.showedToast("Screenshot saved."));
        // The text toast's own layout keeps its single child, so nothing was added for the missing
        // bitmap.
        assertEquals(1, ((LinearLayout) ShadowToast.getLatestToast().getView()).getChildCount());
    }
}
