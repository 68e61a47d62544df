/*
 * Runs remote recording playback for one channel, moving each blocking step onto AsyncTask
 * background work and reporting through the UI interface on the main thread. A start logs in if
 * needed, searches the files for the range and then plays. A restart stops and plays again from a
 * new time without a new search, while stop, pause and resume wrap the matching PlayBack calls.
 * After a successful start or restart, a polling task reports position and OSD time until
 * stopPlayback cancels it. The flags mIsPlaying and mIsRestarting are shared between the UI thread
 * and these tasks.
 */
package com.bradalor.nethdstratus.playback;

import android.os.AsyncTask;
import android.util.Log;

import com.bradalor.nethdstratus.R;
import com.bradalor.nethdstratus.component.CustomSurfaceView;
import com.bradalor.nethdstratus.component.TimeBar;
import com.bradalor.nethdstratus.devicemanager.ChannelInfo;
import com.bradalor.nethdstratus.devicemanager.DeviceInfo;
import com.bradalor.nethdstratus.devicemanager.DeviceManager;
import com.bradalor.nethdstratus.global.GlobalAppManager;
import com.bradalor.nethdstratus.global.GlobalApplication;
import com.bradalor.nethdstratus.util.ErrorManager;
import com.bradalor.nethdstratus.util.Utility;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Implements the time bar callback, so picking a time on the bar restarts playback from there.
 */
public class OldPlayBackController implements TimeBar.TimePickedCallBack{
	
	private DeviceInfo mDeviceInfo;
	private ChannelInfo mChannelInfo;
	private OldIPlayBackUIInterface mUIInterface;
	
	private PlayBack mPlayer;
	private FileSearch mFileSearch;
	
	/**
	 * Set true only by a successful StartPlayTask and false by a stop or a failed restart;
	 * stopPlay, pausePlay, resumePlay, resetPlayTime and capturePicture do nothing while it is
	 * false.
	 */
	private boolean mIsPlaying;
	/**
	 * True from restartPlayTask's onPreExecute to its onPostExecute; the poller skips reading the
	 * player meanwhile.
	 */
	private boolean mIsRestarting;
	
	// set on the UI thread, cancelled from the stop and restart tasks' threads
	private volatile GetStatusTask mGetStatusTask;
	
	private int mIndex = -1;
	private CustomSurfaceView mPlaySurfaceView;
	
	/**
	 * The controller owns these two objects and copies the caller's times into them, so later
	 * changes to the caller's Calendars leave the range alone.
	 */
	private GregorianCalendar mStartTime;
	private GregorianCalendar mStopTime;
	
	OldPlayBackController ( int index, OldIPlayBackUIInterface uiInterface ) {
		mPlayer = new PlayBack ( );
		mFileSearch = new FileSearch ( );

		mStartTime = new GregorianCalendar ( );
		mStopTime = new GregorianCalendar ( );

		mIndex = index;
		mUIInterface = uiInterface;
		
	}
	
	public boolean isPlaying ( ) {
		return mIsPlaying;
	}

	
	public void startPlay ( DeviceInfo device, ChannelInfo channel, Calendar startTime,
			Calendar stopTime, CustomSurfaceView surfaceView) {
		mDeviceInfo = device;
		mChannelInfo = channel;
		
		mStartTime.setTime (startTime.getTime ( ) );
		mStopTime.setTime ( stopTime.getTime ( ) );

		mPlaySurfaceView = surfaceView;
		
		// Nothing starts while the device manager reports a logout.
		if ( !GlobalAppManager.getInstance ( ).getDeviceManager ( ).isLogoutDevice ( ) ) {
			StartPlayTask startTask = new StartPlayTask ( mStartTime, mStopTime, true );
			startTask.execute ( );
		}
	}
	
	public void stopPlay ( ) {
		if ( mIsPlaying ) {
			StopPlayTask stopTask = new StopPlayTask ( );
			stopTask.execute ( );
		}
	}
	
	public void pausePlay ( ) {
		if ( mIsPlaying ) {
			PausePlayTask pauseTask = new PausePlayTask ( );
			pauseTask.execute ( );
		}
	}

	
	public void resumePlay ( ) {
		if ( mIsPlaying ) {
			ResumePlayTask resumeTask = new ResumePlayTask ( );
			resumeTask.execute ( );
		}
	}
	
	
	/**
	 * Clamps only the new start to the searched files, then restarts; the stop time is passed
	 * through. Example: files spanning 10:00 to 11:00 turn a picked 09:30 into 10:00, and a picked
	 * 11:20 into 10:59:55, five seconds before the last stop.
	 */
	void resetPlayTime (Calendar startTime,Calendar stopTime ) {
		
		
		if ( mIsPlaying ){
			Calendar startCalendar = Calendar.getInstance ( );
			startCalendar.setTime (startTime.getTime() );
			
			Calendar stopCalendar = Calendar.getInstance ( );
			stopCalendar.setTime ( stopTime.getTime ( ) );
			if ( null != mFileSearch.getFirstFileStartTime ( ) ) {
				if ( startTime.before (  mFileSearch.getFirstFileStartTime ( ) ) ){
					startCalendar.setTime ( mFileSearch.getFirstFileStartTime ( ).getTime ( ) );
				}
			}
			
			if ( null != mFileSearch.getLastFileStopTime ( ) ) {
				if ( startTime.after ( mFileSearch.getLastFileStopTime ( ) ) ) {
					Calendar fixStopCalendar = Calendar.getInstance ( );
					fixStopCalendar.setTimeInMillis ( mFileSearch.getLastFileStopTime ( ).getTimeInMillis ( ) - 5 * 1000 );
					startCalendar.setTimeInMillis ( fixStopCalendar.getTimeInMillis ( ) );
				}
			}
			
			restartPlayTask task = new restartPlayTask ( startCalendar, stopCalendar );
			task.execute ( );
		}
	}
	
	public void capturePicture () {
		if ( mIsPlaying ) {
			// The picture is saved as a .jpeg named from the channel and device names; a null
			// picture path reports failure with empty text.
			String imageName = Utility.getImageName (mChannelInfo.getName ( ), mDeviceInfo.getName ( ) );
			String filePath = Utility.getPicturePath ( );
			if ( null == filePath ) {
				mUIInterface.onCapturePictureFailed ( "" );
			} else {
				filePath += "/" + imageName + ".jpeg";
				File jpgFile = new File ( filePath );
				try {
					jpgFile.createNewFile ( );
				} catch (IOException e) {
					e.printStackTrace();
					mUIInterface.onCapturePictureFailed ( "" );
				}
				if ( !mPlayer.capturePictrue ( jpgFile )){
					mUIInterface.onCapturePictureFailed ( "" );
				} else {
					mUIInterface.onCapturePictureSucc ( filePath );
				}
			}
		}
	}
	
	
	public int getPlaybackStatus ( ) {
		return mPlayer.getPlayBackStatus ( );
	}
	
	/**
	 * Runs on background task threads. cancel(false) does not interrupt the poller, which leaves
	 * its loop after its current sleep. The channel's playing flag is cleared after the player
	 * stops.
	 */
	private void stopPlayback ( ) {
		if (null != mGetStatusTask ){
			mGetStatusTask.cancel ( false );
			mGetStatusTask = null;
		}
		mPlayer.stopPlay ( );
		ChannelInfo channel = DeviceManager.getCurrentChannel ( mChannelInfo );
		channel.setPlaying ( false );
	}
	
	/**
	 * doInBackground returns 0 on success, otherwise ErrorManager's last error code, which
	 * onPostExecute turns into status text.
	 */
	private class StartPlayTask extends AsyncTask<Void, Integer, Integer> { 
		
		private static final int SEARCH_FILE_FINISH = 50;
		private Calendar mStartTime ;
		private Calendar mStopTime;
		private boolean mNeedSearchFile = true;
		StartPlayTask (Calendar startTime, Calendar stopTime, boolean needSearchFile){
			mStartTime = startTime;
			mStopTime = stopTime;
			mNeedSearchFile = needSearchFile;
		}
		@Override
		protected void onPreExecute ( ) {
			mUIInterface.showRefreshButton ( false );
			mUIInterface.showProgressBar ( true );
			
			String status = GlobalApplication.getInstance ( ).getResources ( ).getString ( R.string.playback_request_start );
			mUIInterface.setPlayStatusText ( status ); 
			
			if ( mNeedSearchFile ) {
				mUIInterface.resetTimeBarControl ();
			}
			// While frozen, the time bar shows the requested start.
			mUIInterface.setTimeBarCurTime (mStartTime);
			mUIInterface.setTimebarFrozen (true);
		}
		
		@Override
		protected Integer doInBackground ( Void... params ) {
			int exceptionType = 0;
			
			// 未登录或登录失败
			if ( -1 == mDeviceInfo.getUserID ( ) ) {
				if ( DeviceInfo.DEVICE_STATUS_ENUM.FAIL == mDeviceInfo.login ( )) {
					return ErrorManager.getInstace ( ).getLastError ( );
				}
			} else if ( mPlayer.isPlaying () ) {
				stopPlayback ( );
			}

			ChannelInfo currentChannel = DeviceManager.getCurrentChannel (mChannelInfo);

			if ( mNeedSearchFile ) {
				// A failed search ends the task before playback; a search ending with the
				// no-more-files status still goes on to play.
				if ( !mFileSearch.searchFile (mDeviceInfo.getUserID ( ), currentChannel.getChannelNo ( ), mStartTime, mStopTime ) ) {
					return ErrorManager.getInstace ( ).getLastError ( );
				}
				
				// Hands the search result to the UI thread before the blocking play call.
				publishProgress (SEARCH_FILE_FINISH);
			}

			
			// 播放
			if ( !mPlayer.startPlay ( mDeviceInfo.getUserID ( ), currentChannel.getChannelNo ( ), mStartTime, mStopTime, mPlaySurfaceView ) ) {
				return ErrorManager.getInstace ( ).getLastError ( );
			} else {
				currentChannel.setPlaying (true);
				mIsPlaying = true;
			}
			return exceptionType;
		}
		
		@Override
		protected void onProgressUpdate ( Integer... values ) {
			int progress = values[0];
			switch (progress) {
			case SEARCH_FILE_FINISH:
				// 文件搜索完毕,设置TimerBar
				List<FileInfo> fileList = mFileSearch.getFileList ( );
				if ( fileList.size ( ) > 0) {
					// The first file's start is already clipped to the requested range.
					mUIInterface.setTimeBarCurTime ( fileList.get ( 0 ).getStartTime ( ) );
					mUIInterface.setSearchFileList ( fileList );
				}
				break;
			}
		}
		
		@Override
		protected void onPostExecute ( Integer result ) {
			mUIInterface.showProgressBar ( false );
			mUIInterface.setTimebarFrozen (false);
			// On failure the refresh button returns and the time bar is cleared.
			if ( 0 != result ){
				mUIInterface.setPlayStatusText ( ErrorManager.getErrorString ( result ) );
				mUIInterface.showRefreshButton ( true );
				mUIInterface.resetTimeBarControl ( );
			} else {
				mPlayer.openSound ( );
				
				mUIInterface.setPlayStatusText ( "" );
				mUIInterface.setPlayBackStatus ( 1 );
				
				// The status poller is started only after a successful start and is cancelled in
				// stopPlayback. It runs until then, so it goes to the pool: on the serial queue it
				// would hold back the stop, pause, resume and restart tasks for good.
				mGetStatusTask = new GetStatusTask ( );
				mGetStatusTask.executeOnExecutor ( AsyncTask.THREAD_POOL_EXECUTOR );
			}
		}
	}
	
	/**
	 * Plays again without a file search, so the time bar keeps its file list.
	 */
	private class restartPlayTask extends AsyncTask<Void, Integer, Integer> {
		private Calendar mStartTime;
		private Calendar mStopTime;
		
		restartPlayTask ( Calendar startTime, Calendar stopTime ){
			mStartTime = startTime;
			mStopTime = stopTime;
		}
		
		@Override
		protected void onPreExecute ( ) {
			mIsRestarting= true;
			
			mUIInterface.showRefreshButton ( false );
			mUIInterface.showProgressBar ( true );
			
			String status = GlobalApplication.getInstance ( ).getResources ( ).getString ( R.string.playback_request_start );
			mUIInterface.setPlayStatusText ( status );
			mUIInterface.setTimebarFrozen (true);
		}
		
		@Override
		protected Integer doInBackground ( Void... params ) {
			int exceptionType = 0;
			// Stops the current playback and the poller before starting at the new time.
			stopPlayback ();

			if ( !mPlayer.startPlay ( mDeviceInfo.getUserID ( ), mChannelInfo.getChannelNo ( ), mStartTime, mStopTime, mPlaySurfaceView ) ) {
				exceptionType = ErrorManager.getInstace ( ).getLastError ( );
				// With mIsPlaying false, later time picks and controls are ignored until startPlay
				// succeeds.
				mIsPlaying = false;
			} else {
				DeviceManager.getCurrentChannel ( mChannelInfo ).setPlaying ( true );
			}
			return exceptionType;
		}
		
		@Override
		protected void onPostExecute ( Integer result ) {
			if ( 0 != result ){ 
				mUIInterface.setPlayStatusText ( ErrorManager.getErrorString ( result ) );
			} else {
				mPlayer.openSound ( );
				
				mUIInterface.setPlayStatusText ( "" );
				mUIInterface.setPlayBackStatus ( 1 );
				
				mGetStatusTask = new GetStatusTask ( );
				mGetStatusTask.executeOnExecutor ( AsyncTask.THREAD_POOL_EXECUTOR );
			}
			mUIInterface.showProgressBar ( false );
			mUIInterface.setTimebarFrozen (false);
			// Cleared last, after the UI updates, so the poller resumes reading the player.
			mIsRestarting = false;
		}
	}
	
	private class StopPlayTask extends AsyncTask<Void, Integer, Boolean> {
		@Override
		protected void onPreExecute ( ) {
			mUIInterface.showProgressBar ( true );
		}
		
		@Override
		protected Boolean doInBackground ( Void... params ) {
			stopPlayback ( );
			// After this, the public controls ignore calls until the next successful start.
			mIsPlaying = false;
			return true;
		}
		
		@Override
		protected void onPostExecute ( Boolean result ) {
			mUIInterface.showProgressBar ( false );
			mUIInterface.resetTimeBarControl ( );
			// Status 0 is sent after a stop, 1 after a start, restart or resume, and 2 after a
			// pause.
			mUIInterface.setPlayBackStatus ( 0 );
		}
	}
	
	private class PausePlayTask extends AsyncTask<Void, Integer, Integer> {
		@Override
		protected void onPreExecute ( ) {
			
		}
		
		@Override
		protected Integer doInBackground ( Void... params ) {
			int exception = 0;
			
			// A failed pause shows the error text and leaves the playback status unchanged;
			// ResumePlayTask works the same way.
			if ( !mPlayer.pause ( ) ) {
				exception = ErrorManager.getInstace ( ).getLastError ( );
			}
			return exception;
		}
		
		@Override
		protected void onPostExecute ( Integer result ) {
			if ( 0 != result ) {
				mUIInterface.setPlayStatusText ( ErrorManager.getErrorString ( result ) );
			} else {
				mUIInterface.setPlayBackStatus ( 2 );
			}
			
		}
	}
	
	private class ResumePlayTask extends AsyncTask<Void, Integer, Integer> {
		@Override
		protected void onPreExecute ( ) {
			
		}
		
		@Override
		protected Integer doInBackground ( Void... params ) {
			int exception = 0;
			
			if ( !mPlayer.resume ( ) ) {
				exception = ErrorManager.getInstace ( ).getLastError ( );
			}
			
			return exception;
		}
		
		@Override
		protected void onPostExecute ( Integer result ) {
			if ( 0 != result ) {
				mUIInterface.setPlayStatusText ( ErrorManager.getErrorString ( result ) );
			} else {
				mUIInterface.setPlayBackStatus ( 1 );
			}
			
		}
	}
	
	
	/**
	 * Every 500 ms it reads position and OSD time on a pool thread and publishes the position; the
	 * UI thread then updates the time bar or ends the task.
	 */
	private class GetStatusTask extends AsyncTask<Void, Integer, Boolean> {
		private Calendar mOSDTime;
		
		private final int mSleepTime = 500;
		
		private GetStatusTask (){
			
		}
		
		@Override
		protected Boolean doInBackground ( Void... params ) {
			// An interrupted sleep is only logged; the loop ends only through cancellation.
			while ( !isCancelled ( ) ) {
				if ( !mIsRestarting ) {
					int pos = mPlayer.getPlaybackPos ( );
					mOSDTime = mPlayer.getOSDTime ( );
					if ( null == mOSDTime ) {
						Log.i ("GetStatusTask", "getOSDTime null!");
					}
					// The position is published even when the OSD time is null; onProgressUpdate
					// then leaves the time bar unchanged.
					publishProgress ( pos );
				}
				try {
					Thread.sleep (mSleepTime );
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			Log.i ("GetStatusTask", "Task canceled!");
			return true;
		}
		@Override
		protected void onProgressUpdate ( Integer... values ) {
			int pos = values[0];
			
			// Position 200 shows the exception text and 100 the finish text, and both cancel the
			// poller; any other value moves the time bar to the latest OSD time read on the
			// background thread.
			if ( 200 == pos ) {
				mUIInterface.setPlayStatusText ( GlobalApplication.getInstance ( ).getResources ( ).getString ( R.string.playback_exception ) );
				Log.i ("GetStatusTask", "Playback exception!");
				cancel (false);
			} else if ( 100 == pos ){
				mUIInterface.setPlayStatusText ( GlobalApplication.getInstance ( ).getResources ( ).getString ( R.string.playback_finish ) );
				Log.i ("GetStatusTask", "Playback complete!");
				cancel (false);
			} else if ( null != mOSDTime ) {
				mUIInterface.setTimeBarCurTime ( mOSDTime );
			}
		}
		
		@Override
		protected void onPostExecute ( Boolean result ) {
		}
		
	}

	@Override
	public void onTimePickedCallback ( Calendar time ) {
		if ( mIsPlaying ) {
			// Keeps the original range end as the stop time and moves only the start.
			resetPlayTime (time, mStopTime);
		}
	}
}
