/*
 * Robolectric tests of the live view against two simulated recorders, which setUp stores before
 * each test. Channels picked on the channel screen fill windows in order, and paging and double
 * tap switch between single-window and many-window modes. A recorder that does not answer shows a
 * refresh control, which opens its stream after SimulatedRecorder.reset(). Each test checks both
 * the screen dump and the count of open live streams on the simulated recorders, so a window that
 * shows a name without its stream, or stops a stream it should keep, fails.
 */
package com.bradalor.nethdstratus.realplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.bradalor.nethdstratus.AppRun;
import com.bradalor.nethdstratus.component.LiveViewGroup;
import com.bradalor.nethdstratus.component.LiveViewItemContainer;
import com.bradalor.nethdstratus.global.GlobalAppManager;
import com.hikvision.netsdk.SimulatedRecorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveWindowsTest {

    @Before
    public void setUp() throws Exception {
        LiveTestSupport.reset();
        // The tests pick group 0 and expect Home's channels, and pick group 1 and expect Shop's,
        // in the order the recorders are added here.
        LiveTestSupport.addRecorder("Home", 8000, "12345");
        LiveTestSupport.addRecorder("Shop", 8001, "abc12345");
    }

    @Test
    public void channelsOfTwoRecordersPlayInTheFirstWindows() throws Exception {
        AppRun app = LiveTestSupport.launch();
        // Three picks: Home child 0 and 1 and Shop child 0, which are channels 1, 2 and 1, each
        // expected in its own window with exactly one stream.
        LiveTestSupport.pick(app, new int[] { 0, 0 }, new int[] { 0, 1 }, new int[] { 1, 0 });

        String screen = app.screen();
        // Only the opening quote and name are matched, since the info text can carry more after
        // the name, as the bracket in the last test shows.
        assertTrue(screen, screen.contains("liveview_liveinfo_textview TextView \"Home-Front Door"));
        assertTrue(screen, screen.contains("liveview_liveinfo_textview TextView \"Home-Yard"));
        assertTrue(screen, screen.contains("liveview_liveinfo_textview TextView \"Shop-Camera 01"));
        LiveTestSupport.assertStreams(app, 8000, 1, 1);
        LiveTestSupport.assertStreams(app, 8000, 2, 1);
        LiveTestSupport.assertStreams(app, 8001, 1, 1);
    }

    @Test
    public void pagesDoubleTapAndTapSelect() throws Exception {
        AppRun app = LiveTestSupport.launch();
        // Five channels, four of Home and one of Shop, so the fifth lands past the first page of
        // four windows.
        LiveTestSupport.pick(app, new int[] { 0, 0 }, new int[] { 0, 1 }, new int[] { 0, 2 }, new int[] { 0, 3 },
                new int[] { 1, 0 });
        LiveViewGroup group = (LiveViewGroup) app.view("liveview_liveviewgroup");

        // A drag to the left by 60% of the group's width turns to the next page.
        app.step("drag liveview_liveviewgroup " + (-group.getWidth() * 0.6f) + " 0");
        LiveTestSupport.settleWindows(app);
        String screen = app.screen();
        assertTrue(screen, screen.contains("liveview_liveitem5"));
        // The trailing space keeps liveitem1 from matching liveitem10 and up.
        assertFalse(screen, screen.contains("liveview_liveitem1 "));
        assertTrue(screen, screen.contains("Shop-Camera 01"));
        LiveTestSupport.assertStreams(app, 8001, 1, 1);
        // Streams follow the shown page: leaving the first page stops Home channel 1, while Shop's
        // channel on the new page runs.
        LiveTestSupport.assertStreams(app, 8000, 1, 0);

        // A double tap on window 5 shows it alone; the page index is then the window's zero-based
        // index, 4.
        app.step("doubletap liveview_liveitem5");
        assertFalse(group.isManyMode());
        assertEquals(4, group.getCurrentPage());
        screen = app.screen();
        // Window 6, which shared the page before, no longer appears in single-window mode.
        assertFalse(screen, screen.contains("liveview_liveitem6"));
        app.step("doubletap liveview_liveitem5");
        assertTrue(group.isManyMode());

        // Window 8 is the last on the page of windows 5 to 8; tapping it gives zero-based selected
        // index 7 and marks its layout as selected.
        app.step("tap liveview_liveitem8");
        assertEquals(7, group.getSelectedIndex());
        assertTrue(((LiveViewItemContainer) app.view("liveview_liveitem8")).getWindowLayout().isWindowSelected());
    }

    @Test
    public void unreachableRecorderRetriesThenDeleteAndStopAll() throws Exception {
        // Unplugging before launch makes the app's first logins to Shop at port 8001 fail.
        LiveTestSupport.unplug(8001);
        AppRun app = LiveTestSupport.launch();
        LiveTestSupport.pick(app, new int[] { 1, 0 });
        LiveViewItemContainer first = (LiveViewItemContainer) app.view("liveview_liveitem1");
        String text = first.getWindowInfoText().getText().toString();
        assertTrue(text, text.startsWith("Shop-Camera 01 ["));
        assertEquals(View.VISIBLE, first.getRefreshImageView().getVisibility());

        // After SimulatedRecorder.reset(), the refresh tap must open one stream on Shop channel 1.
        SimulatedRecorder.reset();
        app.step("click liveview_refresh_imageview");
        LiveTestSupport.assertStreams(app, 8001, 1, 1);

        // The new picks fill windows after Shop's, so window 2 holds Home channel 1 and window 3
        // holds channel 2.
        LiveTestSupport.pick(app, new int[] { 0, 0 }, new int[] { 0, 1 });
        LiveTestSupport.assertStreams(app, 8000, 1, 1);
        // Dragging window 2 up by the group's full height removes it: its stream stops, channel 2
        // keeps running, and the selection drops from three channels to two.
        app.step("drag liveview_liveitem2 0 " + (-app.view("liveview_liveviewgroup").getHeight()) + " 800");
        LiveTestSupport.assertStreams(app, 8000, 1, 0);
        LiveTestSupport.assertStreams(app, 8000, 2, 1);
        assertEquals(2, GlobalAppManager.getInstance().getSelectedList().size());

        // Stop all closes both remaining streams, empties the selection and leaves no Home window
        // on screen.
        app.step("click STOP_ALL");
        LiveTestSupport.settleWindows(app);
        LiveTestSupport.assertStreams(app, 8000, 2, 0);
        LiveTestSupport.assertStreams(app, 8001, 1, 0);
        assertTrue(GlobalAppManager.getInstance().getSelectedList().isEmpty());
        assertFalse(app.screen().contains("Home-"));
    }
}
