/*
 * Reports which of the head unit's fixed mount points can be used right now, probing each path on
 * every call so that a mount or eject shows up the next time the list is asked for.
 */
package com.ts.gallery.utils;

import com.ts.gallery.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Storage volumes of the head unit.
 */
public class AndroidDevices {
    /**
     * The internal storage that the app scans. The scanner's folder blacklist is relative to it.
     */
    public static final String EXTERNAL_PUBLIC_DIRECTORY = Constants.INTERNAL_PATH;

    /**
     * Probe order, which the result keeps, so the internal storage always comes first when it is
     * readable.
     */
    private static final String[] MOUNT_POINTS = new String[]{
            Constants.INTERNAL_PATH,
            Constants.USB,
            Constants.SDCARD,
            Constants.DVD_PATH,
    };

    /**
     * The mount points that are present: a folder that exists and can be read. The list is a new
     * mutable one on every call.
     */
    public static List<String> getStorageDirectories() {
        List<String> list = new ArrayList<>();
        for (String path : MOUNT_POINTS) {
            File dir = new File(path);
            if (dir.isDirectory() && dir.canRead()) {
                list.add(path);
            }
        }
        return list;
    }
}
