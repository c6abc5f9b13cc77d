package com.pelnovel.screenshot;

import android.app.Activity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

class FragmentHelper {

    /**
     * Returns the last entry of the fragment manager's "mActive" list, or null when no manager,
     * no such field, an empty list, a field that is not an ArrayList or a reflective access error.
     */
    static Object findTopFragment(Activity activity) {
        // find top fragment via the fragment manager
        Object fragmentManager = null;
        try {
            // get support fragment manager by reflection
            Method getManagerMethod = activity.getClass().getMethod("getSupportFragmentManager");
            fragmentManager = getManagerMethod.invoke(activity);
        } catch (Exception e) {
            // fall back to the framework fragment manager
            fragmentManager = activity.getFragmentManager();
        }
        if (fragmentManager == null) {
            return null;
        }
        // get fragment list by reflection
        for (Field f : fragmentManager.getClass().getDeclaredFields()) {
            if (f.getName().equals("mActive")) {
                try {
                    f.setAccessible(true);
                    ArrayList<Object> activeFragments = (ArrayList<Object>) f.get(fragmentManager);
                    if (activeFragments != null && activeFragments.size() > 0) {
                        return activeFragments.get(activeFragments.size() - 1);
                    }
                } catch (IllegalArgumentException e1) {
                    return null;
                } catch (IllegalAccessException e1) {
                    return null;
                } catch (ClassCastException e1) {
                    return null;
                }
            }
        }

        return null;
    }
}
