/*
 * Covers the channel screen's pick of live channels: saving the pick as a named favourite and
 * starting it again, and keeping a pick when the app is left and launched again. It also covers
 * the 16-channel limit, both for a single channel and for a group's pick box. Screens are driven
 * through AppRun steps. Results are read from the screen dump, from the live stream counts in
 * LiveTestSupport.assertStreams and from GlobalAppManager's selected list. fold() collapses every
 * group so that each row of the list view is one group, which tapGroupBox() relies on to find a
 * group's row.
 */
package com.bradalor.nethdstratus.realplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;

import com.bradalor.nethdstratus.AppRun;
import com.bradalor.nethdstratus.channelmanager.SelectedItemInfo;
import com.bradalor.nethdstratus.global.GlobalAppManager;
import com.hikvision.netsdk.SimulatedRecorder;

import java.util.ArrayList;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LivePickTest {

    @Before
    public void setUp() {
        LiveTestSupport.reset();
    }

    /** Folds the groups of the channel screen. */
    private static ExpandableListView fold(AppRun app) throws Exception {
        ExpandableListView list = (ExpandableListView) app.view("channel_expandablelistview");
        // With every group collapsed, the visible rows are group headers only, so a row's index
        // follows its group's position.
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            list.collapseGroup(g);
        }
        app.step("show");
        return list;
    }

    /** Taps the pick box of a group on the channel screen, its rows folded first. */
    private static void tapGroupBox(AppRun app, int group) throws Exception {
        ExpandableListView list = fold(app);
        // getChildAt counts only the rows on screen, so the first visible position is subtracted
        // from the group's position.
        list.getChildAt(group - list.getFirstVisiblePosition()).findViewById(
                com.bradalor.nethdstratus.R.id.channel_listitem_state_layout).performClick();
        app.step("show");
    }

    @Test
    public void favouriteSavedThenStartedAgain() throws Exception {
        LiveTestSupport.addRecorder("Home", 8000, "12345");
        LiveTestSupport.addRecorder("Shop", 8001, "abc12345");
        AppRun app = LiveTestSupport.launch();
        app.step("click base_right_button");
        app.step("child channel_expandablelistview 0 0");
        app.step("child channel_expandablelistview 1 0");
        // The two checked channels are saved as a favourite named "Entrances", which then shows as
        // the first group.
        app.step("click base_underbar_left_button");
        app.step("type channel_favorite_nameedit Entrances");
        app.step("dialog positive");
        fold(app);
        String shown = app.screen();
        assertTrue(shown, shown.contains("channel_listitem_text_0 TextView \"Entrances\""));
        app.step("click base_underbar_center_button");

        LiveTestSupport.pick(app, new int[] { 0, 0 }, new int[] { 1, 0 }, new int[] { 0, 1 });
        LiveTestSupport.assertStreams(app, 8000, 2, 1);
        LiveTestSupport.assertStreams(app, 8000, 1, 0);
        LiveTestSupport.assertStreams(app, 8001, 1, 0);

        app.step("click base_right_button");
        app.step("child channel_expandablelistview 0 1");
        // Group 2's pick box is tapped after one more channel is checked, and the next pick
        // replaces the streams from before.
        tapGroupBox(app, 2);
        app.step("click base_underbar_center_button");
        LiveTestSupport.settleWindows(app);
        String screen = app.screen();
        assertTrue(screen, screen.contains("Home-Front Door"));
        assertTrue(screen, screen.contains("Shop-Camera 01"));
        LiveTestSupport.assertStreams(app, 8000, 1, 1);
        LiveTestSupport.assertStreams(app, 8001, 1, 1);
        LiveTestSupport.assertStreams(app, 8000, 2, 0);
    }

    @Test
    public void exitStopsAndSavesThenTheLastPickPlaysAgain() throws Exception {
        LiveTestSupport.addRecorder("Home", 8000, "12345");
        LiveTestSupport.addRecorder("Shop", 8001, "abc12345");
        AppRun app = LiveTestSupport.launch();
        LiveTestSupport.pick(app, new int[] { 0, 1 }, new int[] { 1, 0 });
        app.step("back");
        // Confirming the exit dialog closes the app; the checks after it expect the picked streams
        // to be stopped.
        app.step("dialog positive");
        app.step("wait 2000");
        assertNull(app.current());
        LiveTestSupport.assertStreams(app, 8000, 2, 0);
        LiveTestSupport.assertStreams(app, 8001, 1, 0);

        // The in-memory pick is cleared, so the windows on the next start can only come from the
        // pick saved at exit.
        GlobalAppManager.getInstance().getSelectedList().clear();
        app.step("start");
        LiveTestSupport.started(app);
        String screen = app.screen();
        assertTrue(screen, screen.contains("Home-Yard"));
        assertTrue(screen, screen.contains("Shop-Camera 01"));
        LiveTestSupport.assertStreams(app, 8000, 2, 1);
        LiveTestSupport.assertStreams(app, 8001, 1, 1);

        // Picking a second set closes the streams of channels that are no longer picked.
        LiveTestSupport.pick(app, new int[] { 0, 1 }, new int[] { 0, 2 });
        LiveTestSupport.assertStreams(app, 8000, 3, 1);
        LiveTestSupport.assertStreams(app, 8000, 2, 0);
    }

    @Test
    public void pickHoldsSixteenInOrderAndGroupBoxesFollowIt() throws Exception {
        Properties p = new Properties();
        p.setProperty("recorder.1.port", "8000");
        // A single recorder with 18 analog channels gives more channels than the 16 a pick may
        // hold.
        p.setProperty("recorder.1.analog.count", "18");
        SimulatedRecorder.load(p);
        LiveTestSupport.addRecorder("Big", 8000, "12345");
        AppRun app = AppRun.launch("com.bradalor.nethdstratus.channelmanager.ChannelActivity");
        app.step("child channel_expandablelistview 0 17");
        tapGroupBox(app, 0);
        String shown = app.screen();
        // With one channel already checked, a group box that would take in 18 channels is refused
        // with a toast and stays unchecked.
        assertTrue(shown, shown.contains("toast: At most 16 channels can be picked"));
        assertFalse(app.view("channel_listitem_state_imageview").isSelected());

        app.step("child channel_expandablelistview 0 0");
        app.step("child channel_expandablelistview 0 16");
        app.step("click base_underbar_center_button");
        ArrayList<SelectedItemInfo> pick = GlobalAppManager.getInstance().getSelectedList();
        assertEquals(16, pick.size());
        // The pick keeps the order of the taps: channel 18, checked first, comes first, and
        // channel 17 comes last.
        assertEquals(18, pick.get(0).getChannelNo());
        assertEquals(2, pick.get(1).getChannelNo());
        assertEquals(17, pick.get(15).getChannelNo());
    }
}
