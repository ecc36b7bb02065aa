/*
 * Keeps per-path photo lists in step with storage being mounted and ejected, and relays those
 * events to client Handlers. PhotoScanner results arrive as UPDATE_LIST messages on mHandler with
 * the scanned path in obj; they are merged into mPhotoList or dropped when the path vanished or
 * was ejected mid-scan. The mount receiver updates App's path list and the finished and eject
 * state, then notifies clients. Clients bind to get LocalBinder, which starts scans, registers
 * Handlers and reads per-path lists.
 */
package com.ts.gallery;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ts.gallery.bean.PhotoItem;
import com.ts.gallery.engine.PhotoList;
import com.ts.gallery.engine.PhotoScanner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoScanService extends Service {
    private static final String TAG = "HOOCCHI/PhotoService";
    private PhotoList mPhotoList;
    private PhotoScanner mPhotoScanner;

    /**
     * Paths whose scan results have been merged; they report as scan-finished, and an eject only
     * unmarks them.
     */
    private List<String> mScanFinishPaths = new ArrayList<>();
    /**
     * Paths already handled by an eject broadcast, used to drop a repeat eject on Android 6.0.
     */
    private List<String> mUnmountedPaths = new ArrayList<>();
    /**
     * Client Handlers that receive DISPLAY_PHOTOS and the storage mount codes; no duplicates are
     * kept.
     */
    private List<Handler> mUpdateHandlers = new ArrayList<>();

    // paths ejected before their scan finished
    private Map<String, Boolean> isPathEjects = new HashMap<>();

    private LocalBinder mLocalBinder;

    /**
     * Created on the main thread, so scanner updates run there, in turn with the mount receiver's
     * changes.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Constants.Message.UPDATE_LIST:
                    Log.d(TAG, "UPDATE_LIST");
                    // The scanner's current items are read first and added only if the path still
                    // exists and was not ejected mid-scan.
                    List<PhotoItem> photoItems = mPhotoScanner.getPhotoItems();
                    Log.d(TAG, "UPDATE_LIST: size = " + photoItems.size());
                    String path = (String) msg.obj;
                    Log.d(TAG, "UPDATE_LIST: path= " + path);
                    // A directory gone by the time the results arrive has its state and photos
                    // cleared instead.
                    if (new File(path).exists()) {
                        Boolean isEject = isPathEjects.get(path);
                        if (isEject != null && isEject) { // Removed
                            clearPath(path);
                        } else {
                            mPhotoList.addList(photoItems); // add
                            if (!mScanFinishPaths.contains(path)) {
                                mScanFinishPaths.add(path);
                            }
                            Log.d(TAG, "Send DISPLAY_PHOTOS Msg");
                            notifyUpdateHandlers(Constants.Message.DISPLAY_PHOTOS);
                        }
                    } else {
                        clearPath(path);
                    }
                    break;
            }
        }
    };

    /**
     * Forgets a path entirely: its eject mark, its finished state and its photos.
     */
    private void clearPath(String path) {
        Log.d(TAG, "clearPath: " + path);
        isPathEjects.remove(path);
        mScanFinishPaths.remove(path);
        mPhotoList.removePhotos(path);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate: ");

        mPhotoList = new PhotoList();
        mPhotoScanner = PhotoScanner.getInstance();
        mPhotoScanner.addUpdateHandler(mHandler);
        registerMountedReceiver();
    }

    private void registerMountedReceiver() {
        IntentFilter filter = new IntentFilter();
        // Media broadcasts carry file: URIs, and a filter with actions but no data scheme would
        // not match them.
        filter.addDataScheme("file");
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        registerReceiver(mMountedReceiver, filter);
    }

    private BroadcastReceiver mMountedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String path = intent.getData().getPath();
            if (path.equals(Constants.DVD_PATH)) {
                return;
            }
            // Of the registered actions only MOUNTED and EJECT do anything here.
            if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                Log.d(TAG, "插入设备 path = " + path);
                App.addPath(path);
                // Clearing a stale eject mark lets the next scan's results for this path be
                // accepted.
                isPathEjects.remove(path);
                sendMsg(Constants.Message.UPDATE_MOUNTED_STORAGE, path);
            } else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                // On Android 6.0 an EJECT for a path already in mUnmountedPaths is dropped and the
                // path removed from it, so of two consecutive ejects only the first is processed.
                if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.M) && mUnmountedPaths.contains(path)) {
                    mUnmountedPaths.remove(path);
                    return;
                }
                Log.d(TAG, "拔出设备 path = " + path);
                mUnmountedPaths.add(path);
                App.removePath(path);
                if (mPhotoScanner.isWorking() && path.equals(mPhotoScanner.getScanningPath())) {
                    Log.d(TAG, "EJECT: stop scanning current path");
                    mPhotoScanner.stop();
                }
                // A finished path just loses that state; an unfinished one is marked so a late
                // UPDATE_LIST for it is dropped.
                if (mScanFinishPaths.contains(path)) {
                    mScanFinishPaths.remove(path);
                } else {
                    isPathEjects.put(path, true);  // eject
                }
                mPhotoList.removePhotos(path);
                sendMsg(Constants.Message.UPDATE_UNMOUNTED_STORAGE, path);
            }
        }
    };

    public void notifyUpdateHandlers(int what) {
        for (Handler handler : mUpdateHandlers) {
            handler.sendEmptyMessage(what);
        }
    }

    /**
     * Message.obtain copies the message for each handler, since one Message instance cannot be
     * queued twice; the original is never sent.
     */
    private void notifyUpdateHandlers(Message message) {
        for (Handler handler : mUpdateHandlers) {
            message = Message.obtain(message);
            handler.sendMessage(message);
        }
    }

    public void addUpdateHandler(Handler handler) {
        if (!mUpdateHandlers.contains(handler)) {
            mUpdateHandlers.add(handler);
        }
    }

    public void removeUpdateHandler(Handler handler) {
        this.mUpdateHandlers.remove(handler);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
        unregisterReceiver(mMountedReceiver);
        mPhotoScanner.stop();
        mPhotoScanner.removeUpdateHandler(mHandler);
        // Pending UPDATE_LIST messages are discarded after the scanner is stopped and detached, so
        // none runs after destruction.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (mLocalBinder == null) {
            mLocalBinder = new LocalBinder();
        }
        return mLocalBinder;
    }

    private void sendMsg(int msg, String path) {
        Message message = new Message();
        message.what = msg;
        message.obj = path;
        notifyUpdateHandlers(message);
    }

    public class LocalBinder extends Binder {
        public void scanPath(String path) {
            mPhotoScanner.scanPath(path);
        }

        public boolean isScanFinished(String path) {
            return mScanFinishPaths.contains(path);
        }

        public boolean isPathScanning(String path) {
            // isWorking is checked first, so getScanningPath is read only while a scan runs.
            return mPhotoScanner.isWorking() && mPhotoScanner.getScanningPath().equals(path);
        }

        /**
         * The Handler is registered with both the service, for display and storage messages, and
         * the scanner, for its own updates.
         */
        public void addUpdateHandler(Handler handler) {
            PhotoScanService.this.addUpdateHandler(handler);
            mPhotoScanner.addUpdateHandler(handler);
        }

        public void removeUpdateHandler(Handler handler) {
            PhotoScanService.this.removeUpdateHandler(handler);
            mPhotoScanner.removeUpdateHandler(handler);
        }

        public List<PhotoItem> getPhotoList(String path) {
            return mPhotoList.getPhotoList(path);
        }
    }
}
