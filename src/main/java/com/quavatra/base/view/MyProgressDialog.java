/*
 * Loading dialog in the MyDialog style. Its message TextView is a public field, so callers change
 * the text on it directly.
 */
package com.quavatra.base.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.quavatra.base.R;

/**
 * 转圈加提示文字的等待框
 */
public class MyProgressDialog extends Dialog {

    public TextView loadingDialogText;

    public MyProgressDialog(Context context) {
        super(context, R.style.MyDialog);
        setContentView(R.layout.base_progress_dialog);
        // Looked up once after setContentView.
        loadingDialogText = (TextView) findViewById(R.id.loadingDialogText);
    }
}
