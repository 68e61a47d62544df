/*
 * Shows alarm buttons in a horizontal bar of pages holding MAX_ALARM_COUNT items each, lets the
 * user swipe between two pages with a Scroller, and turns a tap on a real alarm into a listener
 * callback. initAlarmBar must run first: it builds the inner content row, measures the button
 * drawables and derives the margin, item and page widths. setAlarmDataList then copies and pads
 * the data, rebuilds the item views through refreshAlarmBar and scrolls back to page zero.
 * switchScreen drags the bar, snaps to a page on release, and hit-tests the press point only when
 * the bar rests on a page.
 */
package com.bradalor.nethdstratus.component;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.bradalor.nethdstratus.R;
import com.bradalor.nethdstratus.global.GlobalApplication;
import com.bradalor.nethdstratus.realplay.TouchLandscapeListener;

import java.util.ArrayList;

public class AlarmScrollBar extends LinearLayout
{
	private LinearLayout mContentLayout;
	// 报警栏宽度
	int mBarWidth;

	private Scroller mScroller;
	private TouchLandscapeListener mTouchLandscapeListener;
	
	// 报警按钮的宽度
	private int mAlarmButtonWidth;
	// 更多按钮的宽度
	private int mMoreButtonWidth;
	// 单个报警项的宽度
	private float mAlarmItemWidth;
	// 报警项的高度
	private int mAlarmItemHeight; 
	
	private ArrayList<BaseItemData> mAlarmDataList = new ArrayList<BaseItemData>();
	/**
	 * Views of real alarms only (index 0 or more); refreshAlarmBar rebuilds it and
	 * calculateButtonClick searches it.
	 */
	private ArrayList<AlarmItemLayout> mVisibleAlarmList = new ArrayList<AlarmScrollBar.AlarmItemLayout>();
	// 页面宽度
	private int mPageWidth;
	// 当前第几页从0开始记数
	private int mCurrentPage = 0;

	private float mMargin;
	private static final int SCROLL_SCREEN_TIME = 200;
	private int mPageIndex = 0;
	private static final int TOUCH_SLOP = 20;
	private float mLastLeftRightX;
	/**
	 * Screen X of the last press; it sets the swipe direction and is the point tested for a tap.
	 */
	private float mRawX;
	private float mUpX;
	private OnAlarmItemClickListener mItemClickListener;
	private boolean mHaveManyPage;
	public static final int MAX_ALARM_COUNT = 4;
	public static final String TAG = "AlarmScrollBar";
	
	public AlarmScrollBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public AlarmScrollBar(Context context)
	{
		super(context);
	}

	/**
	 * Creates mContentLayout and mScroller, so it must run before setAlarmDataList or any touch.
	 * In landscape it casts the bar's own layout params to LinearLayout params, so the bar must
	 * already carry that kind.
	 */
	public void initAlarmBar(boolean isLandscape) 
	{
		
		mContentLayout = new LinearLayout(getContext());
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mContentLayout.setGravity(Gravity.CENTER_VERTICAL);
		this.addView(mContentLayout,params);
		
		Resources r = GlobalApplication.getInstance().getResources();
		mAlarmButtonWidth = r.getDrawable(R.drawable.alarm_open).getIntrinsicWidth();
		mMoreButtonWidth = r.getDrawable(R.drawable.alarm_more).getIntrinsicWidth();
		mAlarmItemHeight = r.getDrawable(R.drawable.alarm_open).getIntrinsicHeight();
		int screenWidth =  GlobalApplication.getInstance().getScreenWidth();
		Rect controlbarPadding = GlobalApplication.getInstance().getControlBarRect();
		Rect skatePadding = GlobalApplication.getInstance().getSkateRect();
		if (isLandscape) {
			mBarWidth = GlobalApplication.getInstance().getResources().getDrawable(R.drawable.landscape_alarmbar).getIntrinsicWidth();
			LayoutParams l = (LayoutParams) getLayoutParams();
			l.width = mBarWidth;
			setLayoutParams(l);
			requestLayout();
		} else {
			mBarWidth = screenWidth - (controlbarPadding.left + controlbarPadding.right + skatePadding.left + skatePadding.right);
		}
		// The numerator is integer math, then divided as float. Example: bar 800, alarm button
		// 150, More button 50 gives (800 - 600 - 100) / 10 = 10, then item width (800 - 2 * 60) /
		// 4 = 170, and page width 170 * 4 + 50 = 730.
		mMargin = (mBarWidth - mAlarmButtonWidth * MAX_ALARM_COUNT - mMoreButtonWidth * 2) / 10.0F;
		mAlarmItemWidth = (mBarWidth - 2 * (mMoreButtonWidth + mMargin)) / MAX_ALARM_COUNT;
		mPageWidth = (int) (mAlarmItemWidth * MAX_ALARM_COUNT + mMoreButtonWidth);
		mScroller = new Scroller(getContext());
	}

	/**
	 * On each frame of a running snap, moves to the scroller's current offset and asks for another
	 * frame until the animation ends.
	 */
	@Override
	public void computeScroll()
	{
		if (mScroller.computeScrollOffset())
		{
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Consuming every event keeps MOVE and UP coming to this view.
		switchScreen(event);
		return true;
	}

	private void switchScreen(MotionEvent event)
	{
		if (mTouchLandscapeListener != null)
		{
			mTouchLandscapeListener.onTouchLandscape();
		}
		float x = event.getX();
		int deltaX;
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			// Stopping a running snap lets a new drag start from the current offset.
			if (!mScroller.isFinished())
			{
				mScroller.abortAnimation();
			}
			mRawX = event.getRawX();
			mLastLeftRightX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// Positive when the finger moves left. mLastLeftRightX updates only on an accepted
			// move, so small moves add up until they reach TOUCH_SLOP.
			deltaX = (int) (mLastLeftRightX - x);
			if (isCanMove(deltaX))
			{
				mLastLeftRightX = x;
				scrollBy(deltaX, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			mUpX = event.getRawX();

			// Only two pages exist: if the bar is off its page, a release left of the press picks
			// page 1 and any other release picks page 0.
			if (mPageWidth > 0)
			{
				if (getScrollX() != (mCurrentPage * mPageWidth))
				{
					if (mUpX < mRawX)
					{
						mCurrentPage = 1;
					}
					else
					{
						mCurrentPage = 0;
					}
				}
				// snapToScreen only starts an animation, so the check below is true only when no
				// snap was needed. Resting at 0 on page 0 tests the tap; after a drag to 300 the
				// bar animates and no click fires.
				snapToScreen(mCurrentPage);
				if (getScrollX() == (mCurrentPage * mPageWidth))
				{
					calculateButtonClick();
				}
			}
			break;
		}
	}

	/**
	 * Compares the press point with each real alarm's window position and width. A listener must
	 * be set through setOnAlarmItemClickListener before this runs.
	 */
	private void calculateButtonClick()
	{
		for (int i = 0; i< mVisibleAlarmList.size(); i++)
		{
			AlarmItemLayout v = mVisibleAlarmList.get(i);
			int[] localtion = new int[2];
			v.getLocationInWindow(localtion);
			if (localtion[0] <= mRawX
					&& mRawX <= localtion[0] + v.getWidth())
			{
				mItemClickListener.onAlarmItemClick(v.getActionImageButton());
			}
		}
	}

	/**
	 * Allows a drag only when there are many pages and the move is at least TOUCH_SLOP. At offset
	 * 0 or below only deltaX of 0 or more passes, and at mPageWidth or above only 0 or less. The
	 * bound is checked before the move, so one large step can pass it until the release snaps
	 * back.
	 */
	private boolean isCanMove(int deltaX)
	{
		return (mHaveManyPage && (Math.abs(deltaX) >= TOUCH_SLOP)
				&& ((getScrollX() > 0) || (deltaX >= 0)) && ((getScrollX() < mPageWidth) || deltaX <= 0));
	}

	/**
	 * Example: offset 500, page 1, page width 730 gives a 230 pixel scroll over SCROLL_SCREEN_TIME
	 * ms.
	 */
	public void snapToScreen(int screenIndex)
	{
		if (getScrollX() != (mPageWidth * screenIndex))
		{
			int delta = mPageWidth * screenIndex - getScrollX();
			mScroller.startScroll(getScrollX(), 0, delta, 0, SCROLL_SCREEN_TIME);
			invalidate();
		}
	}

	/**
	 * Each item is copied, so later changes to the caller's items do not reach the bar.
	 */
	public void setAlarmDataList(ArrayList<AlarmItemData> list) 
	{
		mAlarmDataList.clear();
		for (AlarmItemData d:list)
		{
			AlarmItemData data = new AlarmItemData(d.getItemType(), d.getUserID(), d.getAlarmIndex(), d.isAlarmOpen());
			d.cloneData(data);
			mAlarmDataList.add(data);
		}
		// 用空报警项补齐到整页
		int addEmptyCount = 0;
		// Fewer than 4 alarms pad to 4, 5 to 7 pad to 8, and exactly 4 or 8 and more add none;
		// placeholders carry index -1.
		if (list.size() < MAX_ALARM_COUNT)
		{
			addEmptyCount = MAX_ALARM_COUNT - list.size();
		}
		else if (list.size() > MAX_ALARM_COUNT && list.size() < MAX_ALARM_COUNT *2)
		{
			addEmptyCount = MAX_ALARM_COUNT *2 - list.size();
		}
		for (int i = 0; i < addEmptyCount; i++)
		{
			mAlarmDataList.add(new AlarmItemData(AlarmItemType.ALARM,-1,-1,false));
		}
		// With exactly 4 entries a hidden More goes at the end; with 8 a visible More sits between
		// the pages. Example: 6 alarms give More, A1..A4, More (visible), A5, A6 and two
		// placeholders.
		if(mAlarmDataList.size() == MAX_ALARM_COUNT)
		{
			mAlarmDataList.add(new MoreItemData(AlarmItemType.MORE,false));
		}
		else if (mAlarmDataList.size() == MAX_ALARM_COUNT *2)
		{
			mAlarmDataList.add(MAX_ALARM_COUNT ,new MoreItemData(AlarmItemType.MORE,true));
		}
		mAlarmDataList.add(0,new MoreItemData(AlarmItemType.MORE,false));
		// Swiping is turned on only above MAX_ALARM_COUNT + 2 alarms, and off again otherwise.
		mHaveManyPage = false;
		if (list.size() > MAX_ALARM_COUNT + 2)
		{
			mHaveManyPage = true;
		}
		refreshAlarmBar();
		toPageOne();
	}
	
	/**
	 * Every entry gets a fresh, disabled view. Placeholders and More buttons never enter
	 * mVisibleAlarmList, so they never fire a click.
	 */
	private void refreshAlarmBar()
	{
		mContentLayout.removeAllViews();
		mVisibleAlarmList.clear();
		for (int i = 0; i < mAlarmDataList.size(); i++)
		{
			BaseItemData data = mAlarmDataList.get(i);
			AlarmItemLayout layout = new AlarmItemLayout(getContext());
			layout.initContent(data);
			layout.setEnabled(false);
			LayoutParams p ;
			if (data.getItemType() == AlarmItemType.ALARM)
			{
				p = new LayoutParams((int)mAlarmItemWidth, mAlarmItemHeight);
			}
			else 
			{
				p = new LayoutParams(mMoreButtonWidth, mAlarmItemHeight);
			}
			mContentLayout.addView(layout,p);
			if (data.getItemType() == AlarmItemType.ALARM)
			{
				AlarmItemData AlarmData = (AlarmItemData) data;
				if (AlarmData.getAlarmIndex() >= 0)
				{
					mVisibleAlarmList.add(layout);
				}
			}
		}
		LayoutParams p = (LayoutParams) mContentLayout.getLayoutParams();
		// Every entry, More items included, is counted at the alarm item width, plus two More
		// widths.
		p.width = (int) (mAlarmItemWidth * mAlarmDataList.size() + mMoreButtonWidth * 2);
		p.leftMargin = (int) mMargin;
		mContentLayout.setLayoutParams(p);
	}

	/**
	 * Resets the page counters and animates from the current offset back to 0, even when that
	 * distance is zero.
	 */
	public void toPageOne()
	{
		mPageIndex = 0;
		mCurrentPage = 0;
		mScroller.startScroll(getScrollX(), 0, -getScrollX(), 0, SCROLL_SCREEN_TIME);
		invalidate();
	}
	
	
	public enum AlarmItemType
	{
		ALARM,	
		MORE	
	}
	
	public static class BaseItemData
	{
		private AlarmItemType mType;
		
		public BaseItemData (AlarmItemType t)
		{
			mType = t;
		}
		
		public void setItemType (AlarmItemType t)
		{
			mType = t;
		}
		
		public AlarmItemType getItemType()
		{
			return mType;
		}
		
		/**
		 * Copies only the item type into the target.
		 */
		public void cloneData(BaseItemData data)
		{
			data.setItemType(getItemType());
		}
	}
	
	// 报警项数据
	public static class AlarmItemData extends BaseItemData
	{
		// 报警项对应设备的UserID
		private long mDeviceUserID = -1;
		// 报警项对应的编号
		private int mAlarmIndex = -1;
		// 报警项是否打开
		private boolean mIsAlarmOpen = false;
		
		
		public AlarmItemData(AlarmItemType t)
		{
			super(t);
		}
		
		public AlarmItemData(AlarmItemType t, long deviceUserID, int alarmIndex, boolean isAlarmOpen)
		{
			super(t);
			mDeviceUserID = deviceUserID;
			mAlarmIndex = alarmIndex;
			mIsAlarmOpen = isAlarmOpen;
		}
		
		public void setUserID(long id)
		{
			mDeviceUserID = id;
		}
		
		public long getUserID()
		{
			return mDeviceUserID;
		}
		
		public void setAlarmIndex(int index)
		{
			mAlarmIndex = index;
		}
		
		public int getAlarmIndex()
		{
			return mAlarmIndex;
		}
		
		public void setIsAlarmOpen(boolean is)
		{
			mIsAlarmOpen = is;
		}
		
		public boolean isAlarmOpen()
		{
			return mIsAlarmOpen;
		}
		
		/**
		 * This overloads, not overrides, the base method: it runs only when the argument's static
		 * type is AlarmItemData.
		 */
		public void cloneData(AlarmItemData data)
		{
			super.cloneData(data);
			data.setUserID(getUserID());
			data.setAlarmIndex(getAlarmIndex());
			data.setIsAlarmOpen(isAlarmOpen());
		}
	}
	
	
	
	// 报警项More按钮
	public static class MoreItemData extends BaseItemData
	{
		private boolean mIsVisible = false;
		
		public MoreItemData(AlarmItemType t, boolean visible)
		{
			super(t);
			mIsVisible = visible;
		}
		
		public void setItemVisible(boolean is)
		{
			mIsVisible = is;
		}
		
		public boolean isVisible()
		{
			return mIsVisible;
		}
	}
	
	public static class AlarmImageButton extends ImageButton
	{
		private BaseItemData mItemData;
		public AlarmImageButton(Context context, AttributeSet attrs, int defStyle)
		{
			super(context, attrs, defStyle);
		}
		
		public AlarmImageButton(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}
		
		public AlarmImageButton(Context context)
		{
			super(context);
		}
		
		/**
		 * The selected state follows the open flag. An index below 0 hides the button but keeps
		 * its space; a More button shows only when its flag is set.
		 */
		public void setItemData(BaseItemData itemData)
		{
			if (itemData.getItemType() == AlarmItemType.ALARM)
			{
				AlarmItemData data = (AlarmItemData)itemData;
				setBackgroundResource(R.drawable.alarm_item_selector);
				if (data.isAlarmOpen())
				{
					setSelected(true);
				}
				else 
				{
					setSelected(false);
				}
				if (data.getAlarmIndex() < 0)
				{
					this.setVisibility(View.INVISIBLE);
				}
			}
			else 
			{
				setBackgroundResource(R.drawable.alarm_more);
				LayoutParams layoutParams = (LayoutParams) getLayoutParams();
				MoreItemData data = (MoreItemData) itemData;
				if (data.isVisible())
				{
					this.setVisibility(View.VISIBLE);
				}
				else 
				{
					this.setVisibility(View.INVISIBLE);
				}
			}
			mItemData = itemData;
		}
		
		public BaseItemData getItemData()
		{
			return mItemData;
		}
	}
	
	/**
	 * Vertical container that centers one button. initContent creates a new non-clickable button
	 * on each call, so touches reach the bar's own handler.
	 */
	private class AlarmItemLayout extends LinearLayout
	{
		private AlarmImageButton button;
		public AlarmItemLayout(Context context)
		{
			super(context);
			initLayout();
		}

		public AlarmItemLayout(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			initLayout();
		}
		
		private void initLayout()
		{
			super.setGravity(Gravity.CENTER_HORIZONTAL);
			super.setPadding(0, 0, 0, 0);
			super.setOrientation(VERTICAL);
		}
		
		public void initContent(BaseItemData itemData)
		{
			button = new AlarmImageButton(getContext());
			button.setItemData(itemData);
			button.setClickable(false);
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			super.addView(button, params);
		}
		
		public AlarmImageButton getActionImageButton()
		{
			return button;
		}
	}
	
	/**
	 * Receives the tapped alarm's button; getItemData on it returns that item's data.
	 */
	public static interface OnAlarmItemClickListener
	{
		public void onAlarmItemClick(AlarmImageButton button);
	}
	
	public void setOnAlarmItemClickListener(OnAlarmItemClickListener listener)
	{
		mItemClickListener = listener;
	}
	
	/**
	 * The listener is called at the start of every touch event the bar gets.
	 */
	public void setOnTouchLandscapeListener(TouchLandscapeListener listener)
	{
		mTouchLandscapeListener = listener;
	}
}
