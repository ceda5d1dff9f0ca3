// Stand-in for com.quavatra.addam.ExitAdHelper (the maker's exit-ad helper, not published): shows no
// ad, only the dialog "确定退出吗?"; 确定 calls the listener back, 取消 closes the dialog.
package com.quavatra.addam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class ExitAdHelper {

    public interface IExitListener {
        void onExit();
    }

    public static AlertDialog popExitDialog(Activity activity, final IExitListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage("确定退出吗?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        if (listener != null) {
                            listener.onExit();
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                    }
                })
                .create();
        dialog.show();
        return dialog;
    }
}
