/*
 * Runs the live view with two recorders added before each test. It checks the landscape layout and
 * its bar, which hides and comes back on touch. It also checks that live sound follows the
 * selected window, and that a snapshot of the selected window is saved as a complete 1280×720 JPEG
 * named after its recorder and channel. Waits go through LiveTestSupport's polling helpers, so
 * each check runs once the window has settled.
 */
package com.bradalor.nethdstratus.realplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.bradalor.nethdstratus.AppRun;
import com.bradalor.nethdstratus.global.GlobalAppManager;
import com.bradalor.nethdstratus.util.Utility;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.MediaPlayer.PlayM4.Player;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveScreenTest {

    @Before
    public void setUp() throws Exception {
        LiveTestSupport.reset();
        LiveTestSupport.addRecorder("Home", 8000, "12345");
        LiveTestSupport.addRecorder("Shop", 8001, "abc12345");
    }

    @Test
    public void landscapeBarHidesAfterAWhileAndComesBackOnTouch() throws Exception {
        AppRun app = LiveTestSupport.launch();
        LiveTestSupport.pick(app, new int[] { 0, 0 });
        app.step("rotate landscape");
        String screen = app.screen();
        assertTrue(screen, screen.contains("landscape_liveview_capture_button"));
        assertFalse(screen, screen.contains("base_navigationbar"));
        assertFalse(screen, screen.contains(" liveview_controlbar "));
        View group = app.view("liveview_liveviewgroup");
        // In landscape the window group fills the whole width of the decor view.
        assertEquals(app.current().getWindow().getDecorView().getWidth(), group.getWidth());
        app.step("click landscape_liveview_capture_button");
        screen = LiveTestSupport.waitForScreen(app, "Picture saved", 3000);
        assertTrue(screen, screen.contains("Picture saved"));

        // After nine seconds without a touch the landscape bar has hidden itself.
        app.waitFor(9000);
        assertFalse(app.screen().contains("landscape_liveview_pop_frame"));
        app.step("tap liveview_liveitem1");
        assertTrue(app.screen().contains("landscape_liveview_pop_frame"));

        app.step("rotate portrait");
        screen = app.screen();
        assertFalse(screen, screen.contains("landscape_liveview_pop_frame"));
        assertTrue(screen, screen.contains("base_navigationbar"));
        assertTrue(screen, screen.contains("Home-Front Door"));
    }

    private static void assertSoundFrom(AppRun app, final WindowStruct w) throws Exception {
        final Player player = GlobalAppManager.getInstance().getPlaySDKInstance();
        // Sound moves to a window only after its stream plays, so the sound port is polled for up
        // to 3 seconds before the check.
        LiveTestSupport.waitUntil(app, () -> player.getSoundPort() == w.getRealPlay().getPort(), 3000);
        assertEquals(w.getRealPlay().getPort(), player.getSoundPort());
    }

    @Test
    public void snapshotOfSelectedWindowAndItsSound() throws Exception {
        AppRun app = LiveTestSupport.launch();
        LiveTestSupport.pick(app, new int[] { 0, 0 }, new int[] { 1, 0 });
        LiveManager live = LiveTestSupport.liveManager(app);
        assertSoundFrom(app, live.getWindowStructList().get(0));
        app.step("tap liveview_liveitem2");
        assertSoundFrom(app, live.getWindowStructList().get(1));

        app.step("click CAPTURE_PIC");
        String screen = LiveTestSupport.waitForScreen(app, "capture_pic_toast_txt", 5000);
        assertTrue(screen, screen.contains("capture_pic_toast_txt TextView \"Picture saved\""));
        File[] pictures = new File(Utility.getPicturePath()).listFiles();
        assertEquals(1, pictures.length);
        // The file name starts with the selected window's recorder and channel names joined by
        // underscores, so the snapshot came from the second window.
        assertTrue(pictures[0].getName(), pictures[0].getName().startsWith("Shop_Camera_01_"));
        BufferedImage image = ImageIO.read(pictures[0]);
        assertEquals(1280, image.getWidth());
        assertEquals(720, image.getHeight());
        byte[] jpeg = Files.readAllBytes(pictures[0].toPath());
        // The last two bytes must be the JPEG end-of-image marker 0xFFD9, which shows the file was
        // written in full.
        assertEquals("ends with EOI", 0xFFD9, (jpeg[jpeg.length - 2] & 0xFF) << 8 | (jpeg[jpeg.length - 1] & 0xFF));
        // The capture toast is gone again after 2.5 seconds.
        app.waitFor(2500);
        assertFalse(app.screen().contains("capture_pic_toast_txt"));
    }
}
