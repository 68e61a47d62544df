/*
 * Holds, for the whole process, the network SDK and player library handles, the database engine,
 * an OsnTunnelApi instance and the shared device, favorite and selected-channel lists. The first
 * getInstance call runs NET_DVR_Init and fetches the Player, so both happen once per process.
 * configNetSDK, initDB and InitOsnTunnelApi each take a Context and must run before the SDK is
 * configured, getDbEngine returns an engine or getOsnTunnelApi returns an API. The device,
 * favorite and selected-channel managers are created lazily on first request.
 */
package com.bradalor.nethdstratus.global;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;
import android.util.Log;

import com.hikvision.netsdk.HCNetSDK;
import com.hikvision.netsdk.NET_DVR_SDKLOCAL_CFG;
import com.bradalor.nethdstratus.channelmanager.FavoriteInfo;
import com.bradalor.nethdstratus.channelmanager.FavoriteManager;
import com.bradalor.nethdstratus.channelmanager.SelectedChannelManager;
import com.bradalor.nethdstratus.channelmanager.SelectedItemInfo;
import com.bradalor.nethdstratus.database.DBEngine;
import com.bradalor.nethdstratus.devicemanager.DeviceInfo;
import com.bradalor.nethdstratus.devicemanager.DeviceManager;
import com.bralelor.api.OsnTunnelApi;

import java.util.ArrayList;

import org.MediaPlayer.PlayM4.Player;

public class GlobalAppManager
{ 
	private static GlobalAppManager singleton; 

	private String TAG = "GlobalAppManager";

	/**
	 * Final and handed out by reference from getDeviceList, so every caller reads and edits this
	 * one list; it is never replaced.
	 */
	private final ArrayList<DeviceInfo> mDeviceList = new ArrayList<DeviceInfo>();

	/**
	 * Replaced wholesale by setFavoriteList; a caller that kept the previous reference keeps the
	 * old list.
	 */
	private ArrayList<FavoriteInfo> mFavoriteList = new ArrayList<FavoriteInfo>();

	private ArrayList<SelectedItemInfo> mSelectedChannelList = new ArrayList<SelectedItemInfo>();

	/** 回放时选中的item */
	private SelectedItemInfo mPlayBackSelectedItemInfo;

	/** 数据库 */
	private DBEngine mDBEngine;

	/** 设备管理器 */
	private DeviceManager mDeviceManager;

	/**  收藏夹管理器 */
	private FavoriteManager mFavoriteManager;

	private SelectedChannelManager mSelectedChannelManager;

	/**
	 * Private so getInstance is the only way in; it runs NET_DVR_Init and fetches the Player once,
	 * on the first getInstance call.
	 */
	private GlobalAppManager()
	{
		HCNetSDK.getInstance().NET_DVR_Init(); 
		mPlaySDK = Player.getInstance();
	}

	public static GlobalAppManager getInstance()
	{
		if (singleton == null)
		{
			singleton = new GlobalAppManager();
		}
		return singleton;
	}
	/** 播放库实例 */
	private Player mPlaySDK;

	public void configNetSDK(Context content)
	{ 
		// An app's application context is an Application, which is a ContextWrapper, so the cast
		// holds; its package resource path goes to the SDK together with the external storage
		// path.
		String path=((ContextWrapper) content.getApplicationContext()).getPackageResourcePath();
		HCNetSDK.getInstance().NET_DVR_SetSimAbilityPath(path,Environment.getExternalStorageDirectory().getPath());
		 
		NET_DVR_SDKLOCAL_CFG  struSdkCfg=new NET_DVR_SDKLOCAL_CFG();
		// Set before the struct is passed on, so NET_DVR_SetSDKLocalConfig reads the value 1.
		struSdkCfg.byEnableAbilityParse=1; 
		HCNetSDK.getInstance().NET_DVR_SetSDKLocalConfig(struSdkCfg);
	
		// Connect and receive timeouts both get 15 * 1000 = 15000.
		HCNetSDK.getInstance().NET_DVR_SetConnectTime(15 * 1000);
		HCNetSDK.getInstance().NET_DVR_SetRecvTimeOut(15 * 1000);
		// 开启sdk日志,设置sdk日志路径
		if (!HCNetSDK.getInstance().NET_DVR_SetLogToFile(3, "/mnt/sdcard/SdkLog/", true)) 
		{
			// A failed log setup is only logged with the SDK's last error code; the method still
			// returns normally and the settings above stay applied.
			Log.e(TAG, "Log failed!Error:" + HCNetSDK.getInstance().NET_DVR_GetLastError());
		}
	}

	/** 获取库播放实例 */
	public Player getPlaySDKInstance()
	{
		return mPlaySDK;
	}

	/** 初始化数据库 */
	public void initDB(Context context)
	{
		// Each call builds and opens a new DBEngine and replaces the reference; getDbEngine
		// returns null until the first call.
		mDBEngine = new DBEngine(context);
		mDBEngine.openDB(); 
	}

	/** 获取数据库引擎实例 */
	public DBEngine getDbEngine()
	{
		return mDBEngine;
	}

	private OsnTunnelApi mOsnTunnelApi;
	
	/**
	 * OZON CLOUD 配置
	 */
	public void InitOsnTunnelApi(Context context)
	{
		// Like mDBEngine, this stays null until this method has run, and each call swaps in a new
		// OsnTunnelApi.
		mOsnTunnelApi = new OsnTunnelApi(context);
	}
	
	/**
	 * 获取 OZON CLOUD 操纵实例
	 */
	public OsnTunnelApi getOsnTunnelApi()
	{
		return mOsnTunnelApi;
	}

	public ArrayList<DeviceInfo> getDeviceList()
	{
		return mDeviceList;
	}

	public ArrayList<FavoriteInfo> getFavoriteList()
	{
		return mFavoriteList;
	}

	public synchronized void setFavoriteList(ArrayList<FavoriteInfo> list)
	{
		mFavoriteList = list;
	}

	public ArrayList<SelectedItemInfo> getSelectedList()
	{
		return mSelectedChannelList;
	}

	public void setSelectedList(ArrayList<SelectedItemInfo> list)
	{
		mSelectedChannelList = list;
	}

	public void setPlayBackSelectedItem(SelectedItemInfo selected)
	{
		mPlayBackSelectedItemInfo = selected;
	}

	public SelectedItemInfo getPlayBackSelectedItem()
	{
		return mPlayBackSelectedItemInfo;
	}

	public DeviceManager getDeviceManager()
	{
		// Created on first request and then reused for the life of this singleton; the favorite
		// and selected-channel managers below follow the same pattern.
		if (mDeviceManager == null)
		{
			mDeviceManager = new DeviceManager();
		}

		return mDeviceManager;
	}

	public FavoriteManager getFavoriteManager()
	{
		if (mFavoriteManager == null)
		{
			mFavoriteManager = new FavoriteManager();
		}

		return mFavoriteManager;
	}
	
	public SelectedChannelManager getSelectedChannelManager()
	{
		if(mSelectedChannelManager == null)
		{
			mSelectedChannelManager = new SelectedChannelManager();
		}
			
		return mSelectedChannelManager;
	}

}
