/*
 * Builds a map from resource name to stored text for every string and string-array item of the
 * app's R$string and R$array classes, gathered by scanning the APK's dex and from classes the
 * caller passes. Each format specifier in a value becomes a wildcard and literal text is
 * regex-quoted, so compareStrings can match formatted on-screen text against the stored value.
 */
package com.pelnovel.screenshot.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.pelnovel.screenshot.OneSkyScreenshotHelper;

import dalvik.system.DexFile;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
    private static final String TAG = "StringHelper";
    /**
     * The wildcard put in place of each specifier; compareStrings also checks for its presence to
     * choose regex matching over plain equality.
     */
    private static final String ALL_MATCH_REGEX = "(.*)?";
    /**
     * Matches a java.util.Formatter specifier: optional argument index, flags, width, precision,
     * date/time prefix and conversion. Because the conversion may be '%', "%%" also becomes a
     * wildcard.
     */
    private static final String FORMAT_SPECIFIER_REGEX = "%(\\d+\\$)?([-#+ 0,(\\<]*)?(\\d+)?(\\.\\d+)?([tT])?([a-zA-Z%])";
    private static final Pattern FORMAT_TOKEN = Pattern.compile(FORMAT_SPECIFIER_REGEX);
    /**
     * Wraps literal text in \Q...\E so regex metacharacters in a resource string match themselves.
     */
    private static final String ESCAPE_REGEX_FORMAT = "\\Q%s\\E";

    /**
     * Replace all format specifiers with the regex that matches any pattern in order to compare with any string   
     */
    private static String replaceFormatSpecifiersWithAllMatchRegex(String str) {
        if (str == null) return null;
        // A string without '%' stays unquoted; compareStrings then finds no wildcard and compares
        // it with equals.
        if (!str.contains("%")) return str;
        
        Matcher matcher = FORMAT_TOKEN.matcher(str);
        StringBuilder regex = new StringBuilder();
        int lastPosition = 0;
        // For "Hello %1$s, you have %d items" the loop emits \QHello \E, (.*)?, \Q, you have \E
        // and (.*)?, and the tail step adds \Q items\E, so "Hello Ann, you have 3 items" matches.
        while(matcher.find()) {
            if (lastPosition < matcher.start()) {
                regex.append(String.format(ESCAPE_REGEX_FORMAT, str.substring(lastPosition, matcher.start())));
            }
            regex.append(ALL_MATCH_REGEX);
            lastPosition = matcher.end();
        } 
        // No match (a '%' that starts no format specifier, like a trailing '%'): returned as-is too.
        if (lastPosition == 0) return str;
        // Literal text after the last specifier is quoted as well.
        if (lastPosition < str.length()) {
            regex.append(String.format(ESCAPE_REGEX_FORMAT, str.substring(lastPosition, str.length())));
        }
        return regex.toString();
    }
    
    /**
     * Retrieve all the string resources in the classes, and replace all the format specifiers with all match 
     * regex so that matching against displayed text tolerates the format specifiers.
     *
     * @param ids -- Additional resource classes to include alongside the ones found in the dex file.
     */
    public static Map<String, String> getStringResourcesWithRegex(Context ctx, Class<?>...ids) {
        Map<String, String> rtn = new HashMap<String, String>();
        Context appContext = ctx.getApplicationContext();

        List<Class<?>> stringResourcesClasses = new ArrayList<Class<?>>();
        List<Class<?>> arrayResourcesClasses = new ArrayList<Class<?>>();
        
        if (OneSkyScreenshotHelper.getHelper().isDebug()) Log.d(TAG, "Searching for resource classes in DexFile");
        DexFile dexFile = null;
        try {
            // getPackageResourcePath is the installed APK, whose dex lists every class name; if it
            // cannot be opened, only the classes passed in ids are scanned.
            dexFile = new DexFile(appContext.getPackageResourcePath());
        } catch (IOException e) {
            if (OneSkyScreenshotHelper.getHelper().isDebug()) Log.d(TAG, "Error opening DexFile", e);
        } 
        
        if (dexFile != null) {
            List<String> stringResourcesLoadingList = new ArrayList<String>();
            List<String> arrayResourcesLoadingList = new ArrayList<String>();
            Enumeration<String> entries = dexFile.entries();
            while(entries.hasMoreElements()) {
                String className = entries.nextElement();
                // Resource classes are nested in R, so their binary names end in R$string or
                // R$array for each package that has resources.
                if (className.endsWith(".R$string")) {
                    if (OneSkyScreenshotHelper.getHelper().isDebug()) Log.d(TAG, "Found string class in DexFile: " + className);
                    stringResourcesLoadingList.add(className);
                } else if (className.endsWith(".R$array")) {
                    if (OneSkyScreenshotHelper.getHelper().isDebug()) Log.d(TAG, "Found array class in DexFile: " + className);
                    arrayResourcesLoadingList.add(className);
                }
            }
            try {
                dexFile.close();
            } catch (IOException e) {
                // the class names are read already
            }
            
            for (String className : stringResourcesLoadingList) {
                try {
                    // The app's class loader resolves the names found in the APK; a name that
                    // fails to load is skipped.
                    Class<?> stringResourceClass = appContext.getClassLoader().loadClass(className);
                    stringResourcesClasses.add(stringResourceClass);
                    if (OneSkyScreenshotHelper.getHelper().isDebug()) Log.d(TAG, "Adding string resource class from DexFile: " + className);
                } catch (ClassNotFoundException e) {
                    if (OneSkyScreenshotHelper.getHelper().isDebug()) Log.d(TAG, "Error loading string class, continue...");
                }
            }
            

            for (String className : arrayResourcesLoadingList) {
                try {
                    Class<?> arrayResourceClass = appContext.getClassLoader().loadClass(className);
                    arrayResourcesClasses.add(arrayResourceClass);
                    if (OneSkyScreenshotHelper.getHelper().isDebug()) Log.d(TAG, "Adding array resource class from DexFile: " + className);
                } catch (ClassNotFoundException e) {
                    if (OneSkyScreenshotHelper.getHelper().isDebug()) Log.d(TAG, "Error loading array class, continue...");
                }
            }

        }  
        
        // A call with no extra classes passes an empty array; null arrives only if a caller passes
        // it explicitly. Classes are sorted by name suffix, and Class equality keeps one already
        // found in the dex from being scanned twice.
        if (ids != null) {
            for (Class<?> id : ids) {
                if (id.getName().endsWith("string")) {
                    if (stringResourcesClasses.contains(id)) {
                        if (OneSkyScreenshotHelper.getHelper().isDebug()) Log.d(TAG, "Provided string resource class already found in the DexFile");
                    } else {
                        if (OneSkyScreenshotHelper.getHelper().isDebug()) Log.d(TAG, "Adding provided string resource class: " + id.getName());
                        stringResourcesClasses.add(id);
                    }
                } else if (id.getName().endsWith("array")) {
                    if (arrayResourcesClasses.contains(id)) {
                        if (OneSkyScreenshotHelper.getHelper().isDebug()) Log.d(TAG, "Provided array resource class already found in the DexFile");
                    } else {
                        if (OneSkyScreenshotHelper.getHelper().isDebug()) Log.d(TAG, "Adding provided array resource class: " + id.getName());
                        arrayResourcesClasses.add(id);
                    }
                }
            }
        }
        
        //find string resource files
        for (Class<?> idClass : stringResourcesClasses) {
            // getFields returns the public fields; each static int is a resource id read with
            // getInt, which ignores its argument for static fields. Keys are bare resource names,
            // so the same name in two R classes keeps only the value from the class processed
            // last.
            Field[] fields = idClass.getFields();
            for (int i = 0; i < fields.length; i ++) {
                String resourceName = fields[i].getName();

                try {
                    String value = appContext.getResources().getString(fields[i].getInt(idClass));
                    if (value != null) {
                        rtn.put(resourceName, replaceFormatSpecifiersWithAllMatchRegex(value));
                        Log.d(TAG, replaceFormatSpecifiersWithAllMatchRegex(value));
                    }
                } catch (Resources.NotFoundException e) {
                    if (OneSkyScreenshotHelper.getHelper().isDebug()) Log.d(TAG, "String resource not found for name: " + resourceName + ", in string class: " + idClass.getName() +  ", continue...");
                } catch (IllegalArgumentException e) {
                    if (OneSkyScreenshotHelper.getHelper().isDebug()) Log.d(TAG, "Error accessing string class field, continue...", e);
                } catch (IllegalAccessException e) {
                    if (OneSkyScreenshotHelper.getHelper().isDebug()) Log.d(TAG, "Error accessing string class field, continue...", e);
                }
            } 
        }
        
        //find string-array files
        for (Class<?> idClass : arrayResourcesClasses) {
            Field[] fields = idClass.getFields();
            for (int i = 0; i < fields.length; i ++) {
                String resourceName = fields[i].getName();
                try {
                    // Array items are keyed as name.index, e.g. days.0 and days.1. The dot keeps
                    // these keys apart from string names, which are Java identifiers. A null item
                    // converts to null and is skipped.
                    String[] strings = appContext.getResources().getStringArray(fields[i].getInt(idClass));
                    for (int j = 0; j < strings.length; j ++) {
                        String key = replaceFormatSpecifiersWithAllMatchRegex(strings[j]);
                        if (key != null) {
                            rtn.put(resourceName + "." + j, key);
                        }
                    }
                }  catch (Resources.NotFoundException e) {
                    if (OneSkyScreenshotHelper.getHelper().isDebug()) 
                        Log.d(TAG, "Array resource not found for name: " + resourceName + ", in array class: " + idClass.getName() +  ", continue...");
                } catch (IllegalArgumentException e) {
                    if (OneSkyScreenshotHelper.getHelper().isDebug()) Log.d(TAG, "Error accessing array class field, continue...", e);
                } catch (IllegalAccessException e) {
                    if (OneSkyScreenshotHelper.getHelper().isDebug()) Log.d(TAG, "Error accessing array class field, continue...", e);
                }
            }
        }
        
        return rtn;
    }
    
    public static boolean compareStrings(String string1, String string2) {
        // string2 is the stored value. Without the wildcard it is compared literally, so regex
        // characters in plain text are not interpreted; with it, the quoted segments and wildcards
        // must match the whole of string1. Both arguments must be non-null.
        if (!string2.contains(ALL_MATCH_REGEX)) return string1.equals(string2);
        return string1.matches(string2);
    }
}
