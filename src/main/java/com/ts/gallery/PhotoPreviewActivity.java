/*
 * Shows one image opened from another app through an ACTION_VIEW intent, with zoom, rotate,
 * fit-mode and set-as-wallpaper controls. onCreate validates the intent and builds a PhotoItem,
 * initControlViews binds the views and click handling, and showPhotoController decodes the full
 * bitmap into mCurrentBmp. That bitmap is the shared state: every control returns early while it
 * is null, the wallpaper task reads it on a pool thread, and onDestroy recycles it. The loading
 * dialog doubles as the in-progress flag for the wallpaper task.
 */
package com.ts.gallery;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.chrisbanes.photoview.PhotoView;
import com.ts.gallery.bean.PhotoItem;
import com.ts.gallery.utils.BitmapUtils;
import com.ts.gallery.utils.StringUtils;
import com.ts.gallery.widget.LoadingDialog;

import java.io.IOException;

public class PhotoPreviewActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Replaces ROOT_PATH at the start of incoming paths, mapping that root onto primary storage.
     */
    private static final String LOCAL_PATH = "/storage/emulated/0";
    private static final String ROOT_PATH = "/external_storage_root";
    private PhotoView mPhotoView;
    private ImageView mBtnFull;
    private ImageView mBtnRotation;
    private ImageView mBtnScaleDown;
    private ImageView mBtnScaleUp;
    private ImageView mBtnSetWallpaper;
    private View mControlRoot;

    /**
     * Whether the control bar is meant to be visible; flipped before each fade so the animation
     * end knows which visibility to apply.
     */
    private boolean isShowController;
    private Bitmap mCurrentBmp;
    private TextView mTvErrorNotice;
    private LoadingDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_preview);

        Intent intent = getIntent();
        // Only VIEW intents are handled; anything else closes at once, and
        // overridePendingTransition(0, 0) suppresses the exit animation.
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        String type = intent.getType();
        PhotoItem photoItem = null;
        if (intent.getData() != null) {
            String data = intent.getData().getPath();
            // For example /external_storage_root/DCIM/a.jpg becomes /storage/emulated/0/DCIM/a.jpg
            // before the PhotoItem is built.
            if (data.startsWith(ROOT_PATH)) {
                data = data.replace(ROOT_PATH, LOCAL_PATH);
            }
            Log.d("HAHA", "path = " + data);
            photoItem = new PhotoItem(data, StringUtils.getPhotoName(data));
        }

        // The MIME type must start with image and the intent must carry a data URI; otherwise the
        // activity closes the same way.
        if (type == null || !type.startsWith("image") || photoItem == null) {
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        // Views must be bound before showPhotoController, which touches them.
        initControlViews();

        showPhotoController(photoItem);
    }

    private void initControlViews() {
        mPhotoView = findViewById(R.id.iv_photo_view);
        // Allows zooming out to half size, the floor that scaleBitmap clamps to.
        mPhotoView.setMinimumScale(0.5f);
        mControlRoot = findViewById(R.id.control_root);
        mBtnFull = findViewById(R.id.btn_full);
        mBtnRotation = findViewById(R.id.btn_rotation);
        mBtnScaleUp = findViewById(R.id.btn_scale_up);
        mBtnScaleDown = findViewById(R.id.btn_scale_down);
        mBtnSetWallpaper = findViewById(R.id.btn_set_wallpaper);
        mTvErrorNotice = findViewById(R.id.tv_error_photo);

        mPhotoView.setOnClickListener(this);
        mBtnFull.setOnClickListener(this);
        mBtnRotation.setOnClickListener(this);
        mBtnScaleUp.setOnClickListener(this);
        mBtnScaleDown.setOnClickListener(this);
        mBtnSetWallpaper.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The activity frees the full-size bitmap it loaded. The isRecycled check skips one that
        // is already freed, and one that the wallpaper task, still showing its dialog, reads.
        if (mCurrentBmp != null && !mCurrentBmp.isRecycled()
                && (mLoadingDialog == null || !mLoadingDialog.isShowing())) {
            mCurrentBmp.recycle();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_photo_view:
                showControllerLayout();
                break;
            case R.id.btn_full:
                resizeBitmap();
                break;
            case R.id.btn_rotation:
                // Each click adds 90 degrees to the current rotation, and only once a bitmap has
                // loaded.
                if (mCurrentBmp != null) {
                    mPhotoView.setRotationBy(90);
                }
                break;
            case R.id.btn_scale_up:
                scaleBitmap(true);
                break;
            case R.id.btn_scale_down:
                scaleBitmap(false);
                break;
            case R.id.btn_set_wallpaper:
                setWallPaper();
                break;
        }
    }

    /**
     * Ignored when no bitmap loaded, since the error state keeps the controls hidden.
     */
    private void showControllerLayout() {
        if (mCurrentBmp == null) {
            return;
        }

        isShowController = !isShowController;
        Animation animation =
                AnimationUtils.loadAnimation(this, isShowController ? android.R.anim.fade_in
                        : android.R.anim.fade_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility changes only after the fade finishes, so a fade-out plays on the
                // still-visible bar before it goes GONE.
                int visibility = isShowController ? View.VISIBLE : View.GONE;
                mControlRoot.setVisibility(visibility);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mControlRoot.startAnimation(animation);
    }

    private void showPhotoController(PhotoItem photoItem) {
        mPhotoView.setVisibility(View.VISIBLE);
        mControlRoot.setVisibility(View.VISIBLE);
        updateBigBitmap(photoItem);
        // Set after loading so the first tap on the photo fades the controls out.
        isShowController = true;
    }

    private void updateBigBitmap(PhotoItem item) {
        // A null result is treated as an unreadable image: zoom is disabled, the damaged-picture
        // icon and error text are shown and the controls are hidden.
        mCurrentBmp = BitmapUtils.getBigBitmap(item);
        mPhotoView.setZoomable(mCurrentBmp != null);
        if (mCurrentBmp == null) {
            mTvErrorNotice.setVisibility(View.VISIBLE);
            mControlRoot.setVisibility(View.GONE);
            mPhotoView.setImageResource(R.drawable.ic_pic_damaged);
            mPhotoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        } else {
            mTvErrorNotice.setVisibility(View.GONE);
            mPhotoView.setImageBitmap(mCurrentBmp);
            mPhotoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }

    private void resizeBitmap() {
        if (mCurrentBmp == null) {
            return;
        }

        // Toggles between FIT_CENTER and stretching to FIT_XY; any other current type goes back to
        // FIT_CENTER.
        ImageView.ScaleType scaleType = mPhotoView.getScaleType();
        scaleType =
                scaleType == ImageView.ScaleType.FIT_CENTER ? ImageView.ScaleType.FIT_XY
                        : ImageView.ScaleType.FIT_CENTER;
        mPhotoView.setScaleType(scaleType);
    }

    private void scaleBitmap(boolean increase) {
        if (mCurrentBmp == null) {
            return;
        }
        // Steps by 0.5 and clamps to the PhotoView limits: at scale 0.8 with minimum 0.5, zooming
        // out gives 0.3, clamped to 0.5; zooming in from 2.8 with a maximum of 3.0 gives 3.3,
        // clamped to 3.0.
        float currentScale = mPhotoView.getScale();
        float maxScale = mPhotoView.getMaximumScale();
        float minScale = mPhotoView.getMinimumScale();
        if (increase) {
            currentScale = currentScale + 0.5f;
            currentScale = currentScale > maxScale ? maxScale : currentScale;
        } else {
            currentScale = currentScale - 0.5f;
            currentScale = currentScale < minScale ? minScale : currentScale;
        }
        // Passing true animates the change instead of jumping to it.
        mPhotoView.setScale(currentScale, true);
    }

    private void setWallPaper() {
        if (mCurrentBmp == null) {
            return;
        }
        // The dialog is built once and made non-cancelable, so it stays up until the task
        // dismisses it.
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(this);
            mLoadingDialog.setCancelable(false);
            mLoadingDialog.setMessage(getString(R.string.set_wallpaper_loading));
        }
        // A showing dialog means a task is already queued or running, so repeated clicks do not
        // start a second one.
        if (!mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
            App.runBackground(mSetWallpaperTask);
        }
    }

    /**
     * Runs on App's background pool and reads mCurrentBmp there, leaving the dialog up until one
     * of the UI-thread callbacks below dismisses it.
     */
    private Runnable mSetWallpaperTask = new Runnable() {
        @Override
        public void run() {
            try {
                WallpaperManager wallpaperManager =
                        WallpaperManager.getInstance(App.getAppContext());
                // Asks the wallpaper manager for a 1024 by 600 wallpaper before the bitmap is
                // applied.
                wallpaperManager.suggestDesiredDimensions(1024, 600);
                wallpaperManager.setBitmap(mCurrentBmp);
                // setBitmap runs on the pool thread, but the dialog and the toast must be touched
                // on the UI thread, on success and on failure alike.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingDialog.dismiss();
                        Toast.makeText(getApplicationContext(),
                                R.string.set_wallpaper_success, Toast.LENGTH_SHORT)
                                .show();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingDialog.dismiss();
                        Toast.makeText(getApplicationContext(),
                                R.string.set_wallpaper_failed, Toast.LENGTH_SHORT)
                                .show();
                    }
                });
            }
        }
    };
}
