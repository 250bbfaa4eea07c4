package com.velderen.utils;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/** The progress dialog shown while a request or a download runs. */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        setCancelable(false);
        setContentView(new ProgressBar(context));
    }
}
