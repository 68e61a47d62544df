/*
 * Draws a vertical wheel of adapter strings and turns drags and flings into a pixel offset, which
 * doScroll folds into whole-item changes of the current item. Touch moves call doScroll directly.
 * On release, or on an animated setCurrentItem, scroll() starts a Scroller, and the mAnimation
 * runnable steps it on the main-looper Handler until it finishes. The mIsScrolling flag keeps one
 * started notice paired with one finished notice, even when a new touch interrupts an animation.
 * onDraw paints seven rows around the current item, shifted by the offset, over a highlighted
 * center band.
 */
package com.bradalor.nethdstratus.playback.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of adapter items: dragged or flung, it settles on an item and then reports
 * onScrollingFinished. An animated setCurrentItem moves the current item only while it scrolls.
 */
public class WheelView extends View {

    private static final int VISIBLE_ITEMS = 5;
    private static final int ITEM_HEIGHT_DP = 36;
    private static final int TEXT_SIZE_SP = 20;
    /**
     * Length in milliseconds of every settle or animated scroll given to Scroller.startScroll.
     */
    private static final int SCROLL_DURATION = 300;
    /**
     * Delay between animation steps, so roughly one step per display frame.
     */
    private static final int FRAME_MS = 16;

    private WheelAdapter mAdapter;
    private boolean mIsCyclic = false;
    private int mCurrentItem = 0;
    /** How far the items are moved down from their rest place, in pixels. */
    private int mScrollingOffset = 0;
    private boolean mIsScrolling = false;
    /**
     * Y of the last touch already applied; it advances only by the whole pixels passed to
     * doScroll, so fractions of a pixel carry over to the next move.
     */
    private float mLastTouchY;
    private VelocityTracker mVelocityTracker;
    private final Scroller mScroller;
    /**
     * Scroller Y already applied; each animation step passes only the difference to doScroll.
     */
    private int mLastScrollY;
    private final int mItemHeight;
    private final int mMinFlingVelocity;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCenterPaint = new Paint();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
    private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();

    private final Runnable mAnimation = new Runnable() {
        @Override
        public void run() {
            // Advances the scroller to the current time so getCurrY returns the interpolated
            // position for this step.
            mScroller.computeScrollOffset();
            int y = mScroller.getCurrY();
            doScroll(y - mLastScrollY);
            mLastScrollY = y;
            if (mScroller.isFinished()) {
                // Clears any offset left at the end so the current item rests exactly on the
                // center band before listeners hear that scrolling finished.
                mScrollingOffset = 0;
                invalidate();
                finishScrolling();
            } else {
                mHandler.postDelayed(this, FRAME_MS);
            }
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // Pixel height of one row, e.g. 36 dp at density 2 gives 72 px; all offsets and distances
        // are multiples or fractions of this.
        mItemHeight = (int) (ITEM_HEIGHT_DP * density);
        mMinFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
        mScroller = new Scroller(context);
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // scaledDensity also follows the user's font-size setting, so text size can change
        // independently of the row height.
        mTextPaint.setTextSize(TEXT_SIZE_SP * context.getResources().getDisplayMetrics().scaledDensity);
        mCenterPaint.setColor(0x403A6EA5);
    }

    public void setAdapter(WheelAdapter adapter) {
        mAdapter = adapter;
        // Resets to item 0 without calling the changing listeners.
        mCurrentItem = 0;
        mScrollingOffset = 0;
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean isCyclic) {
        mIsCyclic = isCyclic;
        invalidate();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    public void setCurrentItem(int index, boolean animated) {
        if (null == mAdapter || 0 == mAdapter.getItemsCount()) {
            return;
        }
        int count = mAdapter.getItemsCount();
        if (index < 0 || index >= count) {
            if (!mIsCyclic) {
                return;
            }
            // Wraps an out-of-range index on a cyclic wheel; Java's % keeps the dividend's sign,
            // so index -1 with 10 items gives (-1 + 10) % 10 = 9.
            index = (index % count + count) % count;
        }
        if (index == mCurrentItem) {
            return;
        }
        if (animated) {
            // A positive count scrolls the items down toward lower indexes, because doScroll
            // computes the position as current minus offset / height; current 2 and target 5 give
            // -3.
            int items = mCurrentItem - index;
            // On a cyclic wheel takes the shorter way round: with 10 items, current 1 and target 9
            // give -8, which becomes +2, passing through item 0.
            if (mIsCyclic && Math.abs(items) > count / 2) {
                items += items > 0 ? -count : count;
            }
            startScrolling();
            // Subtracts the offset already showing so that the total offset lands on exactly items
            // whole rows.
            scroll(items * mItemHeight - mScrollingOffset);
        } else {
            changeCurrentItem(index);
            invalidate();
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        mScrollingListeners.add(listener);
    }

    private void changeCurrentItem(int index) {
        int old = mCurrentItem;
        mCurrentItem = index;
        for (OnWheelChangedListener l : mChangingListeners) {
            l.onChanged(this, old, index);
        }
    }

    /** Moves the items by delta pixels, passing whole items on to the current item. */
    private void doScroll(int delta) {
        // Callers make sure an adapter with items exists; with a count of zero the cyclic modulo
        // would throw.
        int count = mAdapter.getItemsCount();
        mScrollingOffset += delta;
        // Integer division truncates toward zero: with 72 px rows, an offset of 100 moves one item
        // and keeps 28, and an offset of -100 moves one item the other way and keeps -28.
        int items = mScrollingOffset / mItemHeight;
        int pos = mCurrentItem - items;
        if (mIsCyclic) {
            pos = (pos % count + count) % count;
        } else if (pos < 0 || pos >= count) {
            // Clamps to the first or last item and recounts the items actually moved, so the
            // offset gives up only those rows.
            pos = pos < 0 ? 0 : count - 1;
            items = mCurrentItem - pos;
        }
        mScrollingOffset -= items * mItemHeight;
        // a non-cyclic wheel stops at its first and last item
        if (!mIsCyclic && ((0 == pos && mScrollingOffset > 0) || (count - 1 == pos && mScrollingOffset < 0))) {
            mScrollingOffset = 0;
        }
        // The listeners hear only real changes of the current item.
        if (pos != mCurrentItem) {
            changeCurrentItem(pos);
        }
        invalidate();
    }

    /** Animates the items by distance pixels, then reports the end of the scroll. */
    private void scroll(int distance) {
        // Drops a pending step and stops the old scroll so that only one runnable ever drives the
        // scroller.
        mHandler.removeCallbacks(mAnimation);
        mScroller.forceFinished(true);
        mLastScrollY = 0;
        // Runs from y 0 to distance; mLastScrollY was reset to 0 to match this start.
        mScroller.startScroll(0, 0, 0, distance, SCROLL_DURATION);
        mHandler.post(mAnimation);
    }

    private void startScrolling() {
        // ACTION_DOWN can interrupt an animation without finishing it, so the flag is still true
        // and no second started notice goes out.
        if (!mIsScrolling) {
            mIsScrolling = true;
            for (OnWheelScrollListener l : mScrollingListeners) {
                l.onScrollingStarted(this);
            }
        }
    }

    private void finishScrolling() {
        if (mIsScrolling) {
            mIsScrolling = false;
            for (OnWheelScrollListener l : mScrollingListeners) {
                l.onScrollingFinished(this);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes the event even with nothing to show, so the gesture stays with this view.
        if (null == mAdapter || 0 == mAdapter.getItemsCount()) {
            return true;
        }
        if (null == mVelocityTracker) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a running animation where it is; the drag continues from the current
                // offset.
                mHandler.removeCallbacks(mAnimation);
                mScroller.forceFinished(true);
                mLastTouchY = event.getY();
                // Keeps a scrolling parent from taking the vertical drag away from the wheel.
                getParent().requestDisallowInterceptTouchEvent(true);
                startScrolling();
                break;
            case MotionEvent.ACTION_MOVE: {
                int delta = (int) (event.getY() - mLastTouchY);
                if (0 != delta) {
                    doScroll(delta);
                    mLastTouchY += delta;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Units of 1000 give the velocity in pixels per second.
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocity = mVelocityTracker.getYVelocity();
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                int distance = mScrollingOffset;
                if (Math.abs(velocity) > mMinFlingVelocity) {
                    // A fling adds a quarter of its velocity as distance, e.g. 2000 px/s adds 500
                    // px.
                    distance += (int) (velocity / 4);
                }
                // Rounds to the nearest whole row: an offset of 40 with 72 px rows gives
                // round(0.56) = 1, so the target is 72 and scroll moves the remaining 32 px.
                distance = Math.round((float) distance / mItemHeight) * mItemHeight;
                scroll(distance - mScrollingOffset);
                break;
            }
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is the width of "0" times the longest item length plus two; without an adapter,
        // two characters are assumed.
        int length = null == mAdapter ? 2 : mAdapter.getMaximumLength();
        int width = (int) (mTextPaint.measureText("0") * (length + 2));
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(VISIBLE_ITEMS * mItemHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int center = getHeight() / 2;
        // The center band is drawn even when there is nothing to list.
        canvas.drawRect(0, center - mItemHeight / 2, getWidth(), center + mItemHeight / 2, mCenterPaint);
        if (null == mAdapter || 0 == mAdapter.getItemsCount()) {
            return;
        }
        int count = mAdapter.getItemsCount();
        // Ascent is negative and descent positive, so half their sum is the offset from the
        // baseline to the text's middle; subtracting it centers the text on each row.
        float textOffset = (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        // With 5 visible items this runs from -3 to 3, one row beyond each edge, so rows sliding
        // in with the offset are already drawn.
        for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
            int index = mCurrentItem + i;
            if (mIsCyclic) {
                index = (index % count + count) % count;
            } else if (index < 0 || index >= count) {
                // A non-cyclic wheel leaves the rows past its ends blank.
                continue;
            }
            String text = mAdapter.getItem(index);
            if (null != text) {
                canvas.drawText(text, getWidth() / 2f, center + i * mItemHeight + mScrollingOffset - textOffset,
                        mTextPaint);
            }
        }
    }
}
