/*
 * Checks that FragmentUtils.findTopFragment returns the fragment added last to an activity's
 * support fragment manager, and null when the activity holds none.
 */
package com.pelnovel.screenshot.utils;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragmentUtilsTest {

    @Test
    public void findsTheFragmentAddedLast() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment first = new Fragment();
        Fragment last = new Fragment();
        // Both fragments are added by tag alone, with no container view, in two separate
        // transactions.
        manager.beginTransaction().add(first, "first").commit();
        manager.beginTransaction().add(last, "last").commit();
        // Commits run later on the main thread; this runs them now so both fragments are added
        // before the lookup.
        manager.executePendingTransactions();

        assertSame(last, FragmentUtils.findTopFragment(activity));
    }

    @Test
    public void noFragmentGivesNull() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        assertNull(FragmentUtils.findTopFragment(activity));
    }
}
