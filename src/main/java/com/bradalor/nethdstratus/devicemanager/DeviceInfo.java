/*
 * Keeps one recorder's connection settings and logs it in through HCNetSDK, either at a resolved
 * address or through a local tunnel opened by the tunnel API. login() delegates to loginAction(),
 * which resolves the address or opens the login tunnel and then calls NET_DVR_Login_V30. On
 * success it rebuilds the channel list in the order analog, IP, zero channel, and starts a
 * background thread that fetches channel names. login() then drops entries from the app-wide
 * selected list that no longer match a channel. mUserID of -1 marks "not logged in" for
 * loginAction, logout and the playback tunnel methods, and createTunnel() needs a logged-in user
 * ID because it asks the device for its RTSP port.
 */
package com.bradalor.nethdstratus.devicemanager;

import android.util.Log;

import com.hikvision.netsdk.HCNetSDK;
import com.hikvision.netsdk.INT_PTR;
import com.hikvision.netsdk.NET_DVR_DEVICEINFO_V30;
import com.hikvision.netsdk.NET_DVR_IPPARACFG_V40;
import com.hikvision.netsdk.NET_DVR_PICCFG_V30;
import com.hikvision.netsdk.NET_DVR_RESOLVE_DEVICEINFO;
import com.hikvision.netsdk.NET_DVR_ZEROCHANCFG;
import com.bradalor.nethdstratus.R;
import com.bradalor.nethdstratus.channelmanager.SelectedItemInfo;
import com.bradalor.nethdstratus.global.GlobalAppManager;
import com.bradalor.nethdstratus.global.GlobalApplication;
import com.bradalor.nethdstratus.util.ErrorManager;
import com.bralelor.api.OsnStatus;
import com.bralelor.api.OsnTunnelInfo;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class DeviceInfo 
{
	private static final String TAG = "DeviceInfo";
	
	/**
	 * Result of login(): SUCC for a new session, READY when a session already existed and nothing
	 * was done, FAIL otherwise.
	 */
	public static enum DEVICE_STATUS_ENUM
	{
		SUCC,
		READY,
		FAIL,
	}
	
	/**
	 * Idle time in milliseconds (15 s) that LogoutRunnable waits after the last
	 * refreshLastActionTime() before it logs out.
	 */
	private static final long LOGOUT_TIME = 15000;
	
	private long mID = 0;										
	private String mName = "";									
	private String mSerialNo = "";							
	private int mType;																
	/**
	 * Mode 1 logs in at the IP/domain address, modes 0 and 2 resolve the device through the DDNS
	 * server, and mode 3 logs in through a tunnel to mDeviceID; the default is 3.
	 */
	private int mRegMode = 3;									
	private String mDeviceID = "";								
	private String mIpDomainAddress = "";							
	/**
	 * Port for direct login; DDNS resolution overwrites it with the port returned by the resolve
	 * server, tunnel mode passes it as the remote port, and a value of 0 makes logout shut the
	 * whole tunnel API down.
	 */
	private int mDevicePort = 8000;								
	private String mUserName = "";								
	private String mPassword = "";								
	private int mChannelCount = 0;								
	private int mStartChannelNo = 1;							
	private int mIPChannelCount = 0;							
	private int mStartIPChannelNo = 33;							
	private int mZeroChannelCount = 0;							// 零通道数量
	private int mStartZeroChannelNo = 1;						// 零通道启始通道号	
	private String mDDNSAddress = "";							
	private String mDDNSMarker = "";							
	private int mDDNSPort = 80;									
	/**
	 * Address that the IP/domain and DDNS modes pass to NET_DVR_Login_V30; tunnel mode ignores it
	 * and uses the loopback address instead.
	 */
	private String mParsedIp = "";								
	/**
	 * SDK session handle; -1 means not logged in, and loginAction only attempts a login while it
	 * is -1.
	 */
	private int mUserID = -1;									
	private int mAlarmCount;						
	private int mAlarmExportFlag;								
	private int mMsgPushRcvFlag;								
	private int mDomainID;										
	
	/**
	 * Replaced before each login attempt and filled by NET_DVR_Login_V30; its channel counts and
	 * start numbers drive the channel list.
	 */
	private NET_DVR_DEVICEINFO_V30 mDeviceInfoV30 = new NET_DVR_DEVICEINFO_V30();	
	/**
	 * After a successful login it holds analog channels first, then enabled IP channels, then at
	 * most one zero channel; GetChannelNameThread relies on the zero channel coming last.
	 */
	private ArrayList<ChannelInfo> mChannelInfoList = new ArrayList<ChannelInfo>();	
	private boolean mIsOnLine = false;											
	private int mLastErrorCode = -1;											// 操作错误码
	private byte[] mAlarmByte = null;											
	/**
	 * Number of active plays; LogoutRunnable logs out only while it is 0, and logout resets it.
	 */
	private int mPlayCount = 0;													// 播放计数
	private OnUpdateChannelNameListener mOnUpdateChannelNameListener;			

	private boolean mJudgeLogoutRunning = false;
	private long mLastActionTime;								
	private OsnStatus mLastActionstatus = OsnStatus.OSN_ERROR_API_NOT_INITIALIZED;							

	private int mDeviceIDConnetionMode = 0;	
	private int mRtspPort = 0;									
	/**
	 * Reference count for the playback tunnel in mOsnTunnelInfoPlay, raised by createTunnel() and
	 * lowered by destroyTunnel().
	 */
	private int mCreateTunnelCount = 0;	

	/**
	 * Login and playback use separate tunnel descriptors so that closing one leaves the other
	 * open.
	 */
	private OsnTunnelInfo mOsnTunnelInfoLogin = new OsnTunnelInfo();	
	private OsnTunnelInfo mOsnTunnelInfoPlay = new OsnTunnelInfo();	

	public interface OnUpdateChannelNameListener
	{
		public void onUpdateChannelName();
	}
	
	public OsnTunnelInfo getOsnTunnelInfoPlay() {
		return mOsnTunnelInfoPlay;
	}

	public DeviceInfo ()
	{
	} 

	/**
	 * Mode 1 stores address and port as the device's own address; every other mode stores them as
	 * the DDNS server address and port, leaving mDevicePort at its default.
	 */
	public DeviceInfo(String name, String ddnsmarker, int regMode, String address, int port, String userName, String password)
	{
		mName = name;
		mDDNSMarker = ddnsmarker;
		mRegMode = regMode;

		// 注册模式1：IP/域名方式
		if (1 == mRegMode)
		{
			mIpDomainAddress = address;
			mDevicePort = port;
		}
		else
		{
			mDDNSAddress = address;
			mDDNSPort = port;
		}
		
		mUserName = userName;
		mPassword = password;
	}
	
	/**
	 * @brief 描述：设置DeviceID的连接模式
	 * @param deviceIDConnetionMode 连接模式
	 */
	public void setDeviceIDConnetionMode(int deviceIDConnetionMode) {
		mDeviceIDConnetionMode = deviceIDConnetionMode;
	}

	/**
	 * @brief 描述：获取DeviceID的连接模式
	 */
	public int getDeviceIDConnetionMode() {
		return mDeviceIDConnetionMode;
	}
	
	/**
	 * @brief 描述：克隆一个设备信息
	 * @param device 设备信息
	 */
	public void cloneDevice(DeviceInfo device)
	{
		// Copies this device's settings into the argument, not the other way round; the channel
		// list, user ID, type and start channel numbers are not copied.
		device.setSerialNo(mSerialNo);
		device.setID(mID);
		device.setDeviceID(mDeviceID);
		device.setName(mName);
		device.setRegMode(mRegMode);
		device.setAddress(mIpDomainAddress);
		device.setDDNSAddress(mDDNSAddress);
		device.setDDNSMarker(mDDNSMarker);
		device.setPort(mDevicePort);
		device.setDDNSPort(mDDNSPort);
		device.setOnline(mIsOnLine);
		device.setUserName(mUserName);
		device.setPassword(mPassword);
		device.setChannelCount(mChannelCount);
		device.setIPChannelCount(mIPChannelCount);
		device.setZeroChannelCount(mZeroChannelCount);
	}
	
	/**
	 * @brief 描述：重置一个设备信息
	 */
	public void reNewDevice()
	{
		// setID runs before the list is cleared, so the channels still in the list also get ID -1.
		setID(-1);
		
		setChannelCount(0);
		setIPChannelCount(0);
		setZeroChannelCount(0);
		
		if (null != mChannelInfoList)
		{
			mChannelInfoList.clear();
		}
		
		setOnline(false);
	}
	
	/**
	 * @brief 描述：设置基本的设备信息
	 * @param device 设备信息
	 */
	public void setValueDevice(DeviceInfo device)
	{
		// Takes the settings from the argument; serial number, ID and channel list are kept as
		// they are.
		mDeviceID = device.getDeviceID();
		mName = device.getName();
		mRegMode = device.getRegMode();
		mIpDomainAddress = device.getAddress();
		mDDNSAddress = device.getDDNSAddress();
		mDDNSMarker = device.getDDNSMarker();
		mDevicePort = device.getPort();
		mDDNSPort = device.getDDNSPort();
		mIsOnLine = device.isOnLine();
		mUserName = device.getUserName();
		mPassword = device.getPassword();
		mChannelCount = device.getChannelCount();
		mIPChannelCount = device.getIPChannelCount();
		mZeroChannelCount = device.getZeroChannelCount();
	}
	
	/**
	 * @brief 描述：判断是否是相同的设备信息
	 * @param anObject 设备信息
	 */
	public boolean isSameDevice(Object anObject)
	{
		if (this == anObject)
		{
			return true;
		}
		
		if (anObject instanceof DeviceInfo)
		{
			DeviceInfo anotherDevice = (DeviceInfo)anObject;
			
			if (anotherDevice.getRegMode() == mRegMode)
			{
				if (1 == mRegMode)
				{
					if ((mIpDomainAddress.equals(anotherDevice.getAddress()))
							&& (mDevicePort == anotherDevice.getPort()))
					{
						return true;
					}
				}
				else if(3 == mRegMode) {
					if (mDeviceID.equals(anotherDevice.getDeviceID())) {
						return true;
					}
				}
				else
				{
					if ((getDDNSAddress().equals(anotherDevice.getDDNSAddress()))
							&& (getDDNSMarker().equals(anotherDevice.getDDNSMarker()))
							&& (mDDNSPort == anotherDevice.getDDNSPort()))
					{
						return true;
					}
				}
			}
		}
		
		return false;
	}

	
	/**
	 * @brief 描述：获得设备信息的ID
	 */
	public long getID() 
	{
		return mID;
	}
	
	/**
	 * @brief 描述：设置设备信息ID
	 * @param ID 设备信息ID
	 */
	public void setID(long ID)
	{
		mID = ID;
		
		// Each channel stores its owner's ID, so a new ID is pushed to every channel already in
		// the list.
		for (ChannelInfo channel : mChannelInfoList)
		{
			channel.setDeviceID(mID);
		}
	}
	
	/**
	 * @brief 描述：设置DeviceID
	 * @param deviceID 设备deviceID
	 */
	public void setDeviceID(String deviceID)
	{
		mDeviceID = deviceID;
	}
	
	/**
	 * @brief 描述：获取DeviceID
	 */
	public String getDeviceID() {
		return mDeviceID;
	}
	
	/**
	 * @brief 描述：获得设备名称
	 */
	public String getName()
	{
		return mName;
	}
	
	/**
	 * @brief 描述：设置设备名称
	 * @param name 设备名称
	 */
	public void setName(String name)
	{
		this.mName = name;
	}
	
	/**
	 * @brief 描述：获得DDNS标识
	 */
	public String getDDNSMarker() 
	{
		return mDDNSMarker;
	}
	
	/**
	 * @brief 描述：设置DDNS标识
	 * @param alias 标识名称
	 */
	public void setDDNSMarker(String alias) 
	{
		mDDNSMarker = alias;
	}
	
	/**
	 * @brief 描述：获得设备信息的序列号
	 */
	public String getSerialNo()
	{
		return this.mSerialNo;
	}
	
	/**
	 * @brief 描述：设置设备信息的序列号
	 * @param serialNo 序列号
	 */
	public void setSerialNo(String serialNo)
	{
		this.mSerialNo = serialNo;
	}
	
	/**
	 * @brief 描述：获得设备类型
	 */
	public int getType()
	{
		return this.mType;
	}
	
	/**
	 * @brief 描述：设置设备类型
	 * @param type，设备类型
	 */
	public void setType(int type)
	{
		this.mType = type;
	}
	
	/**
	 * @brief 描述：获得注册模式
	 */
	public int getRegMode()
	{
		return this.mRegMode;
	}
	
	/**
	 * @brief 描述：设置注册模式
	 * @param regMode，注册模式
	 */
	public void setRegMode(int regMode)
	{
		this.mRegMode = regMode;
	}

	/**
	 * @brief 描述：获得IP地址
	 */
	public String getAddress()
	{
		return this.mIpDomainAddress;
	}

	/**
	 * @brief 描述：设置IP地址
	 * @param address，设备的IP地址
	 */
	public void setAddress(String address)
	{
		this.mIpDomainAddress = address;
	}

	/**
	 * @brief 描述：获得端口号
	 */
	public int getPort()
	{
		return this.mDevicePort;
	}

	/**
	 * @brief 描述：设置端口号
	 * @param port，设备的端口号
	 */
	public void setPort(int port)
	{
		this.mDevicePort = port;
	}

	/**
	 * @brief 描述：获得用户名
	 */
	public String getUserName()
	{
		return this.mUserName;
	}

	/**
	 * @brief 描述：设置用户名
	 * @param userName，用户名
	 */
	public void setUserName(String userName)
	{
		this.mUserName = userName;
	}

	/**
	 * @brief 描述：获得密码
	 */
	public String getPassword()
	{
		return this.mPassword;
	}

	/**
	 * @brief 描述：设置密码
	 * @param password，设备密码
	 */
	public void setPassword(String password)
	{
		this.mPassword = password;
	}
	
	/**
	 * @brief 描述：获得通道数量
	 */
	public int getChannelCount()
	{
		return this.mChannelCount;
	}
	
	/**
	 * @brief 描述：设置通道数量
	 * @param channelNum，通道数量
	 */
	public void setChannelCount(int channelNum)
	{
		this.mChannelCount = channelNum;
	}
	
	/**
	 * @brief 描述：获得启始通道
	 */
	public int getStartChan()
	{
		return this.mStartChannelNo;
	}

	/**
	 * @brief 描述：设置启始通道
	 * @param startChan，启始通道
	 */
	public void setStartChannelNo(int startChan)
	{
		this.mStartChannelNo = startChan;
	}
	
	/**
	 * @brief 描述：获得IP通道数量
	 */
	public int getIPChannelCount()
	{
		return this.mIPChannelCount;
	}
	
	/**
	 * @brief 描述：设置IP通道数量
	 * @param ipChannelNum，IP通道数量
	 */
	public void setIPChannelCount(int ipChannelNum)
	{
		this.mIPChannelCount = ipChannelNum;
	}
	
	/**
	 * @brief 描述：获得启始IP通道号
	 */
	public int getStartIPChan()
	{
		return this.mStartIPChannelNo;
	}
	
	/**
	 * @brief 描述：设置启始IP通道号
	 * @param startIPChan，启始IP通道号
	 */
	public void setStartIPChannelNo(int startIPChan)
	{
		this.mStartIPChannelNo = startIPChan;
	}
	
	/**
	 * @brief 描述：获得DDNS地址
	 */
	public String getDDNSAddress() 
	{
		return mDDNSAddress;
	}

	/**
	 * @brief 描述：设置DDNS地址
	 * @param ddnsAddress，DDNS地址
	 */
	public void setDDNSAddress(String ddnsAddress)
	{
		this.mDDNSAddress = ddnsAddress;
	}
	
	/**
	 * @brief 描述：获得DDNS端口号
	 */
	public int getDDNSPort()
	{
		return this.mDDNSPort;
	}
	
	/**
	 * @brief 描述：设置DDNS端口号
	 * @param ddnsPort，DDNS端口号
	 */
	public void setDDNSPort(int ddnsPort)
	{
		this.mDDNSPort = ddnsPort;
	}
	
	/**
	 * @brief 描述：设置告警导出标示
	 */
	public void setAlarmExportFlag(int alarmExportFlag)
	{
		this.mAlarmExportFlag = alarmExportFlag;
	}
	
	/**
	 * @brief 描述：获得告警导出标示
	 */
	public int getAlarmExportFlag()
	{
		return this.mAlarmExportFlag;
	}
	
	/**
	 * @brief 描述：设置消息推送接收标示
	 */
	public void setMsgPushRcvFlag(int msgPushRcvFlag)
	{
		this.mMsgPushRcvFlag = msgPushRcvFlag;
	}
	
	/**
	 * @brief 描述：获得消息推送接收标示
	 */
	public int getMsgPushRcvFlag()
	{
		return this.mMsgPushRcvFlag;
	}
	
	/**
	 * @brief 描述：设置设备域ID
	 */
	public void setDomainID(int domainID)
	{
		this.mDomainID = domainID;
	}
	
	/**
	 * @brief 描述：获得设备域ID
	 */
	public int getDomainID()
	{
		return this.mDomainID;
	}
	
	/**
	 * @brief 描述：用于登陆设备
	 */
	public synchronized DEVICE_STATUS_ENUM login()
	{
		// Runs under the instance lock, so logins and logouts on one device never overlap.
		DEVICE_STATUS_ENUM em = loginAction();
		
		// 通道列表为空时添加一个默认通道
 		if (mChannelInfoList.size() < 1)
		{
			// Even after a failed login the list ends up with one analog channel named "01",
			// numbered one above the start channel of the last login info, so the device still
			// shows a channel.
			String strText = String.format("%02d", 1);
			
			// 临时设置一个名称为"01"的模拟通道信息，便于标识
			ChannelInfo channel = new ChannelInfo(mID, strText, 1, mDeviceInfoV30.byStartChan + 1, true);
			channel.setDevice(this);
			setChannelCount(1);
			setStartChannelNo(1);
			mChannelInfoList.add(channel);
		}

		if (DEVICE_STATUS_ENUM.SUCC == em)
		{
			// 调整选中项，对登陆设备更新后的通道列表对照已经选中项进行处理
			synchronized (mupdateSelectedListLock)
			{
				// Collects this device's selections whose channel type and number pair is no
				// longer in the list; for example a selection of analog channel 3 is dropped once
				// channel 3 is disabled, and removal happens after the loop so the list is not
				// changed while it is iterated.
				ArrayList<SelectedItemInfo> siiList = new ArrayList<SelectedItemInfo>();
				boolean res = false;
				
				for (SelectedItemInfo s : GlobalAppManager.getInstance().getSelectedList())
				{
					if(s.getDeviceID() == this.getID())
					{
						res = false;
						for (ChannelInfo c : mChannelInfoList)
						{
							if( (c.getChannelType() == s.getChannelType()) && (c.getChannelNo() == s.getChannelNo()))
							{
								res = true;
								break;
							}
						}
						if (!res)
						{
							siiList.add(s);
						}
					}
				}
				
				if (siiList.size() > 0)
				{
					GlobalAppManager.getInstance().getSelectedList().removeAll(siiList);
				}
			}
		}
		
		return em;
	}
	
	private DEVICE_STATUS_ENUM loginAction()
	{
		// Any early return or failed SDK login yields FAIL; only a completed channel build yields
		// SUCC.
		DEVICE_STATUS_ENUM em = DEVICE_STATUS_ENUM.FAIL;
	
		// A live session is reused: loginAction returns READY without touching the device.
		if (-1 == mUserID)
		{
			int port = 0;
			// Tunnel mode connects to the local end of the tunnel on this host.
			String ip = "127.0.0.1";

			if (1 == mRegMode)
			{
				if(!getIpByAddress())
				{
					setOnline(false);
					return DEVICE_STATUS_ENUM.FAIL;
				}
			}
			// 如果是非DDNS模式（0、2），开启隧道
			else if(0 != mRegMode && 2 != mRegMode){
				//开启隧道
				mLastActionstatus = GlobalApplication.getInstance().
						getTunnelApi().createTunnel(mDeviceID, mDevicePort, port, mOsnTunnelInfoLogin);
				Log.i(TAG,"mLastActionstatus: " + mLastActionstatus.name());
				// Any of the three OK statuses (direct, peer-to-peer or relayed) counts as
				// success, and the tunnel's local port becomes the login port.
				if(OsnStatus.OSN_OK == mLastActionstatus
				   || OsnStatus.OSN_OK_P2P == mLastActionstatus
				   || OsnStatus.OSN_OK_RALAYED == mLastActionstatus){
					port = mOsnTunnelInfoLogin.getlocalPort();
					Log.i(TAG,"localPort: " + port);
				} else {
					Log.i(TAG,"Login failed.");
					// The SDK was not called here, so the fixed code 8043 is recorded instead of
					// an SDK error.
					setLastErrorCode(8043);
					return DEVICE_STATUS_ENUM.FAIL;
				}
			}
			else
			{
				if(!getIpByDDNS())
				{
					setOnline(false);
					return DEVICE_STATUS_ENUM.FAIL;
				}
			}
			
			// A fresh struct keeps fields from an earlier login from mixing into this one.
			mDeviceInfoV30 = new  NET_DVR_DEVICEINFO_V30();
			// The IP/domain and DDNS modes log in at the address and port resolved above.
			if (1 == mRegMode || 0 == mRegMode || 2 == mRegMode)
			{
				mUserID = HCNetSDK.getInstance().
						NET_DVR_Login_V30(this.mParsedIp, mDevicePort, mUserName, mPassword, mDeviceInfoV30);
			}
			else if(3 == mRegMode) {
				// 通过本地隧道端口登录
				mUserID = HCNetSDK.getInstance().
						NET_DVR_Login_V30(ip, port, mUserName, mPassword, mDeviceInfoV30);
			}
			
			// On failure the SDK error is stored both on this device and in the global
			// ErrorManager.
			if (-1 == mUserID)
			{
				setOnline(false);
				setLastErrorCode(HCNetSDK.getInstance().NET_DVR_GetLastError());

				ErrorManager.getInstace().setLastError(HCNetSDK.getInstance().NET_DVR_GetLastError());
				
				// A tunnel opened above for this login is closed again, since logout skips a device
				// that never logged in.
				if (0 != port)
				{
					GlobalApplication.getInstance().getTunnelApi().destroyTunnel(mOsnTunnelInfoLogin);
				}
				
				em = DEVICE_STATUS_ENUM.FAIL;
			}
			else
			{
				Log.i(TAG, "零通道个数： " + mDeviceInfoV30.byZeroChanNum);
				setZeroChannelCount(mDeviceInfoV30.byZeroChanNum);
				setOnline(true);
				
				// The count of alarm output ports read from the login info is kept as the alarm
				// count.
				mAlarmCount = mDeviceInfoV30.byAlarmOutPortNum;
				
				// The list is rebuilt from scratch on each successful login, dropping any
				// placeholder channel.
				mChannelInfoList.clear();
				setChannelCount(mDeviceInfoV30.byChanNum);
				setStartChannelNo(mDeviceInfoV30.byStartChan);
				
				if (mDeviceInfoV30.byChanNum > 0)
				{
					// For 4 channels starting at 1 this adds analog channels numbered 1 to 4 and
					// named "01" to "04".
					for (int idx = 0; idx < mDeviceInfoV30.byChanNum; idx++)
					{
						String strText = String.format("%02d", idx + 1);
						
						// 类型1：模拟通道
						ChannelInfo channel = new ChannelInfo(mID, strText, 1, 
								idx + mDeviceInfoV30.byStartChan, true);
						channel.setDevice(this);
						mChannelInfoList.add(idx, channel);
					}
				}
				
				NET_DVR_IPPARACFG_V40 ipParaCfgV40 = new NET_DVR_IPPARACFG_V40();
				
				// Without the V40 IP configuration no IP channels are added and all analog
				// channels stay; with it, disabled analog channels are removed first.
				if (HCNetSDK.getInstance().NET_DVR_GetDVRConfig(mUserID, HCNetSDK.NET_DVR_GET_IPPARACFG_V40, 
						0, ipParaCfgV40))
				{
					int i;
					
					ArrayList<ChannelInfo> removeChannelList = new ArrayList<ChannelInfo>();
					// Disabled channels are collected first and removed afterwards, since indexes
					// into mChannelInfoList must match the enable flags while the loop runs.
					for (i = 0; i < mDeviceInfoV30.byChanNum; i++)
					{
						if (ipParaCfgV40.byAnalogChanEnable[i] == 0)
						{
							removeChannelList.add(mChannelInfoList.get(i));
						}
					}
					
					mChannelInfoList.removeAll(removeChannelList);
					setChannelCount(mChannelInfoList.size());
					
					// Remaining analog channels are renamed in sequence: with channel 2 disabled,
					// channels 1, 3 and 4 become "01", "02" and "03" but keep their numbers.
					for (i = 0; i < mChannelInfoList.size(); i++)
					{
						String strText = String.format("%02d", i + 1);
						
						ChannelInfo channel = mChannelInfoList.get(i);
						channel.setName(strText);
					}
					
					int addedIpChannelCount = 0;
					// Only enabled IP channels are added, named by their slot rather than
					// renumbered; with start 33 and slots 0 and 2 enabled this adds channels 33
					// "01" and 35 "03" and sets the IP count to 2.
					for (i = 0; i < ipParaCfgV40.dwDChanNum; i++)
					{
						boolean bEnable = (ipParaCfgV40.struIPChanInfo[i].byEnable == 0) ? false : true; //获得通道是否可用

						if (bEnable)
						{
							String strText = String.format("%02d", i + 1);
			
							int nChannelNo = ipParaCfgV40.dwStartDChan + i;

							// 类型0：IP通道
							ChannelInfo channel = new ChannelInfo(mID, strText, 0, nChannelNo, bEnable);
							channel.setDevice(this);
							mChannelInfoList.add(channel);
							
							addedIpChannelCount++;
						}	
					}
					
					setIPChannelCount(addedIpChannelCount);
					setStartIPChannelNo(ipParaCfgV40.dwStartDChan);
				}
				else 
				{
					// The login still succeeds; only the error code records the failed
					// configuration call.
					setLastErrorCode(HCNetSDK.getInstance().NET_DVR_GetLastError());
				}
				
				// 添加零通道
				if (getZeroChannelCount() > 0)
				{
					// A single zero channel, numbered 1, is added only when the device reports
					// zero channels and the config's byEnable is 1.
					NET_DVR_ZEROCHANCFG zeroChanCfg = new NET_DVR_ZEROCHANCFG();
					HCNetSDK.getInstance().NET_DVR_GetDVRConfig(getUserID(),
							HCNetSDK.NET_DVR_GET_ZEROCHANCFG, 1, zeroChanCfg);
					
					if (1 == zeroChanCfg.byEnable)
					{
						String strZero = GlobalApplication.getInstance().getResources().getString(R.string.channel_zero);
						// 类型3：零通道
						ChannelInfo chal = new ChannelInfo(mID, strZero, 3, 1, true);
						chal.setDevice(this);
						chal.setStreamType(0);
						mChannelInfoList.add(chal);
					}
				}
				// The channel names are read from the device in the background.
				new GetChannelNameThread().start();
				// A new session starts with no playback tunnel references.
				mCreateTunnelCount = 0;
				em = DEVICE_STATUS_ENUM.SUCC;
			}
		}
		else
		{
			em = DEVICE_STATUS_ENUM.READY;
		}
		
		return em;
	}
	
	/**
	 * @brief 描述：用于登出设备
	 */
	public synchronized void logout()
	{
		// Clears the play count even when no session exists.
		mPlayCount = 0;
		if (-1 != mUserID)
		{
			// A device port of 0 shuts the whole tunnel API down; otherwise only the login tunnel
			// is destroyed.
			if (mDevicePort == 0){
				GlobalApplication.getInstance().getTunnelApi().shutdown();
			} else {
				//关闭隧道
				OsnStatus status = GlobalApplication.getInstance().
						getTunnelApi().destroyTunnel(mOsnTunnelInfoLogin);
				Log.i(TAG,"logout: " + status.name());
			}

			// Resetting mUserID lets the next login() open a new session.
			HCNetSDK.getInstance().NET_DVR_Logout_V30(mUserID);
			mUserID = -1;
		}		
	}
	
	/**
	 * @brief 描述：获取设备userID
	 */
	public int getUserID() 
	{
		return mUserID;
	}
	
	/**
	 * @brief 描述：初始化UserID
	 */
	public void initUserId() {
		mUserID = -1;
	}

	/**
	 * @brief 描述：获取通道信息表
	 */
	public ArrayList<ChannelInfo> getChannelList() {
		return mChannelInfoList;
	}
	
	/**
	 * @brief 描述：设置通道信息表
	 * @param channelList，通道信息表
	 */
	public void setChannelList(ArrayList<ChannelInfo> channelList)
	{
		// The old list is cleared before being replaced, so any holder of the previous list object
		// sees it emptied.
		mChannelInfoList.clear();
		mChannelInfoList = channelList;
	}
	
	private boolean getIpByAddress()
	{
		// Succeeds only when the address resolves; the result is stored in mParsedIp for the login
		// call.
		boolean res = false;
		
		if (mIpDomainAddress != null)
		{
			mParsedIp = parseIpByAddress(mIpDomainAddress);
			
			if (mParsedIp != null)
			{
				res = true;
			}
		}
		
		return res;
	}
	
	private boolean getIpByDDNS()
	{
		// The DDNS server host is resolved locally first; the resolve server then returns the
		// device's own address and port.
		if (mDDNSAddress == null)
		{
			return false;
		}
		
		// Parse IP from DDNS address
		String parseIp = parseIpByAddress(mDDNSAddress);
		if (parseIp == null)
		{
			return false;
		}
		
		// The first query passes the marker as a device name; if that fails, the same marker is
		// retried as a serial number.
		NET_DVR_RESOLVE_DEVICEINFO resolveDeviceInfo = new NET_DVR_RESOLVE_DEVICEINFO();

		// 先按设备名称解析
		boolean ret = HCNetSDK.getInstance().NET_DVR_GetDVRIPByResolveSvr_EX(
				parseIp, 
				(short)mDDNSPort, 
				mDDNSMarker, 
				(short)mDDNSMarker.length(), 
				null, 
				(short)0, 
				resolveDeviceInfo);
		
		if (!ret)
		{
			// 再按序列号解析
			ret = HCNetSDK.getInstance().NET_DVR_GetDVRIPByResolveSvr_EX(
				parseIp, 
				(short)mDDNSPort, 
				"", 
				(short)0, 
				mDDNSMarker, 
				(short)mDDNSMarker.length(), 
				resolveDeviceInfo);
		}
		
		if (ret)
		{
			// Both the login address and mDevicePort come from the resolve result, overwriting the
			// configured port.
			mParsedIp = netSDKBytesToString(resolveDeviceInfo.sGetIP);
			mDevicePort = resolveDeviceInfo.dwPort;
			
			return true;
		}

		setLastErrorCode(HCNetSDK.getInstance().NET_DVR_GetLastError());
		
		return false;
	} 
	
	private static String parseIpByAddress(String ipDomain)
	{
		String strIP = null;
		
		// A name with no dot gets a fixed domain suffix appended, so "mydvr" is looked up as
		// "mydvr.camddns.example".
		if (!ipDomain.contains("."))
		{
			ipDomain += ".camddns.example";
		}
		
		try 
		{
			String hostName = ipDomain;
			if (ipDomain .startsWith("http://"))
			{
				hostName = ipDomain.substring(7);
			}
			
			// Blocks on a DNS lookup; an unknown host leaves the result null, which the callers
			// treat as failure.
			InetAddress address = InetAddress.getByName(hostName);
			strIP = address.getHostAddress();	    
        }
		catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
		
		return strIP;
	}
	
	 private String netSDKBytesToString(byte[] bytes)
	 {
		 String str = null;
		 
		 // SDK strings are NUL-padded byte arrays, so the text ends at the first zero byte, or
		 // uses the whole array when none is found; ASCII decoding returns null only if that
		 // encoding were unsupported.
		 int validLen = bytes.length;
		 for (int idx = 0; idx < bytes.length; idx++)
		 {
			 if (bytes[idx] == 0)
			 {
				 validLen = idx;
				 break;
			 }
		 }
		 
		 try 
		 {
			 str = new String(bytes, 0, validLen, "ASCII");
		 } 
		 catch (UnsupportedEncodingException e) 
		 {
		 }
		 
		 return str;
	 }
	
	/**
	 * @brief 描述：设置设备状态
	 * @param onLine，设备状态：在线或离线
	 */
	public void setOnline(boolean onLine) 
	{
		mIsOnLine = onLine;
	}

	/**
	 * @brief 描述：获取设备状态
	 */
	public boolean isOnLine()
	{
		return mIsOnLine;
	}
	
	/**
	 * @brief 描述：设置错误码
	 * @param errorCode，错误代码
	 */
	public void setLastErrorCode(int errorCode) 
	{
		mLastErrorCode = errorCode;
	}
	
	/**
	 * @brief 描述：获取错误码
	 */
	public int getLastErrorCode() 
	{
		return mLastErrorCode;
	}
	
	/**
	 * @brief 描述：设置告警信息
	 * @param info，告警信息
	 */
	public void setAlarmOutInfo(byte[] info)
	{
		mAlarmByte = info;
	}
	
	/**
	 * @brief 描述：获取告警信息
	 */
	public byte[] getAlarmOutInfo()
	{
		return mAlarmByte;
	}
	
	/**
	 * @brief 描述：获取告警数量
	 */
	public int getAlarmCount()
	{
		return mAlarmCount;
	}
	
	/**
	 * @brief 描述：设置零通道数量
	 * @param count, 零通道数量
	 */
	public void setZeroChannelCount(int count)
	{
		mZeroChannelCount = count;
	}
	
	/**
	 * @brief 描述：获取零通道数量
	 */
	public int getZeroChannelCount()
	{
		return mZeroChannelCount;
	}
	
	/**
	 * @brief 描述：设置零通道启始通道号
	 * @param num ,零通道启始通道号
	 */
	public void setStartZeroChannelNo(int num)
	{
		mStartZeroChannelNo = num;
	}
	
	/**
	 * @brief 描述：获取零通道启始通道号
	 */
	public int getStartZeroChannelNo()
	{
		return mStartZeroChannelNo;
	}
	
	/**
	 * Static, so one lock guards edits to the shared selected list across all devices.
	 */
	private static Object mupdateSelectedListLock = new Object();
	
	private synchronized void addPlayCount()
	{
		mPlayCount++;
	}

	private synchronized void subPlayCount()
	{
		// When the last play ends the flag marks an idle-logout check as running, which stops a
		// second check from starting.
		mPlayCount--;
		
		if (mPlayCount == 0)
		{
			if (!mJudgeLogoutRunning )
			{
				mJudgeLogoutRunning = true;
			}
		}
	}
	
	private class LogoutRunnable implements Runnable
	{

		@Override
		public void run() 
		{
			// Runs on the app handler; while plays are active it only clears the flag. With the
			// last action at t=0, a run at t=10 s reposts itself for another 15 s, while a run at
			// t=25 s logs out.
			if (mPlayCount == 0)
			{
				if( (System.currentTimeMillis() - mLastActionTime) < LOGOUT_TIME){
					GlobalApplication.getInstance().getHandler().postDelayed(new LogoutRunnable(), LOGOUT_TIME);
				}
				else
				{
					logout();
					
					mJudgeLogoutRunning = false;
				}
			}
			else
			{
				mJudgeLogoutRunning = false;
			}
		}		
	}

	/**
	 * @brief 描述：刷新下连接时间
	 */
	public void refreshLastActionTime()
	{
		mLastActionTime = System.currentTimeMillis();
	}
	
	/**
	 * @brief 描述：设置通道名称更新回调接口
	 * @param updateChannelNameListener，通道名称回调接口
	 */
	public void setOnUpdateChannelNameListener(OnUpdateChannelNameListener updateChannelNameListener)
	{
		mOnUpdateChannelNameListener = updateChannelNameListener;
	}
	
	/**
	 * @brief 描述：创建播放隧道，已创建时只增加引用计数
	 */
	public synchronized OsnStatus createTunnel()
	{
		// Only the first reference asks the device for its RTSP port and opens a tunnel to it;
		// later calls just add a reference, and the count rises only on one of the three OK
		// statuses.
		OsnStatus status = OsnStatus.OSN_OK;
		
		if (mCreateTunnelCount == 0)
		{
			INT_PTR rtspPort = new INT_PTR();
			if (!HCNetSDK.getInstance().NET_DVR_GetRtspConfig(mUserID, rtspPort))
			{
				Log.i(TAG, "Get rtsp port failed.");
				status = OsnStatus.OSN_ERROR;
				return status;
			}
			
			mRtspPort = rtspPort.iValue;
			Log.i(TAG, "RTSP Port: " + mRtspPort);
			
			status = GlobalApplication.getInstance().
					getTunnelApi().createTunnel(mDeviceID, mRtspPort, 0, mOsnTunnelInfoPlay);
			Log.i(TAG, "createTunnel: " + status.name());
		}
		
		if (status == OsnStatus.OSN_OK
				|| status == OsnStatus.OSN_OK_P2P
				|| status == OsnStatus.OSN_OK_RALAYED)
		{
			mCreateTunnelCount++;
		}
		
		Log.i(TAG, "device: " + mDeviceID + " mCreateTunnelCount: " + mCreateTunnelCount);
		return status;
	}
	
	/**
	 * @brief 描述：销毁播放隧道，引用计数为1时才真正关闭
	 */
	public synchronized void destroyTunnel()
	{
		Log.i(TAG, "Device ID: " + mOsnTunnelInfoPlay.getdeviceId());
		OsnStatus status = OsnStatus.OSN_OK;
		
		// The tunnel is closed only when the last reference is released; for example count 2 drops
		// to 1 without any tunnel call, and count 1 closes it and drops to 0 if closing succeeds.
		if (1 == mCreateTunnelCount)
		{
			status = GlobalApplication.getInstance().getTunnelApi().destroyTunnel(mOsnTunnelInfoPlay);
			Log.i(TAG, "destroyTunnel: " + status.name());
		}
		
		if (status == OsnStatus.OSN_OK
				|| status == OsnStatus.OSN_OK_P2P
				|| status == OsnStatus.OSN_OK_RALAYED)
		{
			mCreateTunnelCount--;
		}
		
		Log.i(TAG, "device: " + mDeviceID + " mCreateTunnelCount: " + mCreateTunnelCount);
	}
	
	private class GetChannelNameThread extends Thread
	{
		@Override
		public void run()
		{
			// Walks the list on its own thread and stops at the first zero channel, which comes
			// last, so only analog and IP channels get names from the device.
			for (int i=0; i<mChannelInfoList.size(); i++)
			{
				ChannelInfo channel = mChannelInfoList.get(i);
				
				// 遇到零通道即停止处理
				if (3 == channel.getChannelType())
				{
					break;
				}
				
				NET_DVR_PICCFG_V30 piccfg = new NET_DVR_PICCFG_V30();

				// Each channel's picture configuration is requested by channel number; a failed
				// request leaves that channel's default name in place.
				boolean bCfgSuc = HCNetSDK.getInstance().NET_DVR_GetDVRConfig(getUserID(),
						HCNetSDK.NET_DVR_GET_PICCFG_V30, channel.getChannelNo(), piccfg);
				
				if (bCfgSuc)
				{
					// Set the member property channel name
					int validLen = 0;
					// The name length is taken up to the first zero byte, as the field is
					// NUL-padded.
					for (int idx = 0; idx < piccfg.sChanName.length; idx++)
					{
						if (piccfg.sChanName[idx] != 0)
						{
							validLen++;
						}
						else
						{
							break;
						}
					}
					
					byte[] abyChannelName = new byte[validLen];
					System.arraycopy(piccfg.sChanName, 0, abyChannelName, 0, validLen);

					String strChannelName = null;
					try 
					{
						// Names are decoded as GB2312, and the channel is flagged as named from
						// the device.
						strChannelName = new String(abyChannelName, "GB2312");
						channel.setName(strChannelName);
						channel.setIsNameUpdated(true);
					}
					catch (UnsupportedEncodingException e) 
					{
						e.printStackTrace();
					}
					
					// The listener runs on this background thread, once for each channel whose
					// name was read.
					if (mOnUpdateChannelNameListener != null)
					{
						mOnUpdateChannelNameListener.onUpdateChannelName();
					}
				}
			}
		}
	}
}
