/*
 * Drives PhotoListActivity end to end through Fixture. Each test writes photo files into the
 * storage folders, starts the service and the activity, and then reads the storage list, the photo
 * grid and the notice as a user would. Mount and eject broadcasts play the part of plugging in and
 * pulling out a stick. After each step the main looper is advanced with frame or idleUntil, so
 * scan results posted from background threads reach the views. tearDown closes everything and
 * deletes the files.
 */
package com.ts.gallery;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.ts.gallery.Fixture.row;
import static com.ts.gallery.Fixture.texts;
import static com.ts.gallery.GalleryStart.frame;
import static com.ts.gallery.GalleryStart.idleUntil;
import static com.ts.gallery.GalleryStart.scanShown;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ts.gallery.utils.BitmapCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The storages, mounts and ejects, the permission, the scan, the folders and their details. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BrowseTest {
    private static final String INTERNAL = Constants.INTERNAL_PATH;
    /**
     * Compared as text with the notice; it must match the loading_photos string that scanShown
     * uses.
     */
    private static final String LOADING = "Loading photos…";

    private final Fixture app = new Fixture();
    private PhotoListActivity activity;

    @After
    public void tearDown() {
        app.close();
    }

    private void open(boolean allow) throws InterruptedException {
        activity = app.open(allow);
    }

    private TextView notice() {
        return activity.findViewById(R.id.tv_notice);
    }

    /**
     * Sorted so the comparison does not depend on the order in which the grid lays out its rows.
     */
    private List<String> sortedNames() {
        List<String> names = new ArrayList<>(texts(app.grid(), R.id.tv_name));
        Collections.sort(names);
        return names;
    }

    /**
     * Sent as the platform would for a volume, with a file URI. The frame then lets the activity's
     * receiver and any UI update it posts run before the caller asserts.
     */
    private void broadcast(String action, String path) {
        activity.sendBroadcast(new Intent(action, Uri.parse("file://" + path)));
        frame();
    }

    /** Opens the gallery on an internal photo, then mounts a USB stick holding Trip/u.png. */
    private void openAndMountUsb() throws Exception {
        app.png(INTERNAL + "/DCIM/a.png", 8, 8);
        open(true);
        app.png(Constants.USB + "/Trip/u.png", 8, 8);
        broadcast(Intent.ACTION_MEDIA_MOUNTED, Constants.USB);
    }

    @Test
    public void mainScreenOpensWithStoragesLocalHighlightedAndLoadingNotice() {
        app.dir(INTERNAL);
        app.dir(Constants.USB);
        app.dir(Constants.SDCARD);
        app.service = GalleryStart.startService();
        GalleryStart.allowStorage();
        // Built step by step instead of with setup(), so the notice can be checked right after
        // resume, before visible() attaches the window.
        app.controller = Robolectric.buildActivity(PhotoListActivity.class)
                .create().start().postCreate(null).resume();
        activity = app.activity = app.controller.get();
        assertEquals(View.VISIBLE, notice().getVisibility());
        assertEquals(LOADING, notice().getText().toString());

        // The storage RecyclerView lays out its rows only once the window is visible, so texts()
        // can read them only after this.
        app.controller.visible();
        // The labels come in this order even though the folders were made internal, USB, SD card.
        assertEquals(asList("Local storage", "SD card 1", "USB storage 1"),
                texts(app.storages(), R.id.btn_storage));
        assertTrue(row(app.storages(), R.id.btn_storage, "Local storage").isSelected());
        assertFalse(row(app.storages(), R.id.btn_storage, "USB storage 1").isSelected());
    }

    @Test
    public void withoutPermissionAsksAndScansOnceGranted() throws Exception {
        app.png(INTERNAL + "/DCIM/a.png", 8, 8);
        open(false);
        // Without the grant, the activity asks for the write permission as it starts and shows
        // only the loading notice.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertEquals(LOADING, notice().getText().toString());

        // Granted in the shadow as well as reported in the result, so any later permission check
        // the activity makes also passes.
        GalleryStart.allowStorage();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idleUntil(() -> scanShown(activity));
        assertEquals(singletonList("DCIM"), texts(app.grid(), R.id.tv_name));
    }

    @Test
    public void deniedPermissionLeavesLoadingNoticeIgnoresStorageTapsAndClosesCleanly()
            throws Exception {
        app.png(INTERNAL + "/DCIM/a.png", 8, 8);
        app.dir(Constants.USB);
        open(false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // After a denial there is no scan to wait for, so a short sleep and a frame give any stray
        // background result a chance to appear before the notice is checked.
        Thread.sleep(100);
        frame();
        assertEquals(View.VISIBLE, notice().getVisibility());
        assertEquals(LOADING, notice().getText().toString());
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());

        // While permission is denied, a storage tap must change neither the selection nor the
        // notice.
        app.tap(app.storages(), R.id.btn_storage, "USB storage 1");
        assertTrue(row(app.storages(), R.id.btn_storage, "Local storage").isSelected());
        assertEquals(LOADING, notice().getText().toString());
        // As on a device, unbinding a connection that was never bound throws.
        shadowOf(activity.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
        // Destroyed here, with unbind set to throw, so the test fails if the activity unbinds a
        // connection it never made. Setting the controller to null stops Fixture.close from
        // destroying it a second time.
        app.controller.pause().stop().destroy();
        app.controller = null;
    }

    @Test
    public void scanShowsOneEntryPerFolderSkippingHiddenBlacklistedAndOtherFiles() throws Exception {
        // top.png sits in the storage root, which the grid names Root. .thumbs is hidden,
        // Android/data and the map folder are blacklisted, and notes.txt has no image extension.
        app.png(INTERNAL + "/top.png", 8, 8);
        app.png(INTERNAL + "/DCIM/Camera/a.png", 8, 8);
        app.png(INTERNAL + "/DCIM/Camera/b.png", 8, 8);
        app.png(INTERNAL + "/.thumbs/h.png", 8, 8);
        app.png(INTERNAL + "/Android/data/app/x.png", 8, 8);
        app.png(INTERNAL + "/baidumap/m.png", 8, 8);
        app.broken(INTERNAL + "/Docs/notes.txt");
        open(true);
        assertEquals(View.GONE, notice().getVisibility());
        // The two Camera photos give a single Camera row: the grid shows one entry per folder, not
        // per photo.
        assertEquals(asList("Camera", "Root"), sortedNames());
    }

    @Test
    public void emptyStorageShowsNoPhotosFound() throws Exception {
        // Only a non-image file exists, so the scan ends with nothing to show.
        app.broken(INTERNAL + "/Docs/notes.txt");
        open(true);
        assertEquals(View.VISIBLE, notice().getVisibility());
        assertEquals("No photos found", notice().getText().toString());
    }

    private Drawable thumbnail(String name) {
        return ((ImageView) row(app.grid(), R.id.tv_name, name).findViewById(R.id.iv_photo))
                .getDrawable();
    }

    @Test
    public void folderShowsPhotosWithThumbnailsAndBackReturnsThenLeaves() throws Exception {
        String good = app.png(INTERNAL + "/Trip/good.png", 30, 20);
        app.broken(INTERNAL + "/Trip/bad.jpg");
        open(true);
        app.tap(app.grid(), R.id.tv_name, "Trip");
        // The placeholder for a photo that cannot be decoded. Drawables from the same resource
        // share a ConstantState, so it can be recognised without comparing pixels.
        Drawable.ConstantState damaged =
                activity.getDrawable(R.drawable.ic_list_pic_damaged).getConstantState();
        // Thumbnails are decoded off the main thread. The loop waits until the broken file shows
        // the damaged placeholder and the good file shows the very bitmap cached under its path.
        idleUntil(() -> thumbnail("bad.jpg").getConstantState() == damaged
                && ((BitmapDrawable) thumbnail("good.png")).getBitmap()
                == BitmapCache.getInstance().getBitmapFromCache(good));
        assertEquals(asList("bad.jpg", "good.png"), sortedNames());
        assertEquals(30, ((BitmapDrawable) thumbnail("good.png")).getBitmap().getWidth());

        // The first back closes the folder and returns to the folder list. The second back, with
        // no folder open, finishes the activity.
        activity.onBackPressed();
        frame();
        assertEquals(singletonList("Trip"), texts(app.grid(), R.id.tv_name));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Long-presses the row and returns the message of the details dialog it opens, after closing
     * that dialog with its positive button.
     */
    private String longPress(String name) {
        row(app.grid(), R.id.tv_name, name).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText()
                .toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        frame();
        return message;
    }

    @Test
    public void longPressShowsFolderAndPhotoDetails() throws Exception {
        app.png(INTERNAL + "/Trip/a.png", 8, 8);
        app.broken(INTERNAL + "/Trip/b.jpg");
        open(true);
        // A folder's details give its parent path and a count that includes the undecodable b.jpg.
        assertEquals("Name:  Trip\n\nPath:  /storage/emulated/0\n\nContains  2 pictures",
                longPress("Trip"));
        app.tap(app.grid(), R.id.tv_name, "Trip");
        // "not an image" is 12 bytes; 12 / 1024 ≈ 0.0117, written with two decimals as 0.01 KB.
        assertEquals("Name:  b.jpg\n\nPath:  /storage/emulated/0/Trip\n\nSize:  0.01 KB",
                longPress("b.jpg"));
    }

    @Test
    public void usbMountShowsItsPhotosAndEjectFallsBackToInternal() throws Exception {
        openAndMountUsb();
        assertEquals(asList("Local storage", "USB storage 1"), texts(app.storages(), R.id.btn_storage));

        // Selecting USB starts its scan, so the test waits for the notice to leave the loading
        // text.
        app.tap(app.storages(), R.id.btn_storage, "USB storage 1");
        idleUntil(() -> scanShown(activity));
        assertEquals(singletonList("Trip"), texts(app.grid(), R.id.tv_name));
        assertTrue(row(app.storages(), R.id.btn_storage, "USB storage 1").isSelected());
        // A tap on the current storage closes the open folder.
        app.tap(app.grid(), R.id.tv_name, "Trip");
        app.tap(app.storages(), R.id.btn_storage, "USB storage 1");
        assertEquals(singletonList("Trip"), texts(app.grid(), R.id.tv_name));

        app.tap(app.grid(), R.id.tv_name, "Trip");
        app.tap(app.grid(), R.id.tv_name, "u.png");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_photo_view).getVisibility());
        // The eject removes the USB entry, moves the selection back to internal storage, closes
        // the viewer, shows the internal folders and makes the service drop the USB photos.
        broadcast(Intent.ACTION_MEDIA_EJECT, Constants.USB);
        assertEquals(singletonList("Local storage"), texts(app.storages(), R.id.btn_storage));
        assertTrue(row(app.storages(), R.id.btn_storage, "Local storage").isSelected());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_photo_view).getVisibility());
        assertEquals(singletonList("DCIM"), texts(app.grid(), R.id.tv_name));
        assertNull(app.binder().getPhotoList(Constants.USB));

        broadcast(Intent.ACTION_MEDIA_MOUNTED, Constants.DVD_PATH);
        assertEquals(singletonList("Local storage"), texts(app.storages(), R.id.btn_storage));
    }

    @Test
    public void ejectDuringScanDiscardsItsResult() throws Exception {
        openAndMountUsb();
        // A plain performClick with no frame: the scan has started, but its result has not been
        // delivered when the eject arrives.
        row(app.storages(), R.id.btn_storage, "USB storage 1").performClick();
        broadcast(Intent.ACTION_MEDIA_EJECT, Constants.USB);
        // Waits for the scan to stop, then gives any result it posted time and a frame to arrive,
        // so a late result would show up in the assertions below.
        idleUntil(() -> !app.binder().isPathScanning(Constants.USB));
        Thread.sleep(100);
        frame();
        assertNull(app.binder().getPhotoList(Constants.USB));
        assertFalse(app.binder().isScanFinished(Constants.USB));
        assertEquals(singletonList("DCIM"), texts(app.grid(), R.id.tv_name));
    }
}
