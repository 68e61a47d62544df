/*
 * Drives the app through scripted steps to check the menu bar, the password settings, the update
 * check, help and the guide. setUp stores the running version code so launch skips the guide.
 * Every step of a test then acts on one shared AppRun through run, and the assertions search the
 * returned screen dump as text.
 */
package com.bradalor.nethdstratus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import com.bradalor.nethdstratus.sysconfig.CheckUpdates;
import com.gc.android.market.api.MarketSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The menu bar and the settings screens, reached from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private AppRun mApp;

    @Before
    public void startPastTheGuide() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Reset before launch, because launch can run an update check that reads the store.
        MarketSession.reset();
        context.getSharedPreferences("system_config", Context.MODE_PRIVATE).edit()
                .putInt("current_version_code", CheckUpdates.getCurVersionCode(context)).commit();
        mApp = AppRun.launch(null);
    }

    /**
     * Applies the steps in order and returns the dump of the screen reached after the last one.
     */
    private String run(String... steps) throws Exception {
        for (String step : steps) {
            mApp.step(step);
        }
        return mApp.screen();
    }

    @Test
    public void theMenuBarReachesItsFourScreens() throws Exception {
        // Each pair starts from the screen the previous pair reached, so the menu must open from
        // each of them.
        assertTrue(run("click base_left_button", "click menu_playback").startsWith("== PlayBackActivity"));
        assertTrue(run("click base_left_button", "click menu_devicemanager").startsWith("== DeviceListActivity"));
        assertTrue(run("click base_left_button", "click menu_configure").startsWith("== SysConfigActivity"));
        assertTrue(run("click base_left_button", "click menu_live").startsWith("== RealPlayActivity"));
    }

    @Test
    public void passwordIsSetChangedAndClearedWithTheirChecks() throws Exception {
        run("click base_left_button", "click menu_configure", "click sysconfig_password_set_layout");
        // Only the new field is filled, so the empty check fires.
        assertTrue(run("type password_new_edittext 12", "click base_right_button")
                .contains("toast: The password cannot be empty. (new)"));
        assertTrue(run("type password_comfirm_edittext 13", "click base_right_button")
                .contains("toast: The two passwords do not match. (new)"));
        // With new and confirm both 12 the password is set, so the row now offers clearing and the
        // change row is enabled.
        String screen = run("type password_comfirm_edittext 12", "click base_right_button");
        assertTrue(screen.contains("sysconfig_password_set_textview TextView \"Clear password\""));
        assertFalse(screen.contains("\"Change password\" [disabled]"));

        // The old password is checked first: 99 is refused though new and confirm match, then 12
        // saves 34.
        assertTrue(run("click sysconfig_password_cancel_layout", "type password_old_edittext 99",
                "type password_new_edittext 34", "type password_comfirm_edittext 34", "click base_right_button")
                .contains("toast: The current password is wrong. (new)"));
        assertTrue(run("type password_old_edittext 12", "click base_right_button").startsWith("== SysConfigActivity"));

        // The set row now clears, which needs the current password 34, so 12 fails.
        assertTrue(run("click sysconfig_password_set_layout", "type password_old_edittext 12", "click base_right_button")
                .contains("toast: Wrong password. (new)"));
        screen = run("type password_old_edittext 34", "click base_right_button");
        assertTrue(screen.contains("sysconfig_password_set_textview TextView \"Set password\""));
        assertTrue(screen.contains("\"Change password\" [disabled]"));
    }

    @Test
    public void checkForUpdatesSaysWhenNothingIsNewerAndOffersANewerListing() throws Exception {
        run("click base_left_button", "click menu_configure");
        // The wait lets the check finish before the dump is taken.
        String screen = run("click sysconfig_update_layout", "wait 200");
        assertTrue(screen.contains("toast: You have the latest version. (new)"));
        assertFalse(screen.contains("sysconfig_update_new_textview"));

        // Version code 99 counts as newer here; finally resets the store so the listing cannot
        // reach later tests if an assertion fails.
        MarketSession.putListing(RuntimeEnvironment.getApplication().getPackageName(), 99, "9.9", "Faster start");
        try {
            screen = run("click sysconfig_update_layout", "wait 200");
            assertTrue(screen.contains("sysconfig_update_new_textview TextView \"New\""));
            assertTrue(screen.contains("-- dialog title: Application update  message: A new version is available: 9.9"));
            assertTrue(run("dialog positive").contains("-- intent: android.intent.action.VIEW market://details?id="));
        } finally {
            MarketSession.reset();
        }
    }

    @Test
    public void helpOpensAndNewFeaturesShowsTheGuideWhoseButtonJustClosesIt() throws Exception {
        run("click base_left_button", "click menu_configure");
        assertTrue(run("click sysconfig_help_layout").contains("help_webview WebView"));
        // Opening that URL as an asset, with the prefix stripped, throws if the help page is not
        // packaged.
        String page = shadowOf((WebView) mApp.view("help_webview")).getLastLoadedUrl();
        mApp.current().getAssets().open(page.replace("file:///android_asset/", "")).close();
        assertTrue(run("click base_left_button", "click sysconfig_new_features_layout").startsWith("== GuideActivity"));
        // The guide's first button just returns to settings.
        assertTrue(run("click guide_goto1").startsWith("== SysConfigActivity"));
    }
}
