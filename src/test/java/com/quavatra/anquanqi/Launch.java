/*
 * Replays a scripted session: after starting the content server, saving prefs and granting
 * permissions from system properties, it opens the package's launch intent, then for each name in
 * taps clicks a tab label or a visible text in the showing dialog or screen. After each tap it
 * lets one simulated second pass and follows any screens started, so the next tap acts on the
 * newest activity. At the end it prints the top window's visible texts and saves a PNG of the
 * screen with any dialog drawn over it.
 */
package com.quavatra.anquanqi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.quavatra.anquanqi.view.slideview.SlideTopView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The README's start command: opens the launcher activity as Android does, taps the views whose texts
 * -Dtaps="a,b" name, one after another, follows the screens they start, then prints the texts on the screen
 * and saves it as target/screen.png. -Dprefs="key=value,..." stores preferences first, as input that nothing
 * in the app writes (check_info, forum_channel, ...); -Dgrant="permission,..." grants permissions as the user
 * would. Not a test of its own (run it with -Dtest=Launch).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    public void launch() throws Exception {
        StandIns.startServer();
        // split with limit 2 keeps any later = inside the value; entries with no =, including the
        // single empty entry of an unset property, are skipped.
        for (String pref : System.getProperty("prefs", "").split(",")) {
            String[] keyValue = pref.split("=", 2);
            if (keyValue.length == 2) com.quavatra.base.util.RhythmUtil.saveValue(keyValue[0], keyValue[1]);
        }
        android.content.Context context = RuntimeEnvironment.getApplication();
        for (String permission : System.getProperty("grant", "").split(",")) {
            if (!permission.isEmpty()) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = follow(Robolectric.buildActivity(RhythmActivity.class, intent).setup().get());
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.isEmpty()) continue;
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A showing dialog is on top of the screen, so its texts are searched before the
            // activity's.
            View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
            View decor = activity.getWindow().getDecorView();
            // Drawing the screen before each tap runs every view's onDraw, as a visible screen
            // would have.
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            if (!tapTab(decor, tap.trim())) {
                View view = find(root, tap.trim());
                if (view == null) view = find(decor, tap.trim());
                if (view == null) throw new AssertionError("nothing shows " + tap);
                // A clickable view is clicked directly; otherwise a list row takes the tap as an
                // item click, and performClick is the last resort when no list holds the view.
                if (view.isClickable() || !tapRow(view)) view.performClick();
            }
            ShadowLooper.idleMainLooper();
            // Advances the simulated clock one second so work posted with a short delay runs
            // before the next step.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            activity = follow(activity);
        }
        ShadowLooper.idleMainLooper();
        System.out.println("screen: " + activity.getClass().getName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View shown = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        print(shown);
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        // The dialog has its own decor view, so it is drawn over the activity on the same canvas.
        if (shown != decor) shown.draw(canvas);
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Opens each screen the current one starts, as Android would, until none is left. */
    private static Activity follow(Activity activity) throws Exception {
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            // Intents without a component, such as a market: link, are dropped and the loop moves
            // on to the next started intent.
            if (next.getComponent() == null) continue;
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // Each built activity becomes current, so a chain of starts ends on the last one.
            activity = Robolectric.buildActivity(cls, next).setup().get();
        }
        return activity;
    }

    /**
     * Depth-first, skipping invisible subtrees; a matching text is returned as is when clickable
     * or listening, else as its nearest ancestor with a click listener. Null means no visible
     * exact match.
     */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found.isClickable() || found.hasOnClickListeners() ? found : clickableParent(found);
            }
        }
        return null;
    }

    /** The tab bar draws its labels itself: a tap on a label is a touch at the middle of its slot. */
    private static boolean tapTab(View view, String label) throws Exception {
        if (view instanceof SlideTopView) {
            java.lang.reflect.Field field = SlideTopView.class.getDeclaredField("topText");
            field.setAccessible(true);
            java.util.List<String> labels = java.util.Arrays.asList((String[]) field.get(view));
            int index = labels.indexOf(label);
            if (index < 0) return false;
            // Slots are equal: on a 720 px wide bar with four labels, index 1 gives x = 720 × 1.5
            // / 4 = 270, the centre of the second slot.
            float x = view.getWidth() * (index + 0.5f) / labels.size(), y = view.getHeight() / 2f;
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
            }
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapTab(((ViewGroup) view).getChildAt(i), label)) return true;
            }
        }
        return false;
    }

    /** A text in a list row: a tap on the row, as the list hands it to its item listener. */
    private static boolean tapRow(View view) {
        // Climbs from the text until an ancestor's parent is an AdapterView; that ancestor is the
        // row the list can give a position for.
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                // Returns whether the list had an item listener to call; false sends the caller to
                // performClick.
                return list.performItemClick(row, position, list.getItemIdAtPosition(position));
            }
        }
        return false;
    }

    /**
     * Climbs to the first ancestor with a click listener; if the top is reached without one, the
     * original view is returned.
     */
    private static View clickableParent(View view) {
        View v = view;
        while (v.getParent() instanceof View && !v.hasOnClickListeners()) v = (View) v.getParent();
        return v.hasOnClickListeners() ? v : view;
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
