/*
 * Checks, without any activity, the helper rules the screens rely on. They cover how a path maps
 * to its storage and folder name, how file sizes are written, and how photo lists merge entries
 * and drop a storage. They also cover what the scanner keeps, how a large image is decoded at a
 * smaller size, and how the thumbnail worker survives a quick stop and start. Fixture only writes
 * the files and deletes them after each test.
 */
package com.ts.gallery;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ts.gallery.bean.PhotoItem;
import com.ts.gallery.engine.PhotoList;
import com.ts.gallery.engine.PhotoScanner;
import com.ts.gallery.engine.Thumbnailer;
import com.ts.gallery.utils.BitmapCache;
import com.ts.gallery.utils.BitmapUtils;
import com.ts.gallery.utils.FileUtils;
import com.ts.gallery.utils.StringUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** The rules that browsing and viewing rest on, by part. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {
    private static final String INTERNAL = Constants.INTERNAL_PATH;
    private final Fixture files = new Fixture();

    @After
    public void tearDown() {
        files.close();
    }

    @Test
    public void storageKeyIsTheMountPointOfAPath() {
        assertEquals(INTERNAL, StringUtils.getStorage(INTERNAL + "/DCIM/Camera/a.jpg"));
        assertEquals(Constants.USB, StringUtils.getStorage(Constants.USB + "/DCIM/a.jpg"));
        assertEquals(Constants.SDCARD, StringUtils.getStorage(Constants.SDCARD + "/a.jpg"));
        assertEquals("", StringUtils.getStorage("a.jpg"));
    }

    @Test
    public void storageTopsAreRootsAndOtherFoldersKeepTheirNames() {
        for (String root : new String[]{INTERNAL, Constants.USB}) {
            assertTrue(FileUtils.isRootDirector(root));
            // A storage's top folder is shown as Root rather than by its last path segment.
            assertEquals("Root", FileUtils.getDirectoryName(root));
        }
        assertFalse(FileUtils.isRootDirector(INTERNAL + "/DCIM"));
        assertEquals("DCIM", FileUtils.getDirectoryName(INTERNAL + "/DCIM"));
        // A trailing slash is ignored when the folder name is taken.
        assertEquals("Trip", FileUtils.getDirectoryName(Constants.USB + "/Trip/"));
    }

    @Test
    public void sizeOverAThousandKilobytesIsShownInMegabytes() throws Exception {
        files.dir(INTERNAL);
        String path = files.broken(INTERNAL + "/big.jpg");
        try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
            // 2048000 bytes is 2000 KB at 1024 bytes per KB, which is over a thousand KB. 2048000
            // / 1048576 ≈ 1.953, written with two decimals as 1.95 MB.
            file.setLength(2048000);
        }
        assertEquals("1.95 MB", FileUtils.getFileSize(new PhotoItem(path)));
    }

    @Test
    public void photoListHoldsEachPathOnceAndRemovingAStorageDropsItsThumbnails() {
        PhotoList list = new PhotoList();
        PhotoItem usb = new PhotoItem(Constants.USB + "/a.png");
        PhotoItem internal = new PhotoItem(INTERNAL + "/b.png");
        list.addList(asList(usb, internal));
        // New PhotoItem objects with the same paths count as already present, so the list keeps
        // only the two originals.
        list.addList(asList(new PhotoItem(usb.getPath()), new PhotoItem(internal.getPath())));
        assertEquals(2, list.getAllList().size());
        assertEquals(asList(usb), list.getPhotoList(Constants.USB));

        BitmapCache.getInstance().addBitmapToCache(usb.getPath(),
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // Removing a storage also evicts the cached thumbnails of its photos, keyed by path, and
        // drops that storage's list entirely.
        list.removePhotos(Constants.USB);
        assertNull(BitmapCache.getInstance().getBitmapFromCache(usb.getPath()));
        assertNull(list.getPhotoList(Constants.USB));
        assertEquals(asList(internal), list.getAllList());
    }

    @Test
    public void scannerTakesImageExtensionsInAnyCaseAndSkipsBlacklistsInAnyCase()
            throws Exception {
        // All four files hold PNG data. The upper-case extensions and the name with several dots
        // are kept, while the name with no extension and the .gif are not, so the choice is made
        // by file name alone.
        files.png(INTERNAL + "/IMG.JPG", 4, 4);
        files.png(INTERNAL + "/a.b.PNG", 4, 4);
        files.png(INTERNAL + "/noext", 4, 4);
        files.png(INTERNAL + "/x.gif", 4, 4);
        // Blacklisted folders are matched regardless of letter case, so Android/Data and the map
        // folder are skipped.
        files.png(INTERNAL + "/Android/Data/y.png", 4, 4);
        files.png(INTERNAL + "/iGOmaps/z.png", 4, 4);
        PhotoScanner scanner = PhotoScanner.getInstance();
        scanner.scanPath(INTERNAL);
        // The scan runs on a background thread, so the test waits for isWorking to turn false
        // before reading the items.
        GalleryStart.idleUntil(() -> !scanner.isWorking());
        List<String> names = new ArrayList<>();
        for (PhotoItem item : scanner.getPhotoItems()) {
            names.add(item.getName());
        }
        Collections.sort(names);
        assertEquals(asList("IMG.JPG", "a.b.PNG"), names);
    }

    @Test
    public void bigPhotoIsDecodedDownByItsStricterAxis() throws Exception {
        // 2048 by 600 is decoded at half size, 1024 by 300. A single factor of 2 applies to both
        // axes and is set by whichever axis needs the larger reduction.
        String path = files.png(INTERNAL + "/wide.png", 2048, 600);
        Bitmap bitmap = BitmapUtils.getBigBitmap(new PhotoItem(path));
        assertEquals(1024, bitmap.getWidth());
        assertEquals(300, bitmap.getHeight());
    }

    @Test
    public void thumbnailerStartedRightAfterStopKeepsDecoding() throws Exception {
        AtomicReference<Thread> worker = new AtomicReference<>();
        AtomicBoolean busy = new AtomicBoolean(true);
        BlockingQueue<Object> decoded = new LinkedBlockingQueue<>();
        // Records the worker thread and the delivered item, then spins while busy is true, holding
        // the worker inside a delivery.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                worker.set(Thread.currentThread());
                decoded.add(msg.obj);
                // Spinning rather than blocking keeps the worker RUNNABLE, so the WAITING check
                // below can only pass once the worker has gone back to waiting for jobs.
                while (busy.get()) {
                    Thread.onSpinWait();
                }
                return true;
            }
        };
        Thumbnailer thumbnailer = new Thumbnailer();
        thumbnailer.start(handler);
        PhotoItem first = new PhotoItem(files.broken(INTERNAL + "/a.jpg"));
        thumbnailer.addJob(first);
        assertSame(first, decoded.poll(10, TimeUnit.SECONDS));
        // Stopped and started again, as on pause and resume, while the worker is still busy.
        thumbnailer.stop();
        thumbnailer.start(handler);
        // The held worker is released only after the restart. The test then waits until that
        // worker is either idle or finished before it adds the next job.
        busy.set(false);
        GalleryStart.idleUntil(() -> worker.get().getState() == Thread.State.WAITING
                || !worker.get().isAlive());
        PhotoItem second = new PhotoItem(files.broken(INTERNAL + "/b.jpg"));
        thumbnailer.addJob(second);
        // A job added after the restart must still be decoded and delivered within ten seconds.
        assertSame(second, decoded.poll(10, TimeUnit.SECONDS));
        thumbnailer.stop();
    }
}
