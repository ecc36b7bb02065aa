/*
 * Holds process-wide state for the gallery: on start it stores itself as a static instance, loads
 * the mounted storage paths, installs the crash handler and starts PhotoScanService. The static
 * helpers expose the context, resources, a background executor and the shared path list, so each
 * needs onCreate to have run first. Memory-pressure callbacks empty the bitmap cache.
 */
package com.ts.gallery;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import com.ts.gallery.utils.AndroidDevices;
import com.ts.gallery.utils.BitmapCache;
import com.ts.gallery.utils.CrashHandler;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class App extends Application {
    private static final String TAG = "HOOCCHI/App";

    private static List<String> mPathList;
    /**
     * Threads made here get the lowest priority, so queued background work yields CPU to the UI
     * thread.
     */
    private static final ThreadFactory mThreadFactory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        }
    };

    /**
     * Zero core threads and a 2-second keep-alive let workers exit when idle; tasks wait in an
     * unbounded queue.
     */
    private ThreadPoolExecutor mThreadPool =
            new ThreadPoolExecutor(0, 2, 2, TimeUnit.SECONDS,
                    new LinkedBlockingDeque<Runnable>(), mThreadFactory);

    private static App sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        sInstance = this;

        mPathList = AndroidDevices.getStorageDirectories();
        Log.d(TAG, "path size = " + mPathList.size());

        // 全局异常处理器
        CrashHandler.getInstance().init(this);

        // 启动图片扫描服务
        startService(new Intent(this, PhotoScanService.class));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        BitmapCache.getInstance().clear();
    }

    /**
     * The cache is cleared at every trim level, not only the severe ones.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        BitmapCache.getInstance().clear();
    }

    public static Context getAppContext() {
        return sInstance;
    }

    public static Resources getAppResources() {
        return sInstance.getResources();
    }

    public static void runBackground(Runnable task) {
        sInstance.mThreadPool.execute(task);
    }

    public static void addPath(String path) {
        if (!mPathList.contains(path)) {
            mPathList.add(path);
        }
    }

    public static void removePath(String path) {
        mPathList.remove(path);
    }

    /**
     * Drops the DVD path, sorts in place and returns the shared list itself, so
     * /storage/emulated/0 comes before /storage/ext_sdcard and /storage/udisk, and callers see
     * later addPath and removePath changes.
     */
    public static List<String> getPathList() {
        mPathList.remove(Constants.DVD_PATH);
        Collections.sort(mPathList);
        return mPathList;
    }
}
