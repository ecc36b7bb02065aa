/*
 * Gives file-path helpers for photos: a readable size, the parent directory, a display name for a
 * folder, and deletion. Both root checks treat any path with fewer than four slash-separated
 * parts, or exactly four under the primary emulated storage, as a root. Deletion removes the
 * media-store record first and then the file on disk.
 */
package com.ts.gallery.utils;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.ts.gallery.App;
import com.ts.gallery.bean.PhotoItem;

import java.io.File;

/**
 * Description：文件工具类
 */

public class FileUtils {

    public static String getFileSize(PhotoItem item) {
        long fileSize = new File(item.getPath()).length();
        float size = (float) fileSize / 1024;
        String unit = "KB";

        if (size > 1024) {
            // E.g. 2621440 bytes is 2560 KB, which becomes 2.50 MB.
            size = size/1024;
            unit = "MB";
        }

        return String.format("%.2f %s", size, unit);
    }

    public static String getDirectoryPath(PhotoItem item) {
        String path = item.getPath();
        return path.substring(0, path.lastIndexOf("/"));
    }

    public static boolean isRootDirector(String path) {
        if (TextUtils.isEmpty(path) || !path.contains("/")) {
            return false;
        }

        // split drops trailing empty parts, so "/storage/emulated/0" gives ["", "storage",
        // "emulated", "0"], a length of 4.
        String[] strs = path.split("/");
        int nodeLength = strs.length;

        if (nodeLength < 4) {
            return true;
        }

        if (nodeLength == 4 && path.contains("/storage/emulated/0")) {
            return true;
        }

        return false;
    }

    public static String getDirectoryName(String path) {
        if (TextUtils.isEmpty(path) || !path.contains("/")) {
            return "";
        }

        String[] strs = path.split("/");
        int nodeLength = strs.length;

        if (nodeLength < 4) {
            return "Root";
        }

        if (nodeLength == 4 && path.contains("/storage/emulated/0")) {
            return "Root";
        }
        // E.g. "/storage/emulated/0/DCIM" splits into five parts and yields "DCIM".
        return strs[nodeLength - 1];
    }

    public static String getFileNameFromPath(String path) {
        if (path == null) {
            return "";
        }

        int separatorIndex = path.lastIndexOf('/');
        if (separatorIndex > -1) {
            return path.substring(separatorIndex + 1);
        } else {
            return path;
        }
    }

    /**
     * 删除文件
     */
    public static boolean deleteFile(String path) {
        boolean success =  false;
        path = Uri.decode(StringUtils.removeFileProtocole(path));
        String where = "_data=?";

        ContentResolver cr = App.getAppContext().getContentResolver();
        String[] mediaArgs = new String[]{path};
        Uri fileUri = MediaStore.Files.getContentUri("external");

        // Removes every external media row whose _data column equals the path.
        if (cr.delete(fileUri, where, mediaArgs) > 0) {
            success = true;
        }

        File file = new File(path);
        if (file.exists()) {
            // Success if either the media-store row or the file itself was removed.
            success |= file.delete();
        }
        return success;
    }
}
