/*
 * Checks that getStringResourcesWithRegex turns every app string and string array item into a
 * pattern keyed by resource name, whether the R classes are found by searching the dex or passed
 * in. It also checks that compareStrings matches screen text against those patterns. The helper's
 * debug flag is a setting on a shared singleton, so debugOff resets it after each test.
 */
package com.pelnovel.screenshot.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.pelnovel.screenshot.OneSkyScreenshotHelper;
import com.pelnovel.screenshot.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void debugOff() {
        OneSkyScreenshotHelper.getHelper().setDebug(false);
    }

    @Test
    public void findsEveryStringAndArrayItemThroughTheDexAsPatterns() {
        Map<String, String> expected = new HashMap<String, String>();
        // Each format specifier becomes (.*)? and each literal run is quoted between \Q and \E, so
        // "(messages)?" in the text stays literal.
        expected.put("greeting", "\\QHello \\E(.*)?\\Q, you have \\E(.*)?\\Q new (messages)?\\E");
        expected.put("plain", "Screenshot saved.");
        expected.put("battery", "Battery at 100%");
        // Array items are keyed as the array name, a dot and the item's index.
        expected.put("pages.0", "\\QPage \\E(.*)?\\Q of \\E(.*)?");
        expected.put("pages.1", "Last page");

        assertEquals(expected, StringUtils.getStringResourcesWithRegex(context));
        // Passing R.string and R.array explicitly gives the same map as searching the dex.
        assertEquals(expected, StringUtils.getStringResourcesWithRegex(context, R.string.class, R.array.class));
    }

    @Test
    public void comparesScreenTextWithPatterns() {
        Map<String, String> patterns = StringUtils.getStringResourcesWithRegex(context);

        String greeting = patterns.get("greeting");
        assertTrue(StringUtils.compareStrings(context.getString(R.string.greeting, "Ann", 3), greeting));
        // This fails because the quoted "(messages)?" must appear literally in the text.
        assertFalse(StringUtils.compareStrings("Hello Ann, you have 3 new messages", greeting));
        assertFalse(StringUtils.compareStrings("Goodbye", greeting));

        String[] pages = context.getResources().getStringArray(R.array.pages);
        assertTrue(StringUtils.compareStrings(String.format(pages[0], 2, 5), patterns.get("pages.0")));

        // a string without specifiers is compared as it is, not as a regex
        String plain = patterns.get("plain");
        assertTrue(StringUtils.compareStrings("Screenshot saved.", plain));
        assertFalse(StringUtils.compareStrings("Screenshot saved!", plain));
        // so is one whose '%' starts no format specifier
        assertTrue(StringUtils.compareStrings("Battery at 100%", patterns.get("battery")));
    }

    @Test
    public void debugSwitchTurnsTheDebugLogOn() {
        String line = "Searching for resource classes in DexFile";

        StringUtils.getStringResourcesWithRegex(context);
        // Debug is off by default, so the search logs nothing.
        assertFalse(logged(line));

        OneSkyScreenshotHelper.getHelper().setDebug(true);
        StringUtils.getStringResourcesWithRegex(context, R.string.class);
        assertTrue(logged(line));
        // With a class given, the dex is still searched, and the log says that class was found
        // there.
        assertTrue(logged("Provided string resource class already found in the DexFile"));
    }

    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StringHelper")) {
            // Only DEBUG entries under the StringHelper tag with exactly this message count.
            if (item.type == Log.DEBUG && item.msg.equals(message)) return true;
        }
        return false;
    }
}
