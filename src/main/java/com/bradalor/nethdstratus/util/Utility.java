/*
 * Static helpers for the player screens. They build snapshot file names and the picture folder
 * path, check external storage and its free space, and convert SDK time structures to Calendar.
 * They also compose window captions of the form "device-channel [text]" from a string resource.
 * The caption helpers all end in windowText, which reads strings through the GlobalApplication
 * instance, so the application must be running.
 */
package com.bradalor.nethdstratus.util;

import android.app.Activity;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;

import com.hikvision.netsdk.NET_DVR_TIME;
import com.bradalor.nethdstratus.R;
import com.bradalor.nethdstratus.devicemanager.ChannelInfo;
import com.bradalor.nethdstratus.devicemanager.DeviceInfo;
import com.bradalor.nethdstratus.global.GlobalApplication;
import com.bradalor.nethdstratus.realplay.WindowStruct;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Utility
{
    /**
     * Indexed by the channel's current quality level: 0 clear, 1 balance, 2 fluent, 3 custom;
     * updateQualityText accepts levels 0 to 3 only.
     */
    private static final int[] QUALITY_TEXTS = { R.string.live_clear, R.string.live_balance, R.string.live_fluent,
            R.string.live_custom };

    /**
     * Two digits at least: 1 gives "01".
     */
    public static String pad(int n)
    {
        // Locale.US keeps ASCII digits whatever the device locale is; 7 gives "07", and 123 stays
        // "123".
        return String.format(Locale.US, "%02d", n);
    }

    /**
     * "device_channel_yyyyMMddHHmmssSSS", without characters a file name cannot hold.
     */
    public static String getImageName(String channelName, String deviceName)
    {
        String time = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
        // Replaces backslash, slash, colon, *, ?, double quote, <, >, | and any whitespace with
        // underscores; for example, device "Gate 1" and channel "Cam/2" give "Gate_1_Cam_2_"
        // followed by the 17 time digits.
        return (deviceName + "_" + channelName + "_" + time).replaceAll("[\\\\/:*?\"<>|\\s]", "_");
    }

    /**
     * The app's picture folder on external storage, created if missing; null when there is none.
     */
    public static String getPicturePath()
    {
        if (!isSDCardViable())
        {
            return null;
        }
        File dir = GlobalApplication.getInstance().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // mkdirs is tried only when the path is not already a directory; a null dir and a failed
        // mkdirs both yield null.
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs()))
        {
            return null;
        }
        return dir.getAbsolutePath();
    }

    /**
     * The JPEG file a snapshot of the device's channel is written to in the picture folder; null
     * when there is none.
     */
    public static File getPictureFile(DeviceInfo device, ChannelInfo channel)
    {
        String path = getPicturePath();
        // Callers must handle null: no mounted storage or no folder means there is no file.
        return (path == null) ? null : new File(path, getImageName(channel.getName(), device.getName()) + ".jpeg");
    }

    public static boolean isSDCardViable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Free bytes on external storage.
     */
    public static long getSDCardRemainSize()
    {
        // getAvailableBytes counts only the free bytes usable by applications, not blocks reserved
        // by the system.
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
    }

    /**
     * The full display height, system bars included.
     */
    public static int getTabletDisplayScreenHeight(Activity activity)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics, unlike getMetrics, does not subtract the status and navigation bars.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * A new Calendar each call; the SDK month is 1-based.
     */
    public static Calendar netSDKTimeToCalendar(NET_DVR_TIME time)
    {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the milliseconds and the other fields that getInstance filled from the
        // current time, so equal SDK times give equal Calendars.
        calendar.clear();
        // For example, dwMonth 3 becomes Calendar month 2, which is March.
        calendar.set(time.dwYear, time.dwMonth - 1, time.dwDay, time.dwHour, time.dwMinute, time.dwSecond);
        return calendar;
    }

    /**
     * "device-channel".
     */
    public static String playBackText(DeviceInfo device, ChannelInfo channel)
    {
        return device.getName() + "-" + channel.getName();
    }

    /**
     * Window caption "device-channel [quality level]".
     */
    public static String updateQualityText(DeviceInfo device, ChannelInfo channel)
    {
        // Channel type 3 skips the quality lookup and always shows level 0's text.
        int level = (3 == channel.getChannelType()) ? 0 : channel.getAbilityAndStreamInfo().getCurQualityLevel();
        return windowText(device, channel, QUALITY_TEXTS[level]);
    }

    public static String updateWindowTextStreamConfig(DeviceInfo device, ChannelInfo channel)
    {
        return windowText(device, channel, R.string.configure_stream);
    }

    public static String updateWindowTextStreamConfigFail(DeviceInfo device, ChannelInfo channel)
    {
        return windowText(device, channel, R.string.configure_stream_fail);
    }

    /**
     * Shows "device-channel [text]" on the window.
     */
    public static void updateOSD(WindowStruct window, DeviceInfo device, ChannelInfo channel, int stringResId)
    {
        window.getPlayViewItemContainer().getWindowInfoText().setText(windowText(device, channel, stringResId));
    }

    private static String windowText(DeviceInfo device, ChannelInfo channel, int stringResId)
    {
        return playBackText(device, channel) + " [" + GlobalApplication.getInstance().getString(stringResId) + "]";
    }
}
