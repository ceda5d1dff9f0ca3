/*
 * Tests the 美容 tab and the article screens against the server that StandIns.startServer starts,
 * which reads one JSON file per article from its data folder. The @Before method moves any
 * existing health folder aside and writes 12 category-13 articles, 2 category-11 articles and one
 * picture. The @After method deletes them and moves the old folder back. Loading happens off the
 * main thread, so tests poll with waitFor, which sleeps and drains the main looper until a
 * condition holds. The tests read list counts, footer visibility and started intents to check
 * paging, refresh, category switching, article detail, keyword lists and search.
 */
package com.quavatra.anquanqi.beauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.RhythmActivity;
import com.quavatra.anquanqi.StandIns;
import com.quavatra.anquanqi.activity.HealthyDetailActivity;
import com.quavatra.anquanqi.activity.HealthyKeyctivity;
import com.quavatra.anquanqi.activity.HealthySearchActivity;
import com.quavatra.anquanqi.activity.RhythmMainActivity;
import com.quavatra.anquanqi.activity.ui.CosmetologyView;
import com.quavatra.anquanqi.activity.ui.HealthyView1;
import com.quavatra.anquanqi.model.HealthyEntity;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.RhythmUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Jobs 15-18 against the stand-in content server: the category lists of the 美容 tab (pages, end of list,
 * another category), an article with its picture and keywords, a keyword's articles, and search.
 */
@RunWith(RobolectricTestRunner.class)
public class BeautyTabTest {
    /**
     * health is the folder the server reads articles from; saved keeps the folder that was there
     * before the test, if any.
     */
    private File health, saved;

    /** 12 articles in 情感 (13, two pages), 2 in 瘦身 (11); "调理" is a keyword in both. */
    @Before
    public void articles() throws Exception {
        File data = StandIns.startServer();
        health = new File(data, "health");
        saved = new File(data, "health-beauty-saved");
        if (health.exists()) {
            // If renameTo returned false, the old articles would stay mixed in with these, so it
            // is asserted.
            assertTrue(health.renameTo(saved));
        }
        health.mkdirs();
        for (int id = 101; id <= 112; id++) {
            // Among the category-13 articles, only 112 carries the keyword 调理, which the detail
            // test follows to a list of exactly two.
            article(id, 13, "情感文章" + id, id == 112 ? "痛经 调理" : "沟通 恋爱");
        }
        article(201, 11, "瘦身食谱一", "调理 瘦身");
        article(202, 11, "瘦身食谱二", "瘦身");
        // The picture is laid out under the host and path named in every article's img field and
        // message.
        File img = new File(data, "ym.content.example/img/1.png");
        img.getParentFile().mkdirs();
        Files.write(img.toPath(), java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAFklEQVR4nGP4z8DAwMDAxMDAwMDAAAANHQEDasKb6QAAAABJRU5ErkJggg=="));
    }

    private void article(int id, int loreclass, String title, String keywords) throws Exception {
        // Each article's message is HTML holding the same picture; its inner quotes are escaped
        // twice, once for Java and once for JSON.
        String json = "{\"id\":" + id + ",\"loreclass\":" + loreclass + ",\"title\":\"" + title + "\",\"keywords\":\"" + keywords
                + "\",\"description\":\"" + title + "简介\",\"img\":\"http://ym.content.example/img/1.png\",\"time\":1780000000000,"
                + "\"message\":\"<p>" + title + "正文</p><img src=\\\"http://ym.content.example/img/1.png\\\">\"}";
        Files.write(new File(health, id + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void restore() throws Exception {
        // Only this test's files are in health at this point, so deleting them all empties it
        // before the old folder is renamed back.
        for (File f : health.listFiles()) {
            f.delete();
        }
        health.delete();
        if (saved.exists()) {
            saved.renameTo(health);
        }
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // Up to 200 rounds of a 50 ms sleep plus a main-looper drain, about 10 seconds in all, let
        // answers posted from worker threads reach the views; the final assert fails the test if
        // the condition never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static RhythmMainActivity beautyTab() {
        RhythmUtil.saveValue("agreement", "success");
        RhythmUtil.saveValue("first_welcome_version", CommonData.FIRST_WELCOME_VERSION);
        RhythmUtil.saveValue("RHYTHM", "year=2026&month=9&day=3&yjtime=28&xjq=5");
        RhythmActivity start = Robolectric.buildActivity(RhythmActivity.class).setup().get();
        // The launcher's next started intent opens the main screen, and slide index 2 picks the 美容
        // tab.
        RhythmMainActivity main = Robolectric.buildActivity(RhythmMainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        main.swipBaseView.slideToIndex(2);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static HealthyView1 page(ViewPager pager, int page) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // ViewPager keeps its pages as children in no fixed order, so a page is found by its
            // left edge at page × width; a page that is not laid out ends in an AssertionError.
            if (child.getLeft() == page * pager.getWidth()) {
                return (HealthyView1) child;
            }
        }
        throw new AssertionError("no page " + page);
    }

    @Test
    public void categoryListsPageToTheEndAndOpenArticles() throws Exception {
        RhythmMainActivity main = beautyTab();
        CosmetologyView beauty = (CosmetologyView) ((ViewGroup) main.swipBaseView.getBodyView()).getChildAt(2);
        ViewPager pager = beauty.findViewById(R.id.reduceViewPager);
        HealthyView1 view = page(pager, 0);
        RecyclerView first = view.findViewById(R.id.goods_list);
        // Page 1 of category 13 holds 10 of the 12 articles, and its first row is article 112, the
        // highest id.
        waitFor(() -> first.getAdapter().getItemCount() == 10);
        View row = first.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("情感文章112", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());

        // the bottom of the list loads page 2, then page 3 is empty ("-1") and the footer says so
        first.smoothScrollToPosition(9);
        // Three seconds of looper time let the smooth scroll end, so the list rests at the bottom
        // and asks for the next page.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        // 10 from page 1 plus 2 from page 2.
        waitFor(() -> first.getAdapter().getItemCount() == 12);
        first.smoothScrollToPosition(11);
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        // Page 3 of 12 articles is empty, so the footer's end text becomes visible and no rows are
        // added.
        waitFor(() -> view.findViewById(R.id.tvFootLoad).getVisibility() == View.VISIBLE);
        assertEquals(12, view.getGoodsCount());

        // pull to refresh starts again from page 1
        view.onRefresh();
        // The footer hides once the refresh answer arrives, and the list holds only page 1 again.
        waitFor(() -> view.findViewById(R.id.layoutFoot).getVisibility() == View.GONE);
        assertEquals(10, view.getGoodsCount());

        // 瘦身 lists category 11
        ((TabLayout) beauty.findViewById(R.id.reduceTabs)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        // Selecting tab 1 shows pager page 1, whose list asks for category 11.
        RecyclerView second = page(pager, 1).findViewById(R.id.goods_list);
        waitFor(() -> second.getAdapter().getItemCount() == 2);

        // a picture opens the article with its category
        second.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 is article 202, the higher of the two ids; clicking its picture opens the detail
        // screen.
        second.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgBagua).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(HealthyDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(202, ((HealthyEntity) open.getSerializableExtra("healthy_detail")).id);
        // The intent carries the whole entity and passes the category as type, which the detail
        // screen uses for its title.
        assertEquals(11, open.getIntExtra("type", 0));
    }

    @Test
    public void nextPageFailedWithoutNetworkLoadsAtTheNextRestAtTheBottom() throws Exception {
        RhythmMainActivity main = beautyTab();
        CosmetologyView beauty = (CosmetologyView) ((ViewGroup) main.swipBaseView.getBodyView()).getChildAt(2);
        HealthyView1 view = page(beauty.findViewById(R.id.reduceViewPager), 0);
        RecyclerView list = view.findViewById(R.id.goods_list);
        waitFor(() -> list.getAdapter().getItemCount() == 10);

        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the next-page request fails: the footer shows and the count
        // stays at 10.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        list.smoothScrollToPosition(9);
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        waitFor(() -> view.findViewById(R.id.tvFootLoad).getVisibility() == View.VISIBLE);
        assertEquals(10, view.getGoodsCount());

        // Putting back the saved NetworkInfo restores the connection; the page is asked for again
        // only after a new rest at the bottom, so the list goes to the top and back down.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        list.smoothScrollToPosition(9);
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        // A count of 12 shows that page 2 loaded on the second rest and was not lost to the
        // earlier failure.
        waitFor(() -> view.getGoodsCount() == 12);
    }

    @Test
    public void articleShowsTextPictureAndKeywordList() throws Exception {
        // Only id and title are set; the detail screen fetches the body, picture and keywords
        // itself.
        HealthyEntity entity = new HealthyEntity();
        entity.id = 112;
        entity.title = "情感文章112";
        Bundle bundle = new Bundle();
        bundle.putSerializable("healthy_detail", entity);
        // Type 13 selects the title 两性情感 shown in the screen's header.
        bundle.putInt("type", 13);
        HealthyDetailActivity detail = Robolectric.buildActivity(HealthyDetailActivity.class,
                new Intent().putExtras(bundle)).setup().get();
        assertEquals("两性情感", ((TextView) detail.findViewById(R.id.tvTitle)).getText().toString());
        TextView content = detail.findViewById(R.id.tvHealthyContent);
        waitFor(() -> content.getText().toString().contains("情感文章112正文"));
        // The downloaded picture is saved under ALBUM_PATH/healthy_img, named by the URL string's
        // hashCode with a .jpg ending.
        File picture = new File(CommonData.ALBUM_PATH + "healthy_img/", "http://ym.content.example/img/1.png".hashCode() + ".jpg");
        waitFor(picture::exists);

        LinearLayout keys = detail.findViewById(R.id.layoutKey);
        // Article 112's keywords "痛经 调理" give children 1 and 2, and child 1 reads "痛经 | ".
        assertEquals(3, keys.getChildCount());
        assertEquals("痛经 | ", ((TextView) keys.getChildAt(1)).getText().toString());
        // Clicking 调理 starts the keyword screen with the word under KEY_WORDS and finishes the
        // detail screen.
        keys.getChildAt(2).performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals("调理", next.getExtras().getString("KEY_WORDS"));
        assertTrue(detail.isFinishing());

        HealthyKeyctivity key = Robolectric.buildActivity(HealthyKeyctivity.class, next).setup().get();
        assertEquals("调理", ((TextView) key.findViewById(R.id.tvTitle)).getText().toString());
        ListView list = key.findViewById(R.id.lvHealthy);
        // Articles 201 and 112 both carry 调理, and the adapter counts one row more than the
        // articles.
        waitFor(() -> list.getAdapter().getCount() == 2 + 1);
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(key).getNextStartedActivity();
        // Row 0 is 201, in category 11, and the intent carries that category as type.
        assertEquals(201, ((HealthyEntity) open.getSerializableExtra("healthy_detail")).id);
        assertEquals(11, open.getIntExtra("type", 0));
    }

    @Test
    public void searchIconFindsArticlesByWord() throws Exception {
        RhythmMainActivity main = beautyTab();
        // imgRight on the main screen is the search icon, which opens HealthySearchActivity.
        main.findViewById(R.id.imgRight).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(HealthySearchActivity.class.getName(), next.getComponent().getClassName());
        HealthySearchActivity search = Robolectric.buildActivity(HealthySearchActivity.class, next).setup().get();
        ListView list = search.findViewById(R.id.lvSearch);
        TextView state = search.findViewById(R.id.tvLoading);

        ((EditText) search.findViewById(R.id.etSearch)).setText("瘦身");
        search.findViewById(R.id.tvSearch).performClick();
        // 瘦身 matches articles 201 and 202, plus the one extra row, and tvLoading is hidden once
        // results are in.
        waitFor(() -> list.getAdapter().getCount() == 2 + 1);
        assertEquals(View.GONE, state.getVisibility());

        // One second of looper time passes before the next search is sent.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        ((EditText) search.findViewById(R.id.etSearch)).setText("没有的词");
        search.findViewById(R.id.tvSearch).performClick();
        // A word that matches nothing shows tvLoading with its not-found message and leaves only
        // the extra row.
        waitFor(() -> state.getVisibility() == View.VISIBLE && "没有找到相关文章".contentEquals(state.getText()));
        assertEquals(0 + 1, list.getAdapter().getCount());
    }
}
