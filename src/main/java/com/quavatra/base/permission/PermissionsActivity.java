/*
 * Transparent-flow activity that requests a set of runtime permissions and reports the outcome to
 * its caller as a result code. The static startActivityForResult packs the permissions and an
 * optional tip into the intent. onResume checks them and asks the system only for what is missing.
 * onRequestPermissionsResult either finishes with PERMISSIONS_GRANTED or shows a non-cancelable
 * dialog that offers to exit with PERMISSIONS_DENIED or to open the app settings page. The
 * isRequireCheck flag decides whether the next onResume should check again.
 */
package com.quavatra.base.permission;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * 申请权限的页面：全部授予时返回结果 PERMISSIONS_GRANTED（0），被拒绝时返回 PERMISSIONS_DENIED（1）。
 */
public class PermissionsActivity extends AppCompatActivity {

    public static final int PERMISSIONS_GRANTED = 0;
    public static final int PERMISSIONS_DENIED = 1;

    private static final int PERMISSION_REQUEST_CODE = 0;
    private static final String EXTRA_PERMISSIONS = "com.quavatra.base.permission.extra_permission";
    private static final String EXTRA_TIP = "com.quavatra.base.permission.extra_tip";
    private static final String PACKAGE_URL_SCHEME = "package:";

    private PermissionsChecker mChecker;
    /**
     * When false, the next onResume skips the check once. This keeps the onResume that follows the
     * system permission prompt from asking again while the denial dialog is showing.
     */
    private boolean isRequireCheck;

    /**
     * 打开权限页；tip 为被拒绝后提示的说明，为 null 时用默认说明
     */
    public static void startActivityForResult(Activity activity, int requestCode, String tip, String... permissions) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        intent.putExtra(EXTRA_TIP, tip);
        // The caller receives PERMISSIONS_GRANTED or PERMISSIONS_DENIED in onActivityResult with
        // the given requestCode.
        ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the permissions extra, getPermissions would return null, so the activity refuses
        // to run unless it was started through the static helper.
        if (getIntent() == null || !getIntent().hasExtra(EXTRA_PERMISSIONS)) {
            throw new RuntimeException("PermissionsActivity需要使用静态startActivityForResult方法启动!");
        }
        mChecker = new PermissionsChecker(this);
        isRequireCheck = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isRequireCheck) {
            String[] permissions = getPermissions();
            // If everything is already granted, the activity finishes with PERMISSIONS_GRANTED
            // without showing any system prompt.
            if (mChecker.lacksPermissions(permissions)) {
                ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
            } else {
                allPermissionsGranted();
            }
        } else {
            // Re-arms the check so that returning from the settings page triggers a fresh check
            // and, if anything is still missing, another request.
            isRequireCheck = true;
        }
    }

    private String[] getPermissions() {
        return getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
    }

    private void allPermissionsGranted() {
        setResult(PERMISSIONS_GRANTED);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A result for any other request code also goes to the denial branch.
        if (requestCode == PERMISSION_REQUEST_CODE && hasAllPermissionsGranted(grantResults)) {
            isRequireCheck = true;
            allPermissionsGranted();
        } else {
            // onRequestPermissionsResult arrives before the onResume that follows the prompt, so
            // clearing the flag here makes that onResume skip the check.
            isRequireCheck = false;
            showMissingPermissionDialog();
        }
    }

    private boolean hasAllPermissionsGranted(int[] grantResults) {
        // An empty result array, delivered when the request did not complete, counts as not
        // granted.
        if (grantResults.length == 0) {
            return false;
        }
        for (int grantResult : grantResults) {
            // Any single denial fails the whole set. Partial grants are not reported to the
            // caller.
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    private void showMissingPermissionDialog() {
        String tip = getIntent().getStringExtra(EXTRA_TIP);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        // An empty tip is treated like null and falls back to the built-in message.
        builder.setMessage(TextUtils.isEmpty(tip) ? "当前应用缺少必要权限，请点击“设置”-“权限”打开所需权限。" : tip);
        builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(PERMISSIONS_DENIED);
                finish();
            }
        });
        builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The activity stays open while settings is shown. Its onResume then re-checks,
                // because the flag was re-armed by the skipped onResume.
                startAppSettings();
            }
        });
        // Not cancelable, so back or an outside tap cannot dismiss it. The user must choose exit
        // or settings.
        builder.setCancelable(false);
        builder.show();
    }

    private void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse(PACKAGE_URL_SCHEME + getPackageName()));
        startActivity(intent);
    }
}
