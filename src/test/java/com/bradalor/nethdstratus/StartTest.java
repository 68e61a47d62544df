/*
 * Launches the app under different stored preferences to check what each start shows: the guide
 * when nothing is stored, the password prompt when a password is stored, and the update dialog
 * when the store lists a newer version. Each test builds its own AppRun. The later two write the
 * running version code first so the guide is skipped.
 */
package com.bradalor.nethdstratus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewGroup;

import com.bradalor.nethdstratus.sysconfig.CheckUpdates;
import com.gc.android.market.api.MarketSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: the guide on the first start, the password prompt when one is set, the update check. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsTheGuideThenLiveViewAndLaterStartsGoStraightToLiveView() throws Exception {
        AppRun app = AppRun.launch(null);
        assertTrue(app.screen().startsWith("== GuideActivity"));
        ViewGroup indicator = (ViewGroup) app.view("page_indicator");
        assertEquals(4, indicator.getChildCount());
        // Pages after the first are reached by dragging left 70% of the pager width, e.g. -336.0
        // for a pager 480 wide; on each page only the matching indicator dot may be selected.
        for (int page = 0; page < 4; page++) {
            if (page > 0) {
                app.step("drag pager " + -app.view("pager").getWidth() * 0.7f + " 0");
            }
            assertTrue(app.screen().contains("guide_goto" + (page + 1)));
            for (int i = 0; i < 4; i++) {
                assertEquals(i == page, indicator.getChildAt(i).isSelected());
            }
        }
        app.step("click guide_goto4");
        assertTrue(app.screen().startsWith("== RealPlayActivity"));

        // Starting again after the guide must show neither the guide nor any dialog, since no
        // newer listing exists.
        app.step("start");
        app.waitFor(500);
        assertTrue(app.screen().startsWith("== RealPlayActivity"));
        assertFalse(app.screen().contains("-- dialog"));
    }

    @Test
    public void theLiveViewOffersANewerVersionThatTheStoreLists() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("system_config", Context.MODE_PRIVATE).edit()
                .putInt("current_version_code", CheckUpdates.getCurVersionCode(context)).commit();
        // Null release notes still yield the update dialog.
        MarketSession.putListing(context.getPackageName(), 99, "9.9", null);
        try {
            AppRun app = AppRun.launch(null);
            // The wait gives the check on start time to show the dialog.
            app.waitFor(500);
            assertTrue(app.screen().contains("-- dialog title: Application update"));
        } finally {
            MarketSession.reset();
        }
    }

    @Test
    public void aSetPasswordIsAskedForAndAWrongOneStopsTheStart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("system_config", Context.MODE_PRIVATE).edit().putString("password", "4321")
                .putInt("current_version_code", CheckUpdates.getCurVersionCode(context)).commit();

        AppRun app = AppRun.launch(null);
        assertTrue(app.screen().contains("-- dialog title: Please enter the app password"));
        app.step("type password_edit 1234");
        app.step("dialog positive");
        String screen = app.screen();
        // A wrong password ends the start with no activity left.
        assertTrue(screen.startsWith("== (no activity)"));
        assertTrue(screen.contains("-- toast: Wrong password. (new)"));

        // A fresh start asks again, and the stored 4321 lets it through to live view.
        app.step("start");
        app.step("type password_edit 4321");
        app.step("dialog positive");
        assertTrue(app.screen().startsWith("== RealPlayActivity"));
    }
}
