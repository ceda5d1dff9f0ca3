/*
 * Screen and drawing helpers: converting dp to pixels, switching the status bar between dark and
 * light icons, rendering a view into a bitmap, and writing or deleting image files. Each method
 * stands alone and shares no state. The status bar method tries a vendor-specific window flag by
 * reflection first and then the platform flag on Android 6.0 and later, and reports success if
 * either path worked.
 */
package com.quavatra.base.util;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 屏幕尺寸换算、状态栏字色、截图与图片文件读写
 */
public class DisplayUtil {

    public static int dip2px(float dipValue) {
        // System resources are used, so the result follows the device's density, not any
        // per-context configuration.
        float scale = Resources.getSystem().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 16 dp at density
        // 3.0 gives 48.5, which truncates to 48, and 10.5 dp at density 1.5 gives 16.25, which
        // becomes 16.
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * 设置状态栏字体图标为深色（dark 为 true）或浅色。MIUI 用它自己的窗口标志，Android 6.0 以上用
     * SYSTEM_UI_FLAG_LIGHT_STATUS_BAR。设置成功返回 true。
     */
    public static boolean MIUISetStatusBarLightMode(Activity activity, boolean dark) {
        boolean result = false;
        Window window = activity.getWindow();
        if (window != null) {
            Class clazz = window.getClass();
            try {
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                int darkModeFlag = field.getInt(layoutParams);
                Method extraFlagMethod = clazz.getMethod("setExtraFlags", int.class, int.class);
                // setExtraFlags takes a value and a mask. Passing darkModeFlag as the mask with
                // either the flag or 0 as the value sets or clears only that one bit.
                extraFlagMethod.invoke(window, dark ? darkModeFlag : 0, darkModeFlag);
                result = true;
            } catch (Exception e) {
                // 不是 MIUI
            }
            // Runs even when the reflection path succeeded, so on Android 6.0 and later both
            // mechanisms are applied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View decor = window.getDecorView();
                int flags = decor.getSystemUiVisibility();
                if (dark) {
                    flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                // The window is switched from a translucent status bar to one it draws itself
                // before the light-status-bar flag is applied.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                decor.setSystemUiVisibility(flags);
                result = true;
            }
        }
        return result;
    }

    /**
     * 把一个 View 当前的样子画成图片
     */
    public static Bitmap myShot(View view) {
        int width = view.getWidth();
        int height = view.getHeight();
        // A view that has not been laid out yet is measured with no size limits and laid out at
        // its natural size.
        if (width <= 0 || height <= 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            width = view.getMeasuredWidth();
            height = view.getMeasuredHeight();
            view.layout(0, 0, width, height);
        }
        // createBitmap rejects zero dimensions, so an empty view still produces a 1x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * 把图片写到 dir/name，.jpg 结尾存为 JPEG，其余存为 PNG
     */
    public static void writeBitmap(String dir, String name, Bitmap bitmap) {
        File folder = new File(dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder, name);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // The extension check ignores case, so .JPG and .jpeg are saved as JPEG, and any other
            // name, such as .webp, gets PNG data.
            Bitmap.CompressFormat format = name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".jpeg")
                    ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
            // Quality 100 matters only for JPEG. PNG is lossless and ignores it.
            bitmap.compress(format, 100, out);
            out.flush();
        } catch (Exception e) {
            // Errors are printed and swallowed, so a failed write leaves at most a partial file
            // and the caller is not told.
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void deleteBitmap(String dir, String name) {
        File file = new File(dir, name);
        // A missing file is not treated as an error, and the result of delete is ignored.
        if (file.exists()) {
            file.delete();
        }
    }
}
