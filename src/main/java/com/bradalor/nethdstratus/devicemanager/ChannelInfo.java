/*
 * Holds one channel's identity and play state, and reads or writes its compression settings
 * through the SDK. getAbility fetches the ability XML and the current compression config and hands
 * both to AbilityAndStreamInfo. setQualityLevel reads the config, overwrites resolution, frame
 * rate and bit rate in the main or sub section, writes it back and caches it. Both need a
 * DeviceInfo set through setDevice with a user ID of 0 or more. Both are synchronized on the
 * channel, so for one channel they never overlap.
 */
package com.bradalor.nethdstratus.devicemanager;

import android.util.Log;

import com.hikvision.netsdk.HCNetSDK;
import com.hikvision.netsdk.NET_DVR_COMPRESSIONCFG_V30;
import com.hikvision.netsdk.NET_DVR_COMPRESSION_INFO_V30;
import com.bradalor.nethdstratus.quality.QualityControl;
import com.bradalor.nethdstratus.quality.QualityControl.CurStreamInfo;

import java.nio.charset.StandardCharsets;

/**
 * One channel of a device, identified by (device ID, channel type, channel number). Channel types:
 * 0 IP, 1 analog, 3 zero channel. Stream types: 0 main, 1 sub.
 */
public class ChannelInfo
{
    private static final String TAG = "ChannelInfo";
    /**
     * The ability reply is read into this many bytes; its text ends at the first zero byte or at
     * the buffer end.
     */
    private static final int ABILITY_BUFFER_SIZE = 64 * 1024;

    private long mDeviceID;
    private String mName;
    private int mChannelType;
    private int mChannelNo;
    private boolean mIsEnable;
    /**
     * Null until setDevice; the SDK methods below return false while it is null.
     */
    private DeviceInfo mDevice;
    /**
     * Set only through setIsNameUpdated.
     */
    private boolean mIsNameUpdated = false;
    /**
     * Starts on the sub stream (1). The stream and play fields are volatile, so a write from one
     * thread is seen by others without the lock.
     */
    private volatile int mStreamType = 1;
    private volatile boolean mIsPlaying = false;
    private volatile boolean mIsHavePlayFile = false;
    /**
     * Starts out allowing the sub stream.
     */
    private final StreamConfig mStreamConfig = new StreamConfig();
    /**
     * Created with this channel as its owner.
     */
    private final AbilityAndStreamInfo mAbility = new AbilityAndStreamInfo(this);

    public ChannelInfo(long deviceID, String name, int channelType, int channelNo, boolean enable)
    {
        mDeviceID = deviceID;
        mName = name;
        mChannelType = channelType;
        mChannelNo = channelNo;
        mIsEnable = enable;
    }

    public long getDeviceID()
    {
        return mDeviceID;
    }

    public void setDeviceID(long deviceID)
    {
        mDeviceID = deviceID;
    }

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        mName = name;
    }

    public int getChannelType()
    {
        return mChannelType;
    }

    public int getChannelNo()
    {
        return mChannelNo;
    }

    public boolean isEnable()
    {
        return mIsEnable;
    }

    public DeviceInfo getDevice()
    {
        return mDevice;
    }

    public void setDevice(DeviceInfo device)
    {
        mDevice = device;
    }

    public void setIsNameUpdated(boolean isNameUpdated)
    {
        mIsNameUpdated = isNameUpdated;
    }

    public int getStreamType()
    {
        return mStreamType;
    }

    public void setStreamType(int streamType)
    {
        mStreamType = streamType;
    }

    public boolean isChannelPlaying()
    {
        return mIsPlaying;
    }

    public void setPlaying(boolean isPlaying)
    {
        mIsPlaying = isPlaying;
    }

    public boolean isHavePlayFile()
    {
        return mIsHavePlayFile;
    }

    public StreamConfig getStreamConfig()
    {
        return mStreamConfig;
    }

    public AbilityAndStreamInfo getAbilityAndStreamInfo()
    {
        return mAbility;
    }

    /**
     * Reads the channel's stream ability and current stream settings from the logged-in device
     * (blocking). A channel left without a usable sub stream switches to the main stream. The zero
     * channel has no settings of its own.
     */
    public synchronized boolean getAbility()
    {
        // -1 stands for no device; any negative ID is refused as not logged in.
        int userID = (mDevice == null) ? -1 : mDevice.getUserID();
        if (userID < 0 || 3 == mChannelType)
        {
            return false;
        }
        HCNetSDK sdk = HCNetSDK.getInstance();
        // The request names the channel; for channel 33 it is
        // <AudioVideoCompressInfo><ChannelNumber>33</ChannelNumber></AudioVideoCompressInfo>.
        byte[] in = ("<AudioVideoCompressInfo><ChannelNumber>" + mChannelNo
                + "</ChannelNumber></AudioVideoCompressInfo>").getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[ABILITY_BUFFER_SIZE];
        NET_DVR_COMPRESSIONCFG_V30 cfg = new NET_DVR_COMPRESSIONCFG_V30();
        // The config read runs only if the ability call succeeded, so the logged error belongs to
        // the call that failed.
        if (!sdk.NET_DVR_GetDeviceAbility(userID, HCNetSDK.DEVICE_ENCODE_ALL_ABILITY_V20, in, in.length, out, out.length)
                || !sdk.NET_DVR_GetDVRConfig(userID, HCNetSDK.NET_DVR_GET_COMPRESSCFG_V30, mChannelNo, cfg))
        {
            Log.e(TAG, "getAbility failed: " + sdk.NET_DVR_GetLastError());
            return false;
        }
        // Finds the end of the text. If the first zero is at index 500, length is 500; if there is
        // no zero, length is 65536.
        int length = 0;
        while (length < out.length && out[length] != 0)
        {
            length++;
        }
        try
        {
            // A malformed reply is caught here, so the method returns false instead of throwing.
            mAbility.update(new String(out, 0, length, StandardCharsets.UTF_8), cfg);
        }
        catch (Exception e)
        {
            Log.e(TAG, "bad ability: " + e);
            return false;
        }
        // Only switches to the main stream; nothing here switches back to 1.
        if (!mAbility.isSupportSubStream())
        {
            mStreamType = 0;
        }
        return true;
    }

    /**
     * Writes a quality level to the device (blocking): 0 clear = main stream, 1 balance and
     * 2 fluent = sub stream with lower settings, 3 custom = as info gives. On success the channel
     * uses that level's stream.
     */
    public synchronized boolean setQualityLevel(int level, CurStreamInfo info)
    {
        int streamType;
        int[] values;
        if (QualityControl.LEVEL_CUSTOM == level)
        {
            // Custom takes both the stream and the {resolution, frame rate, bit rate} triple from
            // info.
            streamType = info.getStreamType();
            values = new int[] { info.getResolution(), info.getFrameRate(), info.getBitRate() };
        }
        else
        {
            // Balance and fluent both target the sub stream and differ only in their preset
            // values.
            streamType = (QualityControl.LEVEL_CLEAR == level) ? 0 : 1;
            // The preset is a {resolution, frame rate, bit rate} array; null means there is no
            // preset, and the check below returns false.
            values = mAbility.getPreset(level);
        }
        int userID = (mDevice == null) ? -1 : mDevice.getUserID();
        if (values == null || userID < 0 || 3 == mChannelType)
        {
            return false;
        }
        HCNetSDK sdk = HCNetSDK.getInstance();
        NET_DVR_COMPRESSIONCFG_V30 cfg = new NET_DVR_COMPRESSIONCFG_V30();
        // The current config is read first, so every field except the three below keeps the
        // device's value.
        if (!sdk.NET_DVR_GetDVRConfig(userID, HCNetSDK.NET_DVR_GET_COMPRESSCFG_V30, mChannelNo, cfg))
        {
            return false;
        }
        // The main stream's settings live in struNormHighRecordPara, the sub stream's in
        // struNetPara.
        NET_DVR_COMPRESSION_INFO_V30 para = (0 == streamType) ? cfg.struNormHighRecordPara : cfg.struNetPara;
        para.byResolution = values[0];
        para.dwVideoFrameRate = values[1];
        para.dwVideoBitrate = values[2];
        if (!sdk.NET_DVR_SetDVRConfig(userID, HCNetSDK.NET_DVR_SET_COMPRESSCFG_V30, mChannelNo, cfg))
        {
            Log.e(TAG, "setQualityLevel failed: " + sdk.NET_DVR_GetLastError());
            return false;
        }
        // The cache and stream type change only after the device accepted the write; on failure
        // both stay as they were.
        mAbility.setCurrent(cfg);
        mStreamType = streamType;
        return true;
    }
}
