/*
 * A dialog whose whole content is an indeterminate spinning ProgressBar on a transparent window,
 * built entirely in the constructor. Cancellability and the cancel listener go straight to Dialog.
 */
package com.talneza.xiniuenglish.weidget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * 加载中对话框：只有一个转圈的 ProgressBar
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        // The no-title feature has to be requested before setContentView, or Dialog throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        setContentView(progressBar);

        // Clearing the window background removes the dialog's frame, so only the spinner shows.
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
