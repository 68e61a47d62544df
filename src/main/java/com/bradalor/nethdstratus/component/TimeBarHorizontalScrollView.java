/*
 * Provides a horizontal time-scale scroll view that reports every change of scroll offset to an
 * optional listener before the base class handles it. Its touch listener returns false, so touches
 * keep their normal scrolling.
 */
package com.bradalor.nethdstratus.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * 时间刻度条
 * 
 */
public class TimeBarHorizontalScrollView extends HorizontalScrollView {

	private TimeScrollBarScrollListener m_oTimeScrollBarScrollListener;

	public TimeBarHorizontalScrollView(Context context) {
		super(context);
		init();
	}

	public TimeBarHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TimeBarHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setTimeScrollBarScrollListener(
			TimeScrollBarScrollListener oTimeScrollBarScrollListener) {
		m_oTimeScrollBarScrollListener = oTimeScrollBarScrollListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// With no listener set, scroll changes go only to the base class.
		if (null != m_oTimeScrollBarScrollListener)
			m_oTimeScrollBarScrollListener.onScrollChange(l, t, oldl, oldt);

		super.onScrollChanged(l, t, oldl, oldt);
	}

	private void init() {
		// Returning false for every action leaves each touch to the scroll view's own handling.
		this.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN
						|| event.getAction() == MotionEvent.ACTION_UP) {

				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

				}
				return false;
			}
		});

	}

	/**
	 * Receives the new and old horizontal and vertical scroll offsets, in the order
	 * onScrollChanged gets them.
	 */
	public interface TimeScrollBarScrollListener {
		public void onScrollChange(int l, int t, int oldl, int oldt);
	}
}
