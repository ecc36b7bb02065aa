/*
 * Start-up steps shared by the other tests, and also run on their own as a test that saves a
 * screenshot. startService must come before the activity is built so that the activity's
 * bindService finds the registered binder. The storage grant must be in place before the build for
 * the activity to scan without asking. frame and idleUntil move the main looper's clock, which is
 * how results posted by the app's threads reach the views.
 */
package com.ts.gallery;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the gallery under Robolectric, which plays the Android host: the App from the manifest,
 * the user's "Allow" for storage, PhotoScanService created and its binder handed to the
 * activity's bindService, PhotoListActivity started (the internal storage folder is made first if
 * this machine lacks it), the main looper run until the scan of the internal storage is shown,
 * and the screen written to target/gallery-start.png.
 * Run: mvn -B test -Dtest=GalleryStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GalleryStart {

    /** Creates the service and registers its binder for bindService, as the service manager. */
    static ServiceController<PhotoScanService> startService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<PhotoScanService> service =
                Robolectric.buildService(PhotoScanService.class).create();
        Intent intent = new Intent(app, PhotoScanService.class);
        // From here on, every bindService for this component is answered with this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PhotoScanService.class), service.get().onBind(intent));
        return service;
    }

    /** The user's "Allow" for storage. */
    static void allowStorage() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static ActivityController<PhotoListActivity> startActivity(boolean allow) {
        if (allow) {
            allowStorage();
        }
        // setup runs create, start, postCreate, resume and visible, so the rows are laid out when
        // it returns.
        return Robolectric.buildActivity(PhotoListActivity.class).setup();
    }

    /** Runs the main looper for the next frame. */
    static void frame() {
        // Advances the paused main looper's clock by 20 ms and runs every message due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper, letting the app's threads work, until the condition holds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Measured in wall-clock time, because the work awaited here runs on real threads outside
        // the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        frame();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The short sleep lets the background threads make progress between frames; each frame
            // then delivers what they posted.
            Thread.sleep(10);
            frame();
        }
    }

    /** True once the notice no longer says that photos are loading. */
    static boolean scanShown(PhotoListActivity activity) {
        TextView notice = activity.findViewById(R.id.tv_notice);
        // A hidden notice, or any other text such as the no-photos message, both count as the scan
        // result having been shown.
        return notice.getVisibility() == View.GONE
                || !notice.getText().toString().equals(activity.getString(R.string.loading_photos));
    }

    @Test
    public void start() throws Exception {
        new File(Constants.INTERNAL_PATH).mkdirs();
        startService();
        PhotoListActivity activity = startActivity(true).get();
        idleUntil(() -> scanShown(activity));
        // setup has laid out the decor view, so its size is the screen's. NATIVE graphics mode
        // makes drawing it produce real pixels.
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/gallery-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
