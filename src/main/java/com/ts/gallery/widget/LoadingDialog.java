/*
 * Shows a progress spinner and a message in a Material alert-style dialog. Calls made before the
 * dialog is created are stored in fields and applied once onCreate has inflated the layout.
 */
package com.ts.gallery.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ts.gallery.R;

public class LoadingDialog extends AlertDialog {

    private TextView mMessageView;
    private CharSequence mMessage;
    private ProgressBar mProgress;
    private Drawable mIndeterminateDrawable;

    public LoadingDialog(Context context) {
        super(context, android.R.style.Theme_Material_Dialog_Alert);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.loading_dialog, null);
        mProgress = view.findViewById(R.id.progress);
        mMessageView = view.findViewById(R.id.message);

        // Must come before super.onCreate, because AlertDialog builds its content during onCreate.
        setView(view);
        // Replays values that were set before the views existed.
        if (mIndeterminateDrawable != null) {
            setIndeterminateDrawable(mIndeterminateDrawable);
        }

        if (mMessage != null) {
            setMessage(mMessage);
        }
        super.onCreate(savedInstanceState);
    }

    public void setIndeterminateDrawable(Drawable d) {
        if (mProgress != null) {
            mProgress.setIndeterminateDrawable(d);
        } else {
            // Stored until onCreate, when the progress bar is available.
            mIndeterminateDrawable = d;
        }
    }

    @Override
    public void setMessage(CharSequence message) {
        if (mProgress != null) {
            mMessageView.setText(message);
        } else {
            // Stored until onCreate, when the message view is available.
            mMessage = message;
        }
    }
}
