/*
 * Collects small string helpers for prefix and suffix matching, stripping a file scheme, and
 * extracting the storage root or the file name from an absolute path.
 */
package com.ts.gallery.utils;

import android.text.TextUtils;

import com.ts.gallery.bean.PhotoItem;

import java.util.List;

/**
 * Description：文本操作相关工具类
 */

public class StringUtils {
    public static boolean startsWith(String[] strArray, String string) {
        for (String str : strArray) {
            // Returns true on the first prefix that matches; an empty array gives false.
            if (string.startsWith(str)) {
                return true;
            }
        }

        return false;
    }

    public static int containsName(List<String> paths, String name) {
        // Scans from the end, so the highest matching index is returned; the match is by suffix,
        // so "a.jpg" also matches "/x/ba.jpg".
        for (int i = paths.size() - 1; i >= 0; i--) {
            String path = paths.get(i);
            if (path.endsWith(name)) {
                return i;
            }
        }

        return -1;
    }

    public static String removeFileProtocole(String fileName) {
        if (fileName == null) {
            return null;
        }
        return fileName.startsWith("file://") ? fileName.substring("file://".length())
                : fileName;
    }

    public static String getStorage(PhotoItem item) {
        return getStorage(item.getPath());
    }

    public static String getStorage(String path) {
        if (TextUtils.isEmpty(path) || !path.contains("/")) {
            return "";
        }

        String storage = "/storage/emulated/0";

        if (path.contains(storage)) {
            return storage;
        }

        // Worked example with "/mnt/sdcard/DCIM/a.jpg": index1 = 4 (the second slash), index2 = 6
        // within "sdcard/DCIM/a.jpg", and index3 = 11, giving "/mnt/sdcard".
        int index1 = path.substring(1).indexOf("/") + 1;
        int index2 = path.substring(index1 + 1).indexOf("/");
        int index3 = index2 + index1 + 1;

        if (index3 != -1 && index3 < path.length()) {
            storage = path.substring(0, index3);
        } else {
            storage = "";
        }

        return storage;
    }

    /**
     * 获取全路径下的文件名
     * path:/sdcard/DCIM/Camera/IMG_20010101_010101.jpg
     * name:IMG_20010101_010101.jpg
     */
    public static String getPhotoName(String path) {
        int index = path.lastIndexOf("/");
        String name = "";

        // A trailing slash or a path without any slash both give "", unlike getFileNameFromPath,
        // which returns the whole path when it has no slash.
        if (index != -1 && index + 1 < path.length()) {
            name = path.substring(index + 1);
        }
        return name;
    }
}
