/*
 * Shows a confirmation dialog whose positive button opens VipActivity. The first variant closes on
 * a negative tap. The second cannot be cancelled and hands the negative button to the caller's
 * listener, so the caller decides what declining does. Both skip showing the dialog when the
 * activity is already finishing.
 */
package com.quavatra.anquanqi.vip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.quavatra.anquanqi.vip.activity.VipActivity;

public class VipDialog {

    public static void showPayVipDialog(final Activity activity, String string) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(string);
        // The screen is started from the passed activity before the dialog is dismissed, so the
        // activity reference must still be valid when the button is tapped.
        builder.setPositiveButton("马上成为VIP", (dialog, which) -> {
            Intent intent = new Intent(activity, VipActivity.class);
            activity.startActivity(intent);
            dialog.dismiss();
        });

        builder.setNegativeButton("不了,再看看", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        // This avoids attaching a dialog window to an activity that is being torn down.
        if (!activity.isFinishing()) {
            builder.show();
        }
    }

    public static void showPayVipDialog(final Activity activity, String string, final DialogInterface.OnClickListener clickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(string);
        // Back presses and outside taps do nothing, so the dialog only closes through one of its
        // two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton("马上成为VIP", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(activity, VipActivity.class);
                activity.startActivity(intent);
                dialog.dismiss();
            }
        });

        // If clickListener is null, the button still closes the dialog, because AlertDialog
        // buttons dismiss by default.
        builder.setNegativeButton("不了,再看看", clickListener);

        if (!activity.isFinishing()) {
            builder.show();
        }
    }
}
