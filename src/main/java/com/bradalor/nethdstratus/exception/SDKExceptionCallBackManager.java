package com.bradalor.nethdstratus.exception;

import android.util.Log;

import com.hikvision.netsdk.ExceptionCallBack;
import com.hikvision.netsdk.HCNetSDK;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton that installs one exception callback on the network SDK and fans each exception out to
 * every registered listener.
 */
public class SDKExceptionCallBackManager
{
	private static SDKExceptionCallBackManager mInstance;

	public static String TAG = "SDKExceptionCallBackManager";

	public interface SDKExceptionCallBackListener
	{
		public void onException(int type, int user, int handle);
	}

	// Copy-on-write, since the SDK's thread walks the list while screens add to it on the main thread.
	private CopyOnWriteArrayList<SDKExceptionCallBackListener> mListenerList = new CopyOnWriteArrayList<SDKExceptionCallBackManager.SDKExceptionCallBackListener>();

	private SDKExceptionCallBackManager()
	{
		mListenerList.clear();

		// The callback is installed once, when the singleton is first built; listeners added later
		// still receive events because the loop reads the live list.
		HCNetSDK.getInstance().NET_DVR_SetExceptionCallBack(new ExceptionCallBack()
		{
			@Override
			public void fExceptionCallBack(int type, int userId, int handle)
			{
				Log.i(TAG, "type: " + type);

				for (SDKExceptionCallBackListener l : mListenerList)
				{
					l.onException(type, userId, handle);
				}
			}
		});
	}

	// 获取单例对象
	public static SDKExceptionCallBackManager getInstance()
	{
		if (null == mInstance)
		{
			// Lazy creation is unsynchronized, so a first call from two threads can build two
			// managers and install the SDK callback twice.
			mInstance = new SDKExceptionCallBackManager();
		}
		return mInstance;
	}

	/**
	 * Duplicates are not checked, so adding one twice delivers each exception twice. A screen
	 * removes its listener when it is destroyed.
	 */
	public void setCallBackListener(SDKExceptionCallBackListener listener)
	{
		mListenerList.add(listener);
	}

	public void removeCallBackListener(SDKExceptionCallBackListener listener)
	{
		mListenerList.remove(listener);
	}

}
