/*
 * Callbacks the playback controller uses to drive its screen: status text, progress and refresh
 * controls, time bar contents and position, a numeric playback status, and picture capture
 * results.
 */
package com.bradalor.nethdstratus.playback;

import java.util.Calendar;
import java.util.List;

public interface OldIPlayBackUIInterface {

	// UI Changing
	public void showRefreshButton ( boolean isShow );
	public void showProgressBar ( boolean isShow );
	public void setPlayStatusText ( String text );
	
	// 时间条
	public void setSearchFileList ( List<FileInfo> fileList );
	public void resetTimeBarControl ();
	public void setTimeBarCurTime (Calendar time);
	public void setTimebarFrozen ( boolean isFrozen );
	 
	// States 
	public void setPlayBackStatus ( int status ); 
	
	public void onCapturePictureSucc ( String filePath );
	public void onCapturePictureFailed ( String errorText );
}
