/*
 * Stand-in for Android's dalvik.system.DexFile, whose native calls Robolectric leaves empty: a
 * Robolectric shadow whose entries() lists the classes compiled into the build output folders,
 * which are what the APK's dex holds on Android.
 */
package com.pelnovel.screenshot.shadows;

import dalvik.system.DexFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDexFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

@Implements(DexFile.class)
public class ShadowBuildDexFile extends ShadowDexFile {
    private static final String[] BUILD_FOLDERS = { "target/classes", "target/test-classes" };

    /**
     * Ignores the file name, unlike DexFile, which opens it and throws IOException if it cannot.
     */
    @Implementation
    protected void __constructor__(String fileName) {
    }

    @Implementation
    protected Enumeration<String> entries() {
        List<String> names = new ArrayList<String>();
        for (String folder : BUILD_FOLDERS) {
            addClassNames(new File(folder), "", names);
        }
        return Collections.enumeration(names);
    }

    private static void addClassNames(File folder, String packagePrefix, List<String> names) {
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                addClassNames(file, packagePrefix + name + ".", names);
            } else if (name.endsWith(".class")) {
                names.add(packagePrefix + name.substring(0, name.length() - ".class".length()));
            }
        }
    }
}
