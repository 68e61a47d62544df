/*
 * Keeps the device being added or edited, and an add-or-edit flag, in static fields that every
 * instance shares, and mirrors them to a private preferences file. getSavedData rebuilds the
 * device from that file only when no device is held. It takes the password from the global device
 * list by ID rather than from the file. savedData writes the fields back without the password.
 * Since savedData reads the held device on each field, a device must first be set by setEditDevice
 * or getSavedData.
 */
package com.bradalor.nethdstratus.devicemanager;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;

import com.bradalor.nethdstratus.component.BaseActivity;
import com.bradalor.nethdstratus.global.GlobalAppManager;

public class DeviceBaseActivity extends BaseActivity
{
    /**
     * Name of the private preferences file. Each key below names one entry that getSavedData reads
     * and savedData writes, except the password key, which savedData only removes.
     */
    public static String PREFERENCE_FILE_DEVICEMANAGER = "devicemanager";
    public static String PREFERENCE_KEY_IS_ADDDEVICE = "adddevice";
    public static String PREFERENCE_KEY_DEVICE_SERIALNO = "device_serialno";
    public static String PREFERENCE_KEY_DEVICE_ID = "device_id";
    public static String PREFERENCE_KEY_DEVICE_NAME = "device_name";
    public static String PREFERENCE_KEY_DEVICE_REGMODE = "device_regmode";
    public static String PREFERENCE_KEY_DEVICE_IP = "device_ip";
    public static String PREFERENCE_KEY_DEVICE_DDNSADDRESS = "device_ddnsaddress";
    public static String PREFERENCE_KEY_DEVICE_DDNSMARKER = "device_ddnsmarker";
    public static String PREFERENCE_KEY_DEVICE_PORT = "device_port";
    public static String PREFERENCE_KEY_DEVICE_DDNSPORT = "device_ddnsport";
    public static String PREFERENCE_KEY_DEVICE_SUERNAME = "device_username";
    public static String PREFERENCE_KEY_DEVICE_PASSWORD = "device_password";
    public static String PREFERENCE_KEY_DEVICE_CHANNELCOUNT = "device_channelcount";
    public static String PREFERENCE_KEY_DEVICE_IPCHANNELCOUNT = "device_ipchannelcount";
    public static String PREFERENCE_KEY_DEVICE_ZEROCHANNELCOUNT = "device_zerochannelcount";
    public static String PREFERENCE_KEY_DEVICE_IDENTIFIER = "device_identifier";
    /**
     * Static, so one activity can set the device and a later activity of this hierarchy reads the
     * same object. It outlives any single instance.
     */
    private static DeviceInfo mEditDevice; 
    /**
     * Starts as true until getSavedData or a caller overwrites it.
     */
    private static boolean mIsNewDevice = true;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    protected void getSavedData()
    {
        // Reloading happens only when nothing is held, so a device already in memory from an
        // earlier screen wins over the file contents.
        if (null == getEditDevice())
        {
            SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE_DEVICEMANAGER, Activity.MODE_PRIVATE);
            // An absent key reads as false, so a file that has never been written restores as an
            // edit rather than an add.
            boolean isNew = prefs.getBoolean(PREFERENCE_KEY_IS_ADDDEVICE, false);
            this.setIsNewDevice(isNew);

            DeviceInfo device = new DeviceInfo();
            String serial = prefs.getString(PREFERENCE_KEY_DEVICE_SERIALNO, "");
            // A missing ID defaults to -1, which matches no listed device unless one has that ID,
            // so the password below stays empty.
            long id = prefs.getLong(PREFERENCE_KEY_DEVICE_ID, -1);
            String name = prefs.getString(PREFERENCE_KEY_DEVICE_NAME, "");
            int regmode = prefs.getInt(PREFERENCE_KEY_DEVICE_REGMODE, 0);
            String ip = prefs.getString(PREFERENCE_KEY_DEVICE_IP, "");
            String ddnsAddress = prefs.getString(PREFERENCE_KEY_DEVICE_DDNSADDRESS, "");
            String ddnsMarker = prefs.getString(PREFERENCE_KEY_DEVICE_DDNSMARKER, "");
            int port = prefs.getInt(PREFERENCE_KEY_DEVICE_PORT, 0);
            int ddnsport = prefs.getInt(PREFERENCE_KEY_DEVICE_DDNSPORT, 0);
            String username = prefs.getString(PREFERENCE_KEY_DEVICE_SUERNAME, "");
            // The password is not kept in the preferences file: a stored device takes it from the
            // device list, a new one is typed again.
            String password = "";
            // The loop does not stop at the first match, so if two listed devices share the ID,
            // the last one's password is used.
            for (DeviceInfo item : GlobalAppManager.getInstance().getDeviceList())
            {
                if (item.getID() == id)
                {
                    password = item.getPassword();
                }
            }
            int channelCount = prefs.getInt(PREFERENCE_KEY_DEVICE_CHANNELCOUNT, 0);
            int ipChannelCount = prefs.getInt(PREFERENCE_KEY_DEVICE_IPCHANNELCOUNT, 0);
            int zeroChannelCount = prefs.getInt(PREFERENCE_KEY_DEVICE_ZEROCHANNELCOUNT, 0);
            String deviceID = prefs.getString(PREFERENCE_KEY_DEVICE_IDENTIFIER, "");
            
            device.setSerialNo(serial);
            device.setID(id);
            device.setName(name);
            device.setRegMode(regmode);
            device.setAddress(ip);
            device.setDDNSAddress(ddnsAddress);
            device.setDDNSMarker(ddnsMarker);
            device.setPort(port);
            device.setDDNSPort(ddnsport);
            device.setUserName(username);
            device.setPassword(password);
            device.setChannelCount(channelCount);
            device.setIPChannelCount(ipChannelCount);
            device.setZeroChannelCount(zeroChannelCount);
            device.setDeviceID(deviceID);
            
            // Storing the device in the static field makes later getEditDevice calls see it and
            // makes the next getSavedData skip the reload.
            this.setEditDevice(device);
        }
    }
    
    /**
     * Writes every field of the current edit device but its password, plus the add/edit flag. It
     * calls getEditDevice for each field, so it throws if no device is set; commit writes
     * synchronously.
     */
    protected void savedData()
    {
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE_DEVICEMANAGER, Activity.MODE_PRIVATE);
        Editor editor = prefs.edit();
        
        editor.putBoolean(PREFERENCE_KEY_IS_ADDDEVICE, isNewDevice());
        editor.putString(PREFERENCE_KEY_DEVICE_SERIALNO, getEditDevice().getSerialNo());
        editor.putLong(PREFERENCE_KEY_DEVICE_ID, getEditDevice().getID());
        editor.putString(PREFERENCE_KEY_DEVICE_NAME, getEditDevice().getName());
        editor.putInt(PREFERENCE_KEY_DEVICE_REGMODE, getEditDevice().getRegMode());
        editor.putString(PREFERENCE_KEY_DEVICE_IP, getEditDevice().getAddress());
        editor.putString(PREFERENCE_KEY_DEVICE_DDNSADDRESS, getEditDevice().getDDNSAddress());
        editor.putString(PREFERENCE_KEY_DEVICE_DDNSMARKER, getEditDevice().getDDNSMarker());
        editor.putInt(PREFERENCE_KEY_DEVICE_PORT, getEditDevice().getPort());
        editor.putInt(PREFERENCE_KEY_DEVICE_DDNSPORT, getEditDevice().getDDNSPort());
        editor.putString(PREFERENCE_KEY_DEVICE_SUERNAME, getEditDevice().getUserName());
        // The key is deleted instead of written, so getSavedData's lookup in the device list
        // remains the only source of a restored password.
        editor.remove(PREFERENCE_KEY_DEVICE_PASSWORD);
        editor.putInt(PREFERENCE_KEY_DEVICE_CHANNELCOUNT, getEditDevice().getChannelCount());
        editor.putInt(PREFERENCE_KEY_DEVICE_IPCHANNELCOUNT, getEditDevice().getIPChannelCount());
        editor.putInt(PREFERENCE_KEY_DEVICE_ZEROCHANNELCOUNT, getEditDevice().getZeroChannelCount());
        editor.putString(PREFERENCE_KEY_DEVICE_IDENTIFIER, getEditDevice().getDeviceID());
        editor.commit();
    }
    
    public DeviceInfo getEditDevice()
    {
        return mEditDevice;
    }

    /**
     * Passing null makes the next getSavedData rebuild the device from the preferences file.
     */
    public void setEditDevice(DeviceInfo device)
    {
        mEditDevice = device;
    }
    
    public void setIsNewDevice(boolean isNew)
    {
        mIsNewDevice = isNew;
    }
    
    public boolean isNewDevice()
    {
        return mIsNewDevice;
    }
}
