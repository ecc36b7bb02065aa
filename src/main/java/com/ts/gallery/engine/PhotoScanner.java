/*
 * scanPath stops any running walk and starts a new thread. Its ScanMediaRunnable reads
 * mScanningPath when it begins, clears the shared mItemList, and walks the tree depth-first with a
 * stack. The walk skips /proc, /sys and /dev, hidden entries, blacklisted system folders and
 * ignored folder names. It adds every file whose lowercase extension is in PHOTO_EXTENSIONS to
 * mItemList under the write lock. Stopping is cooperative: stop() raises the current runnable's
 * flag and drops the thread, and the walk checks the flag after each non-directory entry and after
 * each directory.
 */
package com.ts.gallery.engine;

import android.os.Handler;
import android.util.Log;

import com.ts.gallery.Constants;
import com.ts.gallery.bean.PhotoItem;
import com.ts.gallery.utils.AndroidDevices;
import com.ts.gallery.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Singleton that walks a directory tree on one background thread, collecting image files. When a
 * walk finishes, it posts UPDATE_LIST with the scanned path to every registered handler.
 */
public class PhotoScanner {

    private static final String TAG = "HOOCCHI/PhotoScanner";
    private static PhotoScanner mInstance;
    /**
     * Folder names passed, together with each directory's name, to StringUtils.startsWith; a true
     * result keeps that directory and its subtree out of the walk.
     */
    public static final String[] IGNORE_FOLDER_ARRAY = new String[] {
            "navione",
            "autonavi",
            "amapauto",
            "baidumap",
            "baofeng",
            "iGo",
            "iGO",
    };
    private static final String[] DIR_BLACKLIST = new String[] {
            // DO NOT SCAN: Android system directories
            "/alarms",
            "/notifications",
            "/ringtones",
            "/media/alarms",
            "/media/notifications",
            "/media/ringtones",
            "/media/audio/alarms",
            "/media/audio/notifications",
            "/media/audio/ringtones",
            "/android/data",
            "/android/media",
    };
    private static final String[] IMAGE_EXTENSIONS = {
            ".bmp",
            ".jpg",
            ".jpeg",
            ".png",
    };

    /**
     * Full paths built from AndroidDevices.EXTERNAL_PUBLIC_DIRECTORY plus each DIR_BLACKLIST
     * entry. Matching is exact, but a rejected directory is never pushed, so its whole subtree is
     * skipped too.
     */
    public static final HashSet<String> FOLDER_BLACKLIST;
    static {
        FOLDER_BLACKLIST = new HashSet<>();
        for (String ignore : DIR_BLACKLIST) {
            FOLDER_BLACKLIST.add(AndroidDevices.EXTERNAL_PUBLIC_DIRECTORY + ignore);
        }
    }

    public static final HashSet<String> PHOTO_EXTENSIONS = new HashSet<>();
    static {
        PHOTO_EXTENSIONS.addAll(Arrays.asList(IMAGE_EXTENSIONS));
    }

    private Thread mLoadingThread = null;

    private final ArrayList<Handler> mUpdateHandlers;

    private ScanMediaRunnable mMediaRunnable;

    private final List<PhotoItem> mItemList;

    private final ReadWriteLock mItemListLock;

    /**
     * Root of the pending or running walk; set back to empty when a walk ends and no other path
     * was set in the meantime.
     */
    private String mScanningPath = "";

    private PhotoScanner() {
        mInstance = this;
        mItemList = new ArrayList<>();
        mUpdateHandlers = new ArrayList<>();
        mItemListLock = new ReentrantReadWriteLock();
    }

    public static synchronized PhotoScanner getInstance() {
        if (mInstance == null) {
            mInstance = new PhotoScanner();
        }
        return mInstance;
    }

    public boolean isWorking() {
        // True only while the thread is actually running, not before start and not after it ends.
        return ((mLoadingThread != null)
                && mLoadingThread.isAlive()
                && (mLoadingThread.getState() != Thread.State.TERMINATED)
                && (mLoadingThread.getState() != Thread.State.NEW));
    }

    public void scanPath(String path) {
        if (isWorking()) {
            stop();
        }
        scanMediaItems(path);
    }

    /**
     * Start scanning.
     */
    private void scanMediaItems(String path) {
        // stop() nulls mLoadingThread, so a new thread starts at once even while the old runnable
        // is still finishing. Each runnable has its own stop flag.
        if ((mLoadingThread == null) || (mLoadingThread.getState() == Thread.State.TERMINATED)) {
            mScanningPath = path;
            mMediaRunnable = new ScanMediaRunnable();
            mLoadingThread = new Thread(mMediaRunnable);
            mLoadingThread.start();
        }
    }

    public synchronized void addUpdateHandler(Handler updateHandler) {
        mUpdateHandlers.add(updateHandler);
    }

    public synchronized void removeUpdateHandler(Handler updateHandler) {
        mUpdateHandlers.remove(updateHandler);
    }

    public String getScanningPath() {
        return mScanningPath;
    }

    /**
     * Stop scanning.
     */
    public void stop() {
        if (mMediaRunnable != null) {
            mMediaRunnable.setStopping(true);
        }
        mLoadingThread = null;
    }

    /**
     * @return Item list.
     */
    public List<PhotoItem> getPhotoItems() {
        return mItemList;
    }

    /**
     * Synchronized like add/removeUpdateHandler, so the handler list cannot change while it is
     * walked; null entries are skipped.
     */
    private synchronized void notifyUpdateList(String scanningPath) {
        for (int index = 0; index < mUpdateHandlers.size(); index ++) {
            Handler updateHandler =  mUpdateHandlers.get(index);
            if (updateHandler != null) {
                updateHandler.obtainMessage(Constants.Message.UPDATE_LIST, scanningPath).sendToTarget();
            }
        }
    }

    private class ScanMediaRunnable implements Runnable {

        private final Stack<File> directories;
        private volatile boolean isStopping;

        public ScanMediaRunnable() {
            directories = new Stack<>();
        }

        public void setStopping(boolean stopping) {
            isStopping = stopping;
        }

        @Override
        public void run() {
            long beginTime = System.currentTimeMillis();
            // Read once, so a later scanPath that changes mScanningPath does not redirect this
            // walk.
            String filePath = mScanningPath;
            Log.d(TAG, "file path = " + filePath);
            File filePathFile = new File(filePath);
            // A missing root leaves the stack empty, yet the list is still cleared and the
            // handlers still notified.
            if (filePathFile.exists()) {
                directories.add(filePathFile);
            }
            mItemListLock.writeLock().lock();
            mItemList.clear();
            mItemListLock.writeLock().unlock();
            while (!directories.isEmpty()) {
                // pop takes the most recently pushed directory, which makes the walk depth-first.
                File peekDir = directories.pop();
                String filePeeker = peekDir.getAbsolutePath();
                // do not scan system dirs
                if (filePeeker.startsWith("/proc/")
                        || filePeeker.startsWith("/sys/")
                        || filePeeker.startsWith("/dev/")) {
                    continue;
                }
                try {
                    File[] children = peekDir.listFiles();
                    if (children != null) {
                        for (File child : children) {
                            // do not scan hidden directory
                            if (child.isHidden()) {
                                continue;
                            }
                            // A directory that isAcceptDir rejects falls into the file branch and
                            // is tested by isAcceptFile like any file.
                            if (child.isDirectory() && isAcceptDir(child)) {
                                directories.push(child);
                            } else {
                                if (isAcceptFile(child)) {
                                    PhotoItem item = new PhotoItem(child.getAbsolutePath(), StringUtils.getPhotoName(child.getAbsolutePath()));
                                    // add item
                                    mItemListLock.writeLock().lock();
                                    mItemList.add(item);
                                    mItemListLock.writeLock().unlock();
                                }
                                if (isStopping) {
                                    Log.d(TAG, filePath + " : Stopping scan");
                                    isStopping = false;
                                    return;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A listing that throws skips that directory, and with it the stop check
                    // below.
                    continue;
                }
                if (isStopping) {
                    Log.d(TAG, filePath + " : Stopping scan");
                    isStopping = false;
                    return;
                }
            }
            Log.d(TAG, "scanFile time = " + (System.currentTimeMillis() - beginTime));
            Log.d(TAG, "path = " + filePath + " : notifyUpdateList");
            // Clears the path only if no newer scan has replaced it.
            if (filePath.equals(mScanningPath)) {
                mScanningPath = "";
            }
            notifyUpdateList(filePath);
            isStopping = false;
        }
    }

    private boolean isAcceptDir(File dir)
    {
        // Checks both the lowercased path and the path as given, so a blacklist entry matches in
        // either spelling.
        String dirPath = dir.getPath().toLowerCase(Locale.ENGLISH);
        return !FOLDER_BLACKLIST.contains(dirPath)
                && !FOLDER_BLACKLIST.contains(dir.getPath())
                && !StringUtils.startsWith(IGNORE_FOLDER_ARRAY, dir.getName());
    }

    private boolean isAcceptFile(File file)
    {
        // Example: "IMG.JPG" gives ".jpg" and is accepted; "a.jpg.bak" gives ".bak", and "README"
        // has no dot, so both are rejected.
        String fileName = file.getName().toLowerCase(Locale.ENGLISH);
        int pos = fileName.lastIndexOf(".");
        if (pos != -1) {
            String ext = fileName.substring(pos);
            return PHOTO_EXTENSIONS.contains(ext);
        }
        return false;
    }
}
