/*
 * Generic RecyclerView adapter that keeps its rows in mList and leaves the layout choice and the
 * binding to subclasses through getLayoutId and bindData. onCreateViewHolder inflates a row, then
 * initViews wires the row's click and long-click listeners to the holder. The holder forwards each
 * event, with the current adapter position, to the overridable onClick and onLongClick hooks. The
 * holder also caches child views by id, so the setter helpers look each view up only once per row.
 * Mutators that change a single row send the matching fine-grained notification; the bulk ones
 * send none.
 */
package com.ts.gallery.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ts.gallery.App;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAdapter<T> extends RecyclerView.Adapter<BaseAdapter<T>.ViewHolder> {

    /**
     * Row data; subclasses may point this at another list, and every list method here works on
     * whatever list it currently references.
     */
    protected List<T> mList = new ArrayList<>();

    /**
     * Selected row element, located by equals through indexOf whenever its row has to be redrawn.
     */
    protected T mSelectedData;

    /**
     * Replaces the contents with the given elements but sends no change notification, so the view
     * shows the new rows only after the caller triggers a refresh.
     */
    public void addAll(List<T> list) {
        mList.clear();
        mList.addAll(list);
    }

    public List<T> getAll() {
        return mList;
    }

    public boolean isEmpty() {
        return mList.isEmpty();
    }

    public void clear() {
        mList.clear();
    }

    public int indexOf(T data) {
        return mList.indexOf(data);
    }

    public void addItem(T data) {
        mList.add(data);
        notifyItemInserted(mList.size() - 1);
    }

    public void addItem(int index, T data) {
        mList.add(index, data);
        notifyItemInserted(index);
    }

    /**
     * Finds the row whose element equals data and stores the passed instance there, so an updated
     * object with the same key (for PhotoItem, the same path) replaces the old one in place. An
     * absent element is ignored.
     */
    public void updateItem(T data) {
        int index = mList.indexOf(data);
        if (index != -1) {
            mList.remove(index);
            mList.add(index, data);
            notifyItemChanged(index);
        }
    }

    public void removeItem(int index) {
        mList.remove(index);
        notifyItemRemoved(index);
    }

    /**
     * Out-of-range positions, including the -1 that RecyclerView reports for a holder without a
     * position, give null instead of throwing.
     */
    public T getItem(int index) {
        if (index >= 0 && index < getItemCount()) {
            return mList.get(index);
        }
        return null;
    }

    /**
     * Redraws the old selection's row first, then the new one's, so both rebind and show the
     * change.
     */
    public void setSelectedMedia(T data) {
        if (mSelectedData != null) {
            notifyItemChanged(indexOf(mSelectedData));
        }
        mSelectedData = data;
        notifyItemChanged(indexOf(mSelectedData));
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the row gets layout params of the right type.
        ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutId(viewType), parent, false));

        // Listeners are attached once per holder here, not on every bind; they read the position
        // only at click time through getAdapterPosition.
        initViews(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Tags the row view with the position it was last bound to.
        holder.itemView.setTag(position);
        bindData(holder, position);
    }

    protected void initViews(ViewHolder holder) {
        holder.setItemClickListener();
        holder.setItemLongClickListener();
    }

    protected abstract void bindData(ViewHolder holder, int position);

    protected abstract int getLayoutId(int viewType);

    protected void onClick(View view, ViewHolder holder, int position) {
        // empty implement
    }

    protected void onLongClick(View view, ViewHolder holder, int position) {
        // empty implement
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        /**
         * Child views keyed by resource id, filled lazily by getChild.
         */
        private SparseArray<View> mViews;

        public ViewHolder(View itemView) {
            super(itemView);
            mViews = new SparseArray<>();
        }

        @Override
        public void onClick(View v) {
            BaseAdapter.this.onClick(v, this, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            BaseAdapter.this.onLongClick(v, this, getAdapterPosition());
            // Returning false leaves the long press unconsumed, so Android may still deliver a
            // click to onClick when the touch ends.
            return false;
        }

        /**
         * The first call for an id runs findViewById and stores the result; later calls are a
         * SparseArray lookup. The cast is unchecked, so a wrong target type fails with
         * ClassCastException at the caller.
         */
        public <T extends View> T getChild(int resId) {
            View childView = mViews.get(resId);
            if (childView == null) {
                childView = itemView.findViewById(resId);
                mViews.put(resId, childView);
            }
            return (T) childView;
        }

        public void setItemClickListener() {
            itemView.setOnClickListener(this);
        }

        public void setItemLongClickListener() {
            itemView.setOnLongClickListener(this);
        }

        public void setChildClickListener(int resId) {
            getChild(resId).setOnClickListener(this);
        }

        public void setSelected(int resId, boolean selected) {
            getChild(resId).setSelected(selected);
        }

        public void setText(int resId, int textId) {
            ((TextView) getChild(resId)).setText(textId);
        }

        public void setText(int resId, String text) {
            ((TextView) getChild(resId)).setText(text);
        }

        public void setBitmap(int resId, Bitmap bitmap) {
            ((ImageView) getChild(resId)).setImageBitmap(bitmap);
        }

        public void setBitmap(int resId, int drawableId) {
            ((ImageView) getChild(resId)).setImageResource(drawableId);
        }

        public void setBackground(int resId, Bitmap bitmap) {
            getChild(resId).setBackground(new BitmapDrawable(App.getAppResources(), bitmap));
        }

        public void setBackground(int resId, int drawableId) {
            getChild(resId).setBackgroundResource(drawableId);
        }

        public void setShowView(int resId, boolean isShow) {
            // GONE rather than INVISIBLE, so a hidden child also gives up its space in the layout.
            getChild(resId).setVisibility(isShow? View.VISIBLE : View.GONE);
        }
    }
}
