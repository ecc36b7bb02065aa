/*
 * Shows a photo browser with a column of storage volumes beside a horizontally scrolling photo
 * grid, plus a full-screen viewer with its own controls. Once write permission is granted the
 * activity binds PhotoScanService and starts by scanning the internal volume. Results come back as
 * messages to UpdateHandler, which is registered with both the service binder and the Thumbnailer;
 * those messages cover finished scans, ready thumbnails, mount and unmount events, and slideshow
 * ticks. Opening a folder queues thumbnail jobs through a DecoderTask on a background thread.
 * Opening a photo swaps the grid for a PhotoView that zooms, rotates, fits, steps through items,
 * runs a slideshow and sets the wallpaper, all driven by mCurrentPhotoItem, mCurrentBmp and
 * mCurrentIndex.
 */
package com.ts.gallery;

import android.Manifest;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.chrisbanes.photoview.PhotoView;
import com.ts.gallery.adapter.BaseAdapter;
import com.ts.gallery.adapter.DisplayAdapter;
import com.ts.gallery.bean.PhotoItem;
import com.ts.gallery.bean.StorageItem;
import com.ts.gallery.engine.Thumbnailer;
import com.ts.gallery.utils.BitmapUtils;
import com.ts.gallery.utils.FileUtils;
import com.ts.gallery.widget.LoadingDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Is the click listener for every viewer control. Tracks the selected storage in mCurrentStorage
 * and, while the viewer is open, the shown item and its decoded bitmap.
 */
public class PhotoListActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "ACME/PhotoList";

    /**
     * Is the default storage: it is selected at start, scanned first once the service connects,
     * and falls back into view when the selected volume is unmounted.
     */
    private static final String INTERNAL_STORAGE_VOLUME = "/storage/emulated/0";
    /**
     * Is the preference key under which the slideshow speed is saved as an index into mDelayTimes.
     */
    private static final String TAG_PLAY_SPEED_INDEX = "play_speed_index";
    private static final int APP_REQUEST_CODE = Constants.REQUEST_WRITE_CODE;

    // Message codes handled by UpdateHandler
    private static final int MSG_PATH_SCAN_FINISH = Constants.Message.DISPLAY_PHOTOS;
    private static final int MSG_THUMBNAIL_UPDATE = Constants.Message.UPDATE_ITEM;
    private static final int MSG_UPDATE_STORAGE_MOUNTED = Constants.Message.UPDATE_MOUNTED_STORAGE;
    private static final int MSG_UPDATE_STORAGE_UNMOUNTED = Constants.Message.UPDATE_UNMOUNTED_STORAGE;
    private static final int MSG_PLAY_AUTOPLAY = Constants.Message.AUTO_NEXT_PHOTO;

    private RecyclerView mStorageDisplayView;
    private BaseAdapter<StorageItem> mStorageAdapter;
    private RecyclerView mPhotoDisplayView;
    private DisplayAdapter mPhotoAdapter;
    private TextView mTvNotice;
    private TextView mTvErrorNotice;
    private View mRoot;
    private View mControlRoot;
    private ImageView mBtnFull;
    private ImageView mBtnPlaySpeed;
    private ImageView mBtnRotation;
    private ImageView mBtnPre;
    private ImageView mBtnPlay;
    private ImageView mBtnNext;
    private ImageView mBtnScaleUp;
    private ImageView mBtnScaleDown;
    private ImageView mBtnSetWallpaper;
    private PhotoView mPhotoView;
    private View mBorderLine;

    private SharedPreferences mSettings;
    /**
     * Holds the item shown in the viewer, which is the position changeBitmap steps from.
     */
    private PhotoItem mCurrentPhotoItem;
    /**
     * Is null when decoding failed or no photo is open, and the zoom, fit, rotate and wallpaper
     * actions check it before acting.
     */
    private Bitmap mCurrentBmp;
    private PhotoScanService.LocalBinder mLocalBinder;
    private UpdateHandler mUpdateHandler;
    private String mCurrentStorage;
    private DecoderTask mDecoderTask;
    private Thumbnailer mThumbnailer;
    private AlertDialog mInfoDialog;

    /**
     * Records whether the viewer controls were last asked to be visible, and showControllerLayout
     * flips it on each tap.
     */
    private boolean isShowController;
    private boolean isAutoPlay;
    /**
     * Stores the result of bindService so that onDestroy unbinds only a binding that was made.
     */
    private boolean isServiceBound;
    /**
     * Indexes both mDelayTimes and mDelayTimeIcons, so it stays within 0 to 4.
     */
    private int mCurrentIndex = 0;
    /**
     * Holds the slideshow delays in milliseconds; entry i must match icon i in mDelayTimeIcons, so
     * both arrays need the same length and order.
     */
    private int mDelayTimes[] = new int[]{1000, 2000, 3000, 5000, 10000};
    private int mDelayTimeIcons[] = new int[]{R.drawable.ic_pic_speed_1s, R.drawable.ic_pic_speed_2s,
            R.drawable.ic_pic_speed_3s, R.drawable.ic_pic_speed_5s, R.drawable.ic_pic_speed_10s};
    private LoadingDialog mLoadingDialog;

    /**
     * On connect, registers the handler with the binder before asking for the internal volume
     * scan, so the scan-finished message has a receiver. On disconnect, nulling the binder makes
     * storage clicks ignored until the next connect.
     */
    private ServiceConnection mConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mLocalBinder = (PhotoScanService.LocalBinder) binder;
            addUpdateHandler();
            mLocalBinder.scanPath(INTERNAL_STORAGE_VOLUME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            removeUpdateHandler();
            mLocalBinder = null;
        }
    };
    /**
     * Runs through App.runBackground and reads mCurrentBmp only when it runs, applying whichever
     * photo is open at that moment.
     */
    private Runnable mSetWallpaperTask = new Runnable() {
        @Override
        public void run() {
            try {
                WallpaperManager manager = WallpaperManager.getInstance(App.getAppContext());
                manager.suggestDesiredDimensions(1024, 600);
                manager.setBitmap(mCurrentBmp);
                // setBitmap blocks on a background thread. The dialog and toast must be touched on
                // the UI thread, on success and on failure alike.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingDialog.dismiss();
                        Toast.makeText(getApplicationContext(), R.string.set_wallpaper_success,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingDialog.dismiss();
                        Toast.makeText(getApplicationContext(), R.string.set_wallpaper_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };

    /**
     * Adds every storage path known to App to the storage list and refreshes it; it runs from
     * onStart and whenever a mount message arrives.
     */
    private void updateMountedStorage() {
        mStorageAdapter.addAll(getStorageList());
        mStorageAdapter.notifyDataSetChanged();
    }

    private void updateUnmountedStorage(String path) {
        // The lookup works with a StorageItem built from the path alone, so it relies on equality
        // by path; an unknown path leaves the list untouched.
        int index = mStorageAdapter.indexOf(new StorageItem(path));
        if (index != -1) {
            mStorageAdapter.removeItem(index);
            // Only when the removed volume is the one on screen does the code close the viewer and
            // fall back to showing the internal volume.
            if (TextUtils.equals(path, mCurrentStorage)) {
                hidePhotoController();
                updateStorageDisplay(INTERNAL_STORAGE_VOLUME);
                updatePhotoDisplay(INTERNAL_STORAGE_VOLUME);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views must be initialised before showNoticeView, which toggles the notice and the
        // grid.
        setContentView(R.layout.activity_photo_display);
        initStorageViews();
        initPhotoViews();
        initControlViews();
        showNoticeView(true, R.string.loading_photos);

        if (hasReadWritePermission()) {
            // bindService connects asynchronously, so photos appear only after onServiceConnected
            // starts a scan and the scan-finished message arrives.
            bindPhotoService();
        } else {
            requestReadWritePermission();
        }
        // Selects the internal volume right away, so the first scan-finished message shows its
        // photos.
        updateStorageDisplay(INTERNAL_STORAGE_VOLUME);
        mSettings = PreferenceManager.getDefaultSharedPreferences(this);

        // Is created here because onStart, which runs after onCreate, calls mThumbnailer.start
        // through addUpdateHandler.
        mThumbnailer = new Thumbnailer();
    }

    private void initControlViews() {
        mTvErrorNotice = findViewById(R.id.tv_error_photo);
        mPhotoView = findViewById(R.id.iv_photo_view);
        // Sets the lower bound that scaleBitmap clamps to when zooming out.
        mPhotoView.setMinimumScale(0.5f);
        mControlRoot = findViewById(R.id.control_root);
        mBtnFull = findViewById(R.id.btn_full);
        mBtnPlaySpeed = findViewById(R.id.btn_play_speed);
        mBtnRotation = findViewById(R.id.btn_rotation);
        mBtnPre = findViewById(R.id.btn_pre);
        mBtnPlay = findViewById(R.id.btn_play);
        mBtnNext = findViewById(R.id.btn_next);
        mBtnScaleUp = findViewById(R.id.btn_scale_up);
        mBtnScaleDown = findViewById(R.id.btn_scale_down);
        mBtnSetWallpaper = findViewById(R.id.btn_set_wallpaper);

        mPhotoView.setOnClickListener(this);
        mBtnFull.setOnClickListener(this);
        mBtnPlaySpeed.setOnClickListener(this);
        mBtnRotation.setOnClickListener(this);
        mBtnPre.setOnClickListener(this);
        mBtnPlay.setOnClickListener(this);
        mBtnNext.setOnClickListener(this);
        mBtnScaleUp.setOnClickListener(this);
        mBtnScaleDown.setOnClickListener(this);
        mBtnSetWallpaper.setOnClickListener(this);
    }

    private void initStorageViews() {
        mRoot = findViewById(R.id.root);
        mStorageDisplayView = findViewById(R.id.storage_display_view);
        mStorageDisplayView.setHasFixedSize(true);
        mStorageDisplayView.setLayoutManager(new LinearLayoutManager(this));
        // Each row is a single button; it is highlighted when its item equals the adapter's
        // selected item, which updateStorageDisplay sets.
        mStorageAdapter = new BaseAdapter<StorageItem>() {
            @Override
            protected void initViews(final ViewHolder holder) {
                holder.setChildClickListener(R.id.btn_storage);
            }

            @Override
            protected void bindData(final ViewHolder holder, int position) {
                StorageItem item = getItem(position);
                holder.setText(R.id.btn_storage, item.getDisplayName());
                holder.setBackground(R.id.btn_storage, item.getIconId());
                holder.setSelected(R.id.btn_storage, item.equals(mSelectedData));
            }

            @Override
            protected void onClick(View view, ViewHolder holder, int position) {
                // Storage switching is ignored while a photo is open full screen, and until the
                // service is connected.
                if (mPhotoView.getVisibility() == View.VISIBLE || mLocalBinder == null) {
                    return;
                }
                String path = getItem(position).getStorage();
                // Tapping the volume already shown does not reload it and only collapses an open
                // folder.
                if (path.equals(mCurrentStorage)) {
                    if (mPhotoAdapter.isChildrenShowing()) {
                        mPhotoAdapter.hidePhotoChildren();
                    }
                    return;
                }
                updateStorageDisplay(path);
                // If the path was never scanned and is not being scanned, a scan starts and the
                // loading notice shows. Otherwise updatePhotoDisplay shows either the loading
                // notice for a running scan or the finished list.
                if (!mLocalBinder.isScanFinished(path) && !mLocalBinder.isPathScanning(path)) {
                    mLocalBinder.scanPath(path);
                    showNoticeView(true, R.string.loading_photos);
                } else {
                    updatePhotoDisplay(path);
                }
            }

            @Override
            protected int getLayoutId(int type) {
                return R.layout.storage_item;
            }
        };
        mStorageDisplayView.setAdapter(mStorageAdapter);
        mBorderLine = findViewById(R.id.border_line);
    }

    private void initPhotoViews() {
        mTvNotice = findViewById(R.id.tv_notice);
        mPhotoDisplayView = findViewById(R.id.photo_display_view);
        mPhotoDisplayView.setHasFixedSize(true);
        // Lays the grid out in three rows that scroll sideways.
        mPhotoDisplayView.setLayoutManager(new GridLayoutManager(this, 3, LinearLayoutManager.HORIZONTAL, false));
        mPhotoAdapter = new DisplayAdapter();
        mPhotoAdapter.setOnItemClickListener(new DisplayAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Taps are ignored while the details dialog is on screen.
                if (mInfoDialog != null && mInfoDialog.isShowing()) {
                    return;
                }

                PhotoItem item = mPhotoAdapter.getItem(position);
                // A folder item replaces the grid with its children, then thumbnail decoding
                // restarts for whatever the adapter now holds. A photo item opens the viewer.
                if (item.isDirector()) {
                    mPhotoAdapter.showPhotoChildren(item.getPath());
                    addDecoderTask(mPhotoAdapter.getAll());
                } else {
                    mCurrentPhotoItem = item;
                    showPhotoController();
                }
            }

            @Override
            public void onItemLongClick(int position) {
                // Long presses are ignored while the viewer is open.
                if (mPhotoView.getVisibility() == View.VISIBLE) {
                    return;
                }

                PhotoItem item = mPhotoAdapter.getItem(position);
                String name = getString(R.string.name) + "  " + item.getName() + "\n\n";
                String path;
                // A root directory shows its own path, and any other item shows the directory path
                // that FileUtils derives from it.
                if (FileUtils.isRootDirector(item.getPath())) {
                    path = item.getPath();
                } else {
                    path = FileUtils.getDirectoryPath(item);
                }
                String pathInfo = getString(R.string.path) + "  " + path + "\n\n";
                String baseInfo = name + pathInfo;
                final String info;
                // A folder reports how many pictures it contains, while a photo reports its file
                // size.
                if (item.isDirector()) {
                    String directoryInfo = getString(R.string.contain) + "  "
                            + mPhotoAdapter.getChildrenCount(item.getPath()) + " " + getString(R.string.picture);
                    info = baseInfo + directoryInfo;
                } else {
                    String sizeInfo = getString(R.string.size) + "  "
                            + FileUtils.getFileSize(item);
                    info = baseInfo + sizeInfo;
                }

                // The dialog is built once and reused, and only its message is replaced on each
                // long press.
                if (mInfoDialog == null) {
                    mInfoDialog = new AlertDialog.Builder(PhotoListActivity.this,
                            android.R.style.Theme_Material_Dialog_Alert)
                            .setTitle(R.string.details)
                            .setCancelable(true)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
                }
                mInfoDialog.setMessage(info);
                mInfoDialog.show();
            }
        });
    }

    /**
     * Numbers USB and SD card volumes with separate counters. For example, paths for two udisks
     * and one ext_sdcard become USB 1, USB 2 and SD card 1. Any other path is labelled local
     * storage with no number.
     */
    private List<StorageItem> getStorageList() {
        List<String> paths = App.getPathList();
        List<StorageItem> items = new ArrayList<>();
        int usbCount = 1;
        int sdcardCount = 1;
        for (String path : paths) {
            int icon;
            String displayName;
            if (path.contains("/storage/udisk")) {
                icon = R.drawable.btn_usb_storage_background;
                displayName = getString(R.string.usb_storage) + " " + usbCount;
                usbCount++;

            } else if (path.contains("/storage/ext_sdcard")) {
                icon = R.drawable.btn_sdcard_storage_background;
                displayName = getString(R.string.sdcard_storage) + " " + sdcardCount;
                sdcardCount++;
            } else {
                icon = R.drawable.btn_local_storage_background;
                displayName = getString(R.string.local_storage);
            }
            items.add(new StorageItem(path, displayName, icon));
        }
        return items;
    }

    /**
     * Changes only the selection and mCurrentStorage; loading photos for the path is left to
     * updatePhotoDisplay.
     */
    private void updateStorageDisplay(String path) {
        mCurrentStorage = path;
        mStorageAdapter.setSelectedMedia(new StorageItem(path));
    }

    /**
     * Requires a connected binder. While a scan of the path runs, only the loading notice shows; a
     * null or empty result shows the not-found notice.
     */
    private void updatePhotoDisplay(String path) {
        if (mLocalBinder.isPathScanning(path)) {
            showNoticeView(true, R.string.loading_photos);
            return;
        }
        List<PhotoItem> list = mLocalBinder.getPhotoList(path);
        if (list == null || list.isEmpty()) {
            showNoticeView(true, R.string.not_found_photos);
        } else {
            showNoticeView(false, 0);
            mPhotoAdapter.addAll(list);
            // Setting the adapter again after addAll makes the grid rebuild from the new list.
            mPhotoDisplayView.setAdapter(mPhotoAdapter);
        }
    }

    /**
     * Feeds thumbnail jobs to the Thumbnailer on a background thread. Because it iterates a copy
     * of the list, later changes to the adapter do not affect the loop.
     */
    private class DecoderTask implements Runnable {
        boolean isStoping = false;
        List<PhotoItem> photoItems;

        public DecoderTask(List<PhotoItem> list) {
            photoItems = new ArrayList<>(list);
        }

        public void stop() {
            // The flag is checked after each job is queued, so a stop takes effect on the next
            // item.
            isStoping = true;
        }

        @Override
        public void run() {
            // Drops jobs still pending from any earlier task before queuing this list.
            mThumbnailer.clearJobs();
            for (PhotoItem item : photoItems) {
                mThumbnailer.addJob(item);
                if (isStoping) {
                    isStoping = false;
                    // A stopped task also clears the jobs it had already queued.
                    mThumbnailer.clearJobs();
                    break;
                }
            }
            isStoping = false;
        }
    }

    /**
     * Asks the running task to stop before scheduling the new one, so only the latest list keeps
     * its queued jobs.
     */
    private void addDecoderTask(List<PhotoItem> items) {
        if (mDecoderTask != null) {
            mDecoderTask.stop();
        }
        mDecoderTask = new DecoderTask(items);
        App.runBackground(mDecoderTask);
    }

    /**
     * The notice and the grid are mutually exclusive, and a textId of 0 keeps the notice's current
     * text.
     */
    private void showNoticeView(boolean show, int textId) {
        mTvNotice.setVisibility(show ? View.VISIBLE : View.GONE);
        mPhotoDisplayView.setVisibility(!show ? View.VISIBLE : View.GONE);
        if (textId != 0) {
            mTvNotice.setText(textId);
        }
    }

    private void bindPhotoService() {
        Intent intent = new Intent(this, PhotoScanService.class);
        isServiceBound = bindService(intent, mConn, Context.BIND_AUTO_CREATE);
    }

    private boolean hasReadWritePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
    }

    private void requestReadWritePermission() {
        ActivityCompat.requestPermissions(PhotoListActivity.this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, APP_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult: ");
        // Binding happens only when the first result is a grant; after a denial nothing is bound
        // and the loading notice remains.
        if (requestCode == APP_REQUEST_CODE && grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            bindPhotoService();
        }
    }

    /**
     * Creates the handler lazily. It is registered with the binder only if one is connected, which
     * is why onServiceConnected calls this again. The Thumbnailer is started with the same handler
     * on every call.
     */
    private void addUpdateHandler() {
        if (mUpdateHandler == null) {
            mUpdateHandler = new UpdateHandler();
        }

        if (mLocalBinder != null) {
            mLocalBinder.addUpdateHandler(mUpdateHandler);
        }
        mThumbnailer.start(mUpdateHandler);
    }

    private void removeUpdateHandler() {
        if (mUpdateHandler != null && mLocalBinder != null) {
            mLocalBinder.removeUpdateHandler(mUpdateHandler);
        }
    }

    /**
     * Re-registers the handler that onStop dropped and refreshes the storage list to catch volumes
     * mounted while stopped.
     */
    @Override
    protected void onStart() {
        super.onStart();
        addUpdateHandler();
        updateMountedStorage();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mUpdateHandler != null) {
            // Resets the play icon and the isAutoPlay flag, because the pending autoplay tick is
            // removed below.
            updateToggleIcon(false);
            removeUpdateHandler();
            mUpdateHandler.removeCallbacksAndMessages(null);
            // Nulling the handler makes the next addUpdateHandler build a fresh one.
            mUpdateHandler = null;
        }

        if (null != mInfoDialog) {
            mInfoDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without the permission the service was never bound, and unbinding it would throw.
        if (isServiceBound) {
            unbindService(mConn);
        }
        // Stops the Thumbnailer and discards its queued jobs once the activity goes away.
        mThumbnailer.stop();
        mThumbnailer.clearJobs();
    }

    /**
     * Back steps outward in order: from the viewer to the grid, from an open folder to its parent
     * list, and only then out of the activity.
     */
    @Override
    public void onBackPressed() {
        if (mPhotoView.getVisibility() == View.VISIBLE) {
            hidePhotoController();
        } else if (mPhotoAdapter.isChildrenShowing()) {
            mPhotoAdapter.hidePhotoChildren();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Is created on the main thread, so messages from the service and the Thumbnailer are handled
     * there and may touch views.
     */
    private class UpdateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PATH_SCAN_FINISH:
                    // Scan results are not applied to the grid while the viewer covers it.
                    if (mPhotoView.getVisibility() != View.VISIBLE) {
                        updatePhotoDisplay(mCurrentStorage);
                    }
                    break;
                case MSG_THUMBNAIL_UPDATE:
                    PhotoItem item = (PhotoItem) msg.obj;

                    mPhotoAdapter.updateItem(item);
                    break;
                case MSG_PLAY_AUTOPLAY:
                    // Each tick shows the next photo and schedules the next tick at the current
                    // speed, so a speed change applies from the following tick.
                    changeBitmap(true);
                    sendEmptyMessageDelayed(MSG_PLAY_AUTOPLAY, mDelayTimes[mCurrentIndex]);
                    break;
                case MSG_UPDATE_STORAGE_MOUNTED:
                    updateMountedStorage();
                    break;
                case MSG_UPDATE_STORAGE_UNMOUNTED:
                    updateUnmountedStorage((String) msg.obj);
                    break;
                default:

                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_scale_down:
                scaleBitmap(false);
                break;
            case R.id.btn_scale_up:
                scaleBitmap(true);
                break;
            case R.id.btn_rotation:
                if (mCurrentBmp != null) {
                    mPhotoView.setRotationBy(90);
                }
                break;
            case R.id.btn_full:
                resizeBitmap();
                break;
            case R.id.btn_play_speed:
                changePlaySpeed();
                break;
            case R.id.btn_next:
                changeBitmap(true);
                break;
            case R.id.btn_pre:
                changeBitmap(false);
                break;
            case R.id.btn_play:
                // Toggles the slideshow between playing and paused.
                toggleAutoPlay(!isAutoPlay);
                break;
            case R.id.iv_photo_view:
                // Tapping the photo shows or hides the controls.
                showControllerLayout();
                break;
            case R.id.btn_set_wallpaper:
                setWallPaper();
                break;
            default:
                break;
        }
    }

    private void showControllerLayout() {
        // The new visibility is applied when the fade ends. With no bitmap the controls are forced
        // to stay visible, so the user can still move to another photo.
        isShowController = !isShowController;

        int animId = isShowController ? android.R.anim.fade_in : android.R.anim.fade_out;
        Animation anim = AnimationUtils.loadAnimation(this, animId);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                int visible = isShowController ? View.VISIBLE : View.GONE;
                if (mCurrentBmp == null) {
                    isShowController = true;
                    visible = View.VISIBLE;
                }
                mControlRoot.setVisibility(visible);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mControlRoot.startAnimation(anim);
    }

    /**
     * Hides the storage list and the grid, shows the photo with its controls, and restores the
     * saved speed. The default index is 0, which means 1000 ms.
     */
    private void showPhotoController() {
        mRoot.setBackgroundColor(Color.BLACK);
        mBorderLine.setVisibility(View.GONE);
        mStorageDisplayView.setVisibility(View.GONE);
        mPhotoDisplayView.setVisibility(View.GONE);
        mPhotoView.setVisibility(View.VISIBLE);
        mControlRoot.setVisibility(View.VISIBLE);
        updateBigBitmap(mCurrentPhotoItem);

        mCurrentIndex = mSettings.getInt(TAG_PLAY_SPEED_INDEX, 0);
        mBtnPlaySpeed.setImageResource(mDelayTimeIcons[mCurrentIndex]);
        isShowController = true;
    }

    private void hidePhotoController() {
        // Restores the grid layout and stops any running slideshow by removing its pending tick.
        mRoot.setBackgroundColor(Color.parseColor("#241e1e"));
        mBorderLine.setVisibility(View.VISIBLE);
        mStorageDisplayView.setVisibility(View.VISIBLE);
        mPhotoDisplayView.setVisibility(View.VISIBLE);
        mPhotoView.setVisibility(View.GONE);
        mControlRoot.setVisibility(View.GONE);
        mTvErrorNotice.setVisibility(View.GONE);
        toggleAutoPlay(false);
        isShowController = false;
    }

    /**
     * A null result from BitmapUtils means the photo could not be decoded: a damaged-picture icon
     * is shown and zoom is turned off.
     */
    private void updateBigBitmap(PhotoItem item) {
        mCurrentBmp = BitmapUtils.getBigBitmap(item);
        mPhotoView.setZoomable(mCurrentBmp != null);
        if (mCurrentBmp == null) {
            mTvErrorNotice.setVisibility(View.VISIBLE);
            mPhotoView.setImageResource(R.drawable.ic_pic_damaged);
            mPhotoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        } else {
            mTvErrorNotice.setVisibility(View.GONE);
            mPhotoView.setImageBitmap(mCurrentBmp);
            mPhotoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }

    /**
     * Switches between fitting the photo and stretching it; any other scale type goes back to
     * FIT_CENTER.
     */
    private void resizeBitmap() {
        if (mCurrentBmp == null) {
            return;
        }
        ImageView.ScaleType type;
        if (mPhotoView.getScaleType() == ImageView.ScaleType.FIT_CENTER) {
            type = ImageView.ScaleType.FIT_XY;
        } else {
            type = ImageView.ScaleType.FIT_CENTER;
        }
        mPhotoView.setScaleType(type);
    }

    /**
     * Zooms by 0.5 steps clamped to the PhotoView limits. For example, with a maximum of 3.0 a
     * scale of 2.8 goes to 3.3, which is clamped to 3.0; zooming out from 0.8 gives 0.3, which is
     * clamped to the minimum of 0.5.
     */
    private void scaleBitmap(boolean scaleUp) {
        if (mCurrentBmp == null) {
            return;
        }
        float curScale = mPhotoView.getScale();
        float maxScale = mPhotoView.getMaximumScale();
        float minScale = mPhotoView.getMinimumScale();

        float scale;
        if (scaleUp) {
            curScale += 0.5f;
            scale = curScale > maxScale ? maxScale : curScale;
        } else {
            curScale -= 0.5f;
            scale = curScale < minScale ? minScale : curScale;
        }

        mPhotoView.setScale(scale, true);
    }

    /**
     * Steps through the adapter's current list with wraparound. With five items, next from index 4
     * gives 5, which wraps to 0, and previous from index 0 gives -1, which wraps to 4.
     */
    private void changeBitmap(boolean next) {
        int index = mPhotoAdapter.indexOf(mCurrentPhotoItem);
        int count = mPhotoAdapter.getItemCount();


        if (next) {
            index++;
            index = index >= count ? 0 : index;
        } else {
            index--;
            index = index < 0 ? count - 1 : index;
        }
        mCurrentPhotoItem = mPhotoAdapter.getItem(index);
        updateBigBitmap(mCurrentPhotoItem);

    }

    /**
     * Cycles the speed through the five delays, so index 4 wraps back to 0. The choice is saved
     * with apply so the viewer restores it next time.
     */
    private void changePlaySpeed() {
        mCurrentIndex++;
        if (mCurrentIndex >= mDelayTimes.length) {
            mCurrentIndex = 0;
        }
        mBtnPlaySpeed.setImageResource(mDelayTimeIcons[mCurrentIndex]);
        mSettings.edit().putInt(TAG_PLAY_SPEED_INDEX, mCurrentIndex).apply();
    }

    /**
     * The first photo change comes one full delay after play is pressed.
     */
    private void toggleAutoPlay(boolean enable) {
        updateToggleIcon(enable);
        if (enable) {
            mUpdateHandler.sendEmptyMessageDelayed(MSG_PLAY_AUTOPLAY, mDelayTimes[mCurrentIndex]);
        } else {
            mUpdateHandler.removeMessages(MSG_PLAY_AUTOPLAY);
        }
    }

    /**
     * Also sets isAutoPlay, so every path that changes the icon keeps the play button's state in
     * step with it.
     */
    private void updateToggleIcon(boolean enable) {
        isAutoPlay = enable;
        if (enable) {
            mBtnPlay.setImageResource(R.drawable.btn_pause_background);
        } else {
            mBtnPlay.setImageResource(R.drawable.btn_play_background);
        }
    }

    private void setWallPaper() {
        if (mCurrentBmp == null) {
            return;
        }

        // The loading dialog is built once and cannot be cancelled, so it stays up until the
        // background task dismisses it.
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(this);
            mLoadingDialog.setCancelable(false);
            mLoadingDialog.setMessage(getString(R.string.set_wallpaper_loading));
        }

        // A new wallpaper task starts only while the dialog is not showing, so repeated taps
        // during a running task do nothing.
        if (!mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
            App.runBackground(mSetWallpaperTask);
        }
    }

}
