package com.pelnovel.screenshot;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import dalvik.system.DexFile;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

class StringHelper {
    /**
     * A format specifier starts with "%", then optional FLAGS characters, then one SUBFIXES
     * conversion, or FLAGS ending in "t" and a two-letter SUBFIXES date conversion. "%n" and "%%"
     * become the line break and "%" that they print.
     */
    private final static String PREFIX = "%";
    private final static String[] SUBFIXES = { "s", "S", "c", "C", "d", "o", "x", "X", "f", "e", "E", "g", "G", "a",
            "A", "b", "B", "h", "H", "ta", "tA", "tb", "tB", "tc", "tC", "td", "tD", "te", "tF", "th", "tH", "tI",
            "tj", "tk", "tl", "tL", "tM", "tN", "tp", "tQ", "tr", "tR", "ts", "tS", "tT", "tY", "tz", "tZ" };
    private final static String[] FLAGS = { ",", "+", " ", "(", "-", "#", ".", "$", "0", "1", "2", "3", "4", "5", "6",
            "7", "8", "9", "t" };
    /**
     * Each specifier becomes this group, so "Hi %1$s!" becomes "Hi (.*)?!"; the swap runs before
     * the group is added, so it keeps the pattern's own "(" ")" "?".
     */
    private final static String ALL_MATCH_REGEX = "(.*)?";
    private static List<String> SUBFIX_LIST = null;
    private final static String[] IGNORED_SUBFIXES = {"%", "n"};
    private static List<String> IGNORED_SUBFIX_LIST = null;
    private static List<String> FLAG_LIST = null;
    private static final String TAG = "StringHelper";

    static {
        SUBFIX_LIST = Arrays.asList(SUBFIXES);
        IGNORED_SUBFIX_LIST = Arrays.asList(IGNORED_SUBFIXES);
        FLAG_LIST = Arrays.asList(FLAGS);
    }

    // Strings with regex special chars ^, $, (, ), ?, | -> convert to other characters
    private static String replaceRegexPatternsWithNumbers(String string) {
        if (string == null) {
            return null;
        }
        // Screen text and resource text go through the same swap, so they still compare equal.
        // compareStrings quotes the other regex characters, such as "." "*" "[". "$" becoming "4"
        // means "%1$s" is seen with flags "1", "4".
        return string.replace("^", "6").replace("$", "4").replace("(", "9").replace(")", "0").replace("?", "<").replace("|", ">");
    }

    private static String replaceFormatSpecifiersWithAllMatchRegex(String string) {
        if (string == null) {
            return null;
        }
        // replace regex characters like ^ $ ( ) ? | before building the pattern
        string = replaceRegexPatternsWithNumbers(string);

        // No "%" means no specifiers, and the returned text holds no ALL_MATCH_REGEX, so
        // compareStrings uses plain equality for it.
        if (!string.contains(PREFIX)) {
            return string;
        }
        StringBuilder modified = new StringBuilder();
        String buffer = null;
        for (int i = 0; i < string.length(); i++) {
            String currentChar = String.valueOf(string.charAt(i));
            // A non-null buffer holds the "%" plus flag characters read so far.
            if (buffer != null) {
                // in subfix scope
                if (SUBFIX_LIST.contains(currentChar) || SUBFIX_LIST.contains(buffer.substring(buffer.length() - 1) + currentChar)) {
                    // find subfix for current prefix, replace ending with ALL_MATCH_REGEX
                    modified.append(ALL_MATCH_REGEX);
                    buffer = null;
                } else if (IGNORED_SUBFIX_LIST.contains(currentChar)) {
                    // not a subfix, append the "%" or line break that it prints, continue for next char
                    modified.append(currentChar.equals("n") ? "\n" : currentChar);
                    buffer = null;
                } else if (FLAG_LIST.contains(currentChar)) {
                    // Flag characters stay in the buffer until a conversion or another character
                    // ends the specifier.
                    buffer += currentChar;
                    continue;
                } else {
                    // not a subfix, re-append buffer to string builder, continue for next char
                    buffer += currentChar;
                    // An unknown character ends the scan, and "%" plus flags plus that character
                    // are kept as literal text.
                    modified.append(buffer);
                    buffer = null;
                }
            } else {
                // not in subfix scope
                if (currentChar.equals(PREFIX)) {
                    buffer = currentChar;
                } else {
                    modified.append(currentChar);
                }
            }
        }

        // A trailing "%" or "%" plus flags at the end of the string is kept as literal text.
        if (buffer != null) {
            modified.append(buffer);
        }
        return modified.toString();
    }

    /**
     * Maps resource field name to match pattern. Array items are keyed "name.index", e.g.
     * "days.0". Names from different R classes overwrite each other, and the last class read wins.
     */
    static Map<String, String> getStringResourcesWithRegex(Context context, Class<?>... classes) {
        Map<String, String> resourceMap = new HashMap<String, String>();
        // Resources and the class loader come from the application context so a short-lived
        // context is not held.
        context = context.getApplicationContext();

        // if caller provided a class already found in the dex file, do not add it twice

        // separate lists for string and array classes, used for comparison during merging
        List<Class<?>> stringClassList = new ArrayList<Class<?>>();
        List<Class<?>> arrayClassList = new ArrayList<Class<?>>();

        // search for resource classes via dex file
        DexFile dexFile = null;
        if (OneSkyScreenshotHelper.getHelper().isDebug()) {
            Log.d(TAG, "Searching for resource classes in DexFile");
        }
        try {
            // Class names are listed from the installed APK. If it cannot be opened, only the
            // caller-supplied classes are scanned.
            dexFile = new DexFile(context.getPackageResourcePath());
        } catch (IOException e) {
            if (OneSkyScreenshotHelper.getHelper().isDebug()) {
                Log.d(TAG, "Error opening DexFile", e);
            }
        }
        if (dexFile != null) {
            // load string resources from dex file
            List<String> stringClasses = new ArrayList<String>();
            List<String> arrayClasses = new ArrayList<String>();
            Enumeration<String> entries = dexFile.entries();
            String entryText;
            while (entries.hasMoreElements()) {
                entryText = entries.nextElement();
                // Nested R classes appear in the dex as "pkg.R$string", so the suffix picks every
                // package's string table.
                if (entryText.endsWith(".R$string")) {
                    stringClasses.add(entryText);
                    if (OneSkyScreenshotHelper.getHelper().isDebug()) {
                        Log.d(TAG, "Found string class in DexFile: " + entryText);
                    }
                } else if (entryText.endsWith(".R$array")) {
                    arrayClasses.add(entryText);
                    if (OneSkyScreenshotHelper.getHelper().isDebug()) {
                        Log.d(TAG, "Found array class in DexFile: " + entryText);
                    }
                }
            }
            try {
                dexFile.close();
            } catch (IOException e) {
                // the class names are read already
            }

            // load string resource class detected from dex file
            Class<?> resClass;
            for (String classString : stringClasses) {
                try {
                    resClass = context.getClassLoader().loadClass(classString);
                    stringClassList.add(resClass);
                    if (OneSkyScreenshotHelper.getHelper().isDebug()) {
                        Log.d(TAG, "Adding string resource class from DexFile: " + classString);
                    }
                } catch (ClassNotFoundException e) {
                    if (OneSkyScreenshotHelper.getHelper().isDebug()) {
                        Log.d(TAG, "Error loading string class, continue...");
                    }
                }
            }

            // load array resource class
            for (String classString : arrayClasses) {
                try {
                    resClass = context.getClassLoader().loadClass(classString);
                    arrayClassList.add(resClass);
                    if (OneSkyScreenshotHelper.getHelper().isDebug()) {
                        Log.d(TAG, "Adding array resource class from DexFile: " + classString);
                    }
                } catch (ClassNotFoundException e) {
                    if (OneSkyScreenshotHelper.getHelper().isDebug()) {
                        Log.d(TAG, "Error loading array class, continue...");
                    }
                }
            }
        }

        // Supplied classes are sorted only by name suffix. Classes ending in neither "string" nor
        // "array" are ignored, and duplicates of dex-found classes are skipped.
        if (classes != null) {
            // if caller specified a list of string class, add them too
            for (Class<?> resClass : classes) {
                if (resClass.getName().endsWith("string")) {
                    if (stringClassList.contains(resClass)) {
                        if (OneSkyScreenshotHelper.getHelper().isDebug()) {
                            Log.d(TAG, "Provided string resource class already found in the DexFile");
                        }
                    } else {
                        if (OneSkyScreenshotHelper.getHelper().isDebug()) {
                            Log.d(TAG, "Adding provided string resource class: " + resClass.getName());
                        }
                        stringClassList.add(resClass);
                    }
                } else if (resClass.getName().endsWith("array")) {
                    if (arrayClassList.contains(resClass)) {
                        if (OneSkyScreenshotHelper.getHelper().isDebug()) {
                            Log.d(TAG, "Provided array resource class already found in the DexFile");
                        }
                    } else {
                        if (OneSkyScreenshotHelper.getHelper().isDebug()) {
                            Log.d(TAG, "Adding provided array resource class: " + resClass.getName());
                        }
                        arrayClassList.add(resClass);
                    }
                }
            }
        }

        // iterate string resource and put name-value pair in a map
        Field[] fields;
        for (Class<?> resClass : stringClassList) {
            fields = resClass.getFields();
            for (int i = 0; i < fields.length; i++) {
                String name = fields[i].getName();
                try {
                    // Static field, so the argument is ignored. A non-int public field would throw
                    // ClassCastException, which is not caught here.
                    int resId = (Integer) fields[i].get(resClass);
                    String string = context.getResources().getString(resId);
                    // Strings that fail lookup are skipped, so the map lacks those names rather
                    // than holding nulls.
                    if (string != null) {
                        resourceMap.put(name, StringHelper.replaceFormatSpecifiersWithAllMatchRegex(string));
                    }
                } catch (Resources.NotFoundException e) {
                    if (OneSkyScreenshotHelper.getHelper().isDebug()) {
                        Log.d(TAG, "String resource not found for name: " + name + ", in string class: " + resClass.getName() + ", continue...");
                    }
                } catch (IllegalArgumentException e) {
                    if (OneSkyScreenshotHelper.getHelper().isDebug()) {
                        Log.d(TAG, "Error accessing string class field, continue...", e);
                    }
                } catch (IllegalAccessException e) {
                    if (OneSkyScreenshotHelper.getHelper().isDebug()) {
                        Log.d(TAG, "Error accessing string class field, continue...", e);
                    }
                }
            }
        }

        // iterate array resources and put name-value pair in a map
        for (Class<?> resClass : arrayClassList) {
            fields = resClass.getFields();
            for (int i = 0; i < fields.length; i++) {
                String name = fields[i].getName();
                try {
                    int resId = (Integer) fields[i].get(resClass);
                    String[] stringArray = context.getResources().getStringArray(resId);
                    for (int j = 0; j < stringArray.length; j++) {
                        String string = StringHelper.replaceFormatSpecifiersWithAllMatchRegex(stringArray[j]);
                        if (string != null) {
                            resourceMap.put(name + "." + j, string);
                        }
                    }

                } catch (Resources.NotFoundException e) {
                    if (OneSkyScreenshotHelper.getHelper().isDebug()) {
                        Log.d(TAG, "Array resource not found for name: " + name + ", in array class: " + resClass.getName() + ", continue...");
                    }
                } catch (IllegalArgumentException e) {
                    if (OneSkyScreenshotHelper.getHelper().isDebug()) {
                        Log.d(TAG, "Error accessing array class field, continue...", e);
                    }
                } catch (IllegalAccessException e) {
                    if (OneSkyScreenshotHelper.getHelper().isDebug()) {
                        Log.d(TAG, "Error accessing array class field, continue...", e);
                    }
                }
            }
        }
        return resourceMap;
    }

    /**
     * Callers are expected to pass a pattern from getStringResourcesWithRegex and screen text that
     * is not null. A null regex or screenString throws.
     */
    public static boolean compareStrings(String screenString, String regex) {
        screenString = replaceRegexPatternsWithNumbers(screenString);
        // Patterns without a converted specifier are compared literally, so "." or "*" in fixed
        // text cannot act as wildcards.
        if (!regex.contains(ALL_MATCH_REGEX)) {
            return screenString.equals(regex);
        } else {
            // only the groups act as regex, the text between them is quoted
            return screenString.matches(Pattern.quote(regex).replace(ALL_MATCH_REGEX, "\\E" + ALL_MATCH_REGEX + "\\Q"));
        }
    }
}
