/*
 * A FrameLayout that stacks three things: a horizontal scroll view holding a wide Scale view, a
 * time label at the top, and a cursor line drawn over its middle. Time maps linearly to scroll
 * offset. Offset 0 puts mDayStart under the cursor, each hour is mHourWidth pixels wide, and the
 * Scale is padded by half the view width at both ends so any time in the span can reach the
 * cursor. setCurrentTime and addFileInfoList move or widen the span. dispatchTouchEvent tracks a
 * drag, and on release it turns the final offset into a time for the callback.
 */
package com.bradalor.nethdstratus.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bradalor.nethdstratus.playback.FileInfo;
import com.bradalor.nethdstratus.realplay.TouchLandscapeListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Time scale of whole days that scrolls under a fixed middle cursor: recorded files are drawn on it,
 * the time under the cursor is shown above it, and a drag picks the time it stops at.
 */
public class TimeBar extends FrameLayout {

    public interface TimePickedCallBack {
        void onTimePickedCallback(Calendar time);
    }

    /**
     * Times are epoch milliseconds. DAY is 86,400,000 ms and is used both for the range check and
     * for counting days.
     */
    private static final long HOUR = 3600 * 1000L;
    private static final long DAY = 24 * HOUR;
    /**
     * At a density of 2 an hour is 120 px wide, so the ten-minute marks fall every 20 px.
     */
    private static final int HOUR_WIDTH_DP = 60;

    private final TimeBarHorizontalScrollView mScrollView;
    private final TextView mTimeText;
    private final float mHourWidth;
    private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private final List<FileInfo> mFileList = new ArrayList<FileInfo>();
    private final Paint mScalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFilePaint = new Paint();
    private final Paint mCursorPaint = new Paint();
    /** Midnight of the first day on the scale, and the number of days. */
    private long mDayStart;
    /**
     * setDays clamps this to at least 1, so the Scale always has at least one day of width.
     */
    private int mDays = 1;
    /**
     * Holds the last time set by setCurrentTime or picked by a drag. scrollToCurrentTime puts this
     * time under the cursor.
     */
    private long mCurrentTime;
    /**
     * Half the bar's width in pixels. It is used both as the Scale's end padding and as the
     * cursor's x. It stays 0 until the first measure.
     */
    private int mHalfWidth;
    private boolean mIsFrozen = false;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL. While it is set, programmatic
     * scrolling is held off so the scale follows the finger.
     */
    private boolean mIsTracking = false;
    /**
     * Holds the scroll offset at touch-down, so a release can tell a drag from a plain tap.
     */
    private int mDownScrollX;
    private TimePickedCallBack mTimePickedCallBack;
    private TouchLandscapeListener mTouchLandscapeListener;

    public TimeBar(Context context) {
        this(context, null);
    }

    public TimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // The width of one hour in pixels, so every time-to-x conversion is in screen pixels.
        mHourWidth = HOUR_WIDTH_DP * density;
        mScalePaint.setColor(Color.WHITE);
        mScalePaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
        mFilePaint.setColor(0xFF3A6EA5);
        mCursorPaint.setColor(Color.YELLOW);
        mCursorPaint.setStrokeWidth(2 * density);
        setWillNotDraw(false);

        // No fling: the time picked is where the finger lets go.
        mScrollView = new TimeBarHorizontalScrollView(context) {
            // If a fling were allowed, the scale would keep moving after ACTION_UP, while the
            // picked time has already been read from the offset at release.
            @Override
            public void fling(int velocityX) {
            }
        };
        mScrollView.setHorizontalScrollBarEnabled(false);
        // The Scale is the scroll view's only child, so getChildAt(0) elsewhere always refers to
        // it.
        mScrollView.addView(new Scale(context), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        mScrollView.setTimeScrollBarScrollListener(new TimeBarHorizontalScrollView.TimeScrollBarScrollListener() {
            @Override
            public void onScrollChange(int l, int t, int oldl, int oldt) {
                // Only drags update the label here. Programmatic scrolls from setCurrentTime set
                // the label themselves through showTime.
                if (mIsTracking) {
                    showTime(timeAt(l));
                }
            }
        });
        addView(mScrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mTimeText = new TextView(context);
        mTimeText.setTextColor(Color.WHITE);
        addView(mTimeText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        // At construction mDayStart is 0 and mDays is 1, so the current time falls outside the
        // range and setDays starts the scale on today.
        setCurrentTime(Calendar.getInstance());
    }

    /** Clears the recorded files. */
    public void reset() {
        mFileList.clear();
        setContentDescription(null);
        mScrollView.getChildAt(0).invalidate();
    }

    /** While frozen the scale cannot be dragged. */
    public void setFrozen(boolean isFrozen) {
        mIsFrozen = isFrozen;
    }

    /** Puts the time under the cursor, unless the user is dragging. */
    public void setCurrentTime(Calendar time) {
        mCurrentTime = time.getTimeInMillis();
        // A time outside [mDayStart, mDayStart + mDays·DAY) replaces the span with only the day
        // that contains it. For example, a two-day span starting Monday, given a Wednesday time,
        // becomes Wednesday alone, and the file span set by addFileInfoList is lost.
        if (mCurrentTime < mDayStart || mCurrentTime >= mDayStart + mDays * DAY) {
            setDays(mCurrentTime, 1);
        }
        // During a drag the time is stored but neither shown nor scrolled to, so the view does not
        // jump under the finger.
        if (!mIsTracking) {
            showTime(mCurrentTime);
            scrollToCurrentTime();
        }
    }

    /** Draws the files and spans the scale over their days. */
    public void addFileInfoList(List<FileInfo> list) {
        // Files accumulate across calls until reset, and the span and description below are
        // recomputed over all of them.
        mFileList.addAll(list);
        long first = Long.MAX_VALUE;
        long last = Long.MIN_VALUE;
        StringBuilder description = new StringBuilder();
        for (FileInfo file : mFileList) {
            first = Math.min(first, file.getStartTime().getTimeInMillis());
            last = Math.max(last, file.getStopTime().getTimeInMillis());
            description.append(description.length() > 0 ? ", " : "")
                    .append(mTimeFormat.format(file.getStartTime().getTime())).append(" - ")
                    .append(mTimeFormat.format(file.getStopTime().getTime()));
        }
        setContentDescription(description);
        if (!mFileList.isEmpty()) {
            // The day count is the ceiling of (last − midnight of first) / DAY. For example, a
            // first start at 22:00 and a last stop at 01:30 the next day give 25.5 h, which
            // becomes 2 days. A last stop exactly at the next midnight gives 1 day. The new span
            // is scrolled to in onLayout after the requested layout.
            setDays(first, (int) ((last - midnight(first) + DAY - 1) / DAY));
        }
        mScrollView.getChildAt(0).invalidate();
    }

    public void setOnTouchLandscapeListener(TouchLandscapeListener listener) {
        mTouchLandscapeListener = listener;
    }

    public void setTimeBarCallback(TimePickedCallBack callBack) {
        mTimePickedCallBack = callBack;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The listener is told about every touch, even when the bar is frozen.
        if (null != mTouchLandscapeListener) {
            mTouchLandscapeListener.onTouchLandscape();
        }
        // A freeze only refuses new gestures. A gesture already tracking still reaches its up or
        // cancel, so mIsTracking is cleared.
        if (mIsFrozen && !mIsTracking) {
            return true;
        }
        int action = ev.getActionMasked();
        if (MotionEvent.ACTION_DOWN == action) {
            mIsTracking = true;
            mDownScrollX = mScrollView.getScrollX();
        }
        // The scroll view performs the scroll. Its onScrollChange updates the label while
        // mIsTracking is set.
        boolean handled = super.dispatchTouchEvent(ev);
        if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action) {
            mIsTracking = false;
            // A tap that does not move the scale leaves mCurrentTime alone and does not call the
            // callback.
            if (mScrollView.getScrollX() != mDownScrollX) {
                mCurrentTime = timeAt(mScrollView.getScrollX());
                if (null != mTimePickedCallBack) {
                    // A fresh Calendar is built for each pick, so the receiver may keep it.
                    Calendar picked = Calendar.getInstance();
                    picked.setTimeInMillis(mCurrentTime);
                    mTimePickedCallBack.onTimePickedCallback(picked);
                }
            }
        }
        return handled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This is set before super.onMeasure, so the Scale's onMeasure, run from it, pads with the
        // new half width.
        mHalfWidth = MeasureSpec.getSize(widthMeasureSpec) / 2;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A layout may change mHalfWidth or the Scale's width, so the offset is recomputed. This
        // is skipped during a drag.
        if (!mIsTracking) {
            scrollToCurrentTime();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The cursor is drawn after the children so it stays over the scrolling scale, at the x
        // that scroll offsets map to.
        canvas.drawLine(getWidth() / 2f, 0, getWidth() / 2f, getHeight(), mCursorPaint);
    }

    private void setDays(long time, int days) {
        mDayStart = midnight(time);
        mDays = Math.max(1, days);
        // The Scale's width depends on mDays, so it must be measured again. The resulting layout
        // also re-scrolls to mCurrentTime.
        mScrollView.getChildAt(0).requestLayout();
    }

    /**
     * Midnight is taken in the device's default time zone.
     */
    private static long midnight(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private long timeAt(int scrollX) {
        // This is the inverse of scrollToCurrentTime. With mHourWidth 120 and scrollX 300:
        // 300·3,600,000/120 = 9,000,000 ms, which is 2.5 h after mDayStart.
        return mDayStart + (long) (scrollX * HOUR / mHourWidth);
    }

    private float xOf(long time) {
        // The x is in Scale coordinates, including the left padding. With mHalfWidth 540 and
        // mHourWidth 120, 2.5 h after mDayStart gives 540 + 300 = 840.
        return mHalfWidth + (time - mDayStart) * mHourWidth / HOUR;
    }

    private void showTime(long time) {
        mTimeText.setText(mTimeFormat.format(time));
    }

    private void scrollToCurrentTime() {
        // The padding is removed so that the time's x lands at the bar's centre, under the cursor.
        mScrollView.scrollTo((int) (xOf(mCurrentTime) - mHalfWidth), 0);
    }

    /** The scale itself: hours and ten-minute marks, and the recorded files. */
    private class Scale extends View {

        Scale(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The width is the days' hours plus half the bar on each side, so both the first and
            // the last instant of the span can scroll under the cursor.
            setMeasuredDimension((int) (mDays * 24 * mHourWidth) + 2 * mHalfWidth,
                    getDefaultSize(0, heightMeasureSpec));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int height = getHeight();
            // File bars fill the lower half, from start x to stop x.
            for (FileInfo file : mFileList) {
                canvas.drawRect(xOf(file.getStartTime().getTimeInMillis()), height / 2f,
                        xOf(file.getStopTime().getTimeInMillis()), height, mFilePaint);
            }
            // There are six marks per hour, counted through mDays·144 inclusive, so one day draws
            // 145 marks and the final midnight gets a mark.
            for (int mark = 0; mark <= mDays * 24 * 6; mark++) {
                float x = mHalfWidth + mark * mHourWidth / 6;
                boolean isHour = 0 == mark % 6;
                // Hour marks are a third of the height and ten-minute marks a sixth.
                canvas.drawLine(x, height, x, height - (isHour ? height / 3f : height / 6f), mScalePaint);
                if (isHour) {
                    // The hour wraps with % 24, so each day's labels restart at 00:00.
                    canvas.drawText(String.format(Locale.US, "%02d:00", mark / 6 % 24), x + 2, height / 2f,
                            mScalePaint);
                }
            }
        }
    }
}
