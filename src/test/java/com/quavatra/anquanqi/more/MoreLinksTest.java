/*
 * Opens the More tab and follows each row to where it leads, checking either the URI of an outside
 * Intent or the activity it starts. The open helper builds that activity from the same Intent so
 * the extras reach it. The tests also check which pages the main screen's swipe view holds, since
 * saved values such as check_info and forum_channel decide whether the shop and forum tabs appear.
 * The QR page's long-press menu is driven through the latest AlertDialog's list.
 */
package com.quavatra.anquanqi.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.activity.QRcodeActivity;
import com.quavatra.anquanqi.activity.QuestionActivity;
import com.quavatra.anquanqi.activity.QuestionDetailActivity;
import com.quavatra.anquanqi.activity.ui.CosmetologyView;
import com.quavatra.anquanqi.activity.ui.MenstruationAnalyzView;
import com.quavatra.anquanqi.activity.ui.MoreView;
import com.quavatra.anquanqi.activity.ui.NewRhythmView;
import com.quavatra.anquanqi.shopping.activity.ShoppingActivity;
import com.quavatra.anquanqi.shopping.ui.CareView;
import com.quavatra.anquanqi.view.AdWebView;
import com.quavatra.base.activity.WebH5Activity;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.forum.ForumMainView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

/** Jobs 26, 27, 29, 32: rate, customer service, QR page, FAQ video, privacy page, discovery rows, shop tab and red packet. */
@RunWith(RobolectricTestRunner.class)
public class MoreLinksTest extends MoreTestBase {

    private Intent next(Activity from) {
        // Each started Intent is handed out once, so every call uses one up.
        return shadowOf(from).getNextStartedActivity();
    }

    private <T extends Activity> T open(Activity from, Class<T> cls) {
        Intent intent = next(from);
        // The class is checked before building, so a wrong route fails here rather than inside
        // setup.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @Test
    public void sixTabsWithShopAndForum() {
        // With check_info at 1 and a forum channel saved there are six tabs, and the forum tab's
        // title is the saved channel value.
        RhythmUtil.saveValue("check_info", "1");
        RhythmUtil.saveValue("forum_channel", "圈子");
        openMoreTab();
        assertTabs(new Class<?>[]{NewRhythmView.class, MenstruationAnalyzView.class, CareView.class, ForumMainView.class, CosmetologyView.class, MoreView.class},
                new String[]{"", "分析", "购物", "圈子", "美容", "更多"});
    }

    @Test
    public void rateServiceQrFaqAndPrivacy() throws Exception {
        openMoreTab();
        tap(more.findViewById(R.id.layoutApply));
        // Rating opens the store page for this app's own package.
        assertEquals("market://details?id=com.quavatra.anquanqi", next(main).getDataString());
        tap(more.findViewById(R.id.layoutQQTalk));
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=123456789", next(main).getDataString());

        tap(more.findViewById(R.id.layoutAttention));
        QRcodeActivity qr = open(main, QRcodeActivity.class);
        assertEquals("file:////android_asset/meiriqian/meiriqian.html", shadowOf((android.webkit.WebView) qr.findViewById(R.id.x5WebView)).getLastLoadedUrl());
        // a long press on the code offers 分享 (the share panel) and 保存, which writes the picture when missing
        View code = qr.findViewById(R.id.imgQrcode);
        File saved = new File(CommonData.ALBUM_PATH + "share_img/share_img00000000.png");
        // Deleting the file first makes the first save write a new picture.
        saved.delete();
        assertTrue(code.performLongClick());
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals("保存", items.getAdapter().getItem(1).toString());
        // Item 1 is 保存 (save); choosing it writes the file, and idle then runs the write and the
        // toast.
        shadowOf(items).performItemClick(1);
        idle();
        assertEquals("已保存至" + saved.getPath(), ShadowToast.getTextOfLatestToast());
        byte[] picture = java.nio.file.Files.readAllBytes(saved.toPath());
        // The picture is drawn from the code view, so its decoded width equals the view's width.
        assertEquals(code.getWidth(), android.graphics.BitmapFactory.decodeByteArray(picture, 0, picture.length).getWidth());
        code.performLongClick();
        items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals("分享", items.getAdapter().getItem(0).toString());
        shadowOf(items).performItemClick(0);
        // Choosing 分享 (share) opens the share panel, which is recognised by its cancel button.
        assertTrue(latestDialog().findViewById(com.quavatra.forum.R.id.tvShareCancel) != null);
        code.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
        idle();
        assertEquals("已保存至" + saved.getPath(), ShadowToast.getTextOfLatestToast());
        // Saving again once the file exists leaves the same bytes on disk.
        assertTrue(java.util.Arrays.equals(picture, java.nio.file.Files.readAllBytes(saved.toPath())));

        tap(more.findViewById(R.id.layoutQusetion));
        QuestionActivity faq = open(main, QuestionActivity.class);
        tap(faq.findViewById(R.id.tvQuestion1));
        QuestionDetailActivity detail = open(faq, QuestionDetailActivity.class);
        assertEquals("经期提前或推迟，如何重新设置经期？", ((TextView) detail.findViewById(R.id.tvQuestionTitle)).getText().toString());
        VideoView video = detail.findViewById(R.id.videoView);
        // The question screen points its VideoView at a fixed mp4 before any tap.
        assertEquals("http://avfile.example/13cfc63b53afc279f7c7.mp4", shadowOf(video).getVideoURIString());
        tap(detail.findViewById(R.id.imgVideoStart));
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // Starting playback hides the cover image that lay over the video.
        assertEquals(View.GONE, detail.findViewById(R.id.imgVideoBg).getVisibility());

        tap(more.findViewById(R.id.layoutPrivacy));
        WebH5Activity privacy = open(main, WebH5Activity.class);
        assertEquals("隐私政策", ((TextView) privacy.findViewById(R.id.tvTitle)).getText().toString());
        String url = privacy.getIntent().getStringExtra("url");
        // The privacy page comes from the app's assets; it is passed in the url extra and loaded
        // unchanged.
        assertTrue(url.contains("android_asset/privacy.htm"));
        assertEquals(url, shadowOf((android.webkit.WebView) privacy.findViewById(R.id.x5StarsDetailwebView)).getLastLoadedUrl());
    }

    /** Each tab shows its own page under its own header. */
    private void assertTabs(Class<?>[] pages, String[] titles) {
        // The swipe view's body holds one child per tab, in tab order.
        ViewGroup body = (ViewGroup) main.swipBaseView.getBodyView();
        assertEquals(pages.length, body.getChildCount());
        // The loop starts at index 1, and each slide rewrites the shared tvTitle in the header.
        for (int i = 1; i < pages.length; i++) {
            assertEquals(pages[i], body.getChildAt(i).getClass());
            main.swipBaseView.slideToIndex(i);
            assertEquals(titles[i], ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
        }
    }

    @Test
    public void discoveryRowsAndRedPacketOpenWebPages() {
        RhythmUtil.saveValue("check_info", "1");
        openMoreTab();
        // Without a forum channel there are five tabs, so 更多 moves from index 5 to 4.
        assertTabs(new Class<?>[]{NewRhythmView.class, MenstruationAnalyzView.class, CareView.class, CosmetologyView.class, MoreView.class},
                new String[]{"", "分析", "购物", "美容", "更多"});
        main.swipBaseView.slideToIndex(2);
        CareView shop = (CareView) ((ViewGroup) main.swipBaseView.getBodyView()).getChildAt(2);
        // The shop tab loads its category page as soon as the tab is built.
        assertEquals("https://www.5xing.shop/index.php?r=class/sub&cid=97111",
                shadowOf((android.webkit.WebView) shop.findViewById(R.id.webShop)).getLastLoadedUrl());
        // The header's right button, shown on the shop tab, opens ShoppingActivity.
        tap(main.findViewById(R.id.imgRight));
        assertEquals(ShoppingActivity.class.getName(), next(main).getComponent().getClassName());

        // the PIN's result reaches 更多, the last tab
        main.swipBaseView.slideToIndex(4);
        CheckBox lock = more.findViewById(R.id.cbPwdState);
        // Checking the lock box opens a dialog whose OK button starts the PIN screen for a result.
        lock.setChecked(true);
        tap(latestDialog().findViewById(R.id.tvSettingsOk));
        RhythmUtil.saveValue("app_password", "1234"); // as PasswordActivity stores it (MoreTabTest)
        // The result is returned with the request Intent and reaches the More tab, which keeps the
        // box checked.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, 102, null);
        assertTrue(lock.isChecked());

        assertEquals(View.VISIBLE, more.findViewById(R.id.layoutWeb).getVisibility());
        tap(more.findViewById(R.id.layoutWeb1));
        Intent intent = next(main);
        assertEquals(WebH5Activity.class.getName(), intent.getComponent().getClassName());
        assertEquals("八字合婚", intent.getStringExtra("title"));
        // Each discovery row opens WebH5Activity with its own title and url extras.
        assertEquals("https://hehun.caiyun555.com/?channel=dayima", intent.getStringExtra("url"));

        AdWebView redPacket = new AdWebView(main);
        // The tapped ad link is not followed itself: the screen started from it gets a different,
        // fixed URL.
        shadowOf(redPacket).getWebViewClient().shouldOverrideUrlLoading(redPacket, "http://ad.example/lucky");
        intent = next(main);
        assertEquals(WebH5Activity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://h5.sample.example/?channel=dayima", intent.getStringExtra("url"));
    }
}
