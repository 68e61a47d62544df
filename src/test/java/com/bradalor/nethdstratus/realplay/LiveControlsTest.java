package com.bradalor.nethdstratus.realplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bradalor.nethdstratus.AppRun;
import com.bradalor.nethdstratus.component.AlarmScrollBar;
import com.hikvision.netsdk.SimulatedRecorder;

import org.MediaPlayer.PlayM4.Player;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** PTZ, two-way talk and alarm outputs on playing windows, driven from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class LiveControlsTest {

    private AppRun mApp;

    @Before
    public void setUp() {
        LiveTestSupport.reset();
    }

    private void start(int[]... picks) throws Exception {
        LiveTestSupport.addRecorder("Home", 8000, "12345");
        LiveTestSupport.addRecorder("Shop", 8001, "abc12345");
        mApp = LiveTestSupport.launch();
        LiveTestSupport.pick(mApp, picks);
    }

    private void touch(View v, int action, float x, float y) throws Exception {
        long now = SystemClock.uptimeMillis();
        LiveTestSupport.touch(v, action, x, y, now, now);
        mApp.step("show");
    }

    /** A drag on the window's PTZ frame, then the wait for its delayed stop. */
    private void drag(View frame, float x0, float y0, float x1, float y1) throws Exception {
        touch(frame, MotionEvent.ACTION_DOWN, x0, y0);
        touch(frame, MotionEvent.ACTION_MOVE, x1, y1);
        touch(frame, MotionEvent.ACTION_UP, x1, y1);
        mApp.waitFor(1200);
    }

    private void press(String id) throws Exception {
        touch(mApp.view(id), MotionEvent.ACTION_DOWN, 1, 1);
        touch(mApp.view(id), MotionEvent.ACTION_UP, 1, 1);
    }

    @Test
    public void ptzCommandsOfAPlayingWindowReachTheRecorder() throws Exception {
        start(new int[] { 0, 0 });
        mApp.step("click PTZ");
        View frame = LiveTestSupport.liveManager(mApp).getCurrentWindow().getPlayViewItemContainer()
                .getPTZControlFrame();
        drag(frame, 100, 100, 100, 20);
        drag(frame, 100, 100, 30, 170);
        for (String panel : new String[] { "ptz_focal_length", "ptz_focus", "ptz_aperture", "ptz_preset_point" }) {
            mApp.step("click " + panel);
        }
        press("ptz_pop_focal_length_add");
        press("ptz_pop_focus_subtract");
        press("ptz_pop_aperture_add");
        mApp.step("type ptz_pop_preset_edit 5");
        mApp.step("click ptz_pop_preset_set");
        mApp.step("click ptz_pop_preset_get");
        mApp.step("type ptz_pop_preset_edit 256");
        mApp.step("click ptz_pop_preset_get");
        assertEquals("Preset number must be 1 to 255", ShadowToast.getTextOfLatestToast());
        mApp.step("click ptz_auto");
        assertTrue(mApp.view("ptz_auto").isSelected());
        mApp.step("click ptz_auto");
        assertFalse(mApp.view("ptz_auto").isSelected());

        String c = "channel 1 ";
        assertEquals(Arrays.asList(c + "PTZ TILT_UP start speed 4", c + "PTZ TILT_UP stop speed 4",
                c + "PTZ DOWN_LEFT start speed 4", c + "PTZ DOWN_LEFT stop speed 4",
                c + "PTZ ZOOM_IN start speed 4", c + "PTZ ZOOM_IN stop speed 4",
                c + "PTZ FOCUS_FAR start speed 4", c + "PTZ FOCUS_FAR stop speed 4",
                c + "PTZ IRIS_OPEN start speed 4", c + "PTZ IRIS_OPEN stop speed 4",
                c + "SET_PRESET 5", c + "GOTO_PRESET 5", c + "PTZ PAN_AUTO start speed 4",
                c + "PTZ PAN_AUTO stop speed 4"), SimulatedRecorder.commandLog(8000));
    }

    @Test
    public void twoWayTalkMovesBetweenWindowsAndGivesLiveSoundBack() throws Exception {
        start(new int[] { 0, 0 }, new int[] { 0, 1 }, new int[] { 1, 0 });
        LiveManager lm = LiveTestSupport.liveManager(mApp);
        mApp.step("click MORE");
        View talk = mApp.view("VOICE_TALK");
        mApp.step("click VOICE_TALK");
        mApp.waitFor(3000);
        assertTrue(talk.isSelected());
        assertEquals(-1, Player.getInstance().getSoundPort());
        assertTrue(SimulatedRecorder.voiceBytesReceived(8000) > 0);

        LiveTestSupport.tapCell(mApp.view("liveview_liveviewgroup"), 1);
        mApp.waitFor(200);
        mApp.step("click VOICE_TALK");
        mApp.waitFor(500);
        assertTrue(lm.getWindowStructList().get(1).isVoiceTalking());
        assertFalse(lm.getWindowStructList().get(0).isVoiceTalking());

        mApp.step("click VOICE_TALK");
        mApp.waitFor(500);
        assertFalse(talk.isSelected());
        assertEquals(lm.getWindowStructList().get(1).getRealPlay().getPort(), Player.getInstance().getSoundPort());

        LiveTestSupport.tapCell(mApp.view("liveview_liveviewgroup"), 2);
        mApp.waitFor(200);
        mApp.step("click VOICE_TALK");
        mApp.waitFor(500);
        assertFalse(talk.isSelected());
        assertEquals("Not supported by the device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alarmOutputIsSwitchedOnAndOffAndReadBack() throws Exception {
        start(new int[] { 0, 0 });
        mApp.step("click MORE");
        mApp.step("click ALARM");
        AlarmScrollBar bar = (AlarmScrollBar) mApp.view("alarm_scrollbar");
        assertEquals(Arrays.asList(false, true), alarmStates(bar));

        tapAlarm(bar, 0);
        assertEquals(Arrays.asList(true, true), alarmStates(bar));
        reopenAlarm();
        assertEquals(Arrays.asList(true, true), alarmStates(bar));
        tapAlarm(bar, 0);
        reopenAlarm();
        assertEquals(Arrays.asList(false, true), alarmStates(bar));
        assertEquals(Arrays.asList("alarm output 1 on", "alarm output 1 off"), SimulatedRecorder.commandLog(8000));
    }

    /** Closes and opens the alarm panel again, which reads the outputs from the recorder. */
    private void reopenAlarm() throws Exception {
        mApp.step("click ALARM");
        mApp.step("click ALARM");
    }

    /** The on/off state of each real alarm button in the bar, in order. */
    private static List<Boolean> alarmStates(AlarmScrollBar bar) {
        List<Boolean> states = new ArrayList<Boolean>();
        for (AlarmScrollBar.AlarmImageButton b : alarmButtons(bar)) {
            states.add(b.isSelected());
        }
        return states;
    }

    private static List<AlarmScrollBar.AlarmImageButton> alarmButtons(AlarmScrollBar bar) {
        List<AlarmScrollBar.AlarmImageButton> buttons = new ArrayList<AlarmScrollBar.AlarmImageButton>();
        ViewGroup content = (ViewGroup) bar.getChildAt(bar.getChildCount() - 1);
        for (int i = 0; i < content.getChildCount(); i++) {
            AlarmScrollBar.AlarmImageButton b = (AlarmScrollBar.AlarmImageButton) ((ViewGroup) content.getChildAt(i))
                    .getChildAt(0);
            if (b.getItemData() instanceof AlarmScrollBar.AlarmItemData
                    && ((AlarmScrollBar.AlarmItemData) b.getItemData()).getAlarmIndex() >= 0) {
                buttons.add(b);
            }
        }
        return buttons;
    }

    private void tapAlarm(AlarmScrollBar bar, int index) throws Exception {
        View item = (View) alarmButtons(bar).get(index).getParent();
        int[] at = new int[2];
        item.getLocationInWindow(at);
        touch(bar, MotionEvent.ACTION_DOWN, at[0] + item.getWidth() / 2f, 5);
        touch(bar, MotionEvent.ACTION_UP, at[0] + item.getWidth() / 2f, 5);
    }
}
