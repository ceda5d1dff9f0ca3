/*
 * Tests the analysis tab. Each test clears the RhythmRecord table and saves periods through
 * MonthDateViewHelper.saveHistoryRhythm. It then opens the main screen from the launcher, slides
 * to page 1 and reads texts and content descriptions from the MenstruationAnalyzView there.
 * Sliding to page 0 and back is how a test makes that same view show records saved after it
 * opened. The last test checks that this still holds after every BaseFragment's view has been torn
 * down and rebuilt.
 */
package com.quavatra.anquanqi.analyz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.RhythmActivity;
import com.quavatra.anquanqi.activity.RhythmMainActivity;
import com.quavatra.anquanqi.activity.ui.MenstruationAnalyzView;
import com.quavatra.anquanqi.model.RhythmRecord;
import com.quavatra.anquanqi.view.MonthDateViewHelper;
import com.quavatra.anquanqi.view.PhysicalArc;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.RhythmUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Job 14: the 分析 tab from recorded periods (averages, score arc, histogram, detail rows, suggestion) and with none. */
@RunWith(RobolectricTestRunner.class)
public class AnalyzeTabTest {
    /**
     * One day in milliseconds, kept in long arithmetic so the offsets added to the start times
     * below cannot overflow.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private RhythmMainActivity main;

    /** Starts the app from its launcher and chooses the 分析 tab. */
    private MenstruationAnalyzView openAnalyzeTab() {
        // The saved agreement, welcome version and cycle settings are what the launcher reads; its
        // next started intent then opens RhythmMainActivity as a real start would.
        RhythmUtil.saveValue("agreement", "success");
        RhythmUtil.saveValue("first_welcome_version", CommonData.FIRST_WELCOME_VERSION);
        RhythmUtil.saveValue("RHYTHM", "year=2026&month=9&day=3&yjtime=28&xjq=5");
        RhythmActivity start = Robolectric.buildActivity(RhythmActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        main = Robolectric.buildActivity(RhythmMainActivity.class, next).setup().get();
        // Idling the main looper runs the work the main screen posted during setup before the tab
        // is switched.
        ShadowLooper.idleMainLooper();
        main.swipBaseView.slideToIndex(1);
        ShadowLooper.idleMainLooper();
        // Child 1 of the body is the page that slideToIndex(1) selected.
        return (MenstruationAnalyzView) ((ViewGroup) main.swipBaseView.getBodyView()).getChildAt(1);
    }

    private static PhysicalArc arc(MenstruationAnalyzView view) {
        // The score arc is the first child added to ll_arc.
        return (PhysicalArc) ((ViewGroup) view.findViewById(R.id.ll_arc)).getChildAt(0);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void recordedCyclesGiveAveragesScoreAndSuggestion() {
        CommDao.deleteClass(RhythmRecord.class);
        // Rounding down to a whole UTC day and adding 10 hours keeps every saved start at the same
        // time of day, away from midnight.
        long start = 1780000000000L / DAY * DAY + 10 * 3600 * 1000L;
        // periods of 5, 4, 5 and 5 days, starting 28, 30 and 28 days apart; the last takes the set cycle 28
        MonthDateViewHelper.saveHistoryRhythm(start, 5);
        MonthDateViewHelper.saveHistoryRhythm(start + 28 * DAY, 4);
        MonthDateViewHelper.saveHistoryRhythm(start + 58 * DAY, 5);
        MonthDateViewHelper.saveHistoryRhythm(start + 86 * DAY, 5);

        MenstruationAnalyzView view = openAnalyzeTab();
        // Cycles 28, 30, 28 and the set 28 average 114 / 4 = 28.50; periods 5, 4, 5 and 5 average
        // 19 / 4 = 4.75.
        assertEquals("平均周期：28.50天", text(view, R.id.tvCycle));
        assertEquals("平均经期：4.75天", text(view, R.id.tvDateNumber));
        // cycle spread 0.87/28.5 and period spread 0.43/4.75 give (96.96 + 90.88) / 2 -> 93
        assertEquals(93, RhythmUtil.getInt("score"));
        assertEquals("健康分数93分", arc(view).getContentDescription().toString());
        // The histogram's description counts the four saved records.
        assertEquals("经期记录4次", view.findViewById(R.id.hv).getContentDescription().toString());

        ListView rows = view.findViewById(R.id.lv_suggest);
        // There is one row per record; row 1 is the second period, shown with its start date, its
        // 4 days and the 30 days to the next start.
        assertEquals(4, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals(DateChange.timeStamp2Date(String.valueOf(start + 28 * DAY), "yyyy-MM-dd"), text(row, R.id.tv_date));
        assertEquals("4", text(row, R.id.tv_number));
        assertEquals("30", text(row, R.id.tv_cycle));

        // a score of 93 is in the top band: regular periods, no advice
        View suggestion = view.findViewById(R.id.tvSuggestion);
        assertEquals("无", ((TextView) suggestion).getText().toString());
        assertEquals("经期规律，饮食作息习惯良好，给你点个赞！", text((View) suggestion.getParent(), R.id.tvAnalyze));

        // a late, short period lowers the score to 81: back on 分析, the suggestion follows the arc
        MonthDateViewHelper.saveHistoryRhythm(start + 121 * DAY, 2);
        // Leaving the tab and coming back makes the same view reload, so the references taken
        // earlier see the new score.
        main.swipBaseView.slideToIndex(0);
        main.swipBaseView.slideToIndex(1);
        assertEquals("健康分数81分", arc(view).getContentDescription().toString());
        assertEquals("健康规律的饮食是你的最大帮手，不熬夜，睡前不吃高热量食物。", ((TextView) suggestion).getText().toString());
    }

    @Test
    public void noRecordsShowZeros() {
        CommDao.deleteClass(RhythmRecord.class);
        MenstruationAnalyzView view = openAnalyzeTab();
        // With nothing recorded, both averages print as 0 with two decimals, the score is 0 and
        // the suggestion falls back to general advice.
        assertEquals("平均周期：0.00天", text(view, R.id.tvCycle));
        assertEquals("平均经期：0.00天", text(view, R.id.tvDateNumber));
        assertEquals("健康分数0分", arc(view).getContentDescription().toString());
        assertEquals(0, ((ListView) view.findViewById(R.id.lv_suggest)).getAdapter().getCount());
        assertEquals("经期记录0次", view.findViewById(R.id.hv).getContentDescription().toString());
        assertEquals("早睡早起，按时吃饭，少食多餐；忌辛冷食物，多吃瓜果蔬菜，蛋肉鱼类；少吃油炸膨化腌制食物，保持适量运动。",
                text(view, R.id.tvSuggestion));
    }

    @Test
    public void pagesWhoseViewsAreRebuiltStillFollowNewRecords() {
        CommDao.deleteClass(RhythmRecord.class);
        MenstruationAnalyzView view = openAnalyzeTab();
        FragmentManager fm = main.getSupportFragmentManager();
        for (Fragment page : fm.getFragments()) {
            if (page instanceof BaseFragment) { // as a pager or back stack does: the view goes, the fragment stays
                // commitNow runs each transaction at once, so every page's view is destroyed and
                // built again before any record is saved.
                fm.beginTransaction().detach(page).commitNow();
                fm.beginTransaction().attach(page).commitNow();
            }
        }
        long start = 1780000000000L / DAY * DAY + 10 * 3600 * 1000L;
        MonthDateViewHelper.saveHistoryRhythm(start, 5);
        MonthDateViewHelper.saveHistoryRhythm(start + 28 * DAY, 5);
        main.swipBaseView.slideToIndex(0);
        main.swipBaseView.slideToIndex(1);
        // The checks read the MenstruationAnalyzView taken before the detach; the two records, 28
        // days apart, must reach it after the tab switch.
        assertEquals("经期记录2次", view.findViewById(R.id.hv).getContentDescription().toString());
        assertEquals(2, ((ListView) view.findViewById(R.id.lv_suggest)).getAdapter().getCount());
        assertEquals("无", text(view, R.id.tvSuggestion));
    }
}
