package com.bradalor.nethdstratus.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.bradalor.nethdstratus.R;
import com.bradalor.nethdstratus.devicemanager.CoreTestSupport;
import com.bradalor.nethdstratus.devicemanager.DeviceInfo;
import com.bradalor.nethdstratus.playback.widgets.OnWheelScrollListener;
import com.bradalor.nethdstratus.playback.widgets.WheelView;
import com.bradalor.nethdstratus.util.ErrorManager;
import com.hikvision.netsdk.HCNetSDK;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** The rules the playback jobs rest on: the picker's day clamps and the SDK errors a failed playback leaves. */
@RunWith(RobolectricTestRunner.class)
public class PlayBackRulesTest {

    @Before
    public void setUp() {
        CoreTestSupport.reset();
    }

    @Test
    public void pickerKeepsTheDayInsideTheMonthAndTheYearInsideItsList() {
        WheelPickerActivity.mPlayBackChannelActivity = Robolectric.buildActivity(PlayBackChannelActivity.class)
                .setup().get();
        ActivityController<WheelPickerActivity> picker = Robolectric.buildActivity(WheelPickerActivity.class,
                new android.content.Intent().putExtra(WheelPickerActivity.IS_START_TIME, true)
                        .putExtra(WheelPickerActivity.PLAYBACK_TIME, new int[] { 2026, 3, 31, 10, 0 })
                        .putExtra(WheelPickerActivity.LOCATION_POSTION, new int[] { 0, 0, 300, 40 })
                        .putExtra("from_playbackchannelactivity", true)).setup();
        WheelView months = (WheelView) picker.get().findViewById(R.id.month_picker_view);
        WheelView days = (WheelView) picker.get().findViewById(R.id.day_picker_view);
        WheelView years = (WheelView) picker.get().findViewById(R.id.year_picker_view);

        months.setCurrentItem(1, true);
        settle();
        assertEquals(27, days.getCurrentItem());
        months.setCurrentItem(3, true);
        settle();
        days.setCurrentItem(30, true);
        settle();
        assertEquals(29, days.getCurrentItem());
        Calendar start = Calendar.getInstance();
        TimeBarShowInfo.initDefualtCalendar(start, Calendar.getInstance());
        assertEquals(new GregorianCalendar(2026, 3, 30, 10, 0).getTime(), start.getTime());

        final List<Integer> finished = new ArrayList<Integer>();
        years.addScrollingListener(new OnWheelScrollListener() {
            public void onScrollingStarted(WheelView wheel) {
            }

            public void onScrollingFinished(WheelView wheel) {
                finished.add(wheel.getCurrentItem());
            }
        });
        years.setCurrentItem(98, true);
        settle();
        years.setCurrentItem(150, true);
        settle();
        assertEquals(98, years.getCurrentItem());
        assertEquals(1, finished.size());
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    @Test
    public void failedPlaybackCallsLeaveTheSdkErrorAndNoPlayback() {
        DeviceInfo device = CoreTestSupport.ipDevice("Recorder", 8000, "12345");
        device.login();
        PlayBack playBack = new PlayBack();
        assertFalse(playBack.pause());
        assertEquals(HCNetSDK.NET_DVR_PARAMETER_ERROR, ErrorManager.getInstace().getLastError());
        Calendar from = new GregorianCalendar(2026, 11, 11, 11, 0);
        Calendar to = new GregorianCalendar(2026, 11, 11, 12, 0);
        assertFalse(playBack.startPlay(device.getUserID(), 1, from, to, null));
        assertEquals(HCNetSDK.NET_DVR_NOSPECFILE, ErrorManager.getInstace().getLastError());
        assertFalse(playBack.isPlaying());
        assertEquals(0, playBack.getPlayBackStatus());
        assertEquals(200, playBack.getPlaybackPos());
        assertTrue(null == playBack.getOSDTime());
        device.logout();
    }
}
