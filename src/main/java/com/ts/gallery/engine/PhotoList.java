/*
 * Keeps the scanned photos twice: as a flat list of unique items, and as a map from the storage
 * key that StringUtils.getStorage gives each item to that storage's items. addList fills both,
 * remove takes one item out of both, and removePhotos drops a whole storage and evicts its cached
 * bitmaps. Uniqueness rests on PhotoItem.equals, that is, on the path.
 */
package com.ts.gallery.engine;

import com.ts.gallery.bean.PhotoItem;
import com.ts.gallery.utils.BitmapCache;
import com.ts.gallery.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoList {

    private static final String TAG = "HOOCCHI/PhotoList";

    private Map<String, List<PhotoItem>> mPhotoMap;
    private List<PhotoItem> mPhotoList;

    public PhotoList() {
        mPhotoList = new ArrayList<>();
        mPhotoMap = new HashMap<>();
    }

    public synchronized void addList(Collection<PhotoItem> list) {
        // Walks a snapshot of the input; contains is a linear scan, so each addition costs time in
        // proportion to the list size.
        for (PhotoItem item : new ArrayList<>(list)) {
            if (!mPhotoList.contains(item)) {
                mPhotoList.add(item);
            }
            String storage = StringUtils.getStorage(item);
            List<PhotoItem> photoList = mPhotoMap.get(storage);
            if (photoList == null) {
                photoList = new ArrayList<>();
                mPhotoMap.put(storage, photoList);
            }
            if (!photoList.contains(item)) {
                photoList.add(item);
            }
        }
    }

    public List<PhotoItem> getAllList() {
        return mPhotoList;
    }

    public List<PhotoItem> getPhotoList(String path) {
        return mPhotoMap.get(path);
    }

    public boolean isEmpty() {
        return mPhotoList.isEmpty();
    }

    /**
     * Replaces the map entry only; the flat list is left unchanged.
     */
    public void add(String path, List<PhotoItem> fileItemList) {
        mPhotoMap.put(path, fileItemList);
    }

    public void remove(PhotoItem photoItem) {
        mPhotoList.remove(photoItem);

        String storage = StringUtils.getStorage(photoItem);
        List<PhotoItem> photoList = mPhotoMap.get(storage);
        if (photoList != null) {
            photoList.remove(photoItem);
        }
    }

    public synchronized void removePhotos(String storage) {
        List<PhotoItem> photoList = mPhotoMap.get(storage);
        if (photoList!= null) {
            // Each item of the storage leaves the bitmap cache and the flat list before the key
            // itself is dropped.
            for (final PhotoItem item : photoList) {
                BitmapCache.getInstance().removeBitmapFromCache(item.getPath());
                mPhotoList.remove(item);
            }
        }
        mPhotoMap.remove(storage);
    }
}
