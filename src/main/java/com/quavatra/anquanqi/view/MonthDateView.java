package com.quavatra.anquanqi.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;
import android.widget.TextView;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.model.HistoryModel;
import com.quavatra.anquanqi.model.RhythmRecord;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.DateUtils;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.view.CustomScrollView;
import com.quavatra.base.view.WeekDayView;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MonthDateView extends View {
    /**
     * 选中的月经期
     */
    private List<Integer> jingList;
    /**
     * Day numbers of the selected month drawn in the LUAN or YUN branches; both kinds land here.
     * Entries are added only while the selected month is drawn, and a contains check keeps each
     * day once.
     */
    private List<Integer> luanList;
    /**
     * Day numbers of the selected month drawn in any green branch, filled the same way as
     * luanList.
     */
    private List<Integer> anList;
    /**
     * When true, drawCircle skips phase colouring and writes plain gray numbers for days after
     * today; days up to today still go through drawRecord.
     */
    private boolean noData;
    /**
     * Selected date. The month is 0-based like Calendar.MONTH, since reset seeds it from
     * calendar.get(Calendar.MONTH), and it is handed to IDateDescriptionimpl in that form.
     */
    private int mSelYear, mSelMonth, mSelDay;
    private IDateDescriptionimpl iDataimpl;
    private ITouchListener iTouchListener;
    private static final int NUM_COLUMNS = 7;
    /**
     * Only sets how far the vertical grid lines reach; daysString and doClickAction always assume
     * six rows.
     */
    private int NUM_ROWS = 6;

    protected Paint mPaint;
    private int lineColor = Color.parseColor("#eeeeee");
    private int mDayColor = Color.parseColor("#ffffff");
    private int mSelectDayColor = Color.parseColor("#ffffff");
    private int mSelectBGColor = Color.parseColor("#CCE4F2");
    // 今天的颜色
    private int mCurrentColor = Color.parseColor("#ff8c99");
    /**
     * Phase colours: JING for the days counted from the cycle start, LUAN for the LUAN branches,
     * YUN for the days around them and GREEN for the rest; each one also colours that day's
     * selection outline.
     */
    private final int JING = Color.parseColor("#ff96a3");
    private final int LUAN = Color.parseColor("#c1aadb");
    private final int GREEN = Color.parseColor("#9bdbb0");
    private final int YUN = Color.parseColor("#ffbe8a");
    private final int JING_HALF = Color.parseColor("#4Cffafb8");
    private final int LUAN_HALF = Color.parseColor("#4Cc1aadb");
    private final int GREEN_HALF = Color.parseColor("#4C9bdbb0");
    private final int YUN_HALF = Color.parseColor("#4Cffbe8a");
    /**
     * Text size in scaled pixels; onDraw multiplies it by scaledDensity every frame, so a setter
     * change applies on the next draw.
     */
    protected int mDaySize = 16;
    /**
     * Cell size in pixels, recomputed by initSize at the start of every onDraw. Both stay 0 until
     * the first draw, and doClickAction ignores taps while they are 0.
     */
    private int mColumnSize, mRowSize;
    private int mCircleRadius = 6;
    // 红点的颜色
    private int mCircleColor = Color.parseColor("#ff0000");
    /**
     * Shared by every instance and changed by drawCircle and swithRecord, which each set the date
     * and time fields they read before using it, so its state between calls carries no meaning.
     */
    public static Calendar calendar = Calendar.getInstance();
    /**
     * Bounds of the selected day's cell, updated only while the selected month is drawn; the
     * scroll listener compares its top with the scroll offset to decide when weekDateView appears.
     */
    protected RectF rectF = new RectF();
    // 经期圆的半径
    private float  radius;
    // 选中时的圆
    private float selectRadius;
    /**
     * Day number in each [row][column] cell of the selected month, 0 for cells outside the month;
     * reallocated on each draw of the selected month and read by doClickAction to turn a tap into
     * a day.
     */
    private int[][] daysString;
    /**
     * 选中日期在当月的第几周
     */
    private int weekRow;

    /**
     * 经期长度
     */
    private int xjq = 5;
    private HistoryModel model = null;
    /**
     * 视图距离父滚动视图顶端的距离
     */
    private int heightInWindow;
    /**
     * 日
     */
    public static int mCurrDay;

    /**
     * 月
     */
    public static int mCurrMonth;

    /**
     * 年份
     */
    public static int mCurrYear;

    /**
     * 周期
     */
    private static int yj_times = 28;

    /**
     * Day numbers as strings, matched with contains("" + day), so entries must be plain decimals
     * such as "5", not "05"; a null list means no icons of that kind.
     */
    private List<String> daysHasLoveList;
    private List<String> daysHasDiaryList;//带日记的列表
    /**
     * Epoch milliseconds of a cycle's first day, from which drawCircle counts whole days. reset
     * sets today at 08:00, setRhythmData a given date at 08:00, and swithRecord may replace it
     * from the newest record.
     */
    private static long lastTime;
    // 最新的记录
    private RhythmRecord lastRecord;

    /**
     * Icons scaled once in reset and drawn at their own size in a cell corner; the matching Rect
     * fields cover each whole bitmap and serve as source rectangles.
     */
    private Bitmap bitmapAn, bitmapJing, bitmapYun, bitmapLuan ,bitmapLove,bitmapDiary;
    private Rect rectAn, rectJing, rectYun, rectLuan,rectLove,rectDiary;

    private TextView tv_date;

    private TextView tv_week;
    private  WeekDateView weekDateView;
    int local_yj_times=yj_times;
    int local_xjq=5;
    long localLastTime=lastTime;
    /******************************手势*************************/
    private float downX = 0, downY = 0;


    protected DisplayMetrics mDisplayMetrics;
    private static final int NO_MOVE = 0;
    private static final int GO_NEXT_MONTH = 1;
    private static final int GO_PRE_MONTH = -1;
    /**
     * Duration in milliseconds of the settle animation started in scrollToDestination.
     */
    private int SCROLLTIMER = 500;
    // 跳转月份的方向，0代表不动，-1代表手指右滑，使得内容向右，月份往前，1代表手指左滑，使得内容向左
    private int Goto = NO_MOVE;
    /**
     * Whether the current gesture has been claimed as a horizontal drag; isXScrolling sets it on a
     * move and clears it on up or cancel.
     */
    private int mTouchState = 0;
    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;
    private Scroller mScroller;
    /**
     * Committed horizontal offset in pixels, positive when the content moved right; computeScroll
     * drives it during the settle animation and sets it back to 0 when that ends.
     */
    private float scrollPosition;
    /**
     * View width from onLayout, used both as the spacing of the three drawn months and as the snap
     * unit; scrollToDestination divides by it, so a layout pass must have happened first.
     */
    private int width;
    /**
     * Negated live offset: onDraw translates the selected month by -tempPosition and its
     * neighbours by one width further left or right.
     */
    private float tempPosition;

    protected VelocityTracker mVelocityTracker;
    private float mLastMotionX;

    /**
     * Set once a move in the current gesture is judged vertical, so a later horizontal-looking
     * move in the same gesture is not claimed; cleared on each down.
     */
    private int childTouchState;

    /**
     * reset casts the context to Activity to read display metrics, so the view must be created
     * with an Activity context.
     */
    public MonthDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        reset();
    }

    protected CustomScrollView parentScrollView;


    /**
     * Installs the touch and scroll listeners on the parent and links weekDateView back to this
     * view. setDaysHasLoveList dereferences weekDateView, so this must run before it.
     */
    public void setParentScrollView(CustomScrollView parentScrollView, final WeekDayView weekDay, WeekDateView weekDateView,
                                    View instroduct) {
        this.parentScrollView = parentScrollView;
        this.parentScrollView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While the week strip is showing, every event goes to it, and this view neither
                // selects a day nor drags.
                if (weekDateView.getVisibility() == View.VISIBLE) {
                    return weekDateView.touchEvent(event);
                } else {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                            int moveX = (int) event.getX();
                            int moveY = (int) event.getY();
                            // A release within 10 pixels of the down point on both axes counts as
                            // a tap. downX and downY are recorded by isXScrolling, which runs
                            // further below for ACTION_DOWN, before any ACTION_UP arrives.
                            if (Math.abs(moveX - downX) < 10 && Math.abs(moveY - downY) < 10) {
                                performClick();
                                int[] location = new int[2];
                                MonthDateView.this.getLocationOnScreen(location);
                                int[] location_parent = new int[2];
                                MonthDateView.this.parentScrollView.getLocationOnScreen(location_parent);
                                try {
                                    // The midpoint of down and up is used, and y is moved from
                                    // parent coordinates into this view's: eventY + parentTop -
                                    // viewTop on screen. Example: parent top 100, view top 250,
                                    // event y 200 gives 200 + 100 - 250 = 50, the first row. A tap
                                    // that yields a negative row or column index throws from the
                                    // daysString lookup and is caught here.
                                    doClickAction((moveX + downX) / 2,
                                            (moveY + downY) / 2 - location[1] + location_parent[1]);
                                } catch (IndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                }
                            }
                            smoothScroll();
                            break;
                        default:
                            break;
                    }
                    // If isXScrolling claims the gesture, touchEvent moves the months and
                    // returning true keeps the scroll view from also scrolling; otherwise false
                    // lets it scroll vertically, and on release the result of smoothScroll is
                    // returned.
                    if (isXScrolling(event)) {
                        touchEvent(event);
                        return true;
                    } else {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            return smoothScroll();
                        }
                    }
                    return false;
                }
            }
        });
        this.weekDateView = weekDateView;
        this.weekDateView.setMothDateView(this);
        // Gives the week strip the height of one calendar row.
        this.weekDateView.getLayoutParams().height = getCellHeight();
        parentScrollView.setOnScrollListener(new CustomScrollView.OnScrollListener() {
            @Override
            public void onScroll(int t) {
                // t is the vertical scroll offset. The week-day header shows once the view's top
                // is within 30dp of the scroll view's top, the week strip once the selected row's
                // top is, and instroduct once the last row is. Example: heightInWindow 600 and
                // 30dp = 90 pixels show the header for t above 510.
                if (t > heightInWindow - DisplayUtil.dip2px(30)) {
                    weekDay.setVisibility(View.VISIBLE);
                } else {
                    weekDay.setVisibility(View.GONE);
                }
                if (t > (rectF.top + heightInWindow - DisplayUtil.dip2px(30))) {
                    weekDateView.setVisibility(View.VISIBLE);
                } else {
                    weekDateView.setVisibility(View.GONE);
                }
                if (t > heightInWindow + MonthDateView.this.getHeight() - DisplayUtil.dip2px(30) - getCellHeight()) {
                    instroduct.setVisibility(View.VISIBLE);
                } else {
                    instroduct.setVisibility(View.GONE);
                }
            }

            @Override
            public void onScrollOver(int t) {
                // Called when scrolling stops; a non-zero final offset calls smoothScroll.
                if (t != 0)
                    smoothScroll();
            }
        });
    }

    /**
     * 处理水平方向的滑动
     *
     * @param ev
     */
    protected void touchEvent(MotionEvent ev) {
        // Events are ignored while a settle animation is running, so a new drag cannot start from
        // a moving position.
        if (mScroller.computeScrollOffset())
            return;

        if (mVelocityTracker == null)
            mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // During a drag only tempPosition changes: scrollPosition plus the finger's
                // travel, negated and truncated. Example: scrollPosition 0, down at 100, finger at
                // 160 gives -60, and onDraw shifts the months 60 pixels right.
                tempPosition = -(int) (scrollPosition + ev.getX() - downX);
                break;
            case MotionEvent.ACTION_UP:
                // The drag is committed to scrollPosition before scrollToDestination reads it to
                // choose the snap target.
                scrollPosition += ev.getX() - downX;
                scrollToDestination();
                break;
        }
        postInvalidate();
    }

    /**
     * Advances the settle animation each frame: the scroller's x becomes the drawn offset. On the
     * last step computeScrollOffset still returns true while isFinished is now true, so the
     * listener is told once: GO_PRE_MONTH sends 0 and GO_NEXT_MONTH sends 1. The selected month is
     * not changed here; the offsets go back to 0 so the months are drawn centred again.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        if (mScroller.computeScrollOffset()) {
            scrollPosition = mScroller.getCurrX();
            tempPosition = -scrollPosition;
            if (mScroller.isFinished()) {
                switch (Goto) {
                    case GO_PRE_MONTH:
                        if (iTouchListener != null)
                            iTouchListener.changeMonth(0);
                        break;
                    case GO_NEXT_MONTH:
                        if (iTouchListener != null)
                            iTouchListener.changeMonth(GO_NEXT_MONTH);
                        break;
                    case NO_MOVE:
                        break;
                }
                Goto = NO_MOVE;
                tempPosition = scrollPosition = 0;
            }
            postInvalidate();
        }

    }

    /**
     * Recreates the scroller, loads the icons if any is missing, stores today's date in the static
     * fields, sets lastTime to today at 08:00, clears the phase lists and selects today.
     */
    public void reset() {
        this.mScroller = new Scroller(getContext());
        if (bitmapLove == null || bitmapDiary == null || bitmapAn == null || bitmapJing == null || bitmapYun == null || bitmapLuan == null) {
            bitmapAn = ((BitmapDrawable) getResources().getDrawable(R.drawable.icon_an)).getBitmap();
            Matrix matrix = new Matrix();
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Every icon is scaled by the factor that makes icon_an one 21st of the screen width.
            // Example: a 1080-pixel screen gives 51.43; a 100-pixel-wide icon_an scales by 0.514
            // on both axes, and the other icons get that same factor whatever their own width.
            float w = dm.widthPixels / 21.0f;
            float scalewidth = w / bitmapAn.getWidth();
            matrix.postScale(scalewidth, scalewidth);
            bitmapAn = Bitmap.createBitmap(bitmapAn, 0, 0, bitmapAn.getWidth(), bitmapAn.getHeight(), matrix, true);
            bitmapJing = ((BitmapDrawable) getResources().getDrawable(R.drawable.icon_jing)).getBitmap();
            bitmapJing = Bitmap.createBitmap(bitmapJing, 0, 0, bitmapJing.getWidth(), bitmapJing.getHeight(), matrix, true);
            bitmapYun = ((BitmapDrawable) getResources().getDrawable(R.drawable.icon_yun)).getBitmap();
            bitmapYun = Bitmap.createBitmap(bitmapYun, 0, 0, bitmapYun.getWidth(), bitmapYun.getHeight(), matrix, true);
            bitmapLuan = ((BitmapDrawable) getResources().getDrawable(R.drawable.icon_luan)).getBitmap();
            bitmapLuan = Bitmap.createBitmap(bitmapLuan, 0, 0, bitmapLuan.getWidth(), bitmapLuan.getHeight(), matrix, true);
            bitmapLove = ((BitmapDrawable) getResources().getDrawable(R.drawable.icon_record_love)).getBitmap();
            bitmapLove = Bitmap.createBitmap(bitmapLove, 0, 0, bitmapLove.getWidth(), bitmapLove.getHeight(), matrix, true);
            bitmapDiary = ((BitmapDrawable) getResources().getDrawable(R.drawable.icon_record_diary)).getBitmap();
            bitmapDiary = Bitmap.createBitmap(bitmapDiary, 0, 0, bitmapDiary.getWidth(), bitmapDiary.getHeight(), matrix, true);

        }
        // Source rectangles covering each whole bitmap, rebuilt on every reset.
        rectAn = new Rect(0, 0, bitmapAn.getWidth(), bitmapAn.getHeight());
        rectJing = new Rect(0, 0, bitmapJing.getWidth(), bitmapJing.getHeight());
        rectYun = new Rect(0, 0, bitmapYun.getWidth(), bitmapYun.getHeight());
        rectLuan = new Rect(0, 0, bitmapLuan.getWidth(), bitmapLuan.getHeight());
        rectLove = new Rect(0,0,bitmapLove.getWidth(),bitmapLove.getHeight());
        rectDiary = new Rect(0,0,bitmapDiary.getWidth(),bitmapDiary.getHeight());
        mDisplayMetrics = getResources().getDisplayMetrics();
        // This local Calendar hides the static field, so reset leaves the shared one untouched.
        Calendar calendar = Calendar.getInstance();
        mPaint = new Paint();
        mPaint.setStrokeWidth(1);
        mCurrYear = calendar.get(Calendar.YEAR);
        mCurrMonth = calendar.get(Calendar.MONTH);
        mCurrDay = calendar.get(Calendar.DAY_OF_MONTH);
        initLists();
        try {
            // Calendar.MONTH is 0-based and the MM pattern is 1-based, hence the +1; month and day
            // are zero-padded to two digits so the string fits yyyyMMdd before 080000 supplies the
            // time.
            int month = mCurrMonth + 1;
            int day = mCurrDay;
            String lastTimeStr = mCurrYear + "" + (month < 10 ? "0" + month : month) + "" + (day < 10 ? "0" + day : day) + "";
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            Date d = sdf.parse(lastTimeStr + "080000");
            MonthDateView.lastTime = d.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        setSelectYearMonth(mCurrYear, mCurrMonth, mCurrDay);
    }

    /**
     * Empties the existing lists instead of replacing them, so lists already handed out by
     * getAnList, getJingList and getLuanList stay the same objects and see the reset.
     */
    protected void initLists() {
        if (anList == null)
            anList = new ArrayList<Integer>();
        else
            anList.clear();
        if (jingList == null)
            jingList = new ArrayList<Integer>();
        else
            jingList.clear();
        if (luanList == null)
            luanList = new ArrayList<Integer>();
        else
            luanList.clear();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    /**
     * Draws the selected month at the drag offset with its neighbours one view width to either
     * side. The previous month wraps January to December of the year before. Otherwise, if the
     * selected day equals the count DateUtils.getMonthDays gives for its month, the neighbour gets
     * its own getMonthDays count as its day, and in all other cases it keeps the same day number.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG));
        // Cell sizes are recomputed from the current width on every frame.
        initSize();
        mPaint.setTextSize(mDaySize * mDisplayMetrics.scaledDensity);
        int sy1 = mSelYear;
        int sm1 = mSelMonth;
        int sd1 = mSelDay;
        if (sm1 == 0) {
            sy1 = sy1 - 1;
            sm1 = 11;
        } else if (DateUtils.getMonthDays(sy1, sm1) == sd1) {
            sm1--;
            sd1 = DateUtils.getMonthDays(sy1, sm1);
        } else
            sm1--;
        // The previous month is drawn first and the selected month second. Only the selected-month
        // call fills daysString, the phase lists and rectF, because a neighbour's month index
        // never equals mSelMonth.
        canvas.save();
        canvas.translate(-tempPosition - width, 0);
        drawMonth(sy1, sm1, sd1, canvas);
        canvas.restore();
        canvas.save();
        canvas.translate(-tempPosition, 0);
        drawMonth(mSelYear, mSelMonth, mSelDay, canvas);
        canvas.restore();

        int sy2 = mSelYear;
        int sm2 = mSelMonth;
        int sd2 = mSelDay;
        // The next month wraps December to January of the following year and follows the same
        // last-day rule as the previous month.
        if (sm2 == 11) {
            sy2 = sy2 + 1;
            sm2 = 0;
        } else if (DateUtils.getMonthDays(sy2, sm2) == sd2) {
            sm2++;
            sd2 = DateUtils.getMonthDays(sy2, sm2);
        } else
            sm2++;
        canvas.save();
        canvas.translate(-tempPosition + width, 0);
        drawMonth(sy2, sm2, sd2, canvas);
        canvas.restore();
    }

    /**
     * Lays out one month on a 7-column grid, starting at the column DateUtils.getFirstDayWeek
     * gives (1 is the first column), and draws each day's cell.
     */
    protected void drawMonth(int year, int month, int day, Canvas canvas) {
        model = null;
        int days = 0;
        if (month == mSelMonth) {
            daysString = new int[6][7];
        }
        days = DateUtils.getMonthDays(year, month);
        int weekNumber = DateUtils.getFirstDayWeek(year, month);
        for (int j = 0; j < days; j++) {
            // Example: a first-day value of 3 puts day 1 (j = 0) at index 2, which is column 2 of
            // row 0, and day 6 at index 7, which is column 0 of row 1.
            int num = j + weekNumber - 1;
            int x = num % NUM_COLUMNS;
            int y = num / NUM_COLUMNS;
            if (month == mSelMonth) {
                daysString[y][x] = j + 1;
            }
            // j is 0-based, so j < mCurrDay sends today itself to drawRecord as well. Example:
            // with mCurrDay 10, day 10 (j = 9) goes to drawRecord and day 11 to drawCircle.
            if (year < mCurrYear || (year == mCurrYear && month < mCurrMonth)
                    || (year == mCurrYear && month == mCurrMonth && (j < mCurrDay))) {
                drawRecord(year, month, y, x, j + 1, canvas);
            } else {
                drawCircle(year, month, day, y, x, j + 1, canvas);
            }
            if (tv_date != null) {
                // The header shows the selection's year and 1-based month and is rewritten for
                // every day of every drawn month.
                tv_date.setText(mSelYear + "年" + (mSelMonth + 1) + "月");
            }
            if (tv_week != null) {
                tv_week.setText("第" + weekRow + "周");
            }
            // For the selected month, stores the chosen day's cell in rectF and its 1-based row in
            // weekRow.
            if (j + 1 == day) {
                if (month == mSelMonth) {
                    rectF.left = mColumnSize * x;
                    rectF.top = mRowSize * y;
                    rectF.right = mColumnSize * x + mColumnSize;
                    rectF.bottom = rectF.top + mRowSize;
                    weekRow = y + 1;
                }
            }
            // The diary and love icons share the cell's top-left corner, offset by 10 pixels.
            drawDiary(y, x, j, canvas);
            drawLove(y,x,j,canvas);
        }
        // Seven horizontal lines bound the six rows; the vertical lines reach down to mRowSize *
        // NUM_ROWS.
        mPaint.setColor(lineColor);
        for (int row = 0; row < NUM_COLUMNS; row++) {
            canvas.drawLine(0, row * mRowSize, getWidth(), row * mRowSize, mPaint);
        }
        for (int column = 0; column < NUM_COLUMNS; column++) {
            canvas.drawLine(column * mColumnSize, 0, column * mColumnSize, mRowSize * NUM_ROWS, mPaint);
        }
    }
    /**
     * 如果当天有日记,则画上这个小标志
     */
    private void drawDiary(int y, int x, int j, Canvas canvas) {
        // The diary icon is drawn only when the love list lacks the same day, because the love
        // icon takes the same spot; a null love list lets every diary day show.
        if(daysHasDiaryList!= null && daysHasDiaryList.contains("" + (j + 1))){
            if (daysHasLoveList == null) {
                drawBitmap(mColumnSize * x +10,mRowSize * y+10,mColumnSize * x +10+bitmapDiary.getWidth(),mRowSize * y+10+bitmapDiary.getHeight(),bitmapDiary,rectDiary,canvas);
            }else {
                if(daysHasLoveList!= null && !daysHasLoveList.contains("" +(j+1))){
                    //如果daysHasLoveList中没有这个数,则绘制日记标志
                    drawBitmap(mColumnSize * x +10,mRowSize * y+10,mColumnSize * x +10+bitmapDiary.getWidth(),mRowSize * y+10+bitmapDiary.getHeight(),bitmapDiary,rectDiary,canvas);
                }
            }
        }
    }
    /**
     * 画爱心
     */
    private void drawLove(int y, int x, int j, Canvas canvas) {
        if(daysHasLoveList != null && daysHasLoveList.contains("" + (j + 1))){
            drawBitmap(mColumnSize * x +10,mRowSize * y+10,mColumnSize * x +10+bitmapLove.getWidth(),mRowSize * y+10+bitmapLove.getHeight(),bitmapLove,rectLove,canvas);
        }
    }

    /**
     * Stretches the whole source bitmap into the given box with no Paint; callers pass a box the
     * size of the bitmap, so nothing is resized.
     */
    private void drawBitmap(float left,float top,float right,float bottom,Bitmap bitmap,Rect rect,Canvas canvas){
        RectF rectF = new RectF();
        rectF.left = left;
        rectF.top = top;
        rectF.right = right;
        rectF.bottom = bottom;
        canvas.drawBitmap(bitmap,rect,rectF,null);
    }

    /**
     * 画出选中的状态
     *
     * @param canvas
     * @param j
     * @param y
     * @param x
     */
    private void drawSelectDay(Canvas canvas, int j, int y, int x, int color) {
        // Compares only with mSelDay, so the cell with that day number gets the 3-pixel outline in
        // whichever month is passed. Style and stroke width are restored afterwards because the
        // same Paint then draws filled text.
        if (j == mSelDay) {
            mPaint.setColor(color);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(3);
            canvas.drawRect(x * mColumnSize, y * mRowSize, (x + 1) * mColumnSize, (y + 1) * mRowSize, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setStrokeWidth(1);
        }
    }

    /**
     * Colours a day after today by its place in the projected cycle and reports the selected day's
     * label to iDataimpl. Any exception is printed and swallowed, which can leave a cell partly
     * drawn.
     */
    private void drawCircle(int year, int month, int day, int y, int x, int j, Canvas canvas) {
        try {
            if (noData) {
                String str = "";
                if (year == mCurrYear && month == mCurrMonth && j == mCurrDay) {
                    str = "今";
                } else {
                    str = j + "";
                }
                float sX = x * mColumnSize + mColumnSize / 10;
                float sY = (y * mRowSize) + mRowSize / 3;
                mPaint.setColor(Color.GRAY);
                // The no-data label is reported only when the drag offset is 0, so no report comes
                // from a frame in the middle of a drag.
                if (iDataimpl != null && month == mSelMonth && tempPosition == 0 && j == mSelDay) {
                    iDataimpl.onDataDescription("无记录", mSelYear + "", mSelMonth + "", "" + j);
                }
                canvas.drawText(str, sX, sY, mPaint);
                return;
            }

            int startX = x * mColumnSize + mColumnSize / 2;
            int startY = y * mRowSize + mRowSize / 2;
            // Each day is set to 10:01:01 local time, later in the day than lastTime's 08:00 or
            // 00:00, so the floor yields whole days counted from the cycle start.
            calendar.set(year, month, j, 10, 1, 1);
            // 与周期起始日相差的天数
            double between_day = Math.floor((calendar.getTimeInMillis() - lastTime) / 8.64E07F);
            // Java's % keeps the sign of the dividend, so adding the cycle length and taking %
            // again also maps days before lastTime into 0..yj_times-1. Example with yj_times 28:
            // -3 gives -3, then 25, then 25; 30 gives 2, then 30, then 2.
            double start_temp = yj_times + between_day % yj_times;
            double cycleDay = start_temp % yj_times;

            String str = j + "";
            float sX = x * mColumnSize + (mColumnSize - mPaint.measureText(str)) / 2;
            float sY = y * mRowSize + mRowSize / 2 - ((mPaint.ascent() + mPaint.descent()) / 2);
            // The branches test cycleDay in order and the first match wins. With yj_times 28 and
            // xjq 5: 0–4 JING, 5–8 green, 9–13 and 15–18 YUN, 14 LUAN, 19–27 green, and any other
            // value green as well.
            if (cycleDay >= 0 && cycleDay < xjq) {
                // Only cells of the selected month are collected, each day once.
                if (month == mSelMonth && (!jingList.contains(j))) {
                    jingList.add(j);
                }
                mPaint.setColor(JING);
                mPaint.setStyle(Paint.Style.STROKE);
                // The JING circle here is an outline; drawRecord fills it.
                canvas.drawCircle(startX, startY, radius, mPaint);

                RectF rectF = new RectF();
                rectF.left = (x + 1) * mColumnSize - bitmapJing.getWidth();
                rectF.top =  mRowSize * y;
                rectF.right = (x + 1) * mColumnSize;
                rectF.bottom = mRowSize * y + bitmapJing.getHeight();
                canvas.drawBitmap(bitmapJing, rectJing, rectF, null);
                mPaint.setStyle(Paint.Style.FILL);
                // In every branch the selected day reports that branch's label, and today's own
                // cell shows 今 instead of its number, in mDayColor when it is also selected. j ==
                // mCurrDay compares day numbers only, so the month and year checks decide whether
                // the cell really is today.
                if(j == mSelDay && j != mCurrDay){
                    if (iDataimpl != null && month == mSelMonth) {
                        iDataimpl.onDataDescription("月经期", mSelYear + "", mSelMonth + "", j + "");
                    }
                } else if (j == mCurrDay && j == mSelDay && mCurrMonth == month && mCurrYear == mSelYear) {
                    mPaint.setColor(mDayColor);
                    sX = (int) (x * mColumnSize + (mColumnSize - mPaint.measureText("今")) / 2);
                    str = "今";
                    if (iDataimpl != null && month == mSelMonth) {
                        iDataimpl.onDataDescription("月经期", mSelYear + "", mSelMonth + "", j + "");
                    }
                } else if(j == mCurrDay && j == mSelDay && month == mSelMonth){
                    if (iDataimpl != null ) {
                        iDataimpl.onDataDescription("月经期", mSelYear + "", mSelMonth + "", j + "");
                    }
                }else if (j == mCurrDay && j != mSelDay && mCurrMonth == month && mCurrYear ==  mSelYear) {
                    sX = (int) (x * mColumnSize + (mColumnSize - mPaint.measureText("今")) / 2);
                    str = "今";
                }

                drawSelectDay(canvas, j, y, x, JING);

                canvas.drawText(str, sX, sY, mPaint);

            } else if (cycleDay >= xjq && cycleDay <= yj_times-20) {
                if (month == mSelMonth && (!anList.contains(j))) {
                    anList.add(j);
                }
                mPaint.setColor(GREEN);
                RectF rectF = new RectF();
                rectF.left = (x + 1) * mColumnSize - bitmapAn.getWidth();
                rectF.top = mRowSize * y;
                rectF.right = (x + 1) * mColumnSize;
                rectF.bottom = mRowSize * y + bitmapAn.getHeight();
                canvas.drawBitmap(bitmapAn, rectAn, rectF, null);
                if (j == mSelDay && j != mCurrDay) {
                    if (iDataimpl != null && month == mSelMonth) {
                        iDataimpl.onDataDescription("安全期", mSelYear + "", mSelMonth + "", j + "");
                    }
                } else if (j == mCurrDay && mCurrDay == mSelDay && mCurrMonth == month && mCurrYear == mSelYear) {
                    mPaint.setColor(mDayColor);
                    sX = (int) (x * mColumnSize + (mColumnSize - mPaint.measureText("今")) / 2);
                    str = "今";
                    if (iDataimpl != null && month == mSelMonth) {
                        iDataimpl.onDataDescription("安全期", mSelYear + "", mSelMonth + "", j + "");
                    }
                } else if (j == mCurrDay && j == mSelDay && month == mSelMonth) {
                    if (iDataimpl != null) {
                        iDataimpl.onDataDescription("安全期", mSelYear + "", mSelMonth + "", j + "");
                    }
                } else if (j == mCurrDay && mCurrDay != mSelDay && mCurrMonth == month && mCurrYear == mSelYear) {
                    sX = (int) (x * mColumnSize + (mColumnSize - mPaint.measureText("今")) / 2);
                    str = "今";
                }
                drawSelectDay(canvas, j, y, x, GREEN);
                canvas.drawText(str, sX, sY, mPaint);

            } else if ((cycleDay >= yj_times-19 && cycleDay < yj_times-14) || (cycleDay > yj_times-14 && cycleDay <= yj_times-10)) {
                if (month == mSelMonth && (!luanList.contains(j))) {
                    luanList.add(j);
                }
                mPaint.setColor(YUN);
                RectF rectF = new RectF();
                rectF.left = (x + 1) * mColumnSize - bitmapYun.getWidth();
                rectF.top = mRowSize * y;
                rectF.right = (x + 1) * mColumnSize;
                rectF.bottom = mRowSize * y + bitmapYun.getHeight();
                canvas.drawBitmap(bitmapYun, rectYun, rectF, null);
                if (j == mSelDay && j != mCurrDay) {
                    if (iDataimpl != null && month == mSelMonth) {
                        iDataimpl.onDataDescription("易孕期", mSelYear + "", mSelMonth + "", j + "");
                    }
                } else if (j == mCurrDay && mCurrDay == mSelDay && mCurrMonth == month && mCurrYear == mSelYear) {
                    mPaint.setColor(mDayColor);
                    sX = (int) (x * mColumnSize + (mColumnSize - mPaint.measureText("今")) / 2);
                    str = "今";
                    if (iDataimpl != null && month == mSelMonth) {
                        iDataimpl.onDataDescription("易孕期", mSelYear + "", mSelMonth + "", j + "");
                    }
                } else if (j == mCurrDay && j == mSelDay && month == mSelMonth) {
                    if (iDataimpl != null) {
                        iDataimpl.onDataDescription("易孕期", mSelYear + "", mSelMonth + "", j + "");
                    }
                } else if (j == mCurrDay && mCurrDay != mSelDay && mCurrMonth == month && mCurrYear == mSelYear) {
                    sX = (int) (x * mColumnSize + (mColumnSize - mPaint.measureText("今")) / 2);
                    str = "今";
                }
                drawSelectDay(canvas, j, y, x, YUN);
                canvas.drawText(str, sX, sY, mPaint);

            } else if (cycleDay == yj_times-14) {
                if (month == mSelMonth && (!luanList.contains(j))) {
                    luanList.add(j);
                }
                mPaint.setColor(LUAN);
                RectF rectF = new RectF();
                rectF.left = (x + 1) * mColumnSize - bitmapLuan.getWidth();
                rectF.top = mRowSize * y;
                rectF.right = (x + 1) * mColumnSize;
                rectF.bottom = mRowSize * y + bitmapLuan.getHeight();
                canvas.drawBitmap(bitmapLuan, rectLuan, rectF, null);
                if (j == mSelDay && j != mCurrDay) {
                    if (iDataimpl != null && month == mSelMonth) {
                        iDataimpl.onDataDescription("排卵日", mSelYear + "", mSelMonth + "", j + "");
                    }
                } else if (j == mCurrDay && mCurrDay == mSelDay && mCurrMonth == month && mCurrYear == mSelYear) {
                    mPaint.setColor(mDayColor);
                    sX = (int) (x * mColumnSize + (mColumnSize - mPaint.measureText("今")) / 2);
                    str = "今";
                    if (iDataimpl != null && month == mSelMonth) {
                        iDataimpl.onDataDescription("排卵日", mSelYear + "", mSelMonth + "", j + "");
                    }
                } else if (j == mCurrDay && j == mSelDay && month == mSelMonth) {
                    if (iDataimpl != null) {
                        iDataimpl.onDataDescription("排卵日", mSelYear + "", mSelMonth + "", j + "");
                    }
                } else if (j == mCurrDay && mCurrDay != mSelDay && mCurrMonth == month && mCurrYear == mSelYear) {
                    sX = (int) (x * mColumnSize + (mColumnSize - mPaint.measureText("今")) / 2);
                    str = "今";
                }
                drawSelectDay(canvas, j, y, x, LUAN);
                canvas.drawText(str, sX, sY, mPaint);
            } else if (cycleDay >= yj_times-9 && cycleDay <= yj_times-1) {
                if (month == mSelMonth && (!anList.contains(j))) {
                    anList.add(j);
                }
                mPaint.setColor(GREEN);
                RectF rectF = new RectF();
                rectF.left = (x + 1) * mColumnSize - bitmapAn.getWidth();
                rectF.top = mRowSize * y;
                rectF.right = (x + 1) * mColumnSize;
                rectF.bottom = mRowSize * y + bitmapAn.getHeight();
                canvas.drawBitmap(bitmapAn, rectAn, rectF, null);
                if (j == mSelDay && j != mCurrDay) {
                    if (iDataimpl != null && month == mSelMonth) {
                        iDataimpl.onDataDescription("安全期", mSelYear + "", mSelMonth + "", j + "");
                    }
                } else if (j == mCurrDay && mCurrDay == mSelDay && mCurrMonth == month && mCurrYear == mSelYear) {
                    mPaint.setColor(mDayColor);
                    sX = (int) (x * mColumnSize + (mColumnSize - mPaint.measureText("今")) / 2);
                    str = "今";
                    if (iDataimpl != null && month == mSelMonth) {
                        iDataimpl.onDataDescription("安全期", mSelYear + "", mSelMonth + "", j + "");
                    }
                } else if (j == mCurrDay && j == mSelDay && month == mSelMonth) {
                    if (iDataimpl != null) {
                        iDataimpl.onDataDescription("安全期", mSelYear + "", mSelMonth + "", j + "");
                    }
                } else if (j == mCurrDay && mCurrDay != mSelDay && mCurrMonth == month && mCurrYear == mSelYear) {
                    sX = (int) (x * mColumnSize + (mColumnSize - mPaint.measureText("今")) / 2);
                    str = "今";
                }
                drawSelectDay(canvas, j, y, x, GREEN);
                canvas.drawText(str, sX, sY, mPaint);
            } else {
                if (month == mSelMonth && (!anList.contains(j))) {
                    anList.add(j);
                }
                mPaint.setColor(GREEN);
                RectF rectF = new RectF();
                rectF.left = (x + 1) * mColumnSize - bitmapAn.getWidth();
                rectF.top =  mRowSize * y;
                rectF.right = (x + 1) * mColumnSize;
                rectF.bottom = mRowSize * y + bitmapAn.getHeight();
                canvas.drawBitmap(bitmapAn, rectAn, rectF, null);
                if (j == mSelDay && j != mCurrDay) {
                    if (iDataimpl != null && month == mSelMonth) {
                        iDataimpl.onDataDescription("安全期", mSelYear + "", mSelMonth + "", j + "");
                    }
                } else if (j == mCurrDay && mCurrDay == mSelDay && mCurrMonth == month && mCurrYear == mSelYear) {
                    mPaint.setColor(mDayColor);
                    sX -= (int) (mPaint.measureText("今") / 2);
                    str = "今";
                    if (iDataimpl != null && month == mSelMonth) {
                        iDataimpl.onDataDescription("安全期", mSelYear + "", mSelMonth + "", j + "");
                    }
                } else if (j == mCurrDay && j == mSelDay && month == mSelMonth) {
                    if (iDataimpl != null) {
                        iDataimpl.onDataDescription("安全期", mSelYear + "", mSelMonth + "", j + "");
                    }
                } else if (j == mCurrDay && mCurrDay != mSelDay && mCurrMonth == month && mCurrYear == mSelYear) {
                    sX = (int) (x * mColumnSize + (mColumnSize - mPaint.measureText("今")) / 2);
                    str = "今";
                }
                drawSelectDay(canvas, j, y, x, GREEN);
                canvas.drawText(str, sX, sY, mPaint);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 绘制今天之前的日期
     * @param year
     * @param month
     * @param y
     * @param x
     * @param j
     * @param canvas
     */
    private void drawRecord(int year, int month, int y, int x, int j, Canvas canvas) {
        // result decides the look: 0 gives a filled JING circle with the number in mDayColor, 15
        // gives LUAN, 11–20 except 15 gives YUN, any other value with absolute value below 100
        // gives green, and anything else gives a gray cell labelled 无记录. Example: 12 is YUN, -5 is
        // green, 150 is gray. Every label passed to iDataimpl here ends in -记录, unlike
        // drawCircle's.
        int result = MonthDateViewHelper.calcuRhythmResult(year, month, j);
        int startX = x * mColumnSize + mColumnSize / 2;
        int startY = y * mRowSize + mRowSize / 2;
        String str = j + "";
        float sX = x * mColumnSize + (mColumnSize - mPaint.measureText(str)) / 2;
        float sY = y * mRowSize + mRowSize / 2 - ((mPaint.ascent() + mPaint.descent()) / 2);
        try {
            if (result == 0) {
                if (month == mSelMonth && (!jingList.contains(j))) {
                    jingList.add(j);
                }
                mPaint.setColor(JING);
                RectF rectF = new RectF();
                rectF.left = (x + 1) * mColumnSize - bitmapJing.getWidth();
                rectF.top = mRowSize * y;
                rectF.right = (x + 1) * mColumnSize;
                rectF.bottom = mRowSize * y + bitmapJing.getHeight();
                canvas.drawBitmap(bitmapJing, rectJing, rectF, null);
                mPaint.setStyle(Paint.Style.FILL);
                // A filled circle, unlike drawCircle's outline.
                canvas.drawCircle(startX, startY, radius, mPaint);
                if (j == mSelDay && j != mCurrDay) {
                    if (iDataimpl != null && month == mSelMonth) {
                        iDataimpl.onDataDescription("月经期-记录", mSelYear + "", mSelMonth + "", j + "");
                    }
                } else if (j == mCurrDay && j == mSelDay && mCurrMonth == month && mCurrYear == mSelYear) {
                    mPaint.setColor(mDayColor);
                    sX = (int) (x * mColumnSize + (mColumnSize - mPaint.measureText("今")) / 2);
                    str = "今";
                    if (iDataimpl != null && month == mSelMonth) {
                        iDataimpl.onDataDescription("月经期-记录", mSelYear + "", mSelMonth + "", j + "");
                    }
                } else if (j == mCurrDay && j == mSelDay && month == mSelMonth) {
                    if (iDataimpl != null) {
                        iDataimpl.onDataDescription("月经期-记录", mSelYear + "", mSelMonth + "", j + "");
                    }
                } else if (j == mCurrDay && mCurrDay != mSelDay && mCurrMonth == month && mCurrYear == mSelYear) {
                    sX = (int) (x * mColumnSize + (mColumnSize - mPaint.measureText("今")) / 2);
                    str = "今";
                }
                drawSelectDay(canvas, j, y, x, JING);
                // The number is drawn in mDayColor on top of the filled circle.
                mPaint.setColor(mDayColor);
                canvas.drawText(str, sX, sY, mPaint);
            } else if (result <= 20 && result >= 11 && result != 15) {
                if (month == mSelMonth && (!luanList.contains(j))) {
                    luanList.add(j);
                }
                mPaint.setColor(YUN);
                RectF rectF = new RectF();
                rectF.left = (x + 1) * mColumnSize - bitmapYun.getWidth();
                rectF.top =  mRowSize * y;
                rectF.right = (x + 1) * mColumnSize;
                rectF.bottom = mRowSize * y + bitmapYun.getHeight();
                canvas.drawBitmap(bitmapYun, rectYun, rectF, null);
                if (j == mSelDay && j != mCurrDay) {
                    if (iDataimpl != null && month == mSelMonth) {
                        iDataimpl.onDataDescription("易孕期-记录", mSelYear + "", mSelMonth + "", j + "");
                    }
                } else if (j == mCurrDay && mCurrDay == mSelDay && mCurrMonth == month && mCurrYear == mSelYear) {
                    mPaint.setColor(mDayColor);
                    sX = (int) (x * mColumnSize + (mColumnSize - mPaint.measureText("今")) / 2);
                    str = "今";
                    if (iDataimpl != null && month == mSelMonth) {
                        iDataimpl.onDataDescription("易孕期-记录", mSelYear + "", mSelMonth + "", j + "");
                    }
                } else if (j == mCurrDay && j == mSelDay && month == mSelMonth) {
                    if (iDataimpl != null) {
                        iDataimpl.onDataDescription("易孕期-记录", mSelYear + "", mSelMonth + "", j + "");
                    }
                } else if (j == mCurrDay && mCurrDay != mSelDay && mCurrMonth == month && mCurrYear == mSelYear) {
                    sX = (int) (x * mColumnSize + (mColumnSize - mPaint.measureText("今")) / 2);
                    str = "今";
                }
                drawSelectDay(canvas, j, y, x, YUN);
                canvas.drawText(str, sX, sY, mPaint);

            } else if (result == 15) {
                if (month == mSelMonth && (!luanList.contains(j))) {
                    luanList.add(j);
                }
                mPaint.setColor(LUAN);
                RectF rectF = new RectF();
                rectF.left = (x + 1) * mColumnSize - bitmapLuan.getWidth();
                rectF.top =  mRowSize * y;
                rectF.right = (x + 1) * mColumnSize;
                rectF.bottom = mRowSize * y + bitmapLuan.getHeight();
                canvas.drawBitmap(bitmapLuan, rectLuan, rectF, null);
                if (j == mSelDay && j != mCurrDay) {
                    if (iDataimpl != null && month == mSelMonth) {
                        iDataimpl.onDataDescription("排卵日-记录", mSelYear + "", mSelMonth + "", j + "");
                    }
                } else if (j == mCurrDay && mCurrDay == mSelDay && mCurrMonth == month && mCurrYear == mSelYear) {
                    mPaint.setColor(mDayColor);
                    sX = (int) (x * mColumnSize + (mColumnSize - mPaint.measureText("今")) / 2);
                    str = "今";
                    if (iDataimpl != null && month == mSelMonth) {
                        iDataimpl.onDataDescription("排卵日-记录", mSelYear + "", mSelMonth + "", j + "");
                    }
                } else if (j == mCurrDay && j == mSelDay && month == mSelMonth) {
                    if (iDataimpl != null) {
                        iDataimpl.onDataDescription("排卵日-记录", mSelYear + "", mSelMonth + "", j + "");
                    }
                } else if (j == mCurrDay && mCurrDay != mSelDay && mCurrMonth == month && mCurrYear == mSelYear) {
                    sX = (int) (x * mColumnSize + (mColumnSize - mPaint.measureText("今")) / 2);
                    str = "今";
                }
                drawSelectDay(canvas, j, y, x, LUAN);
                canvas.drawText(str, sX, sY, mPaint);
            } else if (Math.abs(result) < 100) {
                if (month == mSelMonth && (!anList.contains(j))) {
                    anList.add(j);
                }
                mPaint.setColor(GREEN);
                RectF rectF = new RectF();
                rectF.left = (x + 1) * mColumnSize - bitmapAn.getWidth();
                rectF.top =  mRowSize * y;
                rectF.right = (x + 1) * mColumnSize;
                rectF.bottom = mRowSize * y + bitmapAn.getHeight();
                canvas.drawBitmap(bitmapAn, rectAn, rectF, null);
                if (j == mSelDay && j != mCurrDay) {
                    if (iDataimpl != null && month == mSelMonth) {
                        iDataimpl.onDataDescription("安全期-记录", mSelYear + "", mSelMonth + "", j + "");
                    }
                } else if (j == mCurrDay && mCurrDay == mSelDay && mCurrMonth == month && mCurrYear == mSelYear) {
                    mPaint.setColor(mDayColor);
                    sX = (int) (x * mColumnSize + (mColumnSize - mPaint.measureText("今")) / 2);
                    str = "今";
                    if (iDataimpl != null && month == mSelMonth) {
                        iDataimpl.onDataDescription("安全期-记录", mSelYear + "", mSelMonth + "", j + "");
                    }
                } else if (j == mCurrDay && j == mSelDay && month == mSelMonth) {
                    if (iDataimpl != null) {
                        iDataimpl.onDataDescription("安全期-记录", mSelYear + "", mSelMonth + "", j + "");
                    }
                } else if (j == mCurrDay && mCurrDay != mSelDay && mCurrMonth == month && mCurrYear == mSelYear) {
                    sX = (int) (x * mColumnSize + (mColumnSize - mPaint.measureText("今")) / 2);
                    str = "今";
                }
                drawSelectDay(canvas, j, y, x, GREEN);
                canvas.drawText(str, sX, sY, mPaint);
            } else {
                // Values of 100 or more in either direction get no icon, gray text and the 无记录
                // label.
                mPaint.setColor(Color.GRAY);
                if (j == mSelDay && j != mCurrDay) {
                    if (iDataimpl != null && month == mSelMonth) {
                        iDataimpl.onDataDescription("无记录", mSelYear + "", mSelMonth + "", j + "");
                    }
                } else if (j == mCurrDay && mCurrDay == mSelDay && mCurrMonth == month && mCurrYear == mSelYear) {
                    sX = (int) (x * mColumnSize + (mColumnSize - mPaint.measureText("今")) / 2);
                    str = "今";
                    if (iDataimpl != null && month == mSelMonth) {
                        iDataimpl.onDataDescription("无记录", mSelYear + "", mSelMonth + "", j + "");
                    }
                } else if (j == mCurrDay && j == mSelDay && month == mSelMonth) {
                    if (iDataimpl != null) {
                        iDataimpl.onDataDescription("无记录", mSelYear + "", mSelMonth + "", j + "");
                    }
                } else if (j == mCurrDay && mCurrDay != mSelDay && mCurrMonth == month && mCurrYear == mSelYear) {
                    sX = (int) (x * mColumnSize + (mColumnSize - mPaint.measureText("今")) / 2);
                    str = "今";
                }
                drawSelectDay(canvas, j, y, x, Color.GRAY);
                canvas.drawText(str, sX, sY, mPaint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setiDataimpl(IDateDescriptionimpl iDataimpl) {
        this.iDataimpl = iDataimpl;
    }

    public void setITouch(ITouchListener iTouchListener) {
        this.iTouchListener = iTouchListener;
    }

    public void setRows(int rows) {
        this.NUM_ROWS = rows;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Example for a 1080-pixel width: mColumnSize = (int)(154.29 + 0.5) = 154; radius = 154 * 7 /
     * 27 = 39 in integer arithmetic; selectRadius = 154 / 3 = 51.
     */
    protected void initSize() {
        mColumnSize = (int) ((Float.parseFloat(String.valueOf(getWidth()))) / NUM_COLUMNS + 0.5f);
        mRowSize = getCellHeight();
        radius = mColumnSize * NUM_COLUMNS / 27;
        selectRadius = mColumnSize / 3;  //实心圆
    }

    /**
     * Row height: CommonData's screen width less 20dp, split over seven columns, divided by the
     * screen density and turned back into pixels by DisplayUtil.dip2px. Densities of 3 or more are
     * truncated to whole numbers first, lower ones are used as they are; for example 3.5 becomes 3
     * while 2.75 stays 2.75.
     */
    public int getCellHeight() {
        return DisplayUtil.dip2px((int) ((CommonData.screenWidth - DisplayUtil.dip2px(20)) / NUM_COLUMNS / ((int) CommonData.screenDesiny > 2 ? (int) CommonData.screenDesiny : CommonData.screenDesiny)));
    }

    /**
     * Stores the selection without redrawing; doClickAction, onLeftClick, onRightClick and
     * setTodayToView invalidate after calling it.
     */
    protected void setSelectYearMonth(int mSelectedYear, int mSelectedMonth, int mSelectedDay) {
        mSelYear = mSelectedYear;
        mSelMonth = mSelectedMonth;
        mSelDay = mSelectedDay;
    }

    /**
     * Turns a point in this view's pixels into a grid cell and selects that day of the current
     * month; cells outside the month hold 0 and are ignored. Example with 154-pixel cells: (400,
     * 320) is row 2, column 2. On a real selection the view redraws and DateClick is notified.
     */
    protected void doClickAction(float xLocation, float yLocation) {
        if (mRowSize == 0 || mColumnSize == 0)
            return;
        int row = (int) yLocation / mRowSize;
        int column = (int) xLocation / mColumnSize;
        if (row >= 6 || column >= NUM_COLUMNS)
            return;
        if (daysString[row][column] != 0) {
            setSelectYearMonth(mSelYear, mSelMonth, daysString[row][column]);
            invalidate();
            if (dateClick != null)
                dateClick.onClickOnDate();
        }
    }

    /**
     * Moves the selection one month back with the same wrap and last-day rule onDraw uses for the
     * left neighbour, so the selection matches what was drawn there. The phase lists are cleared
     * first so the next draw refills them for the new month.
     */
    public void onLeftClick() {
        initLists();
        int sy = mSelYear;
        int sm = mSelMonth;
        int sd = mSelDay;
        if (sm == 0) {
            sy = sy - 1;
            sm = 11;
        } else if (DateUtils.getMonthDays(sy, sm) == sd) {
            sm--;
            sd = DateUtils.getMonthDays(sy, sm);
        } else
            sm--;
        setSelectYearMonth(sy, sm, sd);
        invalidate();
    }

    /**
     * Mirror of onLeftClick for the next month, matching onDraw's right neighbour.
     */
    public void onRightClick() {
        initLists();
        int sy = mSelYear;
        int sm = mSelMonth;
        int sd = mSelDay;
        if (sm == 11) {
            sy = sy + 1;
            sm = 0;
        } else if (DateUtils.getMonthDays(sy, sm) == sd) {
            sm++;
            sd = DateUtils.getMonthDays(sy, sm);
        } else
            sm++;
        setSelectYearMonth(sy, sm, sd);
        invalidate();
    }

    /**
     * Anchors lastTime on the newest RhythmRecord by record_time. With no record lastTime keeps
     * its value; a SQLException is printed and the view is not invalidated.
     */
    public void swithRecord() {
        /**
         * 获得数据库中最新的月经记录
         */
        try {
            List<RhythmRecord> singles = CommDao.queryWhere(RhythmRecord.class).orderBy("record_time", false).limit(1).query();
            if (singles != null && singles.size() > 0) {
                lastRecord = singles.get(0);
                // 如果最后一次记录距今超过(yj_times - xjq)天，则以明天作为周期的起始天
                if (System.currentTimeMillis() - lastRecord.record_time >= (yj_times - xjq) * 24L * 60 * 60 * 1000) {
                    // The shared calendar is set to the stored today plus one day and then cleared
                    // to midnight.
                    calendar.set(mCurrYear, mCurrMonth, mCurrDay, 10, 1, 1);
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    lastTime = calendar.getTimeInMillis();
                } else {
                    // Otherwise the start is placed xjq - 1 days before the record. Example: xjq 5
                    // and a record 10 days old give a start 14 days ago; a start later than now is
                    // replaced by tomorrow at 00:00.
                    lastTime = lastRecord.record_time - (xjq-1) * 24L * 60 * 60 * 1000;
                    if (lastTime > System.currentTimeMillis()) {
                        calendar.set(mCurrYear, mCurrMonth, mCurrDay, 10, 1, 1);
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        lastTime = calendar.getTimeInMillis();
                    }
                }
            }
            this.invalidate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns a new record whose time is the first of lastTime, lastTime plus one step, plus two
     * steps and so on that is not before now, with a step of MonthDateViewHelper.DAY_TICKS *
     * yj_times; lastTime 0 returns the record with its default fields. Example: lastTime 30 days
     * ago with a 28-day step gives 26 days ahead. The loop ends only when the step is positive.
     */
    public static RhythmRecord getNextRhythm() {
        RhythmRecord rrd = new RhythmRecord();
        if (MonthDateView.lastTime == 0) {
            return rrd;
        }
        rrd.record_time = MonthDateView.lastTime;
        while (rrd.record_time < System.currentTimeMillis()) {
            rrd.record_time += MonthDateViewHelper.DAY_TICKS * yj_times;
        }
        return rrd;
    }


    /**
     * Takes effect on the next draw; nothing is invalidated here.
     */
    public void setNoRhythmData(boolean data) {
        this.noData = data;
    }

    /**
     * Sets the static cycle length, shared by every instance and by getNextRhythm, and the period
     * length xjq, then anchors lastTime on the given date at 08:00 before swithRecord may replace
     * it. currMonth goes into MM as given, so it must be 1-based, unlike reset, which adds 1 to
     * the 0-based Calendar month. Any exception is printed and skips the rest, including the
     * redraw.
     */
    public void setRhythmData(int yj_times, int xjq, int currYear, int currMonth, int currDay, boolean refresh) {
        MonthDateView.yj_times = yj_times;
        this.xjq = xjq;
        try {
            int month = currMonth;
            int day = currDay;
            String lastTimeStr = currYear + "" + (month < 10 ? "0" + month : month) + "" + (day < 10 ? "0" + day : day) + "";
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            Date d = sdf.parse(lastTimeStr + "080000");
            lastTime = d.getTime();
            swithRecord();
            if (refresh) {
                this.invalidate();
            }
            if (weekDateView != null) {
                this.weekDateView.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 返回选中的安全期
     *
     * @return
     */
    public List<Integer> getAnList() {
        // Live list, cleared by initLists and filled while the selected month is drawn, so it
        // reflects the most recent draw.
        return anList;
    }

    /**
     * 返回选中的月经期
     *
     * @return
     */
    public List<Integer> getJingList() {
        // Same live-list rule as getAnList.
        return jingList;
    }

    /**
     * 返回选中的排卵期
     *
     * @return
     */
    public List<Integer> getLuanList() {
        // Same live-list rule as getAnList; it holds both LUAN and YUN days.
        return luanList;
    }

    public int getmSelYear() {
        return mSelYear;
    }

    public int getmSelMonth() {
        return mSelMonth;
    }

    public int getmSelDay() {
        return mSelDay;
    }

    public void setmDayColor(int mDayColor) {
        this.mDayColor = mDayColor;
    }

    public void setmSelectDayColor(int mSelectDayColor) {
        this.mSelectDayColor = mSelectDayColor;
    }

    public void setmSelectBGColor(int mSelectBGColor) {
        this.mSelectBGColor = mSelectBGColor;
    }

    public void setmCurrentColor(int mCurrentColor) {
        this.mCurrentColor = mCurrentColor;
    }

    public void setmDaySize(int mDaySize) {
        this.mDaySize = mDaySize;
    }

    /**
     * drawMonth rewrites both texts, so the redraw here fills them in.
     */
    public void setTextView(TextView tv_date, TextView tv_week) {
        this.tv_date = tv_date;
        this.tv_week = tv_week;
        this.invalidate();
    }

    /**
     * weekDateView is used without a null check, so setParentScrollView must have run first; only
     * the week strip is invalidated, not this view.
     */
    public void setDaysHasLoveList(List<String> daysHasLoveList) {
        this.daysHasLoveList = daysHasLoveList;
        weekDateView.invalidate();
    }

    /**
     * Unlike setDaysHasLoveList, this works before a week strip is attached.
     */
    public void setDaysHasDiaryList(List<String> daysHasDiaryList) {
        this.daysHasDiaryList = daysHasDiaryList;
        if(weekDateView!=null){
            weekDateView.invalidate();
        }
    }

    public void setmCircleRadius(int mCircleRadius) {
        this.mCircleRadius = mCircleRadius;
    }

    public void setmCircleColor(int mCircleColor) {
        this.mCircleColor = mCircleColor;
    }

    /**
     * Receives the selected day's label with year, 0-based month and day as strings, each time
     * that day is drawn.
     */
    public static interface IDateDescriptionimpl {
        public void onDataDescription(String des, String year, String month, String day);
    }

    /**
     * computeScroll calls changeMonth once per finished settle animation that crossed to another
     * month.
     */
    public static interface ITouchListener {
        /**
         * 参数为1表示移动到下个月,参数为0表示移动到上个月
         * @param i
         */
        public void changeMonth(int i);
    }

    private DateClick dateClick;

    public void setDateClick(DateClick dateClick) {
        this.dateClick = dateClick;
    }

    /**
     * Selects the date reset last stored in the static fields, not a fresh reading of the clock.
     */
    public void setTodayToView() {
        setSelectYearMonth(mCurrYear, mCurrMonth, mCurrDay);
        invalidate();
    }

    /**
     * Notified by doClickAction after a tap selects a day.
     */
    public static interface DateClick {
        public void onClickOnDate();
    }

    /**
     * 判断是否为滚动操作
     *
     * @param ev
     * @return
     */
    protected boolean isXScrolling(MotionEvent ev) {
        // Decides per event whether the gesture is a horizontal drag this view should own, and
        // once it is claimed, moves return true at once. A move counts only after it leaves a 3dp
        // square around the down point; then horizontal travel at least as large as vertical
        // claims the gesture unless it was already judged vertical. Example: 20 pixels across and
        // 5 down claims it; 5 across and 20 down marks it vertical for the rest of the gesture.
        final int action = ev.getAction();
        if (action == MotionEvent.ACTION_MOVE) {
            if (mTouchState != TOUCH_STATE_REST) {
                return true;
            }
        }
        if (mVelocityTracker == null)
            mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(ev);
        final float x = ev.getX();
        final float y = ev.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = x;
                downX = x;
                downY = y;
                // A down during a running settle animation starts out already claimed.
                mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
                childTouchState = TOUCH_STATE_REST;
                break;
            case MotionEvent.ACTION_MOVE:
                int xDiff = (int) Math.abs(downX - x);
                int yDiff = (int) Math.abs(downY - y);
                if (xDiff == 0 && yDiff == 0) {
                    return false;
                }
                if (xDiff < DisplayUtil.dip2px(3) && yDiff < DisplayUtil.dip2px(3))
                {
                    return false;
                }
                if (xDiff >= yDiff && childTouchState != TOUCH_STATE_SCROLLING) {
                    if (mTouchState == TOUCH_STATE_REST)
                        mTouchState = TOUCH_STATE_SCROLLING;
                }
                else
                {
                    if (childTouchState == TOUCH_STATE_REST)
                        childTouchState = TOUCH_STATE_SCROLLING;
                    return false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Up or cancel reports whether the gesture had been claimed and returns the state
                // to rest.
                boolean wasScrolling = mTouchState != TOUCH_STATE_REST;
                mTouchState = TOUCH_STATE_REST;
                return wasScrolling;
        }
        return mTouchState != TOUCH_STATE_REST;
    }


    /**
     * Chooses where the drag settles, in multiples of width, and which month change to report.
     * Velocity is in pixels per second; any non-zero value decides the direction, and a positive
     * one leads to the previous month. With no velocity the offset snaps back unless it passed
     * half a width. Example with width 1080: offset 300 goes to 0 with no change, 600 to 1080 for
     * the previous month, -600 to -1080 for the next month.
     */
    private void scrollToDestination() {
        float velocity = 0;
        if (mVelocityTracker != null) {
            mVelocityTracker.computeCurrentVelocity(1000);
            velocity = (int) mVelocityTracker.getXVelocity();
            if (mVelocityTracker != null) {
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            }
        }
        int destination = 0;
        // Any running animation is stopped before a new one starts from scrollPosition.
        mScroller.abortAnimation();
        // 向右滑动跳到上个月，向左滑动跳到下个月，无速度时按滑动距离是否过半决定
        if (velocity > 0) {
            destination = ((int) scrollPosition / width + 1) * width;
            Goto = GO_PRE_MONTH;
        } else if (velocity < 0) {
            destination = ((int) scrollPosition / width - 1) * width;
            Goto = GO_NEXT_MONTH;
        } else if (scrollPosition > 0) {
            if (Math.abs(scrollPosition % width) < width / 2) {
                destination = ((int) scrollPosition / width) * width;
                Goto = NO_MOVE;
            } else {
                destination = ((int) scrollPosition / width + 1) * width;
                Goto = GO_PRE_MONTH;
            }
        } else {
            if (Math.abs(scrollPosition % width) < width / 2) {
                destination = ((int) scrollPosition / width) * width;
                Goto = NO_MOVE;
            } else {
                destination = ((int) scrollPosition / width - 1) * width;
                Goto = GO_NEXT_MONTH;
            }
        }
        // startScroll's third argument is a distance, not an end point; setFinalX then makes
        // destination the end position.
        mScroller.startScroll((int) scrollPosition, 0, destination, 0, SCROLLTIMER);
        mScroller.setFinalX(destination);
        postInvalidate();
    }


    /**
     * Stores the width used for paging and records how far this view's top sits below the parent's
     * top on screen. heightInWindow only grows, so once the parent has scrolled, the largest
     * offset measured so far is kept.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        width = getWidth();
        super.onLayout(changed, left, top, right, bottom);
        int[] location = new int[2];
        MonthDateView.this.getLocationOnScreen(location);
        int[] location_parent = new int[2];
        if (parentScrollView != null) {
            parentScrollView.getLocationOnScreen(location_parent);
            if (heightInWindow < (location[1] - location_parent[1])) {
                heightInWindow = location[1] - location_parent[1];
            }
        }
    }

    /**
     * Returns false and does nothing; the parent touch listener passes this value back for a
     * release it does not claim.
     */
    public boolean smoothScroll() {
        return false;
    }
}
