package com.bradalor.nethdstratus.realplay;

import android.app.Activity;
import android.content.Context;

import com.bradalor.nethdstratus.AppRun;
import com.bradalor.nethdstratus.devicemanager.ChannelInfo;
import com.bradalor.nethdstratus.devicemanager.CoreTestSupport;
import com.bradalor.nethdstratus.devicemanager.DeviceInfo;
import com.bradalor.nethdstratus.global.GlobalAppManager;
import com.bradalor.nethdstratus.global.GlobalApplication;
import com.bradalor.nethdstratus.sysconfig.CheckUpdates;
import com.bradalor.nethdstratus.sysconfig.SysConfigActivity;
import com.hikvision.netsdk.SimulatedRecorder;

import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;

/** Recorders added as a user would have, guides already seen, and the app started into live view. */
public class LiveTestSupport {

    public static void reset() {
        CoreTestSupport.reset();
        Context c = GlobalApplication.getInstance();
        // Saving the current version code and clearing the three guide flags lets launch open
        // straight into live view. commit() writes before it returns, unlike apply(), so the
        // launched app reads these values.
        c.getSharedPreferences(SysConfigActivity.PREFERENCE_STRING, Context.MODE_PRIVATE).edit()
                .putInt(SysConfigActivity.PREFERENCE_CURRENT_VERSION_CODE, CheckUpdates.getCurVersionCode(c))
                .putBoolean(SysConfigActivity.PREFERENCE_GUIDE_REALPLAY_FIRST, false)
                .putBoolean(SysConfigActivity.PREFERENCE_GUIDE_CHECK_CHANNEL_FIRST, false)
                .putBoolean(SysConfigActivity.PREFERENCE_GUIDE_START_LIVE_FIRST, false).commit();
    }

    /** A recorder of stubs/recorder.properties, stored with its named channels and logged out again. */
    public static DeviceInfo addRecorder(String name, int port, String password) throws InterruptedException {
        DeviceInfo d = CoreTestSupport.ipDevice(name, port, password);
        // Channel names are awaited only after a successful login. A recorder that refuses the
        // login is still stored, with its channels unnamed.
        if (d.login() == DeviceInfo.DEVICE_STATUS_ENUM.SUCC) {
            for (ChannelInfo c : d.getChannelList()) {
                if (c.getChannelType() != 3) {
                    CoreTestSupport.waitForName(c);
                }
            }
        }
        GlobalAppManager.getInstance().getDeviceManager().addDevice(d);
        // The recorder is logged out after it is stored, so the launched app makes the first login
        // of its own.
        d.logout();
        return d;
    }

    /** Starts the app and lets the first logins (and the last pick) finish. */
    public static AppRun launch() throws Exception {
        return started(AppRun.launch(null));
    }

    /** Lets the first logins (and the last pick) of a started app finish. */
    public static AppRun started(final AppRun app) throws Exception {
        // This reads a private field by name, so renaming the field breaks every test with
        // NoSuchFieldException. The current activity must be a RealPlayActivity, or getBoolean
        // throws IllegalArgumentException.
        final Field done = RealPlayActivity.class.getDeclaredField("mIsFinishLogin");
        done.setAccessible(true);
        // The result is not checked: if no login finishes within 10 s, the method goes on as if
        // one had.
        waitUntil(app, () -> {
            try {
                return done.getBoolean(app.current());
            } catch (IllegalAccessException e) {
                // BooleanSupplier cannot throw checked exceptions, so this one is wrapped.
                throw new IllegalStateException(e);
            }
        }, 10000);
        settleWindows(app);
        return app;
    }

    /** The live view's window manager. */
    public static LiveManager liveManager(AppRun app) throws Exception {
        Activity a = app.current();
        Field f = RealPlayActivity.class.getDeclaredField("mLiveManager");
        f.setAccessible(true);
        return (LiveManager) f.get(a);
    }

    /** Picks the given (group, child) channels on the channel screen and starts live view. */
    public static void pick(AppRun app, int[]... groupChild) throws Exception {
        app.step("click base_right_button");
        for (int[] gc : groupChild) {
            // Indices are zero-based list positions: {1, 0} is the first channel of the second
            // recorder added.
            app.step("child channel_expandablelistview " + gc[0] + " " + gc[1]);
        }
        app.step("click base_underbar_center_button");
        settleWindows(app);
    }

    /** The recorders of the settings file without the one at that port, which then does not answer. */
    public static void unplug(int port) throws Exception {
        Properties p = new Properties();
        try (Reader in = new FileReader("stubs/recorder.properties")) {
            p.load(in);
        }
        // The port must appear in the file. If no key matches, prefix stays null and startsWith
        // throws NullPointerException.
        String prefix = null;
        for (String key : p.stringPropertyNames()) {
            if (key.endsWith(".port") && p.getProperty(key).equals(String.valueOf(port))) {
                // The dot is kept: "b.port" gives "b.", so the keys of "b1" are not removed along
                // with those of "b". If several keys match, the last one in the set's order wins.
                prefix = key.substring(0, key.length() - "port".length());
            }
        }
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                p.remove(key);
            }
        }
        // Only the loaded copy loses the recorder; the file is left unchanged.
        SimulatedRecorder.load(p);
    }

    /** Lets the app run until the condition holds, for at most ms. */
    public static boolean waitUntil(AppRun app, BooleanSupplier condition, long ms) throws Exception {
        // Time is counted in requested 100 ms waits, not clock time: 10000 ms gives at most 100
        // waits. An ms of 0 or less gives no wait, only the check below.
        for (long t = 0; t < ms && !condition.getAsBoolean(); t += 100) {
            app.waitFor(100);
        }
        // The condition is checked once more, so one that became true during the last wait still
        // returns true.
        return condition.getAsBoolean();
    }

    /** Lets the app run until its screen shows the text, for at most ms; returns the screen. */
    public static String waitForScreen(final AppRun app, final String text, long ms) throws Exception {
        // The screen is returned whether or not the text appeared, so callers must check it
        // themselves.
        waitUntil(app, () -> app.screen().contains(text), ms);
        return app.screen();
    }

    /** Waits up to 5 s for the recorder at port to have n live streams open on the channel. */
    public static void assertStreams(AppRun app, int port, int channel, int n) throws Exception {
        waitUntil(app, () -> SimulatedRecorder.openLiveStreams(port, channel) == n, 5000);
        // Asserting after the wait gives a failure message such as "streams of 8000/1".
        assertEquals("streams of " + port + "/" + channel, n, SimulatedRecorder.openLiveStreams(port, channel));
    }

    /** Lets the windows finish logging in, starting and stopping. */
    public static void settleWindows(final AppRun app) throws Exception {
        waitUntil(app, () -> {
            String s = app.screen();
            // A window counts as busy while it shows a progress bar or an ellipsis.
            return !s.contains("liveview_progressbar") && !s.contains("\u2026");
        }, 10000);
        // The extra 300 ms runs even when the 10 s wait ran out.
        app.waitFor(300);
    }
}
