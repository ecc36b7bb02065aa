/*
 * Tests PhotoPreviewActivity as another app would open it: with a VIEW intent carrying a file URI
 * and an image type. The zoom, rotation, control-toggle and wallpaper steps reuse ViewerTest's
 * helpers. The ViewerTest.FullDisk shadow is active for every test here. Fixture is used only to
 * write and remove the image files, never to start the gallery.
 */
package com.ts.gallery;

import static com.ts.gallery.GalleryStart.idleUntil;
import static com.ts.gallery.ViewerTest.scaleTo;
import static com.ts.gallery.ViewerTest.setWallpaper;
import static com.ts.gallery.ViewerTest.showsDrawable;
import static com.ts.gallery.ViewerTest.tapPhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.github.chrisbanes.photoview.PhotoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.concurrent.CountDownLatch;

/** An image opened from another app, and setting it as the wallpaper. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = ViewerTest.FullDisk.class)
public class PreviewTest {
    private static final String PHOTO = Constants.INTERNAL_PATH + "/DCIM/a.png";
    private final Fixture files = new Fixture();

    @After
    public void tearDown() {
        files.close();
    }

    /**
     * With a null uri the intent carries only a type, which covers a VIEW with no data. Otherwise
     * setDataAndType is used, because setData and setType each clear the other.
     */
    private static PhotoPreviewActivity view(String action, String uri, String type) {
        Intent intent = new Intent(action);
        if (uri == null) {
            intent.setType(type);
        } else {
            intent.setDataAndType(Uri.parse(uri), type);
        }
        return Robolectric.buildActivity(PhotoPreviewActivity.class, intent).setup().get();
    }

    @Test
    public void viewIntentShowsPhotoWithItsControls() throws Exception {
        files.png(PHOTO, 40, 20);
        PhotoPreviewActivity activity = null;
        // The direct file path and the external_storage_root form of the same file must both open
        // the 40 by 20 image.
        for (String uri : new String[]{"file://" + PHOTO,
                "file:///external_storage_root/DCIM/a.png"}) {
            activity = view(Intent.ACTION_VIEW, uri, "image/jpeg");
            PhotoView photo = activity.findViewById(R.id.iv_photo_view);
            assertEquals(40, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.control_root).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.tv_error_photo).getVisibility());
        }
        // The checks below use the activity opened from the last URI.
        PhotoView photo = activity.findViewById(R.id.iv_photo_view);
        // The first tap turns full screen on, shown as FIT_XY. The second tap toggles it again
        // before the rotation is checked.
        activity.findViewById(R.id.btn_full).performClick();
        assertEquals(ImageView.ScaleType.FIT_XY, photo.getScaleType());
        activity.findViewById(R.id.btn_full).performClick();
        Matrix before = new Matrix(photo.getDisplayMatrix());
        activity.findViewById(R.id.btn_rotation).performClick();
        assertNotEquals(before, photo.getDisplayMatrix());
        // The scale buttons take the photo to 1.5 and back to 1.
        scaleTo(activity, R.id.btn_scale_up, 1.5f);
        scaleTo(activity, R.id.btn_scale_down, 1f);
        // Each tap on the photo toggles the control bar.
        tapPhoto(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.control_root).getVisibility());
        tapPhoto(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.control_root).getVisibility());
        setWallpaper(activity);
    }

    @Test
    public void otherIntentsCloseAtOnce() throws Exception {
        files.png(PHOTO, 40, 20);
        // An EDIT action, a non-image type and a VIEW with no data each end the activity during
        // setup.
        assertTrue(view(Intent.ACTION_EDIT, "file://" + PHOTO, "image/png").isFinishing());
        assertTrue(view(Intent.ACTION_VIEW, "file://" + PHOTO, "text/plain").isFinishing());
        assertTrue(view(Intent.ACTION_VIEW, null, "image/png").isFinishing());
    }

    @Test
    public void undecodableImageShowsErrorAndHidesControls() throws Exception {
        files.broken(PHOTO);
        PhotoPreviewActivity activity = view(Intent.ACTION_VIEW, "file://" + PHOTO, "image/png");
        assertTrue(showsDrawable(activity, R.id.iv_photo_view, R.drawable.ic_pic_damaged));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_error_photo).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.control_root).getVisibility());
    }

    @Test
    public void closedWhileWallpaperIsSetItStillGetsAUsableBitmap() throws Exception {
        files.png(PHOTO, 40, 20);
        // Built by hand rather than through view, because this test needs the controller to
        // destroy the activity.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + PHOTO), "image/png");
        ActivityController<PhotoPreviewActivity> controller =
                Robolectric.buildActivity(PhotoPreviewActivity.class, intent).setup();
        // The app's background thread stays busy until the activity is gone.
        CountDownLatch closed = new CountDownLatch(1);
        // The latch holds this job until after destroy, so any work the click queues behind it on
        // the background thread runs with the activity already gone.
        App.runBackground(() -> {
            try {
                closed.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        controller.get().findViewById(R.id.btn_set_wallpaper).performClick();
        controller.pause().stop().destroy();
        // Released only after destroy, which is the order this test is about.
        closed.countDown();
        WallpaperManager manager = WallpaperManager.getInstance(controller.get());
        // The wallpaper is set from the background thread, so the test polls the shadow
        // WallpaperManager until a system bitmap arrives.
        idleUntil(() -> shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
        // The bitmap given to the wallpaper must still be usable after the activity's destroy.
        assertFalse(shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM).isRecycled());
    }
}
