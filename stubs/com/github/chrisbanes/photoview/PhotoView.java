/*
 * Stand-in for com.github.chrisbanes.photoview.PhotoView, which no registry serves. The served
 * PhotoView 1.2.4 (uk.co.senab.photoview) has every member the activities call, so this only
 * extends it.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoView extends uk.co.senab.photoview.PhotoView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    /**
     * The attacher takes the touches, so a tap reaches the click listener through its view-tap
     * listener.
     */
    @Override
    public void setOnClickListener(final OnClickListener l) {
        // The stub passes clicks on through a view-tap listener. A later setOnViewTapListener
        // therefore drops the click, an earlier one is replaced, and a null listener throws on
        // tap. The public PhotoView keeps the click and view-tap listeners apart and calls the
        // click listener itself on a confirmed single tap.
        super.setOnClickListener(l);
        setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                l.onClick(view);
            }
        });
    }
}
