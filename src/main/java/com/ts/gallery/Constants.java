/*
 * Shared constants: fixed storage mount paths, Handler message codes passed between the scan
 * service and its listeners, and string keys.
 */
package com.ts.gallery;

public class Constants {
    // 可挂载的存储设备的路径
    public static final String INTERNAL_PATH = "/storage/emulated/0";
    public static final String SDCARD = "/storage/ext_sdcard";
    public static final String USB = "/storage/udisk";
    /**
     * Skipped by App.getPathList and ignored by the scan service's mount receiver.
     */
    public static final String DVD_PATH = "/storage/cdfs";
    public static final int REQUEST_WRITE_CODE = 1000;

    /**
     * Values for Message.what; the service handles UPDATE_LIST itself and sends the display and
     * storage codes to registered handlers.
     */
    public final class Message {
        public static final int DISPLAY_PHOTOS = 0;
        public static final int UPDATE_ITEM = 1;
        public static final int UPDATE_LIST = 2;
        public static final int UPDATE_MOUNTED_STORAGE = 3;
        public static final int UPDATE_UNMOUNTED_STORAGE = 4;
        public static final int AUTO_NEXT_PHOTO = 5;
    }

    public final class Key {
        public static final String SCAN_PATH = "scan_path";
        public static final String SCAN_TYPE = "scan_type";
        public static final String PLAY_SPEED_INDEX = "play_speed_index";
    }
}
