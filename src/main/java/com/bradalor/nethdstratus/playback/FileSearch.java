/*
 * Queries a device's recorded files for one channel over a time range through the HCNetSDK find
 * calls and keeps the results. searchFile first clears earlier state and opens a find handle. It
 * then polls NET_DVR_FindNextFile_V30 until the SDK reports no more files, nothing found or an
 * error. Each file is clipped to the requested range, and the earliest start and latest stop are
 * tracked. Callers then read the list, those bounds and the last status code; the list handed out
 * is the internal one, emptied again by the next reset or search.
 */
package com.bradalor.nethdstratus.playback;

import android.util.Log;

import com.hikvision.netsdk.HCNetSDK;
import com.hikvision.netsdk.NET_DVR_FILECOND;
import com.hikvision.netsdk.NET_DVR_FINDDATA_V30;
import com.bradalor.nethdstratus.util.Utility;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class FileSearch {
	
	private static final String TAG = "FileSearch";
	
	/**
	 * Results of the latest searchFile, in the order the SDK returned them.
	 */
	private List<FileInfo> mFileList;
	
	/**
	 * These hold the caller's own Calendar references for the last search, not copies.
	 */
	private Calendar mStartCalendar;
	private Calendar mStopCalendar;
	/**
	 * Earliest clipped start and latest clipped stop among the found files; both stay null until a
	 * file is found.
	 */
	private Calendar mFirstFileStartTime;
	private Calendar mLastFileEndTime;
	
	// 记录最后一次文件搜索的返回码
	private int mLastInfoCode;
	
	public FileSearch ( ) {
		mFileList = new LinkedList<FileInfo> ( );
		// -1 until the first search stores a status.
		mLastInfoCode = -1;
	}
	
	public Calendar getStartCalendar ( ) {
		return mStartCalendar;
	}
	
	public Calendar getStopCalendar ( ) {
		return mStopCalendar;
	}
	
	/**
	 * Clears the range, bounds and list but not mLastInfoCode, so the previous status stays
	 * readable.
	 */
	public void reset ( ) {
		Log.i(TAG, "clearCalendar");
		mStartCalendar = null;
		mStopCalendar = null;
		mFirstFileStartTime = null;
		mLastFileEndTime = null;
		mFileList.clear ( );
	}
	public Calendar getFirstFileStartTime ( )  {
		return mFirstFileStartTime;
	}
	
	public Calendar getLastFileStopTime ( ) {
		return mLastFileEndTime;
	}
	
	/**
	 * Returns true if any file was collected or the SDK sent the no-more-files status, otherwise
	 * false. The last find status, or the SDK error on failure, is kept through setLastInfoCode.
	 */
	public boolean searchFile (int userId, int channelNo, 
			Calendar startTime, Calendar endTime){
		reset ( );
		mStartCalendar = startTime;
		mStopCalendar = endTime;
		HCNetSDK hcNetSdk = HCNetSDK.getInstance ( );
		NET_DVR_FILECOND lpSearchInfo = new NET_DVR_FILECOND ( );
		lpSearchInfo.lChannel = channelNo;
		lpSearchInfo.dwFileType = 0xff;
		lpSearchInfo.dwIsLocked = 0xff;
		lpSearchInfo.dwUseCardNo = 0;

		lpSearchInfo.struStartTime.dwYear = startTime.get( Calendar.YEAR );
		// Calendar.MONTH is zero-based while the SDK struct takes 1 to 12; for example March gives
		// 2 + 1 = 3. HOUR_OF_DAY gives 0 to 23.
		lpSearchInfo.struStartTime.dwMonth = startTime.get ( Calendar.MONTH ) + 1;
		lpSearchInfo.struStartTime.dwDay = startTime.get ( Calendar.DAY_OF_MONTH );
		lpSearchInfo.struStartTime.dwHour = startTime.get ( Calendar.HOUR_OF_DAY );
		lpSearchInfo.struStartTime.dwMinute = startTime.get ( Calendar.MINUTE );
		lpSearchInfo.struStartTime.dwSecond = startTime.get ( Calendar.SECOND );
		
		lpSearchInfo.struStopTime.dwYear = endTime.get ( Calendar.YEAR );
		lpSearchInfo.struStopTime.dwMonth = endTime.get ( Calendar.MONTH ) + 1;
		lpSearchInfo.struStopTime.dwDay = endTime.get ( Calendar.DAY_OF_MONTH );
		lpSearchInfo.struStopTime.dwHour = endTime.get ( Calendar.HOUR_OF_DAY );
		lpSearchInfo.struStopTime.dwMinute = endTime.get ( Calendar.MINUTE );
		lpSearchInfo.struStopTime.dwSecond = endTime.get ( Calendar.SECOND );
		
		Log.i(TAG, "Start Year: " + lpSearchInfo.struStartTime.dwYear + " Start Month: " + lpSearchInfo.struStartTime.dwMonth 
				+ " Start Day: " + lpSearchInfo.struStartTime.dwDay + " Start Hour: " + lpSearchInfo.struStartTime.dwHour +
				" Start Minute: " + lpSearchInfo.struStartTime.dwMinute );
		
		Log.i(TAG, "End Year: " + lpSearchInfo.struStopTime.dwYear + " End Month: " + lpSearchInfo.struStopTime.dwMonth
				+" End Day:" + lpSearchInfo.struStopTime.dwDay + " End Hour: " + lpSearchInfo.struStopTime.dwHour + 
				" End Minute: " + lpSearchInfo.struStopTime.dwMinute);

		// A handle of -1 means the find could not be started, and the SDK's last error becomes the
		// info code.
		int findFileHandle = hcNetSdk.NET_DVR_FindFile_V30 (userId, lpSearchInfo);
		boolean haveFile = false;
		if ( -1 != findFileHandle ) {
			// One find data object is reused for every result, so each result is read before the
			// next call fills it again.
			NET_DVR_FINDDATA_V30 lpFindData = new NET_DVR_FINDDATA_V30 ( );
			while ( true ) {
				int findStatus = hcNetSdk.NET_DVR_FindNextFile_V30 (findFileHandle, lpFindData);
				// Every raw status is recorded, so after the loop the info code holds the final
				// status unless an error code replaces it.
				setLastInfoCode ( findStatus );
				
				if ( HCNetSDK.NET_DVR_FILE_SUCCESS == findStatus ) {
					Calendar fileStart = Utility.netSDKTimeToCalendar (lpFindData.struStartTime);
					Calendar fileStop =  Utility.netSDKTimeToCalendar (lpFindData.struStopTime);
					
					// 将文件的起止时间限制在搜索范围内
					if ( fileStart.before (startTime) ) {
						// Example: a search from 10:00 to 11:00 keeps a file from 09:50 to 10:20
						// as 10:00 to 10:20, and one from 10:50 to 11:15 as 10:50 to 11:00.
						fileStart.setTime (startTime.getTime () );
					}
					
					if ( fileStop.after (endTime) ) {
						fileStop.setTime (endTime.getTime() );
					}
					
					FileInfo fileInfo = new FileInfo ( lpFindData.byFileType, fileStart, fileStop );
					mFileList.add ( fileInfo );
					
					haveFile = true;
					// 文件开始时间
					if ( null == mFirstFileStartTime ) {
						// The bounds refer to the same clipped Calendar objects that went into the
						// FileInfo.
						mFirstFileStartTime = fileStart;
					} else if ( fileStart.before ( mFirstFileStartTime ) ) {
						mFirstFileStartTime = fileStart;
					}
					
					// 文件结束时间
					if ( null == mLastFileEndTime ) {
						mLastFileEndTime = fileStop;
					} else if ( fileStop.after (mLastFileEndTime) ){
						mLastFileEndTime = fileStop;
					}
					
					
				} else if ( HCNetSDK.NET_DVR_FILE_NOFIND == findStatus ){
					break;
				} else if ( HCNetSDK.NET_DVR_ISFINDING == findStatus ){
					// 正在查找,稍后再取
					try {
						// The device is still searching; the loop polls again after 10 ms and has
						// no limit on how long it waits, until the thread is interrupted.
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
						// keeps the interrupt for the caller and ends the search
						Thread.currentThread ( ).interrupt ( );
						break;
					}
					
				} else if ( HCNetSDK.NET_DVR_NOMOREFILE == findStatus ){
					// This status counts as success even when no file arrived in this search.
					haveFile = true;
					break;
				} else {
					// NET_DVR_FILE_EXCEPTION
					Log.e(TAG, "NET_DVR_FindNextFile_V30 failed, error: " + hcNetSdk.NET_DVR_GetLastError ( ));
					// Replaces the find status stored above with the SDK error code.
					setLastInfoCode ( hcNetSdk.NET_DVR_GetLastError ( ) );
					break;
				}
				
			}
			// Reached on every exit from the loop, so the handle is closed after success, end,
			// interruption or error.
			hcNetSdk.NET_DVR_FindClose_V30 (findFileHandle);
		} else {
			Log.e(TAG, "NET_DVR_FindFile_V30 failed, error: " + hcNetSdk.NET_DVR_GetLastError ( ) );
			setLastInfoCode ( hcNetSdk.NET_DVR_GetLastError ( ) );
		}
		return haveFile;
	}
	
	public int getFileCount ( ) {
		return mFileList.size ( );
	}
	
	public List<FileInfo> getFileList ( ) {
		// The live internal list; a later reset or search clears it in place.
		return mFileList;
	}
	
	public void setLastInfoCode ( int code ) {
		mLastInfoCode = code;
	}
	
	public int getLastInfoCode ( ) {
		return mLastInfoCode;
	}
	
	
}
