package com.bradalor.nethdstratus.devicemanager;

import android.util.Log;

import com.bradalor.nethdstratus.channelmanager.FavoriteInfo;
import com.bradalor.nethdstratus.global.GlobalAppManager;

import java.util.ArrayList;

public class DeviceManager {
	public static final String TAG = "DeviceManager";
	
	final static int MAX_DEVICE_NUM = 100;		// The maximum number of devices can be add.
	private static final long DEVICE_ACTION_SPACE = 2 * 60 * 1000;	// If device inactive for a long time, log out device.
	
	// Shared with the logout thread, so each write is seen there at once.
	private volatile boolean mIsLogoutDevice = false;
	private volatile boolean mIsStopWatchDeviceThread = false;
	private int mLastErrorCode;
	private volatile long mLastDeviceActionTime = System.currentTimeMillis();
	
	// Constructor
	public DeviceManager() {
		// Start logout device thread.
		LogoutDeviceDistributeThread logoutThread = new LogoutDeviceDistributeThread();
		logoutThread.start();
	}
	
	// Add device to DeviceList
	public boolean addDevice(DeviceInfo device) {
		boolean result = false;
		// The do/while(false) block lets each failed check break out to the single return of
		// false.
		do {
			if (device == null ) {
				break;
			}
			
			// The list is capped at MAX_DEVICE_NUM; a device matching another entry with a
			// different ID is refused.
			if (GlobalAppManager.getInstance().getDeviceList().size() == MAX_DEVICE_NUM || isDeviceExist(device) ) {
				break;
			}
			
			// The database insert comes first, so the in-memory list only gains devices that were
			// stored; -1 from the insert means failure.
			if (-1 == GlobalAppManager.getInstance().getDbEngine().addDevice(device)) {
				break;
			}
			
			// The shared list is changed only while holding it, as the logout thread walks it.
			synchronized (GlobalAppManager.getInstance().getDeviceList()) {
				GlobalAppManager.getInstance().getDeviceList().add(device);
			}
			result = true;
		} while (false);
		
		return result;
	}
	
	// Modify device in DeviceList
	public boolean modifyDevice(DeviceInfo device) {
		if (device == null) {
			return false;
		}
		
		// Only the database is updated here; the entry in DeviceList is not replaced.
		return GlobalAppManager.getInstance().getDbEngine().updateDevice(device);
	}
	
	// Remove device from DeviceList
	public void removeDevice(long deviceID) {
		// Delete device in database.
		GlobalAppManager.getInstance().getDbEngine().removeDevice(deviceID);
		
		// Delete device in DeviceList.
		ArrayList<DeviceInfo> list = GlobalAppManager.getInstance().getDeviceList();
		// Removes at most one entry and breaks at once, since removing while iterating would
		// otherwise fail on the next step.
		synchronized (list) {
			for(DeviceInfo item : list) {
				if (item.getID() == deviceID) {
					list.remove(item);
					break;
				}
			}
		}
		
		// Remove special device related items from favorite.
		GlobalAppManager.getInstance().getDbEngine().removeFavoriteItemsByDeviceID(deviceID);
		
		// Remove special device related items from select.
		GlobalAppManager.getInstance().getDbEngine().removeSelectItemsByDeviceID(deviceID);
		
		// Update favorite.
		for(FavoriteInfo item : GlobalAppManager.getInstance().getFavoriteList()) {
			// Favorites are trimmed in memory before the empty-favorite pass below, which depends
			// on the trimmed item vectors.
			item.updateFavoriteByDeleteDevice(deviceID);
		}
		
		// Remove favorite which has no items inside.
		ArrayList<FavoriteInfo> temp_save_list = new ArrayList<FavoriteInfo>();
		ArrayList<FavoriteInfo> temp_remove_list = new ArrayList<FavoriteInfo>();
		for (FavoriteInfo item : GlobalAppManager.getInstance().getFavoriteList()) {
			if (item.getFavoriteItemVector().size() > 0) {
				temp_save_list.add(item);
			}
			else {
				temp_remove_list.add(item);
			}
		}
		
		// The favorite list is replaced only when something was removed, so the existing list
		// object stays in place otherwise.
		if (temp_remove_list.size() > 0) {
			GlobalAppManager.getInstance().setFavoriteList(temp_save_list);
			
			for (FavoriteInfo item : temp_remove_list) {
				// Remove favorite item from database.
				GlobalAppManager.getInstance().getDbEngine().removeFavorite(item.getID());
			}
		}
	}
	
	// Re-create all channels of special device.
	public void reCreateDeviceChannels(DeviceInfo deivce) {
		GlobalAppManager.getInstance().getDbEngine().reCreateDeviceChannels(deivce);
	}
	
	// Get DeviceList from database.
	public void getDeviceList()
	{
		ArrayList<DeviceInfo> list = GlobalAppManager.getInstance().getDeviceList();
		// Fills the shared list in place rather than returning a new one.
		synchronized (list) {
			GlobalAppManager.getInstance().getDbEngine().getDeviceList(list);
		}
	}
	
	// Whether same device name exist in DeviceList.
	public boolean deviceNameExist(DeviceInfo device) {		
		boolean result = false;
		for (DeviceInfo item : GlobalAppManager.getInstance().getDeviceList()) {
			// Entries with the same ID are skipped, so renaming a device to its own current name
			// is not a clash.
			if (item.getID() != device.getID() && item.getName().equals(device.getName())) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	// Whether same device exist in DeviceList.
	public boolean isDeviceExist(DeviceInfo device) {		
		boolean result = false;
		for (DeviceInfo item : GlobalAppManager.getInstance().getDeviceList()) {
			// The device's own entry is skipped so an edited device is not reported as a duplicate
			// of itself.
			if (item.getID() == device.getID()) {
				continue;
			}
			
			if (device.isSameDevice(item)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	// Get the channel in DeviceList with the same device, type and number as the given one.
	public static ChannelInfo getCurrentChannel(ChannelInfo channel) {
		for (DeviceInfo device : GlobalAppManager.getInstance().getDeviceList()) {
			// Returns the first match by device ID, channel type and number, or null if none
			// matches.
			if (device.getID() != channel.getDeviceID()) {
				continue;
			}
			
			for (ChannelInfo item : device.getChannelList()) {
				if (item.getChannelType() == channel.getChannelType() && item.getChannelNo() == channel.getChannelNo()) {
					return item;
				}
			}
		}
		
		return null;
	}
	
	public void setIsLogoutDevice(boolean isLogoutDevice) {
		this.mIsLogoutDevice = isLogoutDevice;
	}
	
	public boolean isLogoutDevice() {
		return mIsLogoutDevice;
	}

	public int getLastErrorCode() {
		return mLastErrorCode;
	}

	private void setLastErrorCode(int mLastErrorCode) {
		this.mLastErrorCode = mLastErrorCode;
	}
	
	// Stop logout device thread.
	public void stopWatchDeviceThread() {
		this.mIsStopWatchDeviceThread = true;
	}
	
	// Update the last action time of device.
	public void setLastDeviceActionTime() {
		mLastDeviceActionTime = System.currentTimeMillis();
	}
	
	// Thread that logs out devices with no playing channel after a period of inactivity.
	private class LogoutDeviceDistributeThread extends Thread {
        @Override
        public void run() {
        	ArrayList<DeviceInfo> mDeviceInfoList = new ArrayList<DeviceInfo>();
        	
        	// The stop flag is checked once per wake, so stopping can take up to a full sleep
        	// period to take effect.
        	while (!mIsStopWatchDeviceThread) {
            	try {
            		sleep(DEVICE_ACTION_SPACE);
                 } catch (InterruptedException e) {
                      e.printStackTrace();
                 }
            	
            
            	if ((System.currentTimeMillis() - mLastDeviceActionTime) > DEVICE_ACTION_SPACE) {
            		// Flag is raised for the duration of the logout pass and cleared after it.
            		setIsLogoutDevice(true);
            		
            		// Candidates are gathered first, then logged out in a separate loop, so logout
            		// never runs while the shared device list is being walked.
            		mDeviceInfoList.clear();
            		ArrayList<DeviceInfo> list = GlobalAppManager.getInstance().getDeviceList();
            		synchronized (list) {
            			for (DeviceInfo deviceItem : list) {
            				boolean isNeedLogout = true;
            			
            				for (ChannelInfo channelItem : deviceItem.getChannelList()) {
            					// A device stays logged in while any of its channels is playing or has
            					// a play file.
            					if (channelItem.isChannelPlaying() || channelItem.isHavePlayFile()) {
            						isNeedLogout = false;
            						break;
            					}
            				}
            			
            				if (isNeedLogout) {
            					mDeviceInfoList.add(deviceItem);
            				}
            			}
            		}
            		
            		for (DeviceInfo item : mDeviceInfoList) {
            			// Only devices with a non-negative user ID are logged out.
            			if (item.getUserID() >= 0) {
            				item.logout();
                    		
                    		Log.e(TAG, "DeviceManager logout device: " + item.getName());
            			}
            		}
            		
            		setIsLogoutDevice(false);
            	}
            }
        }
    }
}
