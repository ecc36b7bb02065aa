/*
 * addJob may be called from any thread; it skips items whose bitmap is already cached and signals
 * notEmpty. The worker waits on that condition, takes one item and releases the lock before
 * decoding, so adding and clearing jobs never wait on a decode. stop() raises the flag and
 * interrupts the thread to wake it from await. The flag is checked only between items and when an
 * interrupt arrives.
 */
package com.ts.gallery.engine;

import android.os.Handler;
import android.util.Log;

import com.ts.gallery.Constants;
import com.ts.gallery.bean.PhotoItem;
import com.ts.gallery.utils.BitmapCache;
import com.ts.gallery.utils.BitmapUtils;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Background worker that decodes previews one at a time from a FIFO queue. After each one it posts
 * UPDATE_ITEM with the item to the handler.
 */
public class Thumbnailer implements Runnable {

    private static final String TAG = "HOOCCHI/Thumbnailer";

    protected Thread mThread;

    private final Lock lock = new ReentrantLock();
    private final Condition notEmpty = lock.newCondition();
    private final Queue<PhotoItem> mItems = new LinkedList<>();

    private Handler mUpdateHandler;

    private volatile boolean isStopping = false;

    public void start(Handler handler) {
        isStopping = false;
        // Spawns a thread only when none exists or the last one has ended; otherwise the running
        // worker keeps its original handler.
        if ((mThread == null) || (mThread.getState() == Thread.State.TERMINATED)) {
            mUpdateHandler = handler;
            mThread = new Thread(this);
            mThread.setPriority(Thread.MIN_PRIORITY);
            mThread.start();
        }
    }

    public void stop() {
        isStopping = true;
        if (mThread != null) {
            mThread.interrupt();
        }
    }

    /**
     * Drops only queued jobs; an item the worker has already taken still finishes and is posted.
     */
    public void clearJobs() {
        lock.lock();
        try {
            mItems.clear();
        } finally {
            lock.unlock();
        }
    }

    public void addJob(PhotoItem item) {
        if (BitmapCache.getInstance().getBitmapFromCache(item.getPath()) != null) {
            return;
        }

        lock.lock();
        try {
            mItems.add(item);
            notEmpty.signal();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void run() {
        Log.d(TAG, "Thumbnailer started");
        while (!isStopping) {
            lock.lock();
            try {
                while (mItems.size() == 0) {
                    notEmpty.await();
                }
                PhotoItem item = mItems.poll();
                // Released before the slow decode, so addJob and clearJobs can run in the
                // meantime.
                lock.unlock();
                // The error flag is true when BitmapUtils.getPreviewBitmap returns null; the
                // bitmap itself is not kept here.
                item.setError(BitmapUtils.getPreviewBitmap(item) == null);
                if (mUpdateHandler != null) {
                    mUpdateHandler.obtainMessage(Constants.Message.UPDATE_ITEM, item).sendToTarget();
                }
            } catch (InterruptedException e) {
                // await reacquires the lock before throwing, so this unlock balances the lock()
                // above. The interrupt of a stop() that a later start() undid keeps the worker.
                lock.unlock();
                if (isStopping) {
                    break;
                }
            }
        }
        Log.d(TAG, "Thumbnailer stopped");
    }
}
