package com.ts.gallery;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Photo files that a test writes into the head unit's storage folders and removes afterwards,
 * and the texts the user reads off a list.
 */
class Fixture {
    private final Deque<File> mCreated = new ArrayDeque<>();

    /** Makes the folder and its missing parents; deleteAll removes each one made. */
    File dir(String path) {
        File dir = new File(path);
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
        mCreated.push(file);
        return file;
    }

    void deleteAll() {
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
        return list.getChildAt(texts(list, id).indexOf(text));
    }
}
