/*
 * Drives the alarm-output panel of the live view. It binds the portrait and landscape alarm scroll
 * bars from the activity layout, switches a device alarm output through HCNetSDK when an alarm
 * item is tapped, and shows or hides the panel for the current orientation. The list last passed
 * to either data setter is kept in mAlarmData and reapplied to the visible bar whenever the panel
 * is shown. mIsAlarmOpen only records the flag that openAlarm and closeAlarm set, and
 * getDeviceAlarmInfo copies up to eight output states from the device into its DeviceInfo.
 */
package com.bradalor.nethdstratus.realplay;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.hikvision.netsdk.HCNetSDK;
import com.hikvision.netsdk.NET_DVR_ALARMOUTSTATUS_V30;
import com.bradalor.nethdstratus.R;
import com.bradalor.nethdstratus.component.AlarmScrollBar;
import com.bradalor.nethdstratus.component.LandscapeToolbar;
import com.bradalor.nethdstratus.devicemanager.DeviceInfo;
import com.bradalor.nethdstratus.global.GlobalApplication;

import java.util.ArrayList;

public class AlarmManager {
	private static String TAG = AlarmManager.class.getSimpleName();
	private RealPlayActivity mActivity;
	
	private LinearLayout mPortraitAlarmFrame;
	private AlarmScrollBar mPortraitAlarmScrollBar;
	
	private RelativeLayout mLandscapeAlarmFrame;
	private AlarmScrollBar mLandscapeAlarmScrollBar;
	private LandscapeToolbar mLandControlbar;
	
    /**
     * Shared by both orientations and null until a setter runs; while it is null, showAlarmFrame
     * does not make the landscape frame visible.
     */
    ArrayList<AlarmScrollBar.AlarmItemData> mAlarmData;
	
	private HCNetSDK mNetSDK;
	private boolean mIsAlarmOpen;
	private Handler mHandler;
	
	public AlarmManager(RealPlayActivity activity) {
		mActivity = activity;
		mHandler = mActivity.getLiveHandler();
		mNetSDK = HCNetSDK.getInstance();
		// findViews must run before setListener, which registers on the scroll bars that findViews
		// looks up.
		findViews(activity);
		setListener();
	}
	
	private void findViews(Activity parentActivity) {
		mPortraitAlarmFrame = (LinearLayout) parentActivity.findViewById(R.id.alarm_frame);
		mPortraitAlarmScrollBar = (AlarmScrollBar) parentActivity.findViewById(R.id.alarm_scrollbar);
		mPortraitAlarmScrollBar.initAlarmBar(false);
		
		mLandscapeAlarmFrame = (RelativeLayout) parentActivity.findViewById(R.id.landscape_alarm_frame);
		mLandscapeAlarmScrollBar = (AlarmScrollBar) parentActivity.findViewById(R.id.landscape_alarm_bar);
		mLandscapeAlarmScrollBar.initAlarmBar(true);
		mLandControlbar = (LandscapeToolbar) parentActivity.findViewById(R.id.landscape_liveview_control_frame);
	}
	
	private void setListener() {
		// One listener serves both bars, so a tap in either orientation goes through
		// setAlarmAction.
		AlarmScrollBar.OnAlarmItemClickListener alarmListener = new AlarmScrollBar.OnAlarmItemClickListener() {
			@Override
			public void onAlarmItemClick(AlarmScrollBar.AlarmImageButton alarmItem) {
				setAlarmAction(alarmItem);
			}
		};
		
		mPortraitAlarmScrollBar.setOnAlarmItemClickListener(alarmListener);
		mLandscapeAlarmScrollBar.setOnAlarmItemClickListener(alarmListener);
	}
	
	private void setAlarmAction(AlarmScrollBar.AlarmImageButton alarmItem) {
		// Only ALARM items switch an output; items of other types are ignored.
		if (alarmItem.getItemData().getItemType() == AlarmScrollBar.AlarmItemType.ALARM) {
			boolean bSucc = false;
			AlarmScrollBar.AlarmItemData alarmData = (AlarmScrollBar.AlarmItemData)alarmItem.getItemData();
			
			// 0: close the alarm output, 1: open it
			bSucc = mNetSDK.NET_DVR_SetAlarmOut((int)alarmData.getUserID(), 
					alarmData.getAlarmIndex(), 
					(alarmData.isAlarmOpen()) ? 0 : 1);
			
			// The stored open flag flips only when the device call succeeds. Either way the button
			// is reselected from the stored flag, so a failed call leaves it showing the previous
			// state.
			if (bSucc) {
				if (alarmData.isAlarmOpen()) {
					alarmData.setIsAlarmOpen(false);
				} else {
					alarmData.setIsAlarmOpen(true);
				}
			}
			alarmItem.setSelected(alarmData.isAlarmOpen());
		}
	}
	
	public void setDataPortraitAlarm(ArrayList<AlarmScrollBar.AlarmItemData> alarmData) {
		mAlarmData = alarmData;
		mPortraitAlarmScrollBar.setAlarmDataList(alarmData);
	}
	
	public void setDataLandscapeAlarm(ArrayList<AlarmScrollBar.AlarmItemData> alarmData) {
		mAlarmData = alarmData;
		mLandscapeAlarmScrollBar.setAlarmDataList(alarmData);
	}
	
	public void closeAlarm() {
		setAlarmOpen(false);
		hideAlarmFrame();
	}
	
	/**
	 * In landscape only the landscape frame is hidden and the toolbar alarm button is deselected;
	 * in portrait both frames are hidden.
	 */
	public void hideAlarmFrame() {
		if (GlobalApplication.getInstance().isLandScape()) {
			mLandscapeAlarmFrame.setVisibility(View.GONE);
			mLandControlbar.getAlarmButton().setSelected(false);
		} else {
			mLandscapeAlarmFrame.setVisibility(View.GONE);
			mPortraitAlarmFrame.setVisibility(View.GONE);
		}
	}
	
	public void openAlarm() {
		setAlarmOpen(true);
		showAlarmFrame();
	}
	
	public void showAlarmFrame() {
		// In landscape the control bar is shown and its alarm button selected even with no data,
		// but the frame itself appears only once mAlarmData is set.
		if (GlobalApplication.getInstance().isLandScape()) {
			mLandControlbar.showControlbar();
			mLandControlbar.getAlarmButton().setSelected(true);
			if (mAlarmData != null) {
				mLandscapeAlarmFrame.setVisibility(View.VISIBLE);
				mLandscapeAlarmScrollBar.setAlarmDataList(mAlarmData);
			}
		} else {
			mPortraitAlarmFrame.setVisibility(View.VISIBLE);
			mLandscapeAlarmFrame.setVisibility(View.GONE);
			if (mAlarmData != null) {
				mPortraitAlarmScrollBar.setAlarmDataList(mAlarmData);
			}
		}
	}
	
	public LinearLayout getAlarmFrame() {
		return mPortraitAlarmFrame;
	}
	
	public void getDeviceAlarmInfo(DeviceInfo deviceInfo) {
		int alarmLen = 8;
		NET_DVR_ALARMOUTSTATUS_V30 struAlarmStatus = new NET_DVR_ALARMOUTSTATUS_V30();
		// A failed read stores no state, so the caller leaves the panel closed.
		if (!mNetSDK.NET_DVR_GetAlarmOut_V30(deviceInfo.getUserID(), struAlarmStatus)) {
			deviceInfo.setAlarmOutInfo(null);
			return;
		}
		// Caps the copy at eight outputs: a device reporting 3 alarm outputs gets a 3-byte array,
		// and one reporting 16 gets 8 bytes.
		alarmLen = (deviceInfo.getAlarmCount() < 8) ? deviceInfo.getAlarmCount() : 8;
		byte[] alarmInfo = new byte[alarmLen];
		for (int i = 0; i < alarmLen; i++) {
			alarmInfo[i] = struAlarmStatus.Output[i];
		}
		deviceInfo.setAlarmOutInfo(alarmInfo);
	}
	
	public void setAlarmOpen(boolean isOnOff) {
		mIsAlarmOpen = isOnOff;
	}
	
	public boolean isAlarmOpen() {
		return mIsAlarmOpen;
	}

	public AlarmScrollBar getHorizontalAlarmScrollBar() {
		return mLandscapeAlarmScrollBar;
	}
}
