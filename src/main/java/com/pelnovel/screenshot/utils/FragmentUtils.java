/*
 * Looks up the most recently added active fragment of an activity by reflection. It prefers a
 * public getSupportFragmentManager method and otherwise uses the platform manager. It then reads
 * that manager's private mActive list and returns the list's last element; any failure yields
 * null.
 */
package com.pelnovel.screenshot.utils;

import android.app.Activity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class FragmentUtils {

    /**
     * Find the top fragment on an activity.
     */
    public static Object findTopFragment(Activity activity) {
        Object fragmentManager = null;
        try {
            Method getManager = activity.getClass().getMethod("getSupportFragmentManager");
            fragmentManager = getManager.invoke(activity);
        } catch (Exception e) {
            fragmentManager = activity.getFragmentManager();
        }
        
        if (fragmentManager == null) return null;
        
        try {
            // getDeclaredField sees only fields declared on the manager's runtime class itself. If
            // mActive is absent there or is not an ArrayList, the catch returns null.
            Field mActive = fragmentManager.getClass().getDeclaredField("mActive");
            if (mActive == null) return null;
            mActive.setAccessible(true);
            ArrayList<?> mActiveArray = (ArrayList<?>)mActive.get(fragmentManager);
            if (mActiveArray != null && mActiveArray.size() > 0) {
                return mActiveArray.get(mActiveArray.size() - 1);
            }
        } catch(Exception e) {
            return null;
        }
        return null;
    }
}
