/*
 * Owns one test's gallery: it writes the photo files a test needs, starts the service and the
 * launcher activity through GalleryStart, and offers taps that run a frame after each click. Each
 * folder and file it makes goes onto a stack. close destroys the activity, then the service, then
 * deletes the files and folders newest first. texts and row find the visible rows of a
 * RecyclerView by the text of one child view.
 */
package com.ts.gallery;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The gallery started from the launcher on photo files that a test writes into the head unit's
 * storage folders; close() ends both. Also the texts the user reads off a list.
 */
class Fixture {
    /**
     * Newest on top, so popping deletes files before the folders that hold them; File.delete fails
     * on a folder that still has entries.
     */
    private final Deque<File> mCreated = new ArrayDeque<>();
    ServiceController<PhotoScanService> service;
    ActivityController<PhotoListActivity> controller;
    PhotoListActivity activity;

    /** Starts the gallery; with the permission given, waits until the scan is shown. */
    PhotoListActivity open(boolean allow) throws InterruptedException {
        // Made first, so the internal mount point is a readable folder when the storages are
        // probed.
        dir(Constants.INTERNAL_PATH);
        service = GalleryStart.startService();
        controller = GalleryStart.startActivity(allow);
        activity = controller.get();
        if (allow) {
            GalleryStart.idleUntil(() -> GalleryStart.scanShown(activity));
        }
        return activity;
    }

    PhotoScanService.LocalBinder binder() {
        // The service's binder, read through onBind with no intent, so assertions can query scan
        // state directly.
        return (PhotoScanService.LocalBinder) service.get().onBind(null);
    }

    RecyclerView storages() {
        return activity.findViewById(R.id.storage_display_view);
    }

    RecyclerView grid() {
        return activity.findViewById(R.id.photo_display_view);
    }

    /** Taps the row of the list whose view with that id shows the text. */
    void tap(RecyclerView list, int id, String text) {
        row(list, id, text).performClick();
        GalleryStart.frame();
    }

    /** Taps a view of the screen. */
    void tap(int id) {
        activity.findViewById(id).performClick();
        GalleryStart.frame();
    }

    /** Makes the folder and its missing parents; deleteAll removes each one made. */
    File dir(String path) {
        File dir = new File(path);
        // Only folders this call creates are recorded, so close never deletes a folder that
        // already existed. Parents are made and pushed before their children.
        if (!dir.exists()) {
            dir(dir.getParent());
            dir.mkdir();
            mCreated.push(dir);
        }
        return dir;
    }

    /** A real PNG image, width x height pixels. */
    String png(String path, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(create(path))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return path;
    }

    /** A file with an image name that can't be decoded. */
    String broken(String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(create(path))) {
            out.write("not an image".getBytes());
        }
        return path;
    }

    private File create(String path) {
        File file = new File(path);
        dir(file.getParent());
        // Pushed after its parent folders, so close deletes it before them.
        mCreated.push(file);
        return file;
    }

    void close() {
        // Null when a test has already destroyed the activity itself.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
        while (!mCreated.isEmpty()) {
            mCreated.pop().delete();
        }
    }

    /** The text of the view with that id in each row shown, in order. */
    static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The row whose view with that id shows the given text. */
    static View row(RecyclerView list, int id, String text) {
        // With no match, indexOf gives -1 and getChildAt returns null, so the caller's click fails
        // with a NullPointerException.
        return list.getChildAt(texts(list, id).indexOf(text));
    }
}
