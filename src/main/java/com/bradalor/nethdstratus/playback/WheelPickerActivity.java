/*
 * Shows a five-wheel date and time picker (year, month, day, hour, minute) as a popup placed just
 * below a rectangle passed in the intent, and reports every change while it stays open. onCreate
 * calls findViews, init, setPickerViews and setListeners in that order, because init reads the
 * incoming time that setPickerViews uses to preselect the wheels. When any wheel stops scrolling,
 * one shared listener moves the day back if the month is too short for it and updates the mYear to
 * mMinute fields. updateDisplay then sends those fields out as the activity result, to
 * TimeBarShowInfo, and to the static PlayBackChannelActivity reference. Back or a tap on the
 * surrounding parent layout closes the popup, and without the from_playbackchannelactivity flag it
 * closes itself after about 600 ms.
 */
package com.bradalor.nethdstratus.playback;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bradalor.nethdstratus.R;
import com.bradalor.nethdstratus.global.GlobalApplication;
import com.bradalor.nethdstratus.playback.widgets.NumericWheelAdapter;
import com.bradalor.nethdstratus.playback.widgets.OnWheelChangedListener;
import com.bradalor.nethdstratus.playback.widgets.OnWheelScrollListener;
import com.bradalor.nethdstratus.playback.widgets.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WheelPickerActivity extends Activity {
	protected static final String IS_START_TIME = "is_start_time";
	protected static final String LOCATION_POSTION = "postion";
	protected static final String PLAYBACK_TIME = "request_time";
	private static final String TAG = "WheelPickerActivity";
	/**
	 * Static reference used by updateDisplay; it must be assigned before any wheel stops
	 * scrolling, or that call throws a NullPointerException.
	 */
	protected static PlayBackChannelActivity mPlayBackChannelActivity;
	/**
	 * Years shown on the year wheel, so a wheel index maps to a year through get(index).
	 */
	private List<Integer> mCurYearList;
	private int mYear = 0;
	/**
	 * Zero-based month, the same as the month wheel index, so 0 is January and 1 is February.
	 */
	private int mMonth = 0;
	private int mDay = 0;
	private int mHour = 0;
	private int mMinute = 0;
	private WheelView mYears;
	private WheelView mMonths;
	private WheelView mDays;
	private WheelView mHours;
	private WheelView mMins;
	/**
	 * Recomputed from the selected year each time scrolling finishes, because isLeapYear writes
	 * this field as well as returning it.
	 */
	private boolean mIsLeapYear;
	private RelativeLayout dateTimeParent;
	private LinearLayout dateTimeContainer;
	private boolean mIsStartTime = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timepicker_layout);

		findViews();
		init();
		setPickerViews();
		setListeners();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handled = true;
			backToMainActivity();
		} else {
			handled = super.onKeyUp(keyCode, event);
		}
		return handled;
	}

	private void findViews() {
		mYears = (WheelView) findViewById(R.id.year_picker_view);
		mMonths = (WheelView) findViewById(R.id.month_picker_view);
		mDays = (WheelView) findViewById(R.id.day_picker_view);
		mHours = (WheelView) findViewById(R.id.hour_picker_view);
		mMins = (WheelView) findViewById(R.id.minute_picker_view);
		dateTimeParent = (RelativeLayout) findViewById(R.id.date_time_parent);
		dateTimeContainer = (LinearLayout) findViewById(R.id.date_time_picker_layout);
	}

	/**
	 * Requires the PLAYBACK_TIME extra to hold at least year, one-based month, day, hour and
	 * minute, and LOCATION_POSTION to hold x, y, width and height. A missing array or a shorter
	 * one throws here.
	 */
	private void init() {
		Intent intent = getIntent();
		mIsStartTime = intent.getBooleanExtra(IS_START_TIME, false);
		int[] dateArray = intent.getIntArrayExtra(PLAYBACK_TIME);
		for (int i = 0; i < dateArray.length; i++) {
			mYear = dateArray[0];
			// The incoming month is one-based and is stored zero-based to match the month wheel
			// index.
			mMonth = dateArray[1] - 1;
			mDay = dateArray[2];
			mHour = dateArray[3];
			mMinute = dateArray[4];
		}

		int x = 0, y = 0, width = 0, height = 0;
		int[] positionArray = intent.getIntArrayExtra(LOCATION_POSTION);
		for (int i = 0; i < positionArray.length; i++) {
			x = positionArray[0];
			y = positionArray[1];
			width = positionArray[2];
			height = positionArray[3];
		}
		// Puts the wheels directly under the anchor rectangle, with the same left edge and width;
		// only on non-tablets is the status bar height taken off the top margin.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dateTimeContainer
				.getLayoutParams();
		params.leftMargin = x;
		if (GlobalApplication.getInstance().isTablet()) {
			params.topMargin = y + height;
		} else {
			params.topMargin = y + height
					- GlobalApplication.getInstance().getStatusBarHeight();
		}
		params.width = width;
		dateTimeContainer.setLayoutParams(params);

		boolean isFromMain = intent.getBooleanExtra(
				"from_playbackchannelactivity", false);
		Log.i(TAG, "WheelPickerActivity isFromMain : " + isFromMain);
		// When the flag is absent or false, timeAsynTask finishes this activity about 600 ms after
		// it starts.
		if (!isFromMain) {
			new timeAsynTask().execute(null, null, null);
		}
		// Clears the flag on this activity's own intent, so later reads of getIntent see false.
		intent.putExtra("from_playbackchannelactivity", false);

	}

	private void setPickerViews() {
		Calendar c = Calendar.getInstance();
		int curYear = c.get(Calendar.YEAR);

		mIsLeapYear = isLeapYear(curYear);

		// Covers 100 years, from the current year Y minus 49 to Y plus 50 inclusive, which matches
		// the 100-step search loop below.
		int startYear = curYear - 49;
		int stopYear = startYear + 99;
		mCurYearList = new ArrayList<Integer>();
		for (int i = startYear; i < stopYear + 1; i++) {
			mCurYearList.add(i);
		}
		mYears.setAdapter(new NumericWheelAdapter(mCurYearList));
		mMonths.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));
		mMonths.setCyclic(true);
		// The day wheel always lists 1 to 31, so index i means day i+1; days past the end of the
		// month are handled in the scroll listener.
		mDays.setAdapter(new NumericWheelAdapter(1, 31, "%02d"));
		mDays.setCyclic(true);
		mHours.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));
		mHours.setCyclic(true);
		mMins.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		mMins.setCyclic(true);

		// If mYear lies outside the 100-year range, no year index is set and the wheel keeps its
		// default item.
		for (int i = 0; i < 100; i++) {
			if (mCurYearList.get(i) == mYear) {
				mYears.setCurrentItem(i);
				break;
			}
		}
		mMonths.setCurrentItem(mMonth);
		// mDay is one-based, so day 1 is wheel index 0.
		mDays.setCurrentItem(mDay - 1);
		mHours.setCurrentItem(mHour);
		mMins.setCurrentItem(mMinute);
	}

	private void setListeners() {
		// A tap on the surrounding parent layout dismisses the picker, the same as Back.
		dateTimeParent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				backToMainActivity();
			}
		});

		OnWheelChangedListener listener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
			}
		};

		mYears.addChangingListener(listener);
		mMonths.addChangingListener(listener);
		mDays.addChangingListener(listener);
		mHours.addChangingListener(listener);
		mMins.addChangingListener(listener);

		OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
			}

			// The leap-year flag is refreshed first because the February checks in the month and
			// day branches below read it.
			public void onScrollingFinished(WheelView wheel) {
				mIsLeapYear = isLeapYear(mCurYearList.get(mYears
						.getCurrentItem()));
				if (wheel.equals(mYears)) {
					// A non-leap year with February (month index 1) and day index 28 (the 29th)
					// moves the day back to index 27, the 28th.
					if (1 == mMonths.getCurrentItem()
							&& (28 == mDays.getCurrentItem())
							&& (!mIsLeapYear)) {
						mDays.setCurrentItem(27, true);
						mDay = mDays.getCurrentItem() - 1 + 1;
					}
					mYear = mCurYearList.get(mYears.getCurrentItem());
				} else if (wheel.equals(mMonths)) {
					switch (mMonths.getCurrentItem()) {
					// February: day indexes 28, 29 and 30 (the 29th to 31st) are moved back to
					// index 28 in a leap year and to index 27 otherwise, except that index 28 is
					// kept in a leap year.
					case 1:
						if (30 == mDays.getCurrentItem()) {
							if (mIsLeapYear) {
								mDays.setCurrentItem(28, true);
								mDay = mDays.getCurrentItem() - 2 + 1;
							} else {
								mDays.setCurrentItem(27, true);
								mDay = mDays.getCurrentItem() - 3 + 1;
							}
						} else if (29 == mDays.getCurrentItem()) {
							if (mIsLeapYear) {
								mDays.setCurrentItem(28, true);
								mDay = mDays.getCurrentItem() - 1 + 1;
							} else {
								mDays.setCurrentItem(27, true);
								mDay = mDays.getCurrentItem() - 2 + 1;
							}
						} else if (28 == mDays.getCurrentItem()) {
							if (mIsLeapYear) {
								mDay = mDays.getCurrentItem() + 1;
							} else {
								mDays.setCurrentItem(27, true);
								mDay = mDays.getCurrentItem() - 1 + 1;
							}
						}
						break;
					// April, June, September and November have 30 days, so day index 30 (the 31st)
					// moves back to index 29.
					case 3:
					case 5:
					case 8:
					case 10:
						if (30 == mDays.getCurrentItem()) {
							mDays.setCurrentItem(29, true);
							mDay = mDays.getCurrentItem() - 1 + 1;
						}
						break;
					default:
						break;
					}
					// The month is stored after any change to the day, so the day fix-ups above
					// use the newly chosen month index.
					mMonth = mMonths.getCurrentItem();
				} else if (wheel.equals(mDays)) {
					// Applies the same month-length limits as the month branch, but when the day
					// wheel is the one that moved; days up to the 28th (index 27 or lower) are
					// always valid.
					if (30 == mDays.getCurrentItem()) {
						if (1 == mMonths.getCurrentItem()) {
							if (mIsLeapYear) {
								mDays.setCurrentItem(28, true);
								mDay = mDays.getCurrentItem() - 2 + 1;
							} else {
								mDays.setCurrentItem(27, true);
								mDay = mDays.getCurrentItem() - 3 + 1;
							}
						} else if (3 == mMonths.getCurrentItem()
								|| 5 == mMonths.getCurrentItem()
								|| 8 == mMonths.getCurrentItem()
								|| 10 == mMonths.getCurrentItem()) {
							mDays.setCurrentItem(29, true);
							mDay = mDays.getCurrentItem() - 1 + 1;
						} else {
							mDay = mDays.getCurrentItem() + 1;
						}
					} else if (29 == mDays.getCurrentItem()) {
						if (1 == mMonths.getCurrentItem()) {
							if (mIsLeapYear) {
								mDays.setCurrentItem(28, true);
								mDay = mDays.getCurrentItem() - 1 + 1;
							} else {
								mDays.setCurrentItem(27, true);
								mDay = mDays.getCurrentItem() - 2 + 1;
							}
						} else {
							mDay = mDays.getCurrentItem() + 1;
						}
					} else if (28 == mDays.getCurrentItem()) {
						if (1 == mMonths.getCurrentItem()) {
							if (mIsLeapYear) {
								mDay = mDays.getCurrentItem() + 1;
							} else {
								mDays.setCurrentItem(27, true);
								mDay = mDays.getCurrentItem() - 1 + 1;
							}
						} else {
							mDay = mDays.getCurrentItem() + 1;
						}
					} else {
						mDay = mDays.getCurrentItem() + 1;
					}
				} else if (wheel.equals(mHours)) {
					mHour = mHours.getCurrentItem();
				} else if (wheel.equals(mMins)) {
					mMinute = mMins.getCurrentItem();
				}
				// Runs after every wheel, hour and minute included, so each finished scroll is
				// reported at once.
				updateDisplay();
			}
		};

		mYears.addScrollingListener(scrollListener);
		mMonths.addScrollingListener(scrollListener);
		mDays.addScrollingListener(scrollListener);
		mHours.addScrollingListener(scrollListener);
		mMins.addScrollingListener(scrollListener);
	}

	/**
	 * Gregorian rule: divisible by 400, or by 4 but not by 100. For example 1900 is not a leap
	 * year and 2000 is.
	 */
	private boolean isLeapYear(int year) {
		if ((year % 400 == 0) || ((year % 4 == 0) && (year % 100 != 0))) {
			mIsLeapYear = true;
		} else {
			mIsLeapYear = false;
		}
		return mIsLeapYear;
	}

	private void backToMainActivity() {
		finish();
	}

	private void updateDisplay() {
		// The month goes out as the zero-based wheel index and the day as one-based.
		int[] dateArray = { mYear, mMonth, mDay, mHour, mMinute };

		Intent intent = new Intent();
		intent.putExtra(IS_START_TIME, mIsStartTime);
		intent.putExtra(PLAYBACK_TIME, dateArray);
		// The result code is 1, and it is replaced on each update, so the caller gets the last
		// selection when the picker finishes.
		setResult(1, intent);

		// The IS_START_TIME flag from the launching intent decides whether the start or the stop
		// search calendar is updated.
		if (mIsStartTime) {
			TimeBarShowInfo.upDateDefaultSearchStartCalendar(dateArray);
		} else {
			TimeBarShowInfo.upDateDefaultSearchStopCalendar(dateArray);
		}

		mPlayBackChannelActivity.updateDisplay();
	}

	/**
	 * Untyped AsyncTask that sleeps on a worker thread and then calls finish on the UI thread in
	 * onPostExecute.
	 */
	private class timeAsynTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... arg0) {
			try {
				Thread.sleep(600);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			finish();
		}
	}
}
