/*
 * Lays out every child at once, placing each by its index within its page, and hides children that
 * are off the current page rather than moving them. The page size is four in grid mode, but only
 * when there is more than one child, and one otherwise. setSelection recomputes mCurrentPage,
 * mSelectedIndex and visibility together. onTouchEvent tracks one gesture at a time: the down
 * records the window under the finger and arms the long press, and a move past the slop cancels it
 * and marks a swipe. The up then resolves to a drag end, a page turn or a tap.
 */
package com.bradalor.nethdstratus.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.bradalor.nethdstratus.realplay.TouchLandscapeListener;

/**
 * Pages of windows (LiveViewItemContainer children): four to a page in a 2x2 grid, or one large
 * window to a page. A tap selects a window, a double tap switches grid and single window, a
 * horizontal swipe turns the page, a long press lets a window be dragged (to be deleted).
 */
public class LiveViewGroup extends ViewGroup {

    private static final int GRID_COLUMNS = 2;
    private static final int GRID_COUNT = GRID_COLUMNS * GRID_COLUMNS;

    public interface OnCurrentSelectedWindowListener {
        void onCurrentWindow(LiveViewItemContainer src);
    }

    public interface OnViewGroupTouchEventListener {
        void onLongPressedMoveY(LiveViewItemContainer windowContainer);

        void onLongPressEnd();

        void onDoubleClick(int page, int serial, boolean isMultiChannel, boolean isShowProcess);

        void onLongPress(LiveViewItemContainer windowContainer);
    }

    public interface OnPageChangedListener {
        void onPageChanged(int page);
    }

    private OnCurrentSelectedWindowListener mSelectedListener;
    private OnViewGroupTouchEventListener mTouchEventListener;
    private OnPageChangedListener mPageChangedListener;
    private TouchLandscapeListener mTouchLandscapeListener;

    private boolean mIsManyMode = true;
    private boolean mIsTouchEnable = true;
    private int mCurrentPage = 0;
    private int mSelectedIndex = 0;
    private int mLiveWindowWidth = 0;
    private int mLiveWindowHeight = 0;

    private final int mTouchSlop;
    private float mDownX, mDownY;
    private int mDownIndex = -1;
    private boolean mIsMoved;
    private boolean mIsLongPressed;
    private long mLastTapTime;
    private int mLastTapIndex = -1;

    /**
     * Runs after the long-press timeout unless a swipe or release removes it first; it raises the
     * pressed window's Z so it draws above its siblings while dragged.
     */
    private final Runnable mLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            mIsLongPressed = true;
            getChildAt(mDownIndex).setTranslationZ(1);
            if (mTouchEventListener != null) {
                mTouchEventListener.onLongPress((LiveViewItemContainer) getChildAt(mDownIndex));
            }
        }
    };

    public LiveViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnCurrentSelectedWindowListener(OnCurrentSelectedWindowListener l) {
        mSelectedListener = l;
    }

    public void setOnWindowLongClickListener(OnViewGroupTouchEventListener l) {
        mTouchEventListener = l;
    }

    public void setOnPageChangedListener(OnPageChangedListener l) {
        mPageChangedListener = l;
    }

    public void setOnTouchLandscapeListener(TouchLandscapeListener l) {
        mTouchLandscapeListener = l;
    }

    /** Window size used in place of the measured cell size (the playback window). */
    public void setLiveWindowWidth(int width) {
        mLiveWindowWidth = width;
        requestLayout();
    }

    public void setLiveWindowHeight(int height) {
        mLiveWindowHeight = height;
        requestLayout();
    }

    public void setIsTouchEnable(boolean isEnable) {
        mIsTouchEnable = isEnable;
    }

    public boolean isManyMode() {
        return mIsManyMode;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public int getPageCount() {
        // This is ceiling division: 5 children in grid mode give (5+4-1)/4 = 2 pages, and 5
        // children in single mode give 5 pages.
        return (getChildCount() + getPageSize() - 1) / getPageSize();
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    /** Goes to the page and selects its first window, without telling the listeners. */
    public void setCurrentPage(int page) {
        setSelection(page * getPageSize());
    }

    /** Selects a window and shows its page, then tells the listeners. */
    public void selectWindow(int index) {
        // The old page is captured before setSelection changes it, so the page listener fires only
        // when the page actually changes.
        int oldPage = mCurrentPage;
        setSelection(index);
        if (mSelectedListener != null) {
            mSelectedListener.onCurrentWindow((LiveViewItemContainer) getChildAt(index));
        }
        if (oldPage != mCurrentPage && mPageChangedListener != null) {
            mPageChangedListener.onPageChanged(mCurrentPage);
        }
    }

    /** Switches between the grid and one large window, keeping the selected window in view. */
    public void doubleClick(boolean isShowProcess) {
        // The page size changes with the mode, so the page is recomputed from the selected index:
        // index 5 is page 1 in the grid and page 5 on its own.
        mIsManyMode = !mIsManyMode;
        setSelection(mSelectedIndex);
        requestLayout();
        if (mTouchEventListener != null) {
            mTouchEventListener.onDoubleClick(mCurrentPage, mSelectedIndex, mIsManyMode, isShowProcess);
        }
    }

    private int getPageSize() {
        // With a single child the page size is 1 even in grid mode, so that child gets the full
        // size.
        return (mIsManyMode && getChildCount() > 1) ? GRID_COUNT : 1;
    }

    private void setSelection(int index) {
        mSelectedIndex = index;
        // Integer division maps an index to its page: index 6 with page size 4 is page 1.
        mCurrentPage = index / getPageSize();
        for (int i = 0; i < getChildCount(); i++) {
            LiveViewItemContainer c = (LiveViewItemContainer) getChildAt(i);
            // Off-page children are only made INVISIBLE; findWindow scans just the current page's
            // index range, so they are never hit.
            c.setVisibility(i / getPageSize() == mCurrentPage ? View.VISIBLE : View.INVISIBLE);
            c.getWindowLayout().setWindowSelected(i == index);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // When the parent does not fix the height, a set window height becomes the group's own
        // height.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && mLiveWindowHeight > 0) {
            height = mLiveWindowHeight;
        }
        setMeasuredDimension(width, height);
        int columns = getPageSize() == 1 ? 1 : GRID_COLUMNS;
        // Every child gets the same exact size: a 1080 px width in the grid gives 540 px cells
        // unless mLiveWindowWidth is set.
        int cellWidth = mLiveWindowWidth > 0 ? mLiveWindowWidth : width / columns;
        int cellHeight = mLiveWindowHeight > 0 ? mLiveWindowHeight : height / columns;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int columns = getPageSize() == 1 ? 1 : GRID_COLUMNS;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Every page reuses the same cell positions, so children of different pages overlap
            // and only visibility tells them apart. Child 5 in the grid is cell 1, which is column
            // 1, row 0.
            int cell = i % getPageSize();
            int left = (cell % columns) * child.getMeasuredWidth();
            int top = (cell / columns) * child.getMeasuredHeight();
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && mTouchLandscapeListener != null) {
            mTouchLandscapeListener.onTouchLandscape();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mIsTouchEnable) {
            return false;
        }
        // The deltas are computed before the switch, so they mean nothing on ACTION_DOWN; on later
        // actions they are offsets from the down point.
        float dx = event.getX() - mDownX;
        float dy = event.getY() - mDownY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mDownIndex = findWindow(mDownX, mDownY);
                mIsMoved = false;
                mIsLongPressed = false;
                if (mDownIndex >= 0) {
                    postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mIsLongPressed) {
                    View child = getChildAt(mDownIndex);
                    // The translation is the total offset from the down point, not an increment,
                    // so the window follows the finger exactly.
                    child.setTranslationX(dx);
                    child.setTranslationY(dy);
                    if (mTouchEventListener != null) {
                        mTouchEventListener.onLongPressedMoveY((LiveViewItemContainer) child);
                    }
                } else if (Math.hypot(dx, dy) > mTouchSlop) {
                    mIsMoved = true;
                    removeCallbacks(mLongPressRunnable);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(mLongPressRunnable);
                if (mIsLongPressed) {
                    View child = getChildAt(mDownIndex);
                    // The translation and Z are reset so the dragged window returns to its cell
                    // before the listener hears that the drag ended.
                    child.setTranslationX(0);
                    child.setTranslationY(0);
                    child.setTranslationZ(0);
                    if (mTouchEventListener != null) {
                        mTouchEventListener.onLongPressEnd();
                    }
                } else if (mIsMoved) {
                    turnPage(dx);
                } else if (mDownIndex >= 0 && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    tap(mDownIndex, event.getEventTime());
                }
                return true;
            default:
                return true;
        }
    }

    private void turnPage(float dx) {
        // A swipe shorter than a quarter of the width is ignored: on a 1080 px view it must travel
        // at least 270 px.
        if (Math.abs(dx) < getWidth() / 4f) {
            return;
        }
        // Swiping left (negative dx) goes to the next page; swiping past the first or last page
        // does nothing.
        int page = mCurrentPage + (dx < 0 ? 1 : -1);
        if (page >= 0 && page < getPageCount()) {
            selectWindow(page * getPageSize());
        }
    }

    private void tap(int index, long time) {
        // Two ups on the same window within the double-tap timeout make a double tap. The stored
        // index is then cleared, so a third tap starts a new pair.
        boolean isDouble = index == mLastTapIndex && time - mLastTapTime <= ViewConfiguration.getDoubleTapTimeout();
        mLastTapIndex = isDouble ? -1 : index;
        mLastTapTime = time;
        if (isDouble) {
            doubleClick(true);
        } else if (index != mSelectedIndex) {
            selectWindow(index);
        }
    }

    private int findWindow(float x, float y) {
        // Only the current page's index range is scanned, clamped to the child count when the last
        // page is partial.
        for (int i = mCurrentPage * getPageSize(); i < Math.min(getChildCount(), (mCurrentPage + 1) * getPageSize()); i++) {
            View c = getChildAt(i);
            if (x >= c.getLeft() && x < c.getRight() && y >= c.getTop() && y < c.getBottom()) {
                return i;
            }
        }
        return -1;
    }
}
