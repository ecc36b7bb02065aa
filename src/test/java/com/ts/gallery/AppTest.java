/*
 * Checks the process-wide parts of the app. An installed CrashHandler must sit in front of the
 * earlier default handler and still pass a crash on to it. App's static path list must come out in
 * the expected order, with no duplicates and no DVD entry. The App's low-memory and trim callbacks
 * must empty BitmapCache.
 */
package com.ts.gallery;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;

import com.ts.gallery.utils.BitmapCache;
import com.ts.gallery.utils.CrashHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The crash handler, and the App's path list and memory callbacks. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void uncaughtExceptionReachesCrashHandlerAndIsHandedOn() throws Exception {
        // The default handler is process-wide, so it is saved here and restored in finally;
        // otherwise later tests would run with the crash handler and the recording lambda in
        // place.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        try {
            // The recording handler is installed first so that init records it as the predecessor
            // the crash must reach.
            Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
            CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
            assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
            RuntimeException crash = new RuntimeException("crash");
            Thread thread = new Thread(() -> {
                throw crash;
            });
            thread.start();
            // The uncaught handler runs on the dying thread before it ends, so handedOn is filled
            // once join returns.
            thread.join();
            assertEquals(asList(crash), handedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void pathListIsSortedWithoutDuplicatesOrDvd() {
        App.addPath(Constants.USB);
        App.addPath(Constants.DVD_PATH);
        App.addPath(Constants.SDCARD);
        App.addPath(Constants.USB);
        App.addPath(Constants.INTERNAL_PATH);
        App.removePath(Constants.SDCARD);
        assertEquals(asList(Constants.INTERNAL_PATH, Constants.USB), App.getPathList());
    }

    @Test
    public void lowMemoryAndTrimFreeTheThumbnails() {
        App app = (App) RuntimeEnvironment.getApplication();
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        BitmapCache.getInstance().addBitmapToCache("a", bitmap);
        app.onLowMemory();
        assertNull(BitmapCache.getInstance().getBitmapFromCache("a"));
        BitmapCache.getInstance().addBitmapToCache("a", bitmap);
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertNull(BitmapCache.getInstance().getBitmapFromCache("a"));
    }
}
