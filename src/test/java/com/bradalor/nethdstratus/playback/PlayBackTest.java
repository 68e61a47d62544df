/*
 * Starts the app from launch and adds recorders through the device list. Playback is then opened
 * through the menus: play() sets the start and end on the wheel picker, then opens a channel. The
 * tests read the results from the text dump of the screen, from the time bar's content description
 * and from SimulatedRecorder's open playbacks. time() and seconds() take the first "2026-12-11 …"
 * time on the dump, which is the current playback time once playback runs. setUp() clears the SDK
 * exception callback singleton before each launch.
 */
package com.bradalor.nethdstratus.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewConfiguration;

import com.bradalor.nethdstratus.AppRun;
import com.bradalor.nethdstratus.component.CustomSurfaceView;
import com.bradalor.nethdstratus.devicemanager.CoreTestSupport;
import com.bradalor.nethdstratus.devicemanager.DeviceInfo;
import com.bradalor.nethdstratus.exception.SDKExceptionCallBackManager;
import com.bradalor.nethdstratus.global.GlobalAppManager;
import com.bradalor.nethdstratus.guide.GuideActivity;
import com.bradalor.nethdstratus.playback.widgets.WheelView;
import com.bradalor.nethdstratus.util.Utility;
import com.hikvision.netsdk.SimulatedRecorder;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;

/** Playback tests, run from the app's start against the simulated recorders. */
@RunWith(RobolectricTestRunner.class)
public class PlayBackTest {

    /**
     * Drives the running app by text steps and returns screen dumps; each test's setUp() sets it.
     */
    private AppRun mApp;

    @Before
    public void setUp() throws Exception {
        CoreTestSupport.reset();
        // listeners of earlier tests' screens would restart their own playback
        Field instance = SDKExceptionCallBackManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        mApp = AppRun.launch(null);
        // A fresh install opens on the guide, which is clicked through so that each test starts
        // from the same screen.
        if (mApp.current() instanceof GuideActivity) {
            mApp.step("click guide_goto1");
        }
    }

    /** A recorder as the device list keeps it: channels known, not logged in. */
    private static void addDevice(String name, int port) {
        DeviceInfo device = CoreTestSupport.ipDevice(name, port, "12345");
        // Logging in once fills in the channel list; logging out afterwards leaves the device
        // stored in the list and logged out.
        device.login();
        GlobalAppManager.getInstance().getDeviceManager().addDevice(device);
        device.logout();
    }

    /** Playback screen, range 2026-12-11 00:00 .. 23:59 picked on the wheels, then the channel. */
    private String play(int group, int channel) throws Exception {
        mApp.step("click base_left_button");
        mApp.step("click menu_playback");
        mApp.step("click base_right_button");
        for (int row = 0; row < 2; row++) {
            mApp.step("item channel_expandablelistview " + row);
            // The year wheel lists years from 49 before the current one, so 2026 sits at index
            // 2026 − (year − 49), which is 50 when the current year is 2025. Month item 11 is
            // December and day item 10 is the 11th. Row 0 sets 00:00 and row 1 sets 23:59.
            int[] target = { 2026 - (Calendar.getInstance().get(Calendar.YEAR) - 49), 11, 10, 23 * row, 59 * row };
            String[] wheels = { "year_picker_view", "month_picker_view", "day_picker_view", "hour_picker_view",
                    "minute_picker_view" };
            for (int i = 0; i < wheels.length; i++) {
                WheelView wheel = (WheelView) mApp.view(wheels[i]);
                // Each wheel is turned by the gap between its current item and the target, and the
                // assertion proves the drag landed exactly.
                turn(wheels[i], target[i] - wheel.getCurrentItem());
                assertEquals(target[i], wheel.getCurrentItem());
            }
            mApp.step("click date_time_parent");
        }
        String screen = mApp.screen();
        // Both picked bounds must show on the screen before a channel is opened, or playback would
        // search the wrong range.
        assertTrue(screen, screen.contains("\"2026-12-11 00:00\"") && screen.contains("\"2026-12-11 23:59\""));
        mApp.step("child channel_expandablelistview " + group + " " + channel);
        mApp.waitFor(1000);
        return mApp.screen();
    }

    /** Drags the wheel by items (negative: back) as a finger would. */
    private void turn(String wheel, int items) throws Exception {
        if (0 != items) {
            // One item is taken as a fifth of the wheel's height, and dragging up (negative dy)
            // moves forward. For example, 3 items on a 500-pixel wheel gives "drag … 0 -300.0".
            mApp.step("drag " + wheel + " 0 " + (-items * mApp.view(wheel).getHeight() / 5f));
        }
    }

    /** Drags the portrait time bar on by minutes. */
    private void dragTimeBar(int minutes) throws Exception {
        View bar = mApp.view("timebar_control");
        float slop = ViewConfiguration.get(bar.getContext()).getScaledTouchSlop();
        // The first touch-slop pixels of a drag do not move the bar, so slop + 1 is added to
        // minutes × density. For 125 minutes at density 1.5 with a slop of 12, the step is "drag
        // timebar_control -200.5 0" (leftwards, so later in time).
        mApp.step("drag timebar_control " + -(minutes * bar.getResources().getDisplayMetrics().density + slop + 1) + " 0");
        mApp.waitFor(1000);
    }

    private void toolbar(String action) throws Exception {
        mApp.step("click " + action);
        mApp.waitFor(500);
    }

    /** Breaks the one open playback on the recorder; false when none is open. */
    private static boolean dropPlayback() {
        // Handles are tried from 0 up to 9999, and the first one the recorder accepts counts as
        // the open playback.
        for (int handle = 0; handle < 10000; handle++) {
            if (SimulatedRecorder.dropPlayback(handle)) {
                return true;
            }
        }
        return false;
    }

    private boolean lockScreenOn() {
        KeyguardManager keyguard = (KeyguardManager) mApp.current().getSystemService(Context.KEYGUARD_SERVICE);
        // Reads the keyguard lock's enabled flag from its Robolectric shadow; false means the app
        // has switched the lock screen off.
        return ((ShadowKeyguardManager.ShadowKeyguardLock) Shadow.extract(keyguard.newKeyguardLock("t"))).isEnabled();
    }

    @Test
    public void pickedRangePlaysFromTheFirstRecordingWithItsSegmentsOnTheTimeBar() throws Exception {
        addDevice("Recorder", 8000);
        String screen = play(2, 0);
        assertTrue(screen, screen.contains("PlayBackActivity"));
        assertTrue(screen, screen.contains("liveview_liveinfo_textview TextView \"Recorder-Front Door\""));
        // Playback begins at 08:00, the first recording inside the picked day, not at the range's
        // 00:00 start.
        assertTrue(screen, screen.contains("\"2026-12-11 08:00:0"));
        // The time bar lists each recording segment as "start - end", with segments joined by ",
        // ".
        assertEquals("2026-12-11 08:00:00 - 2026-12-11 09:00:00, 2026-12-11 10:00:00 - 2026-12-11 10:30:00",
                mApp.view("timebar_control").getContentDescription().toString());
        // the lock screen is off while playing and back once the user leaves
        assertFalse(lockScreenOn());
        mApp.step("click base_left_button");
        mApp.step("click menu_devicemanager");
        assertTrue(lockScreenOn());
    }

    @Test
    public void pauseResumeSeekAndEnd() throws Exception {
        addDevice("Recorder", 8000);
        play(2, 0);
        toolbar("PLAY_PAUSE");
        String paused = mApp.screen();
        assertTrue(paused, paused.contains("\"Recorder-Front Door (paused)\""));
        mApp.waitFor(1000);
        // While paused, the shown time stays the same across a second of waiting.
        assertEquals(time(paused), time(mApp.screen()));
        toolbar("PLAY_PAUSE");
        assertTrue(mApp.screen().contains("\"Recorder-Front Door\""));

        // 125 minutes past 08:00 is 10:05, inside the second segment, so only "10:0" is checked to
        // allow for the seconds already played.
        dragTimeBar(125);
        String seek = mApp.screen();
        assertTrue(seek, time(seek).startsWith("2026-12-11 10:0"));
        assertTrue(seek, seek.contains("\"Recorder-Front Door\""));

        // past the last recording: its last 5 seconds play, then the end
        dragTimeBar(600);
        // Six seconds covers the 5 seconds left to play plus the time for the end status to show.
        mApp.waitFor(6000);
        String end = mApp.screen();
        assertTrue(end, end.contains("\"Recorder-Front Door (Playback finished)\""));
        assertTrue(end, time(end).startsWith("2026-12-11 10:30:00"));
    }

    private static String time(String screen) {
        // indexOf finds the opening quote of the first "2026-12-11 " time, and the 19 characters
        // after it are "yyyy-MM-dd HH:mm:ss".
        int i = screen.indexOf("\"2026-12-11 ");
        return screen.substring(i + 1, i + 20);
    }

    @Test
    public void emptyRangeAndUnreachableRecorderShowTheirMessage() throws Exception {
        addDevice("Recorder", 8000);
        addDevice("Away", 8009);
        // Channel 2 of the group has no recordings inside the picked day.
        String empty = play(2, 2);
        assertTrue(empty, empty.contains("\"Recorder-Garage (No recordings in this time range)\""));
        mApp.step("click base_right_button");
        // Group 3 holds the "Away" recorder on port 8009, which cannot be reached. Its window
        // shows an error in its title and a refresh icon.
        mApp.step("child channel_expandablelistview 3 0");
        mApp.waitFor(1000);
        String away = mApp.screen();
        assertTrue(away, away.contains("\"Away-01 (") && away.contains("liveview_refresh_imageview"));
    }

    @Test
    public void snapshotWritesAJpegAndStopClearsTheWindow() throws Exception {
        addDevice("Recorder", 8000);
        play(2, 0);
        toolbar("CAPTURE_PIC");
        String shot = mApp.screen();
        assertTrue(shot, shot.contains("capture_pic_toast_txt"));
        File[] files = new File(Utility.getPicturePath()).listFiles();
        assertEquals(1, files.length);
        try (FileInputStream in = new FileInputStream(files[0])) {
            // 0xFF 0xD8 is the JPEG start-of-image marker.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
        toolbar("STOP_ALL");
        String stopped = mApp.screen();
        assertFalse(stopped, stopped.contains("Recorder-Front Door"));
        // After STOP_ALL no playback is left open on the recorder to drop.
        assertFalse(dropPlayback());
    }

    @Test
    public void landscapeShowsItsToolbarAndABrokenPlaybackRestartsFromTheShownTime() throws Exception {
        addDevice("Recorder", 8000);
        play(2, 0);
        dragTimeBar(125);
        mApp.step("rotate landscape");
        String land = mApp.screen();
        assertTrue(land, land.contains("playback_landscape_toolbar ") && land.contains("landscape_timebar_control "));
        // The spaces around the id keep this check from matching landscape_timebar_control.
        assertFalse(land, land.contains(" timebar_control "));
        mApp.step("tap playback_landscape_pause_play_button");
        mApp.waitFor(500);
        assertTrue(mApp.screen().contains("\"Recorder-Front Door (paused)\""));
        mApp.step("tap playback_landscape_pause_play_button");
        mApp.waitFor(500);
        mApp.waitFor(1000);
        // The playback time shown just before the stream is dropped, in seconds of the day; the
        // restart must begin from here.
        long shown = seconds(mApp.screen());
        assertTrue(dropPlayback());
        mApp.waitFor(2000);
        String restarted = mApp.screen();
        assertTrue(restarted, restarted.contains("\"Recorder-Front Door\""));
        long from = seconds(restarted) - shown;
        // The restart may have played on a little, so up to 9 seconds after the shown time is
        // accepted, and never earlier.
        assertTrue(restarted + " / " + shown, from >= 0 && from < 10);
        // the screen stayed started: turning the screen off stops the restarted playback
        mApp.current().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        mApp.waitFor(500);
        assertFalse(dropPlayback());
    }

    @Test
    public void oldControllerPausesAndStopsAStartedPlayback() throws Exception {
        addDevice("Recorder", 8000);
        final List<Object> status = new ArrayList<Object>();
        // A dynamic proxy stands in for the UI callback interface. Only setPlayBackStatus
        // arguments are recorded, and every call returns null.
        OldPlayBackController control = new OldPlayBackController(0, (OldIPlayBackUIInterface) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { OldIPlayBackUIInterface.class }, (proxy, method, args) -> {
                    if (method.getName().equals("setPlayBackStatus")) {
                        status.add(args[0]);
                    }
                    return null;
                }));
        DeviceInfo device = GlobalAppManager.getInstance().getDeviceList().get(0);
        control.startPlay(device, device.getChannelList().get(0), new GregorianCalendar(2026, 11, 11),
                new GregorianCalendar(2026, 11, 11, 23, 59), new CustomSurfaceView(mApp.current(), null));
        mApp.waitFor(1500);
        control.pausePlay();
        mApp.waitFor(1000);
        control.stopPlay();
        mApp.waitFor(1000);
        // The statuses come in call order: 1 after start, 2 after pause, 0 after stop.
        assertEquals(Arrays.asList(1, 2, 0), status);
        assertFalse(dropPlayback());
    }

    private static long seconds(String screen) {
        // substring(11) drops the "2026-12-11 " date, so "10:05:07" gives 10·3600 + 5·60 + 7 =
        // 36307.
        String[] t = time(screen).substring(11).split(":");
        return Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2]);
    }
}
