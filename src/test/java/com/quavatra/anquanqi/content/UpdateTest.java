/*
 * Runs UpdateManager against the server that StandIns.startServer starts, which serves files from
 * the folder it returns. A served APK must be written under CommonData.ALBUM_PATH and offered to
 * the package installer through a VIEW intent. A 404 must end with the progress dialog closed and
 * the folder's other files left in place. The download runs on its own thread, so each test waits
 * for that thread and then idles the main looper to run what it posted.
 */
package com.quavatra.anquanqi.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.quavatra.anquanqi.StandIns;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.UpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** Job 45: the new version is downloaded from the stand-in server and handed to the package installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Test
    public void downloadedApkIsOfferedForInstall() throws Exception {
        File data = StandIns.startServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted external storage with free blocks registered lets the manager write the file
        // there.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        new File(CommonData.ALBUM_PATH).mkdirs();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String url = "http://download.example/apk/anquanqi.apk";

        new UpdateManager(activity).downAndInstallApk(url, true);
        Intent install = null;
        // Polls up to 200 times 50 ms, about ten seconds. Each idle runs what the download thread
        // posted to the main looper, and the loop ends as soon as an Intent is started.
        for (int i = 0; i < 200 && install == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            install = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(install);
        // The file name is the URL's hashCode plus .apk, so the same URL always maps to the same
        // file.
        File apk = new File(CommonData.ALBUM_PATH + url.hashCode() + ".apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("file://" + apk, install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The bytes on disk must equal the served file, found under the data folder by host and
        // path.
        assertArrayEquals(Files.readAllBytes(new File(data, "download.example/apk/anquanqi.apk").toPath()),
                Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void missingApkClosesTheDialogAndKeepsTheAlbum() throws Exception {
        StandIns.startServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File picture = new File(CommonData.ALBUM_PATH, "saved.jpg");
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), new byte[]{1});
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        UpdateManager manager = new UpdateManager(activity);
        manager.downAndInstallApk("http://download.example/apk/missing.apk", true); // the server answers 404
        // The private downLoadThread field is read by reflection so the test can join the worker
        // instead of polling.
        Field thread = UpdateManager.class.getDeclaredField("downLoadThread");
        thread.setAccessible(true);
        ((Thread) thread.get(manager)).join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog.isShowing());
        // The picture written before the download must survive the failed download.
        assertTrue(picture.exists());
    }
}
