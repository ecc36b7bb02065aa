/*
 * Checks the main screen's photo viewer under Robolectric: viewing, paging, rotating, zooming,
 * hiding the controls, the damaged placeholder, the slideshow timer and the wallpaper. Each test
 * starts inside the Trip folder, which holds three PNGs that differ only in width, so the photo on
 * screen can be named from its bitmap. Time moves only when a test idles the main looper, which is
 * how the slideshow delays are measured. The static helpers take any activity, so they can be
 * reused outside this class. The FullDisk shadow is set in the class Config and makes the
 * wallpaper write fail while its static flag is set.
 */
package com.ts.gallery;

import static com.ts.gallery.Fixture.texts;
import static com.ts.gallery.GalleryStart.frame;
import static com.ts.gallery.GalleryStart.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.github.chrisbanes.photoview.PhotoView;
import com.ts.gallery.widget.LoadingDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

/** On the main screen: the photo viewer, the slideshow and the wallpaper. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = ViewerTest.FullDisk.class)
public class ViewerTest {
    private final Fixture app = new Fixture();
    private PhotoListActivity activity;
    /** The photos of the folder in the order the grid shows them. */
    private List<String> photos;

    @Before
    public void setUp() throws Exception {
        // Each photo has its own width, so the one shown is known by its bitmap.
        app.png(Constants.INTERNAL_PATH + "/Trip/p30.png", 30, 20);
        app.png(Constants.INTERNAL_PATH + "/Trip/p40.png", 40, 20);
        app.png(Constants.INTERNAL_PATH + "/Trip/p50.png", 50, 20);
        app.broken(Constants.INTERNAL_PATH + "/Bad/x.jpg");
        // The files are written before the activity opens, so the grid lists them on its first
        // load.
        open();
    }

    /**
     * Reassigns both fields, so after the activity is destroyed and opened again the tests act on
     * the new instance.
     */
    private void open() throws InterruptedException {
        activity = app.open(true);
        app.tap(app.grid(), R.id.tv_name, "Trip");
        // Tests index photos by grid order rather than assuming how the names sort.
        photos = texts(app.grid(), R.id.tv_name);
    }

    @After
    public void tearDown() {
        app.close();
    }

    private PhotoView photoView() {
        return activity.findViewById(R.id.iv_photo_view);
    }

    /** The photo on screen, by its name. */
    private String shown() {
        // Maps the bitmap width back to a file name, for example width 40 gives "p40.png". This
        // holds only while the decoded bitmap keeps the pixel width written in setUp.
        return "p" + ((BitmapDrawable) photoView().getDrawable()).getBitmap().getWidth() + ".png";
    }

    static boolean showsDrawable(Activity activity, int viewId, int drawableId) {
        // A state list is compared by the image of its current state.
        Drawable shown = ((ImageView) activity.findViewById(viewId)).getDrawable().getCurrent();
        // Pixels are compared with sameAs, so two separate drawables loaded from the same resource
        // still match.
        return ((BitmapDrawable) shown).getBitmap().sameAs(((BitmapDrawable) activity
                .getDrawable(drawableId).getCurrent()).getBitmap());
    }

    static void scaleTo(Activity activity, int button, float expected) throws Exception {
        activity.findViewById(button).performClick();
        PhotoView view = activity.findViewById(R.id.iv_photo_view);
        // The zoom animates, so this waits until the scale is within 0.01 of the target instead of
        // reading it right after the click.
        idleUntil(() -> Math.abs(view.getScale() - expected) < 0.01f);
    }

    /** A real tap on the photo: the touches go to the view, then the double-tap wait passes. */
    static void tapPhoto(Activity activity) {
        View view = activity.findViewById(R.id.iv_photo_view);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, form one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 500, 300, 0));
        // Idling a full second lets the double-tap wait expire, so the tap is confirmed as a
        // single tap. Without it, a second tapPhoto would arrive within the wait and be read as a
        // double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void viewerShowsWrapsRotatesScalesFitsTogglesControlsAndCloses() throws Exception {
        // Opens the last of the three photos, so that next has to wrap around.
        app.tap(app.grid(), R.id.tv_name, photos.get(2));
        assertEquals(View.VISIBLE, photoView().getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.control_root).getVisibility());
        assertEquals(photos.get(2), shown());
        app.tap(R.id.btn_next);
        // Next from the last photo wraps to index 0, and previous then wraps back to the last.
        assertEquals(photos.get(0), shown());
        app.tap(R.id.btn_pre);
        assertEquals(photos.get(2), shown());

        // Copied so that the comparison keeps the values from before the turn.
        RectF before = new RectF(photoView().getDisplayRect());
        app.tap(R.id.btn_rotation);
        RectF after = photoView().getDisplayRect();
        // The 50x20 photo is wider than it is tall, so after a quarter turn its display rect must
        // be taller than it is wide.
        assertTrue(before.width() > before.height() && after.height() > after.width());

        // Zoom rises in steps of 0.5 up to 3, and the repeated 3 shows that a further click stays
        // at the cap.
        for (float scale : new float[]{1.5f, 2f, 2.5f, 3f, 3f}) {
            scaleTo(activity, R.id.btn_scale_up, scale);
        }
        // Zoom falls to a floor of 0.5, and the repeated value shows that the floor holds.
        for (float scale : new float[]{2.5f, 2f, 1.5f, 1f, 0.5f, 0.5f}) {
            scaleTo(activity, R.id.btn_scale_down, scale);
        }
        // The full button toggles between FIT_XY and FIT_CENTER.
        app.tap(R.id.btn_full);
        assertEquals(ImageView.ScaleType.FIT_XY, photoView().getScaleType());
        app.tap(R.id.btn_full);
        assertEquals(ImageView.ScaleType.FIT_CENTER, photoView().getScaleType());

        tapPhoto(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.control_root).getVisibility());
        tapPhoto(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.control_root).getVisibility());

        activity.onBackPressed();
        assertEquals(View.GONE, photoView().getVisibility());
        assertEquals(View.VISIBLE, app.grid().getVisibility());
    }

    @Test
    public void undecodablePhotoShowsDamagedPlaceholderAndKeepsControls() throws Exception {
        // Back leaves the Trip folder for the folder list, so that Bad can be tapped.
        activity.onBackPressed();
        frame();
        app.tap(app.grid(), R.id.tv_name, "Bad");
        app.tap(app.grid(), R.id.tv_name, "x.jpg");
        assertTrue(showsDrawable(activity, R.id.iv_photo_view, R.drawable.ic_pic_damaged));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_error_photo).getVisibility());
        tapPhoto(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.control_root).getVisibility());
    }

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void slideshowMovesOnAtChosenDelayAndSpeedIsRemembered() throws Exception {
        app.tap(app.grid(), R.id.tv_name, photos.get(0));
        assertTrue(showsDrawable(activity, R.id.btn_play_speed, R.drawable.ic_pic_speed_1s));
        app.tap(R.id.btn_play);
        assertTrue(showsDrawable(activity, R.id.btn_play, R.drawable.btn_pause_background));
        // The idles of 970 ms and then 20 ms confine the switch to a 20 ms window just short of
        // the 1 s delay after play.
        idleFor(970);
        assertEquals(photos.get(0), shown());
        idleFor(20);
        assertEquals(photos.get(1), shown());
        app.tap(R.id.btn_play);
        assertTrue(showsDrawable(activity, R.id.btn_play, R.drawable.btn_play_background));
        // While paused, 5 s of idle time must leave the photo unchanged.
        idleFor(5000);
        assertEquals(photos.get(1), shown());

        // The speed button cycles 1, 2, 3, 5 and 10 s, then back to 1. The loop ends on 2 s, and
        // that choice is checked after the viewer is closed and after the activity is recreated.
        int[] icons = {R.drawable.ic_pic_speed_2s, R.drawable.ic_pic_speed_3s,
                R.drawable.ic_pic_speed_5s, R.drawable.ic_pic_speed_10s,
                R.drawable.ic_pic_speed_1s, R.drawable.ic_pic_speed_2s};
        for (int icon : icons) {
            app.tap(R.id.btn_play_speed);
            assertTrue(showsDrawable(activity, R.id.btn_play_speed, icon));
        }

        // A new viewer session, and one in a recreated activity, start at 2 s.
        activity.onBackPressed();
        app.tap(app.grid(), R.id.tv_name, photos.get(0));
        app.tap(R.id.btn_play);
        // As above, but the window sits just short of 2 s, so the remembered speed is the one in
        // use.
        idleFor(1970);
        assertEquals(photos.get(0), shown());
        idleFor(20);
        assertEquals(photos.get(1), shown());

        // Destroying the activity and opening a new one shows that the speed outlives the
        // activity.
        app.controller.pause().stop().destroy();
        open();
        app.tap(app.grid(), R.id.tv_name, photos.get(0));
        assertTrue(showsDrawable(activity, R.id.btn_play_speed, R.drawable.ic_pic_speed_2s));
    }

    @Test
    public void setWallpaperShowsLoadingThenSetsShownBitmapAndToasts() throws Exception {
        app.tap(app.grid(), R.id.tv_name, photos.get(0));
        setWallpaper(activity);
    }

    /**
     * The wallpaper manager, whose write fails with an I/O error while full is set. The real
     * setBitmap declares IOException and the shadow's does not, so it is rethrown unchecked.
     */
    @Implements(WallpaperManager.class)
    public static class FullDisk extends ShadowWallpaperManager {
        /**
         * Static because the shadow instance is created by Robolectric. Any test that sets it must
         * clear it again, or wallpaper writes in later tests will also fail.
         */
        static boolean full;

        @Implementation
        @Override
        protected int setBitmap(Bitmap image, Rect crop, boolean allowBackup, int which) {
            if (full) {
                // E is inferred as RuntimeException, and the unchecked cast is erased, so the
                // checked IOException leaves a method that does not declare it. The leading throw
                // satisfies the compiler's need for a return.
                throw FullDisk.<RuntimeException>rethrow(new IOException("No space left"));
            }
            // When not full, the parent shadow stores the bitmap so that getBitmap can return it.
            return super.setBitmap(image, crop, allowBackup, which);
        }

        @SuppressWarnings("unchecked")
        private static <E extends Throwable> E rethrow(Throwable e) throws E {
            throw (E) e;
        }
    }

    /**
     * Taps "set wallpaper": the loading dialog shows until the shown bitmap is set; when the write
     * fails, it closes with a notice.
     */
    static void setWallpaper(Activity activity) throws Exception {
        activity.findViewById(R.id.btn_set_wallpaper).performClick();
        // Taken right after the click, before any idling, while the dialog is still expected to
        // show.
        LoadingDialog dialog = (LoadingDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        idleUntil(() -> "Wallpaper set".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialog.isShowing());
        PhotoView view = activity.findViewById(R.id.iv_photo_view);
        // An identity check, so the wallpaper must receive the very bitmap shown in the viewer
        // rather than an equal copy.
        assertSame(((BitmapDrawable) view.getDrawable()).getBitmap(),
                shadowOf(WallpaperManager.getInstance(activity))
                        .getBitmap(WallpaperManager.FLAG_SYSTEM));

        // The next write throws, and the flow must close the dialog and show the failure notice.
        FullDisk.full = true;
        activity.findViewById(R.id.btn_set_wallpaper).performClick();
        idleUntil(() -> "Wallpaper not set".equals(ShadowToast.getTextOfLatestToast()));
        FullDisk.full = false;
        assertFalse(dialog.isShowing());
    }
}
