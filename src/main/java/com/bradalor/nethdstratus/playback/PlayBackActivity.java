/*
 * An Android screen that plays back recorded video from a device channel through a
 * PlayBackManager, wiring the portrait toolbar, the landscape tool frame and the channel picker to
 * it. onCreate builds views, toolbar and listeners, then registers an SDK exception listener that
 * restarts playback from the last on-screen time after a playback network error. onStart opens the
 * playback callback, and onStop deletes the playback window, closes the callback and restores the
 * keyguard. Rotation writes screen sizes into the shared GlobalApplication and switches between a
 * full-screen landscape layout with an auto-hiding tool frame and a framed portrait layout. Pause,
 * resume and opening sound run in AsyncTasks that report back to the window info text and the
 * play/pause button state.
 */
package com.bradalor.nethdstratus.playback;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bradalor.nethdstratus.R;
import com.bradalor.nethdstratus.channelmanager.SelectedItemInfo;
import com.bradalor.nethdstratus.component.BaseActivity;
import com.bradalor.nethdstratus.component.CustomToast;
import com.bradalor.nethdstratus.component.LandscapeToolbar;
import com.bradalor.nethdstratus.component.Toolbar;
import com.bradalor.nethdstratus.devicemanager.ChannelInfo;
import com.bradalor.nethdstratus.devicemanager.DeviceInfo;
import com.bradalor.nethdstratus.exception.SDKExceptionCallBackManager;
import com.bradalor.nethdstratus.global.GlobalAppManager;
import com.bradalor.nethdstratus.global.GlobalApplication;
import com.bradalor.nethdstratus.realplay.TouchLandscapeListener;
import com.bradalor.nethdstratus.realplay.WindowStruct;
import com.bradalor.nethdstratus.util.ErrorManager;
import com.bradalor.nethdstratus.util.Utility;
import com.hikvision.netsdk.HCNetSDK;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;

public class PlayBackActivity extends BaseActivity {

	private static final String TAG = "PlayBackActivity";
	/**
	 * Static, so it is shared by every HandleTask of every instance of this activity: only one
	 * picture shot or sound open runs at a time.
	 */
	private static final Object mHandleLock = new Object(); 
	// for activity lock screen
	private boolean mIsUnLockScreen = false;
	/**
	 * Created only in cancelLockScreen; onStop touches it only while mIsUnLockScreen is true, so
	 * it is set whenever it is used.
	 */
	private KeyguardManager.KeyguardLock mKeyguardLock;
	// for hide landscape tool bar; counted up on the hide task's thread
	private volatile int mSubCount = 0;
	/**
	 * Keeps showLandToolTask from starting a second hide task while one is still counting; the
	 * task clears it when its loop ends.
	 */
	private volatile boolean mHideTaskRunning = false;

	private PlayBackManager mPlayBackManager;
	private SDKExceptionCallBackManager.SDKExceptionCallBackListener mExceptionListener;
	/**
	 * Bound to the main looper, so runnables posted from SDK or worker threads run on the UI
	 * thread; getPlayBackHandler exposes it.
	 */
	private Handler mHandler;
	private RelativeLayout mPlayBackContainer;
	private Toolbar mToolbar;
	private FrameLayout mBaseContentView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playback_main);
        super.setTitle(R.string.playback);
        mHandler = new Handler(PlayBackActivity.this.getMainLooper());
        // findViews creates mPlayBackManager, so it must run before initToolBar and setListeners,
        // which both use the manager.
        findViews();
        initToolBar();
        setListeners();
		// The listener is registered on a shared singleton until onDestroy removes it.
		mExceptionListener = new SDKExceptionCallBackManager.SDKExceptionCallBackListener() {
					
					@Override
					public void onException(final int type, final int userID, final int handle) {

						// playback network error: restart playback from the current time
						if (HCNetSDK.EXCEPTION_PLAYBACK == type) {
							// The SDK callback arrives off the UI thread; the restart is posted so
							// the stop and startUnitPlayBack run on the main thread.
							mHandler.post(new Runnable() {
								
								@Override
								public void run() {		
									if (isFinishing()) { return; }
									// beginning to record the disconnect time
									final Calendar restartTime = mPlayBackManager.getCurrentOSDTime();
									// stops the playback as onStop does, while the activity itself
									// stays started
									mPlayBackManager.deletePlayBackWindow(false);
									// Restarts one second after stopping, without blocking the UI
									// thread meanwhile; not once the activity has stopped.
									mHandler.postDelayed(new Runnable() {

										@Override
										public void run() {
											if (isFinishing() || isActivityStop()) { return; }
											final SelectedItemInfo selected = GlobalAppManager.getInstance().getPlayBackSelectedItem();
											if (null != selected) {
												// The OSD time read before the stop is passed on, so
												// playback picks up where the disconnect happened
												// rather than from the start.
												mPlayBackManager.startUnitPlayBack(selected, true, restartTime);
											}
											// Reopens the callback as onStart does, even when no
											// item is selected.
											mPlayBackManager.openPlayBackCallBack();
										}
									}, 1000);
								}
							});
						}
					}
				};
		// Registered after the manager and handler exist, so an early callback cannot reach a null
		// field.
		SDKExceptionCallBackManager.getInstance().setCallBackListener(mExceptionListener);
	} 

	@Override
	protected void onDestroy() {
		// Removed before super.onDestroy so the singleton stops calling into this finished
		// activity.
		SDKExceptionCallBackManager.getInstance().removeCallBackListener(mExceptionListener);
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		mPlayBackManager.openPlayBackCallBack();
	}
	
	@Override
	protected void onStop() {
		 super.onStop();
		 // onStop passes false here, where the stop-all button passes true.
		 mPlayBackManager.deletePlayBackWindow(false);
		 mPlayBackManager.closePlayBackCallBack();
		 // The lock screen comes back with the stopped playback; the next playback start turns it
		 // off again.
		 if (mIsUnLockScreen) {
			 mKeyguardLock.reenableKeyguard();
			 mIsUnLockScreen = false;
		 }
	}

	private void findViews() {

		mBaseContentView = (FrameLayout) this.findViewById(R.id.base_content);
		mBaseContentView.setBackgroundResource(R.drawable.liveview_bg);
		mBaseContentView.setPadding(0, 0, 0, 0);
		// The manager is created here and kept for the whole life of the activity.
		mPlayBackManager = new PlayBackManager(this);
		mPlayBackContainer = (RelativeLayout)findViewById(R.id.playback_view_container);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// calculate window's resolution
		boolean isTablet = GlobalApplication.getInstance().isTablet();
		int statusbarHeight = GlobalApplication.getInstance().getStatusBarHeight();
		int titleHeight = GlobalApplication.getInstance().getTitlebarHeight();
		int controlHeight = GlobalApplication.getInstance().getControlbarHeight();
		int toolbarHeight = GlobalApplication.getInstance().getToolbarHeight();
		WindowManager mWindowManager = this.getWindowManager();
		Display display = mWindowManager.getDefaultDisplay();

		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		// adjust screen size only of tablet
		if (isTablet) {
			// On tablets only the height is replaced by the Utility value; the width stays the
			// display width.
			screenHeight = Utility.getTabletDisplayScreenHeight(this);
		}
		GlobalApplication.getInstance().setScreenWidth(screenWidth);
		GlobalApplication.getInstance().setScreenHeight(screenHeight);
		// Stored globally because the landscape touch listener and the hide task read the
		// orientation from GlobalApplication, not from this activity.
		final boolean isLandScape = this.isLandscape();
		GlobalApplication.getInstance().setIsLandScape(isLandScape);
		// land, tablet and mobile
		if (isLandScape) {
			// hide title bar
			hideMenuBar();
			// Landscape sets FULLSCREEN and clears FORCE_NOT_FULLSCREEN, and portrait does the
			// reverse, so the two flags are never left set together.
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			// reset background frame
			mBaseContentView.setBackgroundResource(R.drawable.liveview_bg);
			mBaseContentView.setPadding(0, 0, 0, 0);
			// hide toolbar/nav bar
			super.setNavigationbarVisible(false);
			super.setToolbarVisible(false);
			mPlayBackManager.hidePortraitTimeBar();
			// clear play view background
			mPlayBackContainer.setBackgroundResource(android.R.color.transparent);
			mPlayBackContainer.setPadding(0, 0, 0, 0);
			mBaseContentView.requestLayout();

			// landscape uses an empty live rect
			Rect padding = new Rect();
			// An empty rect means zero insets, so the play view fills the whole screen.
			GlobalApplication.getInstance().setLiveRect(padding);
			// show landscape tool frame
			showLandToolTask();
		} else {
			// Makes a running hide task exit at its next check; its onPostExecute then sees
			// portrait and leaves the frame, already hidden below.
			mSubCount = 16;
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mBaseContentView.setBackgroundResource(R.drawable.liveview_bg);
			mBaseContentView.setPadding(0, 0, 0, 0);

			mPlayBackContainer.setBackgroundResource(R.drawable.liveview_view_bg);
			mBaseContentView.requestLayout();
			// show toolbar/nav bar
			super.setNavigationbarVisible(true);
			super.setToolbarVisible(true);
			mPlayBackManager.showPortraitTimeBar();

			// set live rect from background padding
			Rect padding = new Rect();
			// The padding of the framed background drawable becomes the live rect, so the video
			// sits inside the frame border.
			GlobalApplication.getInstance().getResources().getDrawable(R.drawable.liveview_view_bg).getPadding(padding);
			GlobalApplication.getInstance().setLiveRect(padding);
			// hide landscape tool frame
			mPlayBackManager.hideLandscapeToolbarFrame();
		}
		// setAllWindowConainerHeight, calculate all window height.
		int allWindowContainerHeight = 0;
		// Example: a phone in landscape with a 720 px height gets 720. In portrait with height
		// 1280, status 50, title 60, toolbar 80 and control 100 it gets 1280 - 50 - 60 - 80 - 100
		// = 990; tablets and phones use the same portrait formula.
		if (isLandScape) {
			if (isTablet) {
				allWindowContainerHeight = screenHeight - statusbarHeight;
			}
			else {
				allWindowContainerHeight = screenHeight;
			}
		}
		else {
			if (isTablet) {
				allWindowContainerHeight = screenHeight - statusbarHeight - titleHeight - toolbarHeight - controlHeight;
			}
			else {
				allWindowContainerHeight = screenHeight - statusbarHeight - titleHeight - toolbarHeight - controlHeight;
			}
		}
		GlobalApplication.getInstance().setAllWindowContainerHeight(allWindowContainerHeight);
		
		// Runs last, so the windows are measured from the sizes and live rect just stored.
		mPlayBackManager.measureWindows();    
	}

	// show land tool bar.
	private void showLandToolTask() {
		// While a task is counting, a reset to 0 gives another full 8 s from this touch without
		// starting a second task.
		if (mHideTaskRunning) {
			mSubCount = 0;
		} else {
			mHideTaskRunning = true;
			mSubCount = 0;
        	mPlayBackManager.showLandscapeToolbarFrame();
			// Uses the thread pool, so the 8 s sleep loop does not hold up the serial executor
			// that the pause, resume and sound tasks run on through execute().
			new HideLandToolFrameTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
		}
	}
	
	private void initToolBar() {
		mToolbar = super.getToolbar();
		
    	// The portrait toolbar gets three buttons: capture, play/pause and stop all.
    	ArrayList<Toolbar.ItemData> mItemDataList = new ArrayList<Toolbar.ItemData>();
    	mItemDataList.add(new Toolbar.ItemData(Toolbar.ACTION_ENUM.CAPTURE_PIC, R.drawable.liveview_capturepic_selector));
    	mItemDataList.add(new Toolbar.ItemData(Toolbar.ACTION_ENUM.PLAY_PAUSE, R.drawable.playback_pause_selector));
    	mItemDataList.add(new Toolbar.ItemData(Toolbar.ACTION_ENUM.STOP_ALL, R.drawable.liveview_stop_selector));
    	mToolbar.setItemsData(mItemDataList);
    	
		Toolbar.OnItemClickListener listener = new Toolbar.OnItemClickListener() {
			
			@Override
			public void onItemClick(Toolbar.ActionImageButton button) {
				dispatchToolbarAction(button.getItemData().getActionID());
			}
		};
    	mToolbar.setOnItemsClickListener(listener);
	}
	
	/**
	 * Status 0 and 1 clear the selected state of both play/pause buttons and status 2 selects
	 * them, keeping the portrait and landscape buttons in step; any other value changes nothing.
	 */
	public void setPlayBackStatus(int status) {
		switch (status) {
		case 0:
		    mToolbar.getActionButton(Toolbar.ACTION_ENUM.PLAY_PAUSE).setSelected(false);
			mPlayBackManager.getLandscapeToolbar().getPausePlayButton().setSelected(false);
			break;

		case 1:
	        mToolbar.getActionButton(Toolbar.ACTION_ENUM.PLAY_PAUSE).setSelected(false);
	        mPlayBackManager.getLandscapeToolbar().getPausePlayButton().setSelected(false);
			break;

		case 2:
	        mToolbar.getActionButton(Toolbar.ACTION_ENUM.PLAY_PAUSE).setSelected(true);
	        mPlayBackManager.getLandscapeToolbar().getPausePlayButton().setSelected(true);
			break;

		default:
			break;
		}
	}
	
	private void dispatchToolbarAction(Toolbar.ACTION_ENUM action) {
		final WindowStruct window = mPlayBackManager.getCurrentWindowStruct();
		// Button actions run only while the current window is playing; otherwise a click does
		// nothing.
		final boolean isPlaying = mPlayBackManager.getCurrentWindowStruct().getPlayBack().isPlaying();
		if (isPlaying) {
			switch (action) {
				case CAPTURE_PIC: {
					doCaptureAction();
					break;
				}
				case STOP_ALL: {
					doStopPlay();
					break;
				}
				case PLAY_PAUSE: {
					doPauseAction(window);
					break;
				}
				default:
					break;
			}
		}
	}

	private void doCaptureAction() {
		if (Utility.isSDCardViable()) {
			// verify available capacity
			final long remaincSpace = Utility.getSDCardRemainSize();
			// 58720256 is 56 × 1024 × 1024; below it a toast is shown and no shot is requested.
			if (remaincSpace < 58720256L) {
				CustomToast.makeText( this.getApplicationContext(), R.string.live_sdcard_no_enough_capacity, Toast.LENGTH_SHORT).show();
			} else {
				mPlayBackManager.requestShotPicture();
			}
		} else {
			// Without a usable SD card, only a toast is shown.
			CustomToast.makeText(this.getApplicationContext(),
					R.string.no_external_storagy, Toast.LENGTH_SHORT).show();
		}
	}

	private void doPauseAction(WindowStruct window) {
		// 2: paused, 1: playing
		if (2 == window.getPlayBack().getPlayBackStatus()) { 
			final ResumePlayTask resumeTask = new ResumePlayTask();
			resumeTask.execute();
		} else if (1 == window.getPlayBack() .getPlayBackStatus()) {
			final PausePlayTask pauseTask = new PausePlayTask();
			pauseTask.execute();
		}
	}
    
	
	private void doStopPlay() {
		mPlayBackManager.deletePlayBackWindow(true);
	}

	private void setListeners() {
		// handle right button action
		getRightButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The chosen channel comes back through onActivityResult with request code 1.
				gotoChannel();
			}
		});

		mPlayBackManager.getPlayBackControl().setOnPlayActionListener(
				new PlayBackControl.OnPlayActionListener() {

					@Override
					public void onStopPlayBackFinish(WindowStruct window,
							DeviceInfo device, ChannelInfo channel,
							boolean isSuccess) {
						
						// A failed stop leaves the button state as it was.
						if (isSuccess) {
							// reset playback status
							setPlayBackStatus(0);
						}

					}

					@Override
					public void onStartPlayBackFinish(WindowStruct window, DeviceInfo device, ChannelInfo channel, boolean isSuccess, boolean isNeedSearchFile) {
						// The manager handles the finish first, whatever the outcome; only success
						// goes on to unlock the screen and open sound.
						mPlayBackManager.startPlayBackFinish(window, device, channel, isSuccess, isNeedSearchFile);
						if (isSuccess) {
							// Runs once until onStop; after playback starts, the keyguard is
							// disabled and the orientation follows the sensor.
							cancelLockScreen();
							// Sound is opened in HandleTask under mHandleLock, and only if the
							// window is still playing when the task runs.
							new HandleTask(PLAYBACK_TASK_ACTION.OPEN_PLAYBACK_VOICE, window).execute(null, null, null);
						}
					}
				});

		// playback lanscape toolbar listener
    	TouchLandscapeListener touchLandscapeListener = new TouchLandscapeListener() {
			
			@Override
			public void onTouchLandscape() {
				// Touches in portrait are ignored, because the landscape tool frame is hidden
				// there.
				final boolean isLandscape = GlobalApplication.getInstance().isLandScape();
				if (isLandscape) {
					showLandToolTask();
				}
			}
		};
		mPlayBackManager.setLandscapeTouchListener(touchLandscapeListener);
		mPlayBackManager.getLandscapeToolbar().setOnLandControlbarListener(
				new LandscapeToolbar.LandControlbarClickListener() {
					
					@Override
					public void landControlbarClick(View bt) {
						final WindowStruct window = mPlayBackManager.getCurrentWindowStruct();
						// Same gate as the portrait toolbar: the landscape buttons act only while
						// the current window is playing.
						final boolean isPlaying = mPlayBackManager.getCurrentWindowStruct().getPlayBack().isPlaying();
						if (isPlaying) {
			 				switch (bt.getId()) {
								case R.id.playback_landscape_pause_play_button: {
									doPauseAction(window);
									break;
								}
								case R.id.playback_landscape_capture_button: {
									doCaptureAction();
									break;
								}
								case R.id.playback_landscape_delete_all_button: {
									doStopPlay();
									break;
								}
								default:
									break;
			 				}
			 			}
					}
				});
	}

	// cancel lock screen
	private void cancelLockScreen() {
		// The flag keeps each playback session down to one keyguard lock; onStop re-enables it and
		// clears the flag.
		if (!mIsUnLockScreen) {
			final KeyguardManager mKeyguardManager = (KeyguardManager) this
					.getSystemService(Context.KEYGUARD_SERVICE);
			mKeyguardLock = mKeyguardManager.newKeyguardLock(TAG);
			mKeyguardLock.disableKeyguard();
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			mIsUnLockScreen = true;
		}
	}
	
	/* channel select page */
	private void gotoChannel() {
		final Intent intent = new Intent();
		intent.setClass(this, PlayBackChannelActivity.class);
		// return after choose the device 
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// result of the channel select page
		case 1: {
			if (RESULT_OK == resultCode) {
				final SelectedItemInfo selected = GlobalAppManager.getInstance().getPlayBackSelectedItem();
				if (null != selected) {
					// A null time starts playback without a restart point, unlike the exception
					// path, which passes the last OSD time.
					mPlayBackManager.startUnitPlayBack(selected, true, null);
					mPlayBackManager.getCurrentWindowStruct().getPlayViewItemContainer().setHaveLiveChannel(true);
				}
			}
			break;
		}
		
		default:
			break;
		}
		
	}
	
	public Handler getPlayBackHandler() {
		return mHandler;
	}

	// screen off means to stop Playback.
	@Override
	protected void onReceiveScreenBroadcastStatus(Context context, Intent intent) {

		if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
		} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			// If the activity has already stopped, onStop has already deleted the playback window.
			if (!isActivityStop()) {
				mPlayBackManager.deletePlayBackWindow(false);
			}
		}
	}
	
	private class PausePlayTask extends AsyncTask<Void, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// 0 stands for success; on failure the code from ErrorManager is returned to
			// onPostExecute.
			Integer errorCode = 0;
			final boolean ret = mPlayBackManager.getCurrentWindowStruct().getPlayBack().pause();
			if (!ret) {
				errorCode = ErrorManager.getInstace().getLastError();
			}
			return errorCode;
		}

		@Override
		protected void onPostExecute(Integer result) {
			final Vector<PlayBackBaseAction> vector = mPlayBackManager.getCurrentWindowStruct().getPlayBackActionVector();
			// With no action in the window, neither the text nor the button state changes.
			if (vector.size() > 0) {
				DeviceInfo device = vector.get(0).getDevice();
				ChannelInfo channel = vector.get(0).getChannel();
				final String info = Utility.playBackText(device, channel);
				// On error the window text shows the channel info with the error string, and the
				// button stays as it was.
				if (0 != result) {
					mPlayBackManager.getCurrentWindowStruct().getPlayViewItemContainer().getWindowInfoText()
												.setText(info + " " + "(" + ErrorManager.getErrorString(result) + ")");
				} else {
					final String pause = GlobalApplication.getInstance().getResources().getString(R.string.playback_pauseing);
					mPlayBackManager.getCurrentWindowStruct().getPlayViewItemContainer().getWindowInfoText().setText(info + " " + pause);
					// Status 2 marks both play/pause buttons as paused.
					setPlayBackStatus(2);
				}
			}
		}
	}
	
	private class ResumePlayTask extends AsyncTask<Void, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Mirrors PausePlayTask: 0 for success, otherwise the last ErrorManager code.
			Integer errorCode = 0;
			final boolean ret = mPlayBackManager.getCurrentWindowStruct().getPlayBack().resume();
			if (!ret) {
				errorCode = ErrorManager.getInstace().getLastError();
			}
			return errorCode;
		}

		@Override
		protected void onPostExecute(Integer result) {
			final Vector<PlayBackBaseAction> vector = mPlayBackManager.getCurrentWindowStruct().getPlayBackActionVector();
			if (vector.size() > 0) {
				DeviceInfo device = vector.get(0).getDevice();
				ChannelInfo channel = vector.get(0).getChannel();
				final String info = Utility.playBackText(device, channel);
				if (0 != result) {
					mPlayBackManager.getCurrentWindowStruct().getPlayViewItemContainer().getWindowInfoText()
												.setText(info + " " + "(" + ErrorManager.getErrorString(result) + ")");
				} else {
					// recover to playing
					mPlayBackManager.getCurrentWindowStruct().getPlayViewItemContainer().getWindowInfoText().setText(info);
					// Status 1 clears the paused look on both buttons.
					setPlayBackStatus(1);
				}
			}
		}
	}
	
	public enum PLAYBACK_TASK_ACTION {
		PICTURE_SHOT, OPEN_PLAYBACK_VOICE;

	}
	
	/**
	 * The action and window are fixed at construction; doInBackground runs them one at a time
	 * under the shared static lock.
	 */
	public class HandleTask extends AsyncTask<Object, Object, Object > {

		private PLAYBACK_TASK_ACTION action;
		private WindowStruct mWindow;

		public HandleTask(PLAYBACK_TASK_ACTION action, WindowStruct window) {
			this.action = action;
			this.mWindow = window;
		}

		@Override
		protected Object doInBackground(Object... params) {		
			synchronized (mHandleLock) {		
				switch (action) {
					case PICTURE_SHOT: {
						final int result = mPlayBackManager.requestPicShot(mWindow);	
						// The still-shot flag is cleared whatever the shot returned.
						mPlayBackManager.setStillShotPicture(false);
						// Only a result of 1 yields true; every other result falls through and
						// returns null.
						if (1 == result) {
							return true;
						}
						break;						
					}
					case OPEN_PLAYBACK_VOICE: {
						if (mWindow.getPlayBack().isPlaying()) {
							mWindow.getPlayBack().openSound();
						}
						break;
					}
					default:
						break;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			switch (action) {
				case PICTURE_SHOT: {
					// The null check covers every path in doInBackground that returns null.
					if (result != null && (Boolean) result) {
						mPlayBackManager.showCapturePicToastFrame();
					}
					break;
				}
				default:
					break;
			}	
		}
	}
	
	private class HideLandToolFrameTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			// Untouched, the loop runs 16 × 500 ms, about 8 s. A touch at tick 10 resets the count
			// to 0, so the frame stays 8 s after that touch; rotation to portrait sets 16 and ends
			// the loop.
			while (mSubCount < 16) {
	            try {
				    Thread.sleep(500); 
				} catch (InterruptedException e) {
				    // An interruption is only logged; the tick still counts.
				    e.printStackTrace();
				}	
	            mSubCount++;
			}
			// Cleared on the worker thread before onPostExecute, so a touch arriving now starts a
			// fresh task instead of resetting this finished one.
			mHideTaskRunning = false;
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			final boolean isLandscape = GlobalApplication.getInstance().isLandScape();
			// Not hidden if the device rotated to portrait in the meantime; the portrait path
			// already hid the frame. Nor if a touch after the count ended started a new task,
			// which hides it in its turn.
			if (isLandscape && !mHideTaskRunning) {
				mPlayBackManager.hideLandscapeToolbarFrame();
			}
		}
	}
	
}
