/*
 * Shows photos grouped into one row per folder, and on request the photos of a single folder, in
 * rows a third of the screen high. addAll builds the folder rows together with a map from each
 * folder path to its photos. showPhotoChildren swaps the displayed list for one folder's list, and
 * hidePhotoChildren swaps the folder list back. Row clicks and long clicks go to the registered
 * listener with the adapter position.
 */
package com.ts.gallery.adapter;

import android.graphics.Bitmap;
import android.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.ts.gallery.App;
import com.ts.gallery.R;
import com.ts.gallery.bean.PhotoItem;
import com.ts.gallery.utils.BitmapCache;
import com.ts.gallery.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class DisplayAdapter extends BaseAdapter<PhotoItem> {

    private static final String TAG = "HOOCCHI/DisplayAdapter";

    /**
     * Maps a folder path to that folder's photos in input order. While a folder is open, mList is
     * this map's own list, so row edits change the map too.
     */
    private ArrayMap<String, List<PhotoItem>> mDirMaps = new ArrayMap<>();
    private boolean isChildrenShowing;
    /**
     * The folder-row list, held aside while one folder's photos are shown.
     */
    private List<PhotoItem> mTempList;

    private onItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(onItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public void addAll(List<PhotoItem> list) {
        mList.clear();
        mDirMaps.clear();
        isChildrenShowing = false;
        // The first photo of a new directory also creates that directory's folder row, so folder
        // rows follow first-seen order. Example: paths a/1, b/2, a/3 give rows a and b, with a
        // holding 1 and 3.
        for (PhotoItem item : list) {
            String dirPath = FileUtils.getDirectoryPath(item);
            List<PhotoItem> dirList = mDirMaps.get(dirPath);
            if (dirList == null) {
                dirList = new ArrayList<>();
                mDirMaps.put(dirPath, dirList);
                String dirName = FileUtils.getDirectoryName(dirPath);
                PhotoItem dirItem = new PhotoItem(dirPath, dirName, true);
                mList.add(dirItem);
            }
            dirList.add(item);
        }
    }

    public void showPhotoChildren(String dirPath) {
        mTempList = mList;
        mList = mDirMaps.get(dirPath);
        // A full refresh, because the whole row set changes at once.
        notifyDataSetChanged();
        isChildrenShowing = true;
    }

    public void hidePhotoChildren() {
        isChildrenShowing = false;
        mList = mTempList;
        notifyDataSetChanged();
    }

    public boolean isChildrenShowing() {
        return isChildrenShowing;
    }

    public int getChildrenCount(String dirPath) {
        List<PhotoItem> list = mDirMaps.get(dirPath);
        return list == null? 0 : list.size();
    }

    @Override
    protected void initViews(ViewHolder holder) {
        super.initViews(holder);
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        // Row height is the screen height in pixels minus 55, split in three, and the border view
        // gets 40 pixels less. Example: a 720 px screen gives (720 - 55) / 3 = 221 and a 181 px
        // border.
        int height = App.getAppResources().getDisplayMetrics().heightPixels - 55;
        Log.d(TAG, "height = "+height);
        int rowHeight = height / 3;
        lp.height = rowHeight;
        holder.itemView.setLayoutParams(lp);
        View iv = holder.getChild(R.id.iv_border);
        lp = iv.getLayoutParams();
        lp.height = rowHeight - 40;
        iv.setLayoutParams(lp);
    }

    @Override
    protected void bindData(ViewHolder holder, int position) {
        PhotoItem data = getItem(position);
        holder.setText(R.id.tv_name, data.getName());
        // Folder rows show a fixed icon. Photo rows show the cached preview if there is one, else
        // the damaged icon when the error flag is set (Thumbnailer sets it when decoding fails),
        // else a placeholder.
        if (data.isDirector()) {
            holder.setBitmap(R.id.iv_photo, R.drawable.ic_list_file);
        } else {
            Bitmap bitmap = BitmapCache.getInstance().getBitmapFromCache(data.getPath());
            if (bitmap != null) {
                holder.setBitmap(R.id.iv_photo, bitmap);
            } else {
                if (data.isError()) {
                    holder.setBitmap(R.id.iv_photo, R.drawable.ic_list_pic_damaged);
                } else {
                    holder.setBitmap(R.id.iv_photo, R.drawable.ic_list_pic_default);
                }
            }
        }
    }

    @Override
    protected void onClick(View view, ViewHolder holder, int position) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(position);
        }
    }

    @Override
    protected void onLongClick(View view, ViewHolder holder, int position) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemLongClick(position);
        }
    }

    @Override
    protected int getLayoutId(int viewType) {
        return R.layout.photo_item;
    }

    public interface onItemClickListener {
        void onItemClick(int position);

        void onItemLongClick(int position);
    }
}
