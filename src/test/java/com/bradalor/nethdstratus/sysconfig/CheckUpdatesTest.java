package com.bradalor.nethdstratus.sysconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.provider.Settings;

import com.gc.android.market.api.MarketSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The automatic check at start: silent unless a newer version is listed that was not declined. */
@RunWith(RobolectricTestRunner.class)
public class CheckUpdatesTest {

    private Activity mActivity;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c21d0e4b786");
        MarketSession.reset();
    }

    private AlertDialog check() throws InterruptedException {
        new CheckUpdates(mActivity).startCheckUpdatesTask(true, null);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void automaticCheckIsSilentUnlessANewerVersionWasNotDeclined() throws Exception {
        assertNull(check());
        assertEquals(0, ShadowToast.shownToastCount());

        MarketSession.putListing(mActivity.getPackageName(), 99, "9.9", null);
        AlertDialog dialog = check();
        assertEquals(99, mActivity.getSharedPreferences("system_config", 0).getInt("update_version_code", 0));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        assertNull(check());
    }
}
