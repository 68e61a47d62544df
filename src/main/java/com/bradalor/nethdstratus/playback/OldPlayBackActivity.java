/*
 * Drives a single-window playback screen. The user picks a channel on PlayBackChannelActivity, and
 * on return startToPlay finds the matching DeviceInfo and ChannelInfo and passes them to an
 * OldPlayBackController, together with default start and end calendars and the surface view. The
 * controller reports back through the interface methods here, such as progress, status text, play
 * state, time-bar time and capture failure, and each update goes to both the portrait toolbar and
 * time bar and their landscape pop-up copies. Rotation resizes the surface and switches between
 * portrait chrome and a full-screen pop-up, which a background task hides after a timeout; it
 * shares mSubCount and mHideTaskRunning with the UI thread. Dragging the window upward during a
 * long press stops playback and clears the selected channel.
 */
package com.bradalor.nethdstratus.playback;

import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradalor.nethdstratus.R;
import com.bradalor.nethdstratus.channelmanager.ShowChildInfo;
import com.bradalor.nethdstratus.channelmanager.ShowGroupInfo;
import com.bradalor.nethdstratus.component.BaseActivity;
import com.bradalor.nethdstratus.component.CustomSurfaceView;
import com.bradalor.nethdstratus.component.CustomToast;
import com.bradalor.nethdstratus.component.LandscapeToolbar;
import com.bradalor.nethdstratus.component.LiveViewGroup;
import com.bradalor.nethdstratus.component.LiveViewItemContainer;
import com.bradalor.nethdstratus.component.PlayBackLandscapeToolBar;
import com.bradalor.nethdstratus.component.ShotPicTranslateAnimation;
import com.bradalor.nethdstratus.component.SnapshotSound;
import com.bradalor.nethdstratus.component.TimeBar;
import com.bradalor.nethdstratus.component.Toolbar;
import com.bradalor.nethdstratus.component.Toolbar.ACTION_ENUM;
import com.bradalor.nethdstratus.component.Toolbar.ItemData;
import com.bradalor.nethdstratus.devicemanager.ChannelInfo;
import com.bradalor.nethdstratus.devicemanager.DeviceInfo;
import com.bradalor.nethdstratus.global.GlobalAppManager;
import com.bradalor.nethdstratus.global.GlobalApplication;
import com.bradalor.nethdstratus.realplay.TouchLandscapeListener;
import com.bradalor.nethdstratus.util.VibrateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * PlayBackActivity контролирует все пользовательские события для воспроизведения
 */
public class OldPlayBackActivity extends BaseActivity implements OldIPlayBackUIInterface {

	/**
	 * Number of 500 ms ticks the hide task counts before the landscape pop-up is hidden.
	 */
	private static final int MAX_SUB_COUNT = 10;
	/**
	 * Opacity of the dimmed delete icon as a fraction of full: (int)(255 * 0.3) gives 76.
	 */
	private static final float FIRST_ALPHA = 0.3f;
	private static final String TAG = "PlayBackActivity";
	
	/**
	 * Selected group and child. startToPlay and setViewText read them without a null check, so
	 * they must be set before either runs; deletePlayBackWindow sets both to null.
	 */
	protected static ShowGroupInfo mShowGroupInfo;
	protected static ShowChildInfo mShowChildInfo;
	
    private FrameLayout mBaseContentView;
    private LiveViewGroup mLiveViewGroup;
    private Toolbar mToolbar;
    
    private RelativeLayout mPlayBackContainer;
    private LiveViewItemContainer mItemContainer;
    private FrameLayout mPlayBackWindowFrame;
    private CustomSurfaceView mPlayBackSurfaceView;
    private TextView mTextView;
    /**
     * The controller calls this activity back through OldIPlayBackUIInterface, and setListeners
     * also makes it the callback of both time bars.
     */
    private OldPlayBackController mPlayBackControl = new OldPlayBackController(0, this);
    /**
     * Portrait surface and live-window sizes, computed once in setPlayBackWindow and used again on
     * every turn back to portrait.
     */
    private int mSurfaceViewWidth;
    private int mSurfaceViewHeight;
    
    private FrameLayout TimeBarFrameLayout;
    private TimeBar mTimeBarControl;
    
    private Handler mHandler;
    
    private int mNotFullScreenAllWindowWidth;
    private int mLiveWindowWidth;
    private int mLiveWindowHeigth;
    
    /**
     * Screen positions of the view group and the dragged window, taken when the long press starts
     * and used as reference points while it moves.
     */
    private int[] mLiveGroupLocation = new int[2];
    private int[] mOriginalWindowLocation = new int[2];
    private ImageView mDeleteImageView;
    private LinearLayout mDeleteLayout;
    /**
     * Set by each drag move and read when the long press ends, so the last move decides whether
     * the window is deleted.
     */
    private boolean mIsShouldDelete = false;
	
    private RelativeLayout mPlayBackLandscapePopFrame;
    private TimeBar mLandscapeTimeBarControl;
	private PlayBackLandscapeToolBar mPlayBackLandscapeToolBar;

	// shared with the hide task's background thread
	private volatile boolean mHideTaskRunning = false;
	private volatile int mSubCount = 0;
	
	/**
	 * True while the channel screen is open. It keeps onStop from pausing playback and is cleared
	 * in onStart.
	 */
	private boolean mInChannelActivity = false;
	/**
	 * Created anew in cancelLockScreen on each onStart; onStop re-enables whichever lock is
	 * current.
	 */
	private KeyguardManager.KeyguardLock mKeyguardLock;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playback_main);
        
        // The handler must exist before setListeners and onActivityResult post startToPlay to it.
        mHandler = new Handler(getMainLooper());
        
        // findViews must run first: setPlayBackWindow looks its views up inside mItemContainer,
        // and setListeners uses the time bars and landscape toolbar.
        findViews();
        
        setPlayBackWindow();
        initNavigationBar();
        
        initToolBar();
        setListeners();
        
        // The pop-up starts hidden; it is shown only by a landscape configuration change or a
        // landscape touch.
        hideLandscapeToolBar();
    }

	@Override
	protected void onStart() {
		super.onStart();
		mInChannelActivity = false;
		cancelLockScreen();
	}

	@Override
	protected void onStop() {
		// Pauses only when the activity is not leaving for the channel screen and the status is
		// neither 0 nor 2. Status 2 is the state that onPauseButtonClick resumes from, so it needs
		// no second pause.
		if (!mInChannelActivity
		        && mPlayBackControl.getPlaybackStatus() != 0
		        && mPlayBackControl.getPlaybackStatus() != 2) {
			mPlayBackControl.pausePlay();
		}
		// the lock screen comes back while this screen is away; onStart turns it off again
		mKeyguardLock.reenableKeyguard();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
	    // Playback is stopped only when the controller says it is playing.
	    if (mPlayBackControl.isPlaying()) {
            mPlayBackControl.stopPlay();
        }
	    super.onDestroy();
	}

	@Override
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // Bar heights from the application object, used below to work out the height of the window
        // container.
        boolean mIsTablet = GlobalApplication.getInstance().isTablet();
        int mStatusBarHeight = GlobalApplication.getInstance().getStatusBarHeight();
        int mTitlebarHeight = GlobalApplication.getInstance().getTitlebarHeight();
        int mControlbarHeight = GlobalApplication.getInstance().getControlbarHeight();
        int mToolbarHeight = GlobalApplication.getInstance().getToolbarHeight();
        
        WindowManager mWindowManager = getWindowManager(); 
        Display display = mWindowManager.getDefaultDisplay();
        
        // The display size after rotation is stored globally, so code that reads GlobalApplication
        // sees the new screen size.
        int width = display.getWidth();
        int height = display.getHeight();
        GlobalApplication.getInstance().setScreenWidth(width);
        GlobalApplication.getInstance().setScreenHeight(height);
        
        boolean mIsLandScape = isLandscape();
        GlobalApplication.getInstance().setIsLandScape(mIsLandScape);
        
        // Landscape: full-screen window, navigation bar, toolbar and portrait time bar hidden, and
        // the pop-up toolbar shown in their place.
        if (mIsLandScape) {
            hideMenuBar();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);  
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            
            mBaseContentView.setBackgroundResource(R.drawable.liveview_bg);
            mBaseContentView.setPadding(0, 0, 0, 0);
            
            super.setNavigationbarVisible(false);
            super.setToolbarVisible(false);
            TimeBarFrameLayout.setVisibility(View.GONE);
            
            // Starts the auto-hide task, or only resets its counter if a task is already counting.
            showLandscapeToolBar();
            
            mPlayBackContainer.setBackgroundResource(android.R.color.transparent);
            mPlayBackContainer.setPadding(0, 0, 0, 0);
            
            mBaseContentView.requestLayout();
            
            // Surface and live window both take the full display size; setPlayBackSurfaceView
            // still subtracts the info text height from the surface.
            setPlayBackSurfaceView(width, height, width, height);
            
            // An empty Rect stores zero insets for the live window in landscape.
            Rect mRect = new Rect();
            GlobalApplication.getInstance().setLiveRect(mRect);

        } else {
        	// A hide task may still be counting when the device turns to portrait. The pop-up is
        	// hidden at once here, because the task's onPostExecute only hides it while in
        	// landscape. The full count ends the task at its next tick, and the task clears the
        	// flag, so a quick turn back to landscape goes on with that task, not a second one.
        	if (mHideTaskRunning) {
        		hideLandscapeToolBar();
        		mSubCount = MAX_SUB_COUNT;
        	}
        	
            // Portrait: fullscreen is turned off and the bars and time bar come back.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); 
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            
            mBaseContentView.setBackgroundResource(R.drawable.liveview_bg);
            mBaseContentView.setPadding(0, 0, 0, 0);
            
            super.setNavigationbarVisible(true);
            super.setToolbarVisible(true);
            TimeBarFrameLayout.setVisibility(View.VISIBLE);

            mPlayBackContainer.setBackgroundResource(R.drawable.liveview_view_bg);

            mBaseContentView.requestLayout();

            // Restores the portrait sizes from setPlayBackWindow instead of computing them again.
            setPlayBackSurfaceView(mSurfaceViewWidth, mSurfaceViewHeight, mLiveWindowWidth, mLiveWindowHeigth);
            
            Rect mRect = new Rect();
            // The portrait insets are the padding of the same background drawable set on the
            // container above, so the stored rect matches what is drawn.
            Drawable mBg = GlobalApplication.getInstance().getResources().getDrawable(R.drawable.liveview_view_bg);
            mBg.getPadding(mRect);
            GlobalApplication.getInstance().setLiveRect(mRect);
        }
        
        // Example: a phone in portrait with height 1280, status 50, title 80, toolbar 100 and
        // control bar 120 gives 930. A tablet leaves out the status bar, giving 980; landscape
        // uses the full height.
        int mAllWindowContainerHeight = 0;
        if (mIsLandScape) {
        	mAllWindowContainerHeight = height;
        } else {
        	if (mIsTablet) {
        		mAllWindowContainerHeight = height - mTitlebarHeight - mToolbarHeight - mControlbarHeight;
        	} else {
        		mAllWindowContainerHeight = height - mStatusBarHeight - mTitlebarHeight - mToolbarHeight - mControlbarHeight;
        	}
        }
        GlobalApplication.getInstance().setAllWindowContainerHeight(mAllWindowContainerHeight);
    }
	
	/**
	 * Called by the controller to show or hide the window's progress bar.
	 */
	public void showProgressBar(boolean isShow) {
	    if (isShow) {
	        mItemContainer.getProgressBar().setVisibility(View.VISIBLE);
	    } else {
	        mItemContainer.getProgressBar().setVisibility(View.GONE);
	    }
	}
	
	/**
	 * The status is shown in parentheses after the group and channel names; see setViewText.
	 */
	public void setPlayStatusText(String str) {
		setViewText(str);
	}
	
	public void showRefreshButton(boolean isShow) {
		if (isShow) {
			mItemContainer.getRefreshImageView().setVisibility(View.VISIBLE);
		} else {
			mItemContainer.getRefreshImageView().setVisibility(View.GONE);
		}
	}
	
	/**
	 * Both time bars are always reset together so portrait and landscape stay in step.
	 */
	public void resetTimeBarControl() {
		mTimeBarControl.reset();
		mLandscapeTimeBarControl.reset();
	}
	
	/**
	 * Nothing is shown on success; only a failure raises a toast.
	 */
	public void onCapturePictureSucc(String path) {
	}
	
	public void onCapturePictureFailed(String failedMsg) {
        String mStrFailed = GlobalApplication.getInstance().getResources().getString(R.string.capture_picture_failed);
        CustomToast.makeText(this, mStrFailed, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Freezing is applied to both time bars.
	 */
	public void setTimebarFrozen(boolean isFrozen) {
        mTimeBarControl.setFrozen(isFrozen);
        mLandscapeTimeBarControl.setFrozen(isFrozen);
	}

	/**
	 * Status 0 or 1 deselects the play/pause buttons in both toolbars and status 2 selects them.
	 * Any other value leaves the buttons as they are.
	 */
	public void setPlayBackStatus(int status) {
	    switch (status) {
        case 0:
            mToolbar.getActionButton(ACTION_ENUM.PLAY_PAUSE).setSelected(false);
            mPlayBackLandscapeToolBar.getPausePlayButton().setSelected(false);
            break;
    
        case 1:
            mToolbar.getActionButton(ACTION_ENUM.PLAY_PAUSE).setSelected(false);
            mPlayBackLandscapeToolBar.getPausePlayButton().setSelected(false);
            break;
    
        case 2:
            mToolbar.getActionButton(ACTION_ENUM.PLAY_PAUSE).setSelected(true);
            mPlayBackLandscapeToolBar.getPausePlayButton().setSelected(true);
            break;
    
        default:
            break;
	    }
	}

	/**
	 * The same time goes to both bars, so switching orientation shows the same position.
	 */
	public void setTimeBarCurTime(Calendar calendar) {
	    mTimeBarControl.setCurrentTime(calendar);
	    mLandscapeTimeBarControl.setCurrentTime(calendar);
	}

	/**
	 * Each bar is reset before the new files are added, so a null list leaves it empty. Each bar
	 * is checked for null on its own.
	 */
	public void setSearchFileList(List<FileInfo> list) {
	    if (null != mTimeBarControl) {
	        mTimeBarControl.reset();
            if (null != list) {
                mTimeBarControl.addFileInfoList(list);
                Log.e(TAG, "setSearchFileList---File count: " + list.size());
            }
	    }
	    if (null != mLandscapeTimeBarControl) {
            mLandscapeTimeBarControl.reset();
            if (null != list) {
                mLandscapeTimeBarControl.addFileInfoList(list);
            }
        }
    }
	
	/**
	 * Turns off the keyguard and lets the sensor choose the orientation. It runs on every onStart,
	 * so returning from the channel screen applies it again; onStop turns the keyguard back on.
	 */
	private void cancelLockScreen(){
        KeyguardManager km = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
        // A new lock object is made on every call and replaces the earlier one in mKeyguardLock.
        mKeyguardLock = km.newKeyguardLock(TAG);
        mKeyguardLock.disableKeyguard();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }
	
    private void findViews() {
    	mDeleteLayout = (LinearLayout) findViewById(R.id.playback_delete_layout);
		mDeleteImageView = (ImageView) findViewById(R.id.playback_delete_imageview);
		// The delete icon is pushed down by the top inset of the live rect stored globally at this
		// point.
		LinearLayout.LayoutParams mLayoutParams = (LinearLayout.LayoutParams) mDeleteImageView.getLayoutParams();
		mLayoutParams.topMargin = GlobalApplication.getInstance().getLiveRect().top;
		mDeleteImageView.setLayoutParams(mLayoutParams);
		
        mBaseContentView = (FrameLayout) findViewById(R.id.base_content);
        mBaseContentView.setBackgroundResource(R.drawable.liveview_bg);
        mBaseContentView.setPadding(0, 0, 0, 0);
        
        mPlayBackContainer = (RelativeLayout) findViewById(R.id.playback_view_container);

        // item container
        mItemContainer = (LiveViewItemContainer) findViewById(R.id.playback_view_item);
        // Sub-views are looked up here, before getWindowLayout here and the progress bar, refresh
        // and flash getters used later.
        mItemContainer.findSubViews();
        mItemContainer.getWindowLayout().setWindowSelected(true);
        
        mLiveViewGroup = (LiveViewGroup) findViewById(R.id.playback_view_group);
        TimeBarFrameLayout = (FrameLayout) findViewById(R.id.playback_controlbar);
        mTimeBarControl = (TimeBar) findViewById(R.id.timebar_control);
        mPlayBackLandscapePopFrame = (RelativeLayout) findViewById(R.id.playback_landscape_pop_frame);
        // The landscape toolbar and landscape time bar are children of the pop-up frame, so hiding
        // the frame hides both.
        mPlayBackLandscapeToolBar = (PlayBackLandscapeToolBar) mPlayBackLandscapePopFrame.findViewById(R.id.playback_landscape_toolbar);
        mLandscapeTimeBarControl = (TimeBar) mPlayBackLandscapePopFrame.findViewById(R.id.landscape_timebar_control);
        mPlayBackLandscapeToolBar.findViews();
    }
	
	
	/**
	 * The parameters shadow the fields of the same names, and only layout params are written.
	 * Example: width 600, height 450 and text height 30 give a 600x420 frame and surface, with the
	 * text view 600 wide.
	 */
	private void setPlayBackSurfaceView(int mSurfaceViewWidth, int mSurfaceViewHeight, int mLiveWindowWidth, int mLiveWindowHeigth) {
        int mWindowTextHeight = (int) getResources().getDimension(R.dimen.window_text_height);
        LinearLayout.LayoutParams mPlayBackWindowFrameParams = (LinearLayout.LayoutParams) mPlayBackWindowFrame.getLayoutParams();
                
        mPlayBackWindowFrameParams.width = mSurfaceViewWidth;
        mPlayBackWindowFrameParams.height = mSurfaceViewHeight - mWindowTextHeight;
        mPlayBackWindowFrame.setLayoutParams(mPlayBackWindowFrameParams);
        
        FrameLayout.LayoutParams mLiveSurfaceViewParams = (FrameLayout.LayoutParams) mPlayBackSurfaceView.getLayoutParams();
        mLiveSurfaceViewParams.width = mSurfaceViewWidth;
        mLiveSurfaceViewParams.height = mSurfaceViewHeight - mWindowTextHeight;
        mPlayBackSurfaceView.setLayoutParams(mLiveSurfaceViewParams);
        
        LinearLayout.LayoutParams mTextParams = (LinearLayout.LayoutParams) mTextView.getLayoutParams();
        mTextParams.width = mSurfaceViewWidth;
        mTextView.setLayoutParams(mTextParams);
        
        mLiveViewGroup.setLiveWindowWidth(mLiveWindowWidth);
        mLiveViewGroup.setLiveWindowHeight(mLiveWindowHeigth);
        
    }
	
	private void setPlayBackWindow() {
	    int mScreenWidth = GlobalApplication.getInstance().getScreenWidth();
	    int mPaddingLeft = GlobalApplication.getInstance().getLiveRect().left;
	    int mPaddingRight = GlobalApplication.getInstance().getLiveRect().right;
	    int mWindowFramePadding = GlobalApplication.getInstance().getSurfaceFramePadding();
	    int mWindowSpace = GlobalApplication.getInstance().getWindowSpace();
	    int mWindowInfoHeight = GlobalApplication.getInstance().getWindowInfoHeight();
	    
	    // Example: screen 720 with left and right insets of 10 gives 700.
	    mNotFullScreenAllWindowWidth = mScreenWidth - mPaddingLeft - mPaddingRight;
	   
	    mLiveWindowWidth = mScreenWidth - (mPaddingLeft + mPaddingRight);
        // Continuing the example with frame padding 4 and space 2: 700 - 8 - 4 = 688, height 688 *
        // 3 / 4 = 516, and with info height 30 the live window is 516 + 30 + 12 = 558.
        mSurfaceViewWidth = mLiveWindowWidth - mWindowFramePadding * 2 - mWindowSpace * 2;
        // keep the 4:3 aspect ratio
        mSurfaceViewHeight = (int)(mSurfaceViewWidth * 3.0/4);
        mLiveWindowHeigth = mSurfaceViewHeight + mWindowInfoHeight + ( mWindowFramePadding + mWindowSpace ) * 2;
	    
	    // These views are found here, not in findViews, so this method must run before any call to
	    // setPlayBackSurfaceView, including the one in onConfigurationChanged.
	    mPlayBackWindowFrame = (FrameLayout) mItemContainer.findViewById(R.id.liveview_playwindow_frame);
	      
	        
        mTextView = (TextView) mItemContainer.findViewById(R.id.liveview_liveinfo_textview);
        
        mPlayBackSurfaceView = (CustomSurfaceView) mItemContainer.findViewById(R.id.liveview_surfaceview);
        mPlayBackSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        
        setPlayBackSurfaceView(mSurfaceViewWidth, mSurfaceViewHeight, mLiveWindowWidth, mLiveWindowHeigth);
	}

    private void initToolBar(){
        mToolbar = super.getToolbar();
        // Three buttons: capture, play/pause and stop all. A click passes the button's action id
        // to dispatchToolbarAction.
        ArrayList<Toolbar.ItemData> mItemDataList = new ArrayList<Toolbar.ItemData>();

        mItemDataList.add(new ItemData(ACTION_ENUM.CAPTURE_PIC, R.drawable.liveview_capturepic_selector));
        mItemDataList.add(new ItemData(ACTION_ENUM.PLAY_PAUSE, R.drawable.playback_pause_selector));
        mItemDataList.add(new ItemData(ACTION_ENUM.STOP_ALL, R.drawable.liveview_stop_selector));
        
        mToolbar.setItemsData(mItemDataList);
        
        Toolbar.OnItemClickListener listener = new Toolbar.OnItemClickListener() {
            @Override
            public void onItemClick(Toolbar.ActionImageButton button) {
                Log.e(TAG, "toolbar click: " + button.getItemData().getActionID());
                dispatchToolbarAction(button.getItemData().getActionID());
            }
        };
        
        mToolbar.setOnItemsClickListener(listener);
    }
    

    /**
     * The landscape toolbar listener calls the same three handlers, so both toolbars behave alike.
     */
    private void dispatchToolbarAction(ACTION_ENUM action) {
        switch (action) {
        case CAPTURE_PIC:
            onCaptureButtonClick();
            break;
        case STOP_ALL:
            onStopAllButtonClick();
            break;
        case PLAY_PAUSE:
            onPauseButtonClick();
        break;
        default:
            break;
        }
    }

    /**
     * Capture is skipped only in status 0. The flash animation and shutter sound start right away,
     * whatever the capture's outcome; a failure arrives later through onCapturePictureFailed.
     */
    private void onCaptureButtonClick() {
        if (mPlayBackControl.getPlaybackStatus() != 0) {
        	mPlayBackControl.capturePicture();
        	
        	mItemContainer.getFlashImageView().setVisibility(View.VISIBLE);
            ShotPicTranslateAnimation ta = new ShotPicTranslateAnimation(mItemContainer.getFlashImageView(), mLiveViewGroup);
            ta.setDuration(300);
            mItemContainer.getFlashImageView().startAnimation(ta);
            
            SnapshotSound mSnapshotSound = new SnapshotSound(this);
            mSnapshotSound.playSound();
        }
    }

    /**
     * Status 2 resumes and status 1 pauses; any other status leaves the press without effect.
     */
    private void onPauseButtonClick() {
        if (2 == mPlayBackControl.getPlaybackStatus()) {
            mPlayBackControl.resumePlay();
        } else if (1 == mPlayBackControl.getPlaybackStatus()) {
            mPlayBackControl.pausePlay();
        }
    }  

    
    private void onStopAllButtonClick() {
        deletePlayBackWindow();
    }
    
    /**
     * Stops playback, then clears the window: surface hidden, refresh button hidden, text emptied,
     * container marked as having no channel, and both bars reset.
     */
    private void deletePlayBackWindow() {
    	mPlayBackControl.stopPlay();

        mPlayBackSurfaceView.setVisibility(View.INVISIBLE);
        // Hiding the refresh button matters because its handler calls startToPlay, which reads
        // mShowChildInfo, and that is set to null below.
        showRefreshButton(false);
        mTextView.setText("");

        mItemContainer.setHaveLiveChannel(false);
        
        mTimeBarControl.reset();
        mLandscapeTimeBarControl.reset();
        
        mShowChildInfo = null;
        mShowGroupInfo = null;
    }
    
    private void initNavigationBar(){
        super.setTitle(R.string.playback);
    }
    
    private void setListeners() {
        // The right navigation button opens the channel screen.
        getRightButton().setOnClickListener(new View.OnClickListener() {
        	 public void onClick(View v) {
        		 gotoChannel();
        	 }
        });
   
        mItemContainer.getRefreshImageView().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // startToPlay is posted to the main looper, so it runs after the click callback
                // has returned.
                mHandler.post( new Runnable() {
                    @Override
                    public void run() {
                        startToPlay();
                    }});
            }
       });
       
       // Long-press drag to delete: onLongPress records the start points, each move updates the
       // icon and the delete flag, and onLongPressEnd deletes if the last move crossed the
       // threshold.
       mLiveViewGroup.setOnWindowLongClickListener(new LiveViewGroup.OnViewGroupTouchEventListener() {
			public void onLongPressedMoveY(LiveViewItemContainer windowContainer) {
				int[] mPosition = new int[2];
				// Current on-screen position of the dragged window; only its y value is used.
				windowContainer.getWindowLayout().getLocationOnScreen(mPosition);
				
				mIsShouldDelete = false;
				
				boolean mIsLandScape = GlobalApplication.getInstance().isLandScape();
				if (mIsLandScape) {
					
					// In landscape the delete threshold lies a fifth of the live window height
					// above the group's top. Example: group top 0 and height 500 give a threshold
					// at y = -100.
					int mDeleteRangeHeight = GlobalApplication.getInstance().getLiveWindowHeight()/5;
		            if (mPosition[1] < ((mLiveGroupLocation[1] - mDeleteRangeHeight))) {
	        			mDeleteImageView.setBackgroundResource(R.drawable.delete);
	        			mDeleteImageView.getBackground().setAlpha(255);
	        			
	        			mIsShouldDelete = true;
	        		} else if (mPosition[1] > mOriginalWindowLocation[1]) {
	        			mDeleteImageView.setBackgroundResource(R.drawable.delete_dis);
	        			mDeleteImageView.getBackground().setAlpha((int)(255 * FIRST_ALPHA));
	        		} else {
	        			mDeleteImageView.setBackgroundResource(R.drawable.delete_dis);
	        			
	        			Drawable mBackground = mDeleteImageView.getBackground();
	        			// The fraction is 0 at the threshold and 1 at the window's starting y, so
	        			// the alpha runs from 255 down to 0.3 * 255 = 76, matching FIRST_ALPHA.
	        			// Example: threshold -100, start 200 and y 50 give 0.5 and alpha
	        			// (int)(0.65 * 255) = 165.
	        			float mAlpha = (float) ((mPosition[1] - (mLiveGroupLocation[1] - mDeleteRangeHeight)) * 1.0 / (mOriginalWindowLocation[1] - (mLiveGroupLocation[1] - mDeleteRangeHeight)));
	        			mBackground.setAlpha((int)((1.0 - 0.7f * mAlpha) * 255.0));
	        		}
				} else {
					
					// In portrait the threshold is the top of the view group itself.
					if (mPosition[1] < mLiveGroupLocation[1]) {
	        			mDeleteImageView.setBackgroundResource(R.drawable.delete);
	        			mDeleteImageView.getBackground().setAlpha(255);
	        			
	        			mIsShouldDelete = true;
	        		} else if (mPosition[1] > mOriginalWindowLocation[1]) {
	        			mDeleteImageView.setBackgroundResource(R.drawable.delete_dis);
	        			mDeleteImageView.getBackground().setAlpha((int)(255 * FIRST_ALPHA));
	        		} else {
	        			mDeleteImageView.setBackgroundResource(R.drawable.delete_dis);
	        			
	        			Drawable mBackground = mDeleteImageView.getBackground();
	        			// Same fade with the group top as threshold. Example: top 100, start 400
	        			// and y 250 give 0.5 and alpha 165.
	        			float mAlpha = (float) ((mPosition[1] - mLiveGroupLocation[1]) * 1.0 / (mOriginalWindowLocation[1] - mLiveGroupLocation[1]));
	        			mBackground.setAlpha((int)((1.0 - 0.7f * mAlpha) * 255.0));
	        		}
				}
				
			}

			public void onLongPressEnd() {
				// The delete layout is hidden at every release; the window is cleared only if the
				// last move set mIsShouldDelete.
				mDeleteLayout.setVisibility(View.GONE);
				if (mIsShouldDelete) {
					deletePlayBackWindow();
				}
			}

			// Double clicks are ignored on this single-window screen.
			public void onDoubleClick(int page, int serial, boolean isMultiChannel, boolean isShowProcess) {}

			public void onLongPress(LiveViewItemContainer windowContainer) {
				// Start points for the drag. They are taken on each long press, because the layout
				// may have moved since the last one.
				mLiveViewGroup.getLocationOnScreen(mLiveGroupLocation);
				windowContainer.getWindowLayout().getLocationOnScreen(mOriginalWindowLocation);
				
				mDeleteLayout.setVisibility(View.VISIBLE);
				mDeleteImageView.setBackgroundResource(R.drawable.delete_dis);
				mDeleteImageView.getBackground().setAlpha((int)(255 * FIRST_ALPHA));
				
				// Vibrates for 100 ms to signal that dragging has begun.
				VibrateUtil.Vibrate(OldPlayBackActivity.this, 100L);
			}    	
       });
       
       mPlayBackLandscapeToolBar.setOnLandControlbarListener(new LandscapeToolbar.LandControlbarClickListener() {
		@Override
		public void landControlbarClick(View v) {
			switch (v.getId()) {
			case R.id.playback_landscape_pause_play_button:
				onPauseButtonClick();
				break;
				
			case R.id.playback_landscape_capture_button:
				onCaptureButtonClick();
				break;
				
			case R.id.playback_landscape_delete_all_button:
				onStopAllButtonClick();
				break;
				
			default:
				break;
			}
		}
	});
       
       // One listener serves the view group, the landscape time bar and the landscape toolbar. A
       // touch in landscape shows the pop-up or restarts its countdown.
       TouchLandscapeListener mTouchLandscapeListener = new TouchLandscapeListener() {
           
           @Override
           public void onTouchLandscape() {
               boolean mIsLandScape = GlobalApplication.getInstance().isLandScape();
               if (mIsLandScape) {
                   showLandscapeToolBar();
               }
           }
       };
       
       mLiveViewGroup.setOnTouchLandscapeListener(mTouchLandscapeListener);
       mLandscapeTimeBarControl.setOnTouchLandscapeListener(mTouchLandscapeListener);
       mPlayBackLandscapeToolBar.setOnTouchLandscapeControlBarListener(mTouchLandscapeListener);
       
       // Seeks on either time bar go to the same controller.
       mTimeBarControl.setTimeBarCallback(mPlayBackControl);
       mLandscapeTimeBarControl.setTimeBarCallback(mPlayBackControl);
    }
    
    private void gotoChannel() {
        Intent intent = new Intent();
        // Request code 1 matches the case handled in onActivityResult.
        intent.setClass(this, PlayBackChannelActivity.class); 
        // Set before leaving, so the onStop that follows does not pause playback.
        mInChannelActivity = true;
        startActivityForResult(intent, 1);
    }
    
    private void startToPlay() {
        DeviceInfo mDeviceInfo = null;
        ChannelInfo mChannelInfo = null;
        
        // Finds the device by ID, then its first channel with matching type and number. The outer
        // loop stops at the first matching device even if no channel matched, and any value not
        // found stays null and is passed to startPlay as is.
        for (DeviceInfo device : GlobalAppManager.getInstance().getDeviceList()) {
            if (device.getID() == mShowChildInfo.getDeviceID()) {
                mDeviceInfo = device;
                
                for (ChannelInfo channel : device.getChannelList()) {
                    if (channel.getChannelType() == mShowChildInfo.getChannelType()) {
                        if (channel.getChannelNo() == mShowChildInfo.getChannelNo()) {
                            mChannelInfo = channel;
                            
                            break;
                        }
                    }
                }
                
                break;
            }
        }
        
        // The surface is made visible again, since deletePlayBackWindow leaves it invisible.
        mPlayBackSurfaceView.setVisibility(View.VISIBLE);

        Calendar mTimeBarStartCalendar = Calendar.getInstance();
        Calendar mTimeBarEndCalendar = Calendar.getInstance();

        // Both calendars are filled by initDefualtCalendar before being passed to startPlay as
        // start and end.
        TimeBarShowInfo.initDefualtCalendar(mTimeBarStartCalendar, mTimeBarEndCalendar);

        mPlayBackControl.startPlay(mDeviceInfo, mChannelInfo, mTimeBarStartCalendar, mTimeBarEndCalendar, mPlayBackSurfaceView);
    }
    
    private void setViewText(String status) {
        // Example: group "G", child "C" and status "x" give "G C (x)"; a null or empty status
        // gives "G C".
        if (status != null && status.length() != 0) {
            mTextView.setText(mShowGroupInfo.getName() + " "
                    + mShowChildInfo.getName() + " " + "(" + status + ")");
        } else {
            mTextView.setText(mShowGroupInfo.getName() + " "
                    + mShowChildInfo.getName());
        }
    }
    

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){  
        super.onActivityResult(requestCode, resultCode, data); 
        
        switch (requestCode) {
        case 1:
            if (RESULT_OK == resultCode) {
                // Playback starts only when the channel screen returns RESULT_OK. It is posted to
                // the handler and marks the container as holding a channel after startToPlay.
                mHandler.post( new Runnable() {
                    @Override
                    public void run() {
                        startToPlay();
                        mItemContainer.setHaveLiveChannel(true);
                    }});
            }
            break;		
        default:
            break;
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Keys are only passed on to the base class.
    	return super.onKeyDown(keyCode, event);
    }

    private void showLandscapeToolBar() {
    	// While a hide task is running, a touch only resets its counter, which extends the visible
    	// time without starting a second task; the pop-up is shown again after a turn to portrait
    	// hid it.
    	if (mHideTaskRunning) {
    		mSubCount = 0;
    		mPlayBackLandscapePopFrame.setVisibility(View.VISIBLE);
    	} else {
    		mHideTaskRunning = true;
    		mSubCount = 0;
    		mPlayBackLandscapePopFrame.setVisibility(View.VISIBLE);
    		
    		// The pop-up layout is set only when a new task starts, not on touches that just
    		// extend the countdown.
    		initLandscapeControlbarPosition();
    		
    		HideLandToolFrameTask task = new HideLandToolFrameTask();
    		// off the serial queue, where it would hold back the pause and stop tasks while it counts
    		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    	}
    }
    
    private void hideLandscapeToolBar() {
    	mPlayBackLandscapePopFrame.setVisibility(View.GONE);
    }
    
    /**
     * A new instance is started only by showLandscapeToolBar when no task is running. It clears
     * mHideTaskRunning on its background thread before onPostExecute runs on the UI thread.
     */
    private class HideLandToolFrameTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			// The loop polls every 500 ms until the counter reaches MAX_SUB_COUNT, which hides the
			// pop-up about 5 s after the last touch. The counter and the flag are shared with the
			// UI thread, so both are volatile.
			while (mSubCount < MAX_SUB_COUNT) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// An interrupted sleep still counts as a tick, so the loop always ends.
					e.printStackTrace();
				}
				mSubCount++;
			}
			
			// Cleared before onPostExecute, so a touch after this point starts a new task instead
			// of extending this one.
			mHideTaskRunning = false;
			
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// After rotating to portrait the pop-up is not hidden here, because the
			// configuration-change code already hid it. Nor is it when a touch after the count
			// ended has started a new task, which hides it in its turn.
			boolean mIsLandScape = GlobalApplication.getInstance().isLandScape();
	        if (mIsLandScape && !mHideTaskRunning) {
	            hideLandscapeToolBar();
	        }
		}
    }
    
    private void initLandscapeControlbarPosition() {
        int mScreenHeight = GlobalApplication.getInstance().getScreenHeight();

        // The pop-up's time bar frame takes the measured width of the portrait time bar from its
        // last layout pass.
        int mProgressBarWidth = mTimeBarControl.getMeasuredWidth();
        
        FrameLayout mTimeBarFrame = (FrameLayout) mPlayBackLandscapeToolBar.findViewById(R.id.playback_landscape_timebar_frame);
        LinearLayout.LayoutParams mTimeBarFrameParam = (LinearLayout.LayoutParams) mTimeBarFrame.getLayoutParams();
        mTimeBarFrameParam.width = mProgressBarWidth;
        mTimeBarFrame.setLayoutParams(mTimeBarFrameParam);
        
        // The toolbar sits two thirds of the way down the screen; for example a screen height of
        // 720 gives a top margin of 480.
        int mToolbarTopMargin = mScreenHeight * 2/3;
        RelativeLayout.LayoutParams mToolbarParam = (RelativeLayout.LayoutParams) mPlayBackLandscapeToolBar.getLayoutParams();
        mToolbarParam.topMargin = mToolbarTopMargin;
        mPlayBackLandscapeToolBar.setLayoutParams(mToolbarParam);
    }


}
