/*
 * Exercises the calendar tab's day states and records against a fixed cycle. openCalendar wipes
 * the record tables and the helper's static cache, saves a 30-day cycle with a 6-day period that
 * began 10 days ago, stores that period as history and launches to the main screen. Days are
 * addressed by their offset from that start: tap selects and redraws one, dateOf gives its key and
 * day reads its stored DateModel. Tests drive checkboxes, dialogs and child screens, then assert
 * on the shown description, stored fields and RhythmRecord row counts, of which the seeded period
 * accounts for six.
 */
package com.quavatra.anquanqi.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.RhythmActivity;
import com.quavatra.anquanqi.activity.HistoryActivity;
import com.quavatra.anquanqi.activity.IllActivity;
import com.quavatra.anquanqi.activity.IntroductActivity;
import com.quavatra.anquanqi.activity.RhythmMainActivity;
import com.quavatra.anquanqi.activity.SaveActivity;
import com.quavatra.anquanqi.activity.SettingsActivity;
import com.quavatra.anquanqi.activity.ui.NewRhythmView;
import com.quavatra.anquanqi.model.DateModel;
import com.quavatra.anquanqi.model.HistoryModel;
import com.quavatra.anquanqi.model.RhythmRecord;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.db.WeightModel;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.view.datepicker.UIDatePicker;
import com.quavatra.base.view.datepicker.UIPickerView;
import com.quavatra.base.view.datepicker.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Jobs 4-10: the calendar tab with a cycle that started 10 days ago (cycle 30, period 6). */
@RunWith(RobolectricTestRunner.class)
public class CalendarJobsTest {
    /**
     * Start of the seeded period at 10:01:01; its milliseconds still come from the clock, which is
     * why markPeriodEndBeforeAnySettingMarksTheTappedDay truncates times to whole seconds.
     */
    private Calendar start;
    private RhythmMainActivity main;
    private NewRhythmView rhythm;

    @Before
    public void openCalendar() {
        for (Class<?> c : new Class<?>[]{RhythmRecord.class, DateModel.class, HistoryModel.class, WeightModel.class}) {
            CommDao.deleteClass(c);
        }
        // The helper's map is static and survives between tests, so it is cleared along with the
        // tables.
        MonthDateViewHelper.map.clear();
        start = Calendar.getInstance();
        start.add(Calendar.DATE, -10);
        start.set(Calendar.HOUR_OF_DAY, 10);
        start.set(Calendar.MINUTE, 1);
        start.set(Calendar.SECOND, 1);
        RhythmUtil.saveValue("agreement", "success");
        RhythmUtil.saveValue("first_welcome_version", CommonData.FIRST_WELCOME_VERSION);
        // Calendar months are 0-based, so one is added; a start on 7 March, for example, is saved
        // as month=3.
        RhythmUtil.saveValue("RHYTHM", "year=" + start.get(Calendar.YEAR) + "&month=" + (start.get(Calendar.MONTH) + 1)
                + "&day=" + start.get(Calendar.DATE) + "&yjtime=30&xjq=6");
        // Records the seeded six-day period, whose rows are the baseline of six that the row
        // counts below build on.
        MonthDateViewHelper.saveHistoryRhythm(start.getTimeInMillis(), 6);
        RhythmActivity launcher = Robolectric.buildActivity(RhythmActivity.class).setup().get();
        main = Robolectric.buildActivity(RhythmMainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        // The calendar is the first body child, the leftmost tab.
        rhythm = (NewRhythmView) ((ViewGroup) main.swipBaseView.getBodyView()).getChildAt(0);
    }

    /** Taps a day: selects it and draws the month, as MonthDateView.doClickAction does. */
    private String tap(int daysFromStart) {
        // Clones start so the offset never moves the shared field. Drawing onto a 700x600 bitmap
        // is what refreshes the description text that is returned.
        Calendar c = (Calendar) start.clone();
        c.add(Calendar.DATE, daysFromStart);
        rhythm.monthDateView.setSelectYearMonth(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        rhythm.monthDateView.draw(new Canvas(Bitmap.createBitmap(700, 600, Bitmap.Config.ARGB_8888)));
        return ((TextView) rhythm.findViewById(R.id.tvDescription)).getText().toString();
    }

    private String dateOf(int daysFromStart) {
        Calendar c = (Calendar) start.clone();
        c.add(Calendar.DATE, daysFromStart);
        // Builds the unpadded year-month-day key the record lookups use, for example 2026-3-7.
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DATE);
    }

    private DateModel day(int daysFromStart) {
        return rhythm.getRecordByDate(dateOf(daysFromStart));
    }

    private <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    @Test
    public void dayStatesFollowTheCycle() {
        // With the start as day 0, day 2 lies in the recorded period and day 10 in the safe span.
        // Days 13 and 16 fall in the predicted fertile span and on the predicted ovulation day,
        // and day 31 in the predicted next period.
        assertEquals("月经期", tap(2));
        assertEquals("安全期", tap(10));
        assertEquals("排卵日-预测", tap(16));
        assertEquals("易孕期-预测", tap(13));
        assertEquals("月经期-预测", tap(31));
    }

    @Test
    public void markPeriodStartAndUndo() {
        tap(14);
        CheckBox cbStart = rhythm.findViewById(R.id.cbJingStart);
        // Checking start on day 14 opens a confirm dialog. Confirming adds six rows to the six
        // seeded ones, giving 12, and unchecking removes them again.
        cbStart.setChecked(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.tvNoticeOk).performClick();
        assertEquals(12, CommDao.queryAll(RhythmRecord.class).size());
        cbStart.setChecked(false);
        assertEquals(6, CommDao.queryAll(RhythmRecord.class).size());
    }

    @Test
    public void cancellingTheStartDialogOnAnotherDayKeepsTheMarkedPeriod() {
        tap(14);
        CheckBox cbStart = rhythm.findViewById(R.id.cbJingStart);
        cbStart.setChecked(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.tvNoticeOk).performClick();
        // A second start on day 45 is cancelled: the box reverts to unchecked and the count stays
        // at 12.
        tap(45);
        cbStart.setChecked(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.tvNoticeCancel).performClick();
        assertFalse(cbStart.isChecked());
        assertEquals(12, CommDao.queryAll(RhythmRecord.class).size());
    }

    @Test
    public void markPeriodEnd() {
        // On day 3, inside the period, the end row is visible; checking it leaves three rows of
        // the period.
        tap(3);
        CheckBox cbEnd = rhythm.findViewById(R.id.cbJingEnd);
        assertEquals(View.VISIBLE, ((View) cbEnd.getParent()).getVisibility());
        cbEnd.setChecked(true);
        assertEquals(3, CommDao.queryAll(RhythmRecord.class).size());
    }

    @Test
    public void markPeriodEndBeforeAnySettingMarksTheTappedDay() throws Exception {
        // With the cycle setting cleared, the end mark goes on the tapped day itself, and exactly
        // one row has that day's time. The time is truncated to whole seconds to match, so 1234567
        // ms becomes 1234000; the row total is then 8.
        RhythmUtil.saveValue("RHYTHM", "");
        tap(7);
        ((CheckBox) rhythm.findViewById(R.id.cbJingEnd)).setChecked(true);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DATE, 7);
        assertEquals(1, CommDao.queryWhere(RhythmRecord.class).where().eq("record_time", end.getTimeInMillis() / 1000 * 1000).countOf());
        assertEquals(8, CommDao.queryAll(RhythmRecord.class).size());
    }

    @Test
    public void undoOfAnEndOverARecordedPeriodKeepsThatPeriod() {
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DATE, 7);
        // Ending the seeded period on day 7 with the argument 9 gives 9 rows. Cancelling returns
        // to the six seeded rows instead of clearing them.
        MonthDateViewHelper.endJingAt(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DATE), 9, rhythm);
        assertEquals(9, CommDao.queryAll(RhythmRecord.class).size());
        MonthDateViewHelper.cancelOperatorJing(rhythm);
        assertEquals(6, CommDao.queryAll(RhythmRecord.class).size());
    }

    @Test
    public void recordLoveMoodFlowAndWeight() {
        // Day 10 gets the love flag and the second enjoy option, both stored as "1". Day 1 gets
        // the third amount option, stored as "3", one more than its child index.
        tap(10);
        ((CheckBox) rhythm.findViewById(R.id.cbLove)).setChecked(true);
        ((ViewGroup) rhythm.findViewById(R.id.rgRecordEnjoy)).getChildAt(1).performClick();
        assertEquals("1", day(10).d_love);
        assertEquals("1", day(10).f_enjoy);

        tap(1);
        ((ViewGroup) rhythm.findViewById(R.id.layoutRhythmAmount)).getChildAt(2).performClick();
        assertEquals("3", day(1).h_amount);

        // The weight dialog's right button confirms the preset value, which is stored and shown as
        // "50.0" for day 1.
        rhythm.findViewById(R.id.layoutWeight).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.emptyrightButton).performClick();
        assertEquals("50.0", rhythm.getWeightByDate(dateOf(1)).b_weight);
        assertEquals("50.0", ((TextView) rhythm.findViewById(R.id.tvWeight)).getText().toString());
    }

    @Test
    public void writeDayNote() {
        tap(10);
        rhythm.findViewById(R.id.layoutSave).performClick();
        // The note screen opens for the tapped day; tvEdit saves the text into e_dictionary, and
        // the calendar shows it.
        SaveActivity save = follow(main, SaveActivity.class);
        ((EditText) save.findViewById(R.id.etSaveContent)).setText("今天心情不错");
        save.findViewById(R.id.tvEdit).performClick();
        assertEquals("今天心情不错", day(10).e_dictionary);
        assertEquals("今天心情不错", ((TextView) rhythm.findViewById(R.id.tvSave)).getText().toString());
    }

    @Test
    public void recordSymptomsWithCustomEntry() {
        tap(10);
        rhythm.findViewById(R.id.layoutIll).performClick();
        IllActivity ill = follow(main, IllActivity.class);
        ViewGroup content = ill.findViewById(R.id.layoutContent);
        // Child 1 of the content holds the built-in symptoms, and its first checkbox is ticked.
        // The custom group sits second from the end, and its last child is the text field; the
        // IME_NULL editor action adds the typed entry.
        ViewGroup head = (ViewGroup) content.getChildAt(1);
        ((CheckBox) head.getChildAt(0)).setChecked(true);
        ViewGroup custom = (ViewGroup) content.getChildAt(content.getChildCount() - 2);
        EditText edit = (EditText) custom.getChildAt(custom.getChildCount() - 1);
        edit.setText("心慌");
        edit.onEditorAction(EditorInfo.IME_NULL);
        ill.findViewById(R.id.tvEdit).performClick();
        // Built-in names are stored wrapped in dashes and custom ones with a self_ prefix, joined
        // by commas; the shown text drops both decorations.
        assertEquals("-头痛-,self_心慌", day(10).g_ills);
        assertEquals("头痛,心慌", ((TextView) rhythm.findViewById(R.id.tvIllDes)).getText().toString());
    }

    /** IllActivity's custom symptoms: a row of their checkboxes, then the text field. */
    private static ViewGroup customSymptoms(IllActivity ill) {
        ViewGroup content = ill.findViewById(R.id.layoutContent);
        return (ViewGroup) content.getChildAt(content.getChildCount() - 2);
    }

    /**
     * Types into the custom field and fires the editor action that adds the text as a new unsaved
     * entry.
     */
    private static void addCustomSymptom(IllActivity ill, String text) {
        ViewGroup custom = customSymptoms(ill);
        EditText edit = (EditText) custom.getChildAt(custom.getChildCount() - 1);
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_NULL);
    }

    /** A tap on a custom symptom marks it for removal, a second tap removes it. */
    private static void removeCustomSymptom(IllActivity ill, String text) {
        ViewGroup custom = customSymptoms(ill);
        // The last child is the text field, so the loop stops before it, and every other child
        // holds its checkbox first. contentEquals compares the whole text, so 心慌 never matches
        // 心慌气短; when nothing matches, the AssertionError below fails the test.
        for (int i = 0; i < custom.getChildCount() - 1; i++) {
            CheckBox box = (CheckBox) ((ViewGroup) custom.getChildAt(i)).getChildAt(0);
            if (text.contentEquals(box.getText())) {
                box.performClick();
                box.performClick();
                return;
            }
        }
        throw new AssertionError("no entry " + text);
    }

    @Test
    public void removingACustomSymptomKeepsALongerOneWithTheSameStart() {
        tap(10);
        rhythm.findViewById(R.id.layoutIll).performClick();
        // The intent is kept so each rebuilt screen reopens the same day and loads what was saved
        // for it.
        Intent open = shadowOf(main).getNextStartedActivity();
        IllActivity ill = Robolectric.buildActivity(IllActivity.class, open).setup().get();
        // The shorter entry is a prefix of the longer one, which is what the removals below must
        // tell apart.
        addCustomSymptom(ill, "心慌气短");
        addCustomSymptom(ill, "心慌");
        ill.findViewById(R.id.tvEdit).performClick();
        assertEquals("self_心慌气短,self_心慌", day(10).g_ills);

        // a saved entry, then a new one, each removed while the longer entry stays
        ill = Robolectric.buildActivity(IllActivity.class, open).setup().get();
        removeCustomSymptom(ill, "心慌");
        ill.findViewById(R.id.tvEdit).performClick();
        assertEquals("self_心慌气短", day(10).g_ills);

        // The third round removes an entry added in this session before saving, and the saved
        // longer one still stays.
        ill = Robolectric.buildActivity(IllActivity.class, open).setup().get();
        addCustomSymptom(ill, "心慌");
        removeCustomSymptom(ill, "心慌");
        ill.findViewById(R.id.tvEdit).performClick();
        assertEquals("self_心慌气短", day(10).g_ills);
    }

    @Test
    public void aCycleSavedWithoutItsLengthsShowsTheDefaultCycle() {
        // The cycle is saved with only its date, and the app is relaunched so the calendar reads
        // the new setting.
        RhythmUtil.saveValue("RHYTHM", "year=" + start.get(Calendar.YEAR) + "&month=" + (start.get(Calendar.MONTH) + 1)
                + "&day=" + start.get(Calendar.DATE));
        RhythmActivity launcher = Robolectric.buildActivity(RhythmActivity.class).setup().get();
        main = Robolectric.buildActivity(RhythmMainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        rhythm = (NewRhythmView) ((ViewGroup) main.swipBaseView.getBodyView()).getChildAt(0);
        assertEquals("月经期", tap(2));
        // the default 28-day cycle predicts the next period two days before the 30-day one (day 31)
        assertEquals("月经期-预测", tap(29));
        assertEquals("安全期-预测", tap(28));
    }

    @Test
    public void editSettingsThenDeleteHistory() {
        main.findViewById(R.id.imgRight).performClick();
        SettingsActivity settings = follow(main, SettingsActivity.class);
        ((TextView) settings.findViewById(R.id.etYjTime)).setText("32");
        // Saving a cycle length of 32 rewrites the setting with the period kept at 6 and adds one
        // history row.
        settings.findViewById(R.id.btnSave).performClick();
        assertTrue(RhythmUtil.getValue("RHYTHM").endsWith("&yjtime=32&xjq=6"));
        assertEquals(1, CommDao.queryAll(HistoryModel.class).size());

        SystemClock.sleep(600); // the screen's click listener ignores a second tap within 500 ms
        settings.findViewById(R.id.tvHistory).performClick();
        HistoryActivity history = follow(settings, HistoryActivity.class);
        ListView list = history.findViewById(R.id.lvHistory);
        // The list shows two entries though the table holds one row; the delete at position 1
        // removes that row, leaving none.
        assertEquals(2, list.getAdapter().getCount());
        // The anonymous item supplies the adapter position and id that a real long-press menu
        // would carry.
        history.onContextItemSelected(new RoboMenuItem(1) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(list, 1, 1);
            }
        });
        List<HistoryModel> left = CommDao.queryAll(HistoryModel.class);
        assertEquals(0, left.size());
    }

    @Test
    public void loginBannerOpensLoginDialog() {
        rhythm.findViewById(R.id.instroduct1).findViewById(R.id.layoutLoginDes).performClick();
        // Two seconds of looper time let the delayed dialog appear; its login button then opens a
        // second dialog that holds the layoutQQ cell.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ShadowDialog.getLatestDialog().findViewById(R.id.login).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.layoutQQ) != null);
    }

    @Test
    public void introductionsAndHoroscopeCard() {
        rhythm.findViewById(R.id.instroduct1).findViewById(R.id.layoutInstroducts).performClick();
        // The intro link opens IntroductActivity titled 功能介绍. Once stars_key is stored, loadStars
        // shows that sign on the card.
        assertEquals("功能介绍", ((TextView) follow(main, IntroductActivity.class).findViewById(R.id.tvTitle)).getText().toString());
        RhythmUtil.saveValue("stars_key", "白羊座");
        main.loadStars();
        assertEquals("白羊座", ((TextView) rhythm.findViewById(R.id.tvStarName)).getText().toString());
    }

    @Test
    public void datePickerOnThe31stEndsAThirtyDayMonthOnThe30th() throws Exception {
        main.findViewById(R.id.imgRight).performClick();
        SettingsActivity settings = follow(main, SettingsActivity.class);
        settings.findViewById(R.id.tvYear).performClick();
        // The picker and its date are private, so reflection reads the picker built by the tvYear
        // click and sets its date to 31 January 2026.
        Field field = SettingsActivity.class.getDeclaredField("datePicker");
        field.setAccessible(true);
        UIDatePicker picker = (UIDatePicker) field.get(settings);
        Field today = UIDatePicker.class.getDeclaredField("date");
        today.setAccessible(true);
        today.set(picker, new GregorianCalendar(2026, Calendar.JANUARY, 31).getTime()); // today is the 31st
        WheelView month = picker.findViewById(R.id.pickermonth);
        // The item is switched so the month wheel always changes; both choices are 30-day months,
        // and confirming is expected to show day 30.
        month.setCurrentItem(month.getCurrentItem() == 3 ? 5 : 3); // April, or June when it is April
        picker.getRightButton().performClick();
        assertEquals("30", ((TextView) settings.findViewById(R.id.tvDay)).getText().toString());
    }

    @Test
    public void rangePickerLoadsTheTouchedSideAfterAScroll() {
        UIDatePicker picker = new UIDatePicker(main);
        picker.setTimeTitleView(true);
        // Months are 1-based here, as the expected 2026-04-01 shows. After the month wheel's
        // scroll finishes, an ACTION_UP on the right and then the left title button must keep the
        // scrolled date as the selection.
        picker.setLeftRightTime(2026, 3, 7, 2026, 3, 20);
        picker.setWheelDate(2026, 4, 1);
        picker.onScrollingFinished(picker.findViewById(R.id.pickermonth));
        for (int id : new int[]{R.id.rightButtonForDatePickerTitle, R.id.leftButtonForDatePickerTitle}) {
            picker.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        }
        assertEquals("2026-04-01", picker.getSelectDate());
    }

    @Test
    public void multiWheelPickerBuildsTwice() {
        UIPickerView picker = new UIPickerView(main);
        // The second build must replace the first, so each index holds one wheel, and the two set
        // values come back in order as [50, 5].
        picker.creatMultiWheelView(2, new float[]{1, 1});
        picker.creatMultiWheelView(2, new float[]{1, 1});
        picker.setWheelValue(new String[]{"50"}, 0);
        picker.setWheelValue(new String[]{"5"}, 1);
        assertEquals("[50, 5]", picker.getSelectWheelValues().toString());
    }
}
