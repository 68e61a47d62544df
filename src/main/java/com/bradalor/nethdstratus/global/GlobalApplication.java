/*
 * Android Application subclass that records itself as a static singleton in onCreate and holds
 * process-wide UI state: screen and bar sizes, live-window dimensions and padding rects, tablet
 * and landscape flags, a Handler and a process-running flag. Screens write these values through
 * the setters and read them back elsewhere; until a setter runs, the int fields read 0, the
 * booleans false and the Rect and Handler fields null. onCreate also builds a static OsnTunnelApi
 * from the base context and logs its API version, and the InfoManager and ConnectivityManager are
 * created on first use.
 */
package com.bradalor.nethdstratus.global;

import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Log;

import com.bradalor.nethdstratus.info.InfoManager;
import com.bralelor.api.OsnTunnelApi;

public class GlobalApplication extends Application
{

	/** OZON CLOUD 的操纵实例 */
	private static OsnTunnelApi mTunnelApi;
	/**
	 * Assigned only in onCreate, so getInstance returns null if called before the platform has
	 * created the Application.
	 */
	private static GlobalApplication singleton;

	private int mScreenWidth;
	private int mScreenHeight;
	private int mTitlebarHeight;

	private int mToolbarHeight;
	private int mControlbarHeight;

	/** 全局窗口高度 */
	private int mAllLiveContainerHeight;

	/** LiveWindow 的宽高 */
	private int mLiveWindowWidth;
	private int mLiveWindowHeight;

	private int mWindowInfoHeight;

	private int mSurfaceViewFramePadding;

	private int mStatusBarHeight;

	/** LiveWindow 的 Padding值包括开边框的厚度大小 */
	private Rect mLiveWindowPaddingRect;

	/** ControlBar 的Rect，Padding宽度值 */
	private Rect mControlBarPaddingRect;

	/** LiveWindow 的 Padding值 不包括开边框的厚度大小 */
	private Rect mSkatePaddingRect;

	private boolean mIsTablet;

	private InfoManager mInfoManager;

	private int mWindowSpace;

	private Handler mHandler;

	private boolean mIsLandScape;

	private int mLandscapeControlWidth;

	private int mLandscapeControlHeight;

	/**
	 * Starts false and changes only through setProcessRunning; nothing in this class sets it.
	 */
	private boolean mIsProcessRunning = false;

	private ConnectivityManager mConnectivityManager;

	public static GlobalApplication getInstance()
	{
		return singleton;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set before anything else in onCreate, so getInstance returns this object from here on.
		singleton = this;

		/** 实例化 OSNClient 应用生成一个Tunnel通道给Androind API 用 */
		mTunnelApi = new OsnTunnelApi(getBaseContext());

		// The version is read from the instance built just above, so construction must succeed
		// before this line runs.
		Log.i("GlobalApplication", "OSNClient Version: " + mTunnelApi.getAPIVersion());
	}

	/** 获取 OSNClient 操纵实例 */
	public OsnTunnelApi getTunnelApi()
	{
		return mTunnelApi;
	}

	public void setScreenWidth(int screenWidth)
	{
		this.mScreenWidth = screenWidth;
	}

	public int getScreenWidth()
	{
		return mScreenWidth;
	}

	public void setScreenHeight(int screenHeight)
	{
		this.mScreenHeight = screenHeight;
	}

	public int getScreenHeight()
	{
		return mScreenHeight;
	}

	public void setTitlebarHeight(int height)
	{
		mTitlebarHeight = height;
	}

	public int getTitlebarHeight()
	{
		return mTitlebarHeight;
	}

	public void setControlbarHeight(int height)
	{
		mControlbarHeight = height;
	}

	public int getControlbarHeight()
	{
		return mControlbarHeight;
	}

	public void setToolbarHeight(int height)
	{
		mToolbarHeight = height;
	}

	public int getToolbarHeight()
	{
		return mToolbarHeight;
	}

	/**
	 * Pairs with getmAllLiveContainerHeight below; the getter's name differs but it reads this
	 * same field.
	 */
	public void setAllWindowContainerHeight(int height)
	{
		mAllLiveContainerHeight = height;
	}

	public int getmAllLiveContainerHeight()
	{
		return mAllLiveContainerHeight;
	}

	public void setLiveWindowWidth(int width)
	{
		mLiveWindowWidth = width;
	}

	public int getLiveWindowWidth()
	{
		return mLiveWindowWidth;
	}

	public void setLiveWindowHeight(int height)
	{
		mLiveWindowHeight = height;
	}

	public int getLiveWindowHeight()
	{
		return mLiveWindowHeight;
	}

	public void setWindowInfoHeight(int height)
	{
		mWindowInfoHeight = height;
	}

	public int getWindowInfoHeight()
	{
		return mWindowInfoHeight;
	}

	/**
	 * This and the other two Rect setters store the caller's object by reference, so a caller that
	 * later edits its Rect changes what the matching getter returns.
	 */
	public void setLiveRect(Rect rect)
	{
		mLiveWindowPaddingRect = rect;
	}

	public Rect getLiveRect()
	{
		return mLiveWindowPaddingRect;
	}

	public void setControlBarRect(Rect rect)
	{
		mControlBarPaddingRect = rect;
	}

	public Rect getControlBarRect()
	{
		return mControlBarPaddingRect;
	}

	public void SetSkateRect(Rect r)
	{
		mSkatePaddingRect = r;
	}

	public Rect getSkateRect()
	{
		return mSkatePaddingRect;
	}

	public void setIsTablet(boolean isTablet)
	{
		mIsTablet = isTablet;
	}

	public boolean isTablet()
	{
		return mIsTablet;
	}

	public void setStatusBarHeight(int height)
	{
		mStatusBarHeight = height;
	}

	public int getStatusBarHeight()
	{
		return mStatusBarHeight;
	}

	public void setSurfaceFramePadding(int space)
	{
		mSurfaceViewFramePadding = space;
	}

	public int getSurfaceFramePadding()
	{
		return mSurfaceViewFramePadding;
	}

	/**
	 * Built on first call with this Application as its context, then kept and returned on every
	 * later call.
	 */
	public InfoManager getInfoManager()
	{
		if (mInfoManager == null)
		{
			mInfoManager = new InfoManager(this);
		}
		return mInfoManager;
	}

	public int getWindowSpace()
	{
		return mWindowSpace;
	}

	public void setWindowSpace(int space)
	{
		mWindowSpace = space;
	}

	/**
	 * Holds one Handler at a time; a later call replaces it, and getHandler returns null before
	 * the first.
	 */
	public void setHandler(Handler h)
	{
		mHandler = h;
	}

	public Handler getHandler()
	{
		return mHandler;
	}

	public void setIsLandScape(boolean is)
	{
		mIsLandScape = is;
	}

	public boolean isLandScape()
	{
		return mIsLandScape;
	}

	public void setLandscapeControlWidth(int width)
	{
		this.mLandscapeControlWidth = width;
	}

	public int getLandscapeControlWidth()
	{
		return mLandscapeControlWidth;
	}

	public void setLandscapeControlHeight(int height)
	{
		mLandscapeControlHeight = height;
	}

	public void setProcessRunning(boolean is)
	{
		mIsProcessRunning = is;
	}

	public boolean isProcessRunning()
	{
		return mIsProcessRunning;
	}

	public int getLandscapeControlHeight()
	{
		return mLandscapeControlHeight;
	}

	public ConnectivityManager getConnectivityManager()
	{
		if (mConnectivityManager == null)
		{
			// Looked up through getSystemService once and cached; later calls return the same
			// manager.
			mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		}

		return mConnectivityManager;
	}

}
