/*
 * Tests the novel screens' WebView clients and the reader app download. NovelActivity's client
 * keeps same-site links in its WebView and sends login, book and author links to
 * BookLoginActivity, ReadDetailActivity and BookDetailActivity. The detail screens' clients load
 * followed links themselves, with channel parameters appended. BookLoginActivity queues one
 * DownloadManager request. When the DOWNLOAD_COMPLETE broadcast arrives for a successful request,
 * it starts an install intent for the file through a content URI.
 */
package com.quavatra.anquanqi.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.activity.BookLoginActivity;
import com.quavatra.anquanqi.reader.activity.BookDetailActivity;
import com.quavatra.anquanqi.reader.activity.NovelActivity;
import com.quavatra.anquanqi.reader.activity.ReadDetailActivity;
import com.quavatra.anquanqi.reader.ui.NovelView;
import com.quavatra.base.util.AppStatusManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;

/** Job 41: the novel list's link routing, and the reader app's download ending in the FileProvider install. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /** As after a start from the launcher, so screens do not send the user back to it. */
    @Before
    public void started() {
        AppStatusManager.getInstance().setAppStatus(2);
    }

    @Test
    public void novelLinksOpenTheirScreens() {
        NovelActivity activity = Robolectric.buildActivity(NovelActivity.class).setup().get();
        NovelView novel = (NovelView) ((FrameLayout) activity.findViewById(R.id.layoutNovel)).getChildAt(0);
        WebView web = novel.findViewById(R.id.webNovel);
        // The novel page loads its home URL as soon as the screen is set up.
        assertEquals("http://read.doukouxiaoshuo.com/home", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);

        // Returning false leaves a link on the same site to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://read.doukouxiaoshuo.com/ranking?type=1"));
        // Returning true means the client handled the link itself; a login link on another host
        // opens BookLoginActivity.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://sj.qq.com/login"));
        assertEquals(BookLoginActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // A book link opens ReadDetailActivity and passes the URL under read_detail_url.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://read.doukouxiaoshuo.com/book/12"));
        Intent read = shadow.getNextStartedActivity();
        assertEquals(ReadDetailActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("http://read.doukouxiaoshuo.com/book/12", read.getStringExtra("read_detail_url"));
        // An author link is started for a result with NovelView.REQUEST_CODE, so it is read back
        // with getNextStartedActivityForResult.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://read.doukouxiaoshuo.com/author/3"));
        ShadowActivity.IntentForResult detail = shadow.getNextStartedActivityForResult();
        assertEquals(BookDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        assertEquals(NovelView.REQUEST_CODE, detail.requestCode);
    }

    @Test
    public void followedLinksLoadWithTheChannelTag() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookDetailActivity.class)
                .putExtra("book_detail_url", "http://read.doukouxiaoshuo.com/author/3");
        WebView web = Robolectric.buildActivity(BookDetailActivity.class, intent).setup().get().findViewById(R.id.x5WebView);
        // The client returns true and loads the link itself, with the channel name, channel id and
        // hiddenLogo added.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://read.doukouxiaoshuo.com/ranking?type=1"));
        // The link already has a query, so the added parameters follow an &.
        assertEquals("http://read.doukouxiaoshuo.com/ranking?type=1&cpsChannelName=YOUR_CPS_CHANNEL_NAME"
                + "&cpsChannelId=YOUR_CPS_CHANNEL_ID&hiddenLogo=true", shadowOf(web).getLastLoadedUrl());

        intent = new Intent(RuntimeEnvironment.getApplication(), ReadDetailActivity.class)
                .putExtra("read_detail_url", "http://read.doukouxiaoshuo.com/book/12");
        web = Robolectric.buildActivity(ReadDetailActivity.class, intent).setup().get().findViewById(R.id.x5WebView);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://read.doukouxiaoshuo.com/book/12/2"));
        // Without a query they follow a ?, and this screen sends a different channel name.
        assertEquals("http://read.doukouxiaoshuo.com/book/12/2?cpsChannelName=partner(H5)"
                + "&cpsChannelId=YOUR_CPS_CHANNEL_ID&hiddenLogo=true", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void finishedDownloadInstallsThroughFileProvider() throws Exception {
        BookLoginActivity activity = Robolectric.buildActivity(BookLoginActivity.class).setup().get();
        activity.findViewById(R.id.btnDownload).performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // One click queues exactly one request.
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = null;
        // The request's id is not returned to the test, so ids 0 to 9 are tried until one holds
        // it.
        for (long id = 0; request == null && id < 10; id++) {
            request = downloads.getRequest(id);
        }
        assertEquals("https://download.example/apk/doukou.apk", shadowOf(request).getUri().toString());
        File apk = new File(activity.getExternalFilesDir(null), "doukou.apk");
        // The file lands in the app's external files folder as doukou.apk.
        assertEquals(apk.getAbsolutePath(), shadowOf(request).getDestination().getPath());

        // the system's DownloadManager reports the finished download with a global broadcast
        apk.getParentFile().mkdirs();
        // The file is created at the destination before the download is reported finished.
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[]{'P', 'K', 3, 4});
        }
        // Marking the request successful lets the receiver take the finished path, and idling the
        // looper delivers the broadcast.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install uses a content URI from the app's FileProvider authority rather than a file
        // path.
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.quavatra.anquanqi.fileprovider", install.getData().getAuthority());
        // The read grant lets the installer open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
