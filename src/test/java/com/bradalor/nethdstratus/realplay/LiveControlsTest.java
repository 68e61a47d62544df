/*
 * Checks controls that act on the selected playing window: PTZ drags and panels, two-way talk and
 * alarm outputs. Each test adds two recorders (port 8000, and port 8001 with a different
 * password), launches the app and picks channels through start(). Results are read from
 * SimulatedRecorder's command log, from the player's sound port, from the latest toast and from
 * the screen dump. The alarm helpers parse the dump for AlarmImageButton entries, taking each
 * button's selected state and its tap position, so taps go to where the screen shows the button.
 */
package com.bradalor.nethdstratus.realplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.bradalor.nethdstratus.AppRun;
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
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** PTZ, two-way talk and alarm outputs on playing windows, driven from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class LiveControlsTest {

    private AppRun mApp;

    @Before
    public void setUp() {
        LiveTestSupport.reset();
    }

    /**
     * Each int[] is one pick passed straight to LiveTestSupport.pick.
     */
    private void start(int[]... picks) throws Exception {
        LiveTestSupport.addRecorder("Home", 8000, "12345");
        LiveTestSupport.addRecorder("Shop", 8001, "abc12345");
        mApp = LiveTestSupport.launch();
        LiveTestSupport.pick(mApp, picks);
    }

    /** A drag on the selected window's PTZ frame, then the wait for its delayed stop. */
    private void drag(int dx, int dy) throws Exception {
        mApp.step("drag liveview_ptz_control_frame " + dx + " " + dy);
        mApp.waitFor(1200);
    }

    @Test
    public void ptzCommandsOfAPlayingWindowReachTheRecorder() throws Exception {
        start(new int[] { 0, 0 });
        mApp.step("click PTZ");
        // An upward drag gives TILT_UP. A drag left and down gives DOWN_LEFT. Each drag logs a
        // start and a stop at speed 4.
        drag(0, -80);
        drag(-70, 70);
        for (String panel : new String[] { "ptz_focal_length", "ptz_focus", "ptz_aperture", "ptz_preset_point" }) {
            mApp.step("click " + panel);
        }
        // Holding a panel button for 300 ms sends a start, and letting go sends the stop.
        mApp.step("press ptz_pop_focal_length_add 300");
        mApp.step("press ptz_pop_focus_subtract 300");
        mApp.step("press ptz_pop_aperture_add 300");
        mApp.step("type ptz_pop_preset_edit 5");
        mApp.step("click ptz_pop_preset_set");
        mApp.step("click ptz_pop_preset_get");
        // 256 is outside 1..255, so the get is refused with a toast and no second GOTO_PRESET
        // appears in the log.
        mApp.step("type ptz_pop_preset_edit 256");
        mApp.step("click ptz_pop_preset_get");
        assertEquals("Preset number must be 1 to 255", ShadowToast.getTextOfLatestToast());
        mApp.step("click ptz_auto");
        assertTrue(mApp.view("ptz_auto").isSelected());
        mApp.step("click ptz_auto");
        assertFalse(mApp.view("ptz_auto").isSelected());

        String c = "channel 1 ";
        // The log is exact and ordered, so any extra, missing or reordered recorder command fails
        // the test.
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
        // While talk is on the player plays no live sound, which shows as sound port -1.
        assertEquals(-1, Player.getInstance().getSoundPort());
        assertTrue(SimulatedRecorder.voiceBytesReceived(8000) > 0);

        mApp.step("tap liveview_liveitem2");
        mApp.waitFor(200);
        // With another window selected, pressing talk moves the talk to that window instead of
        // stopping it.
        mApp.step("click VOICE_TALK");
        mApp.waitFor(500);
        assertTrue(lm.getWindowStructList().get(1).isVoiceTalking());
        assertFalse(lm.getWindowStructList().get(0).isVoiceTalking());

        mApp.step("click VOICE_TALK");
        mApp.waitFor(500);
        assertFalse(talk.isSelected());
        // Ending the talk gives live sound back, on the port of the window that was talking.
        assertEquals(lm.getWindowStructList().get(1).getRealPlay().getPort(), Player.getInstance().getSoundPort());

        mApp.step("tap liveview_liveitem3");
        mApp.waitFor(200);
        mApp.step("click VOICE_TALK");
        mApp.waitFor(500);
        assertFalse(talk.isSelected());
        // The third pick is on the second recorder, which refuses talk. The button stays off and a
        // toast explains why.
        assertEquals("Not supported by the device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alarmOutputIsSwitchedOnAndOffAndReadBack() throws Exception {
        start(new int[] { 0, 0 });
        mApp.step("click MORE");
        mApp.step("click ALARM");
        // At first output 1 is off and output 2 is on.
        assertEquals(Arrays.asList(false, true), alarmStates());

        tapAlarm(0);
        assertEquals(Arrays.asList(true, true), alarmStates());
        reopenAlarm();
        assertEquals(Arrays.asList(true, true), alarmStates());
        tapAlarm(0);
        reopenAlarm();
        assertEquals(Arrays.asList(false, true), alarmStates());
        // Only output 1 was switched, so the log holds just its on and off commands.
        assertEquals(Arrays.asList("alarm output 1 on", "alarm output 1 off"), SimulatedRecorder.commandLog(8000));
    }

    /** Closes and opens the alarm panel again, which reads the outputs from the recorder. */
    private void reopenAlarm() throws Exception {
        mApp.step("click ALARM");
        mApp.step("click ALARM");
    }

    /** The on/off state of each alarm button, as the screen shows them. */
    private List<Boolean> alarmStates() {
        List<Boolean> states = new ArrayList<Boolean>();
        for (MatchResult b : alarmButtons()) {
            // Group 1 is matched only when the dump marks the button "[selected]", and then counts
            // as on.
            states.add(b.group(1) != null);
        }
        return states;
    }

    /** The alarm bar's buttons as the screen shows them: state and where to tap. */
    private List<MatchResult> alarmButtons() {
        List<MatchResult> buttons = new ArrayList<MatchResult>();
        // Group 2 captures the button's "x,y" position from the dump.
        Matcher m = Pattern.compile("- AlarmImageButton( \\[selected\\])? @(\\d+,\\d+)").matcher(mApp.screen());
        while (m.find()) {
            buttons.add(m.toMatchResult());
        }
        return buttons;
    }

    private void tapAlarm(int index) throws Exception {
        // The dump gives "x,y", and the tap step takes "x y".
        mApp.step("tap " + alarmButtons().get(index).group(2).replace(',', ' '));
    }
}
