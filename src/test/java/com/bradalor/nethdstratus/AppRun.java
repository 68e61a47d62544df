/*
 * Test-side driver that launches the app's activities under Robolectric and acts on them as a user
 * would. It keeps its own back stack of ActivityControllers, with a parallel list of request
 * codes. Each step acts on a view found by id name or content description; settle then idles the
 * main looper, pushes activities the top one started and pops finished ones, delivering results to
 * the caller. Touch steps send real MotionEvents while the paused looper clock advances frame by
 * frame, running computeScroll as a draw pass would. screen renders the visible state as text,
 * together with the notes collected since the last call.
 */
package com.bradalor.nethdstratus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bradalor.nethdstratus.playback.widgets.WheelAdapter;
import com.bradalor.nethdstratus.playback.widgets.WheelView;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app driver: starts the app under Robolectric, its host, and drives it as a user would.
 * Run: mvn -q test -Dtest=AppRun [-Dapp.script=FILE] [-Dapp.start=CLASS]. It starts the manifest's launcher
 * (or CLASS), then runs the steps in FILE, printing the screen after each one:
 * click ID, longclick ID, type ID TEXT, item ID N, longitem ID N, child ID G C, dialog positive|negative|neutral,
 * back, rotate landscape|portrait, wait MS, camera IMAGE, show, start, and the touch steps tap ID, tap X Y,
 * doubletap ID, press ID MS, drag ID DX DY [HOLD_MS]. ID is a view's id name or, for views without one, its
 * content description; X Y are pixels of the top window (the open dialog, else the activity).
 * Tests use it the same way: {@code AppRun app = AppRun.launch(null); app.step("click x"); app.screen();}
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    /** After a touch step the clock moves on past the double-tap timeout and the views' settle animations. */
    private static final long AFTER_TOUCH_MS = 600;
    /** The host draws a frame every 16 ms of its clock. */
    private static final long FRAME_MS = 16;

    /**
     * Activity stack from bottom to top; the last entry is the current activity.
     */
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    /**
     * Request code for each stack entry, at the same index as in mStack; -1 means the activity was
     * started without asking for a result.
     */
    private final List<Integer> mRequestCodes = new ArrayList<>();
    /**
     * Messages from steps that had no effect; the next screen() prints them and then clears them.
     */
    private final List<String> mNotes = new ArrayList<>();
    /**
     * Holders that have already received surfaceCreated, compared by identity, so the callbacks of
     * each SurfaceView fire only once.
     */
    private final Set<SurfaceHolder> mCreatedSurfaces = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Toast count at the last screen() call, used to mark a toast as new when more toasts have
     * been shown since then.
     */
    private int mToastCount;

    @Test
    public void run() throws Exception {
        // A property value that is empty or starts with $ is treated the same as an absent one.
        String start = System.getProperty("app.start");
        AppRun app = launch(start == null || start.isEmpty() || start.startsWith("$") ? null : start);
        System.out.println(app.screen());
        String script = System.getProperty("app.script");
        if (script == null || script.isEmpty() || script.startsWith("$")) {
            return;
        }
        // Blank lines and lines starting with # are skipped. A step that throws a RuntimeException
        // prints it after "!" and the script goes on, with the screen printed either way; checked
        // exceptions end the run.
        try (BufferedReader reader = new BufferedReader(new FileReader(script))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                try {
                    app.step(line);
                } catch (RuntimeException e) {
                    System.out.println("! " + e);
                }
                System.out.println(app.screen());
            }
        }
    }

    /** Starts the launcher activity, or the named activity class. */
    public static AppRun launch(String activityClass) {
        // Runs first, so that tasks from an earlier launch in the same JVM cannot post into this
        // run's activities.
        quiesce();
        AppRun app = new AppRun();
        // Every run gets the same device settings: a constant ANDROID_ID and mounted external
        // storage.
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "host0000device01");
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Registers StatFs values for the storage path, so code such as
        // Utility.getSDCardRemainSize sees 90000 available blocks out of 100000.
        ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
        Intent intent;
        if (activityClass == null) {
            intent = launcher();
        } else {
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), activityClass);
        }
        // -1 because the first activity has no caller to receive a result.
        app.push(intent, -1);
        app.settle();
        return app;
    }

    private static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /**
     * Lets the background tasks that an earlier run in this JVM left behind end, and drops what they posted
     * to the main looper, so that they reach no activity of this run.
     */
    private static void quiesce() {
        // AsyncTask's shared pool is cast to ThreadPoolExecutor so its active and queued tasks can
        // be checked; the loop polls every 50 ms and gives up after 20 seconds.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20000;
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt stops the wait without resetting the main queue.
                return;
            }
        }
        ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
    }

    /**
     * Returns null once the stack is empty, for example after back finishes the last activity.
     */
    public Activity current() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    /** Runs one step, then idles the main looper and follows started and finished activities. */
    public void step(String line) throws Exception {
        // w keeps everything after the second word intact, so "type name John Smith" types "John
        // Smith"; args splits every word, for steps that take several numbers.
        String[] w = line.trim().split("\\s+", 3);
        String[] args = line.trim().split("\\s+");
        String cmd = w[0];
        switch (cmd) {
            case "click":
            case "longclick": {
                View v = target(w[1]);
                // A disabled view receives no click; the step records a note instead.
                if (!v.isEnabled()) {
                    mNotes.add("! " + w[1] + " is disabled: nothing happens");
                } else if (cmd.equals("click")) {
                    v.performClick();
                } else {
                    v.performLongClick();
                }
                break;
            }
            // With no text after the id, the field is set to empty.
            case "type":
                ((TextView) target(w[1])).setText(w.length > 2 ? w[2] : "");
                break;
            case "item":
            case "longitem": {
                AdapterView<?> list = (AdapterView<?>) target(w[1]);
                int pos = Integer.parseInt(w[2]);
                // The row is fetched, and scrolled into view if needed, before the click, because
                // performItemClick passes the row view on to listeners.
                View row = row(list, pos);
                long id = list.getItemIdAtPosition(pos);
                if (cmd.equals("item")) {
                    list.performItemClick(row, pos, id);
                } else if (list.getOnItemLongClickListener() != null) {
                    list.getOnItemLongClickListener().onItemLongClick(list, row, pos, id);
                }
                break;
            }
            case "child": {
                ExpandableListView list = (ExpandableListView) target(w[1]);
                int g = Integer.parseInt(args[2]);
                int c = Integer.parseInt(args[3]);
                // A collapsed group is first expanded by clicking its row, then the looper is
                // idled so its children get flat positions.
                if (!list.isGroupExpanded(g)) {
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
                    list.performItemClick(row(list, flat), flat, list.getExpandableListAdapter().getGroupId(g));
                    idle();
                }
                // The flat position depends on which groups are open, so it is looked up after
                // expanding; with only group 0 open, child 1 of group 0 is at flat position 2.
                int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                list.performItemClick(row(list, flat), flat, list.getExpandableListAdapter().getChildId(g, c));
                break;
            }
            case "dialog": {
                Dialog d = dialog();
                // Any word other than positive or negative selects the neutral button.
                int which = w[1].equals("positive") ? AlertDialog.BUTTON_POSITIVE
                        : w[1].equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
                Button b = d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : null;
                // A dialog that is not an AlertDialog, or a button that is missing or hidden, gets
                // a note instead of a click.
                if (b == null || !b.isShown()) {
                    mNotes.add("! " + (d == null ? "no dialog is open" : "the dialog shows no " + w[1] + " button")
                            + ": nothing happens");
                } else {
                    b.performClick();
                }
                break;
            }
            case "back": {
                Dialog d = dialog();
                if (d != null) {
                    // Back goes to the open dialog as a down-up key pair when there is one,
                    // otherwise to the current activity.
                    d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                } else {
                    current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
                break;
            }
            case "rotate": {
                boolean land = w[1].startsWith("land");
                // A rotation toward the orientation opposite to a lock is refused with a note; an
                // activity that is free to turn, or already locked to the requested orientation,
                // is reconfigured.
                int locked = lockedOrientation(current());
                if (locked == (land ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE)) {
                    mNotes.add("! " + current().getClass().getSimpleName() + " is locked to "
                            + (land ? "portrait" : "landscape") + ": the screen does not turn");
                    break;
                }
                // +land and +port change only the orientation qualifier; configurationChange then
                // recreates the top activity unless its manifest declares that it handles the
                // change.
                RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
                Configuration config = RuntimeEnvironment.getApplication().getResources().getConfiguration();
                ActivityController<? extends Activity> top = mStack.get(mStack.size() - 1);
                top.configurationChange(config);
                break;
            }
            case "wait":
                waitFor(Long.parseLong(w[1]));
                break;
            case "camera":
                camera(new File(w[1]));
                break;
            case "start":
                // Every activity is finished first, so pop does not restart any caller, because
                // each caller is already finishing; the launcher is then pushed again.
                for (int i = mStack.size() - 1; i >= 0; i--) {
                    mStack.get(i).get().finish();
                }
                while (!mStack.isEmpty()) {
                    pop(mStack.size() - 1);
                }
                push(launcher(), -1);
                break;
            case "tap":
            case "doubletap":
            case "press":
            case "drag":
                gesture(cmd, args);
                later(AFTER_TOUCH_MS);
                break;
            case "show":
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + line);
        }
        // Every step ends here, so activities the step started or finished are tracked before the
        // next step runs.
        settle();
    }

    /** The orientation the activity is locked to (Configuration.ORIENTATION_*), or 0 when it may turn. */
    private static int lockedOrientation(Activity a) throws PackageManager.NameNotFoundException {
        // An orientation requested at runtime wins; the manifest's screenOrientation is used only
        // when none is set.
        int o = a.getRequestedOrientation();
        if (o == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            o = a.getPackageManager().getActivityInfo(a.getComponentName(), 0).screenOrientation;
        }
        return ActivityInfo.isFixedOrientationPortrait(o) ? Configuration.ORIENTATION_PORTRAIT
                : ActivityInfo.isFixedOrientationLandscape(o) ? Configuration.ORIENTATION_LANDSCAPE : 0;
    }

    /** The list's row at pos, scrolled into view first. */
    private View row(AdapterView<?> list, int pos) {
        // setSelection scrolls the list, and after idling the row is the child at pos minus the
        // first visible position; for example, pos 12 with first visible position 10 is child 2.
        if (pos < list.getFirstVisiblePosition() || pos > list.getLastVisiblePosition()) {
            list.setSelection(pos);
            idle();
        }
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    /** The touch steps: tap ID, tap X Y (top window), doubletap ID, press ID MS, drag ID DX DY [HOLD_MS]. */
    private void gesture(String cmd, String[] args) {
        // Only "tap X Y" has exactly three words; it taps on the open dialog's window when there
        // is one, otherwise on the activity's window.
        if (args.length == 3 && cmd.equals("tap")) {
            View root = dialog() != null ? dialog().getWindow().getDecorView() : current().getWindow().getDecorView();
            finger(root, Float.parseFloat(args[1]), Float.parseFloat(args[2]), 50, 0, 0);
            return;
        }
        View v = target(args[1]);
        if (cmd.equals("drag")) {
            // Drag takes DX and DY, then an optional hold time; press holds for MS; tap and
            // doubletap hold for 50 ms.
            finger(v, args.length > 4 ? Long.parseLong(args[4]) : 0, Float.parseFloat(args[2]), Float.parseFloat(args[3]));
        } else {
            finger(v, cmd.equals("press") ? Long.parseLong(args[2]) : 50, 0, 0);
        }
        if (cmd.equals("doubletap")) {
            // The second tap starts 100 ms after the first one lifts, within the platform's 300 ms
            // double-tap timeout.
            later(100);
            finger(v, 50, 0, 0);
        }
    }

    /** A finger at the centre of v, on the window that holds it: down, held, moved by dx,dy, up. */
    private void finger(View v, long holdMs, float dx, float dy) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The centre in window coordinates is the view's offset in its window plus half its size,
        // and the events go to the root view of that window.
        finger(v.getRootView(), at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, holdMs, dx, dy);
    }

    /**
     * Real touch events at window pixels x,y dispatched to the window's root, with the host clock moving on
     * between them: down, held for holdMs, moved by dx,dy in steps of at most 10 pixels, at rest for 250 ms
     * (no fling), up.
     */
    private void finger(View root, float x, float y, long holdMs, float dx, float dy) {
        long down = SystemClock.uptimeMillis();
        touch(root, down, MotionEvent.ACTION_DOWN, x, y);
        later(holdMs);
        // Moves are at most 10 px each; for example, dx 0 and dy 35 give 4 moves, to y+8.75, 17.5,
        // 26.25 and 35, 10 ms apart.
        int steps = (int) Math.ceil(Math.hypot(dx, dy) / 10);
        for (int i = 1; i <= steps; i++) {
            later(10);
            touch(root, down, MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps);
        }
        // Five extra moves at the end point, 50 ms apart, bring the velocity to zero so the lift
        // is not read as a fling; a tap or press has no movement and skips them.
        for (int rest = 0; steps > 0 && rest < 5; rest++) {
            later(50);
            touch(root, down, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        }
        touch(root, down, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private static void touch(View root, long down, int action, float x, float y) {
        // All events of one gesture share the same down time, as in a real event stream, and each
        // event time is the current clock.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        root.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Idles the main looper while the host clock moves on by ms, a frame at a time. */
    private void later(long ms) {
        // The clock moves in 16 ms slices, the last one shorter: 40 ms runs as 16, 16 and 8, with
        // a frame after each slice.
        for (long t = 0; t < ms; t += FRAME_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.min(FRAME_MS, ms - t)));
            frame();
        }
    }

    /** The scroll step of a drawn frame: each shown view of the top windows runs computeScroll, as in its draw. */
    private void frame() {
        if (current() != null) {
            computeScroll(current().getWindow().getDecorView());
        }
        if (dialog() != null) {
            computeScroll(dialog().getWindow().getDecorView());
        }
    }

    /**
     * Only visible views and their children get the scroll step, since views that are not visible
     * are not drawn.
     */
    private static void computeScroll(View v) {
        if (v.getVisibility() == View.VISIBLE) {
            v.computeScroll();
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    computeScroll(((ViewGroup) v).getChildAt(i));
                }
            }
        }
    }

    /** Lets background threads and AsyncTasks finish while the clock moves on by ms. */
    public void waitFor(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += FRAME_MS) {
            // A real sleep gives worker threads wall time, while the looper clock advances by the
            // same amount.
            Thread.sleep(FRAME_MS);
            later(FRAME_MS);
        }
    }

    /** The view with that id name, to read: in the open dialog, the open popup, then the current activity. */
    public View view(String idName) {
        return find(idName, false);
    }

    /** The view a step acts on: while a dialog is open, only the dialog's views are reached. */
    private View target(String idName) {
        return find(idName, true);
    }

    private View find(String idName, boolean reachable) {
        // The name is looked up among the app's ids, then among the platform's own ids (such as
        // android:id/button1); 0 means no id by that name exists.
        int id = RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(idName, "id", RuntimeEnvironment.getApplication().getPackageName());
        if (id == 0) {
            id = RuntimeEnvironment.getApplication().getResources().getIdentifier(idName, "id", "android");
        }
        List<View> roots = new ArrayList<>();
        Dialog d = dialog();
        if (d != null) {
            roots.add(d.getWindow().getDecorView());
        }
        // For a step, an open dialog is the only root searched; when reading, or when no dialog is
        // open, the showing popup and then the activity are searched as well.
        if (d == null || !reachable) {
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            if (popup != null && popup.isShowing() && popup.getContentView() != null) {
                roots.add(popup.getContentView());
            }
            roots.add(current().getWindow().getDecorView());
        }
        View found = null;
        for (View root : roots) {
            found = id != 0 ? root.findViewById(id) : null;
            // A matching view that is not shown is discarded, and the same root is then searched
            // by content description.
            if (found != null && !found.isShown()) {
                found = null;
            }
            if (found == null) {
                ArrayList<View> described = new ArrayList<>();
                root.findViewsWithText(described, idName, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                for (View v : described) {
                    // findViewsWithText matches substrings without regard to case, so
                    // contentEquals keeps only an exact description.
                    if (found == null && idName.contentEquals(v.getContentDescription())) {
                        found = v;
                    }
                }
            }
            if (found != null) {
                break;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("no view " + idName + " shown on "
                    + (d != null && reachable ? "the open dialog" : current().getClass().getSimpleName()));
        }
        return found;
    }

    /** The open dialog of the current activity, if any. */
    public Dialog dialog() {
        // Robolectric tracks only the latest dialog. A showing one counts only if its context,
        // unwrapped through ContextWrappers, is the current activity, so a dialog left on a lower
        // activity is ignored.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            return null;
        }
        android.content.Context c = d.getContext();
        while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) {
            c = ((android.content.ContextWrapper) c).getBaseContext();
        }
        return c == current() ? d : null;
    }

    /** What a person sees now: activity, title, visible views, the open dialog and popup, the latest toast. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        Activity a = current();
        if (a == null) {
            sb.append("== (no activity)\n");
        } else {
            sb.append("== ").append(a.getClass().getSimpleName()).append("  title: ").append(a.getTitle()).append('\n');
            dump(a.getWindow().getDecorView(), sb, "  ");
        }
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing() && popup.getContentView() != null) {
            sb.append("-- popup\n");
            dump(popup.getContentView(), sb, "  ");
        }
        Dialog d = dialog();
        if (d != null) {
            sb.append("-- dialog");
            if (d instanceof AlertDialog) {
                ShadowAlertDialog sd = shadowOf((AlertDialog) d);
                sb.append(" title: ").append(sd.getTitle()).append("  message: ").append(sd.getMessage());
            }
            sb.append('\n');
            dump(d.getWindow().getDecorView(), sb, "  ");
        }
        for (String note : mNotes) {
            sb.append(note).append('\n');
        }
        // Notes are printed once and then cleared, so each note belongs to the step just run.
        mNotes.clear();
        // "(new)" marks a toast shown since the previous screen; the latest toast's text keeps
        // printing afterwards without the mark.
        if (ShadowToast.shownToastCount() > 0) {
            sb.append("-- toast: ").append(ShadowToast.getTextOfLatestToast())
                    .append(ShadowToast.shownToastCount() > mToastCount ? " (new)" : "").append('\n');
            mToastCount = ShadowToast.shownToastCount();
        }
        return sb.toString();
    }

    private void dump(View v, StringBuilder sb, String indent) {
        // Views that are invisible or gone are skipped together with all their children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = null;
        if (v.getId() != View.NO_ID) {
            try {
                name = v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                name = null;
            }
        }
        CharSequence text = null;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Empty text falls back to the hint, prefixed with "hint:".
            text = t.getText().length() > 0 ? t.getText() : t.getHint() != null ? "hint:" + t.getHint() : null;
        }
        if (v instanceof WheelView) {
            // A WheelView shows its adapter's current item, read from the private mAdapter field
            // by reflection.
            text = ((WheelAdapter) field(v, "mAdapter")).getItem(((WheelView) v).getCurrentItem());
        }
        if (name == null && v.getContentDescription() != null) {
            name = v.getContentDescription().toString();
        }
        // An ImageButton with no name and no text is still listed, with its centre pixel, so that
        // it can be reached with "tap X Y".
        boolean drawn = name == null && text == null && v instanceof ImageButton;
        // A view with neither name nor text is not printed, but its children are, at the same
        // indent.
        boolean shown = drawn || name != null || (text != null && text.length() > 0);
        if (shown) {
            sb.append(indent).append(name == null ? "-" : name).append(' ').append(v.getClass().getSimpleName());
            if (text != null) {
                sb.append(" \"").append(text).append('"');
            }
            if (!v.isEnabled()) {
                sb.append(" [disabled]");
            }
            if (v.isSelected()) {
                sb.append(" [selected]");
            }
            if (v instanceof Checkable && ((Checkable) v).isChecked()) {
                sb.append(" [checked]");
            }
            if (v instanceof AdapterView) {
                sb.append(" rows=").append(((AdapterView<?>) v).getCount());
            }
            if (v instanceof WebView) {
                sb.append(" url: ").append(((WebView) v).getUrl());
            }
            if (drawn) {
                int[] at = new int[2];
                v.getLocationInWindow(at);
                sb.append(" @").append(at[0] + v.getWidth() / 2).append(',').append(at[1] + v.getHeight() / 2);
            }
            sb.append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                // A child lying wholly outside the parent's scrolled viewport is left out;
                // zero-sized parents and children are never treated as scrolled away.
                boolean scrolledAway = g.getWidth() > 0 && g.getHeight() > 0 && c.getWidth() > 0 && c.getHeight() > 0
                        && (c.getRight() <= g.getScrollX() || c.getLeft() >= g.getScrollX() + g.getWidth()
                        || c.getBottom() <= g.getScrollY() || c.getTop() >= g.getScrollY() + g.getHeight());
                if (!scrolledAway) {
                    dump(c, sb, shown ? indent + "  " : indent);
                }
            }
        }
    }

    private static Object field(Object o, String name) {
        try {
            // getDeclaredField searches only the object's own class, not its superclasses.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As a shown window's SurfaceView on a phone: its holder's callbacks hear surfaceCreated once it shows. */
    private boolean createSurfaces(View v) {
        boolean created = false;
        // add returns false for a holder seen before, so each surface is created only once; the
        // callback list is copied before the loop runs the callbacks.
        if (v instanceof SurfaceView && v.isShown() && mCreatedSurfaces.add(((SurfaceView) v).getHolder())) {
            SurfaceHolder holder = ((SurfaceView) v).getHolder();
            for (SurfaceHolder.Callback cb : new ArrayList<>(((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks())) {
                cb.surfaceCreated(holder);
                cb.surfaceChanged(holder, PixelFormat.OPAQUE, v.getWidth(), v.getHeight());
                // This counts as a change only when some callback was told, which makes settle run
                // another round.
                created = true;
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                created |= createSurfaces(((ViewGroup) v).getChildAt(i));
            }
        }
        return created;
    }

    /** Idles, then follows started activities (pushing them) and finished ones (popping, results to the caller). */
    private void settle() {
        // Runs at most 20 rounds of idling and bookkeeping and stops early when a round changes
        // nothing; an activity pushed in one round may start further activities that the next
        // round picks up.
        for (int round = 0; round < 20; round++) {
            idle();
            boolean changed = false;
            if (!mStack.isEmpty()) {
                ShadowActivity top = shadowOf(current());
                List<ShadowActivity.IntentForResult> started = new ArrayList<>();
                ShadowActivity.IntentForResult next;
                while ((next = top.getNextStartedActivityForResult()) != null) {
                    // Entries come out latest first, so inserting each one at index 0 puts them
                    // back in the order they were started.
                    started.add(0, next);
                }
                // Also clears the application's record of plain starts, so these starts are not
                // seen again.
                shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
                for (ShadowActivity.IntentForResult s : started) {
                    // An implicit intent is resolved through the package manager; one that
                    // resolves to another package, or to nothing, becomes a note with its action
                    // and data instead of an activity.
                    if (s.intent.getComponent() == null) {
                        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                                .resolveActivity(s.intent, 0);
                        if (info == null || !info.activityInfo.packageName.equals(current().getPackageName())) {
                            mNotes.add("-- intent: " + s.intent.getAction() + " " + s.intent.getDataString());
                            continue;
                        }
                        s.intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    }
                    push(s.intent, s.requestCode);
                    changed = true;
                }
                // Surfaces in the current window are created once they show, and that counts as a
                // change.
                changed |= createSurfaces(current().getWindow().getDecorView());
            }
            // The stack is scanned from the top down, so removing entry i leaves the indexes still
            // to visit unchanged.
            for (int i = mStack.size() - 1; i >= 0; i--) {
                Activity a = mStack.get(i).get();
                if (a.isFinishing()) {
                    pop(i);
                    changed = true;
                }
            }
            if (!changed) {
                return;
            }
        }
    }

    private void push(Intent intent, int requestCode) {
        String cls = intent.getComponent().getClassName();
        for (int i = 0; i < mStack.size(); i++) {
            // An existing instance of the same class is reused only for the CLEAR_TOP or
            // REORDER_TO_FRONT flags, or for a singleTask or singleInstance launch mode.
            // Everything above it is finished and popped, and it receives onNewIntent.
            if (mStack.get(i).get().getClass().getName().equals(cls) && reusesInstance(intent)) {
                while (mStack.size() > i + 1) {
                    mStack.get(mStack.size() - 1).get().finish();
                    pop(mStack.size() - 1);
                }
                mStack.get(i).newIntent(intent);
                return;
            }
        }
        // The old top is paused and stopped unless it is already finishing, in which case pop will
        // destroy it.
        if (!mStack.isEmpty() && !current().isFinishing()) {
            mStack.get(mStack.size() - 1).pause().stop();
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(cls);
            // setup() runs create, start, postCreate, resume and visible, so the new activity is
            // on screen before the step continues.
            mStack.add(Robolectric.buildActivity(c, intent).setup());
            mRequestCodes.add(requestCode);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean reusesInstance(Intent intent) {
        if ((intent.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) != 0) {
            return true;
        }
        try {
            ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(intent.getComponent(), 0);
            return info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                    || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        } catch (PackageManager.NameNotFoundException e) {
            // An activity missing from the manifest counts as having the standard launch mode.
            return false;
        }
    }

    private void pop(int i) {
        ActivityController<? extends Activity> c = mStack.remove(i);
        int requestCode = mRequestCodes.remove(i);
        // Checked after the removal: i equals the new size only when the popped entry was the top.
        boolean wasTop = i == mStack.size();
        ShadowActivity done = shadowOf(c.get());
        c.pause().stop().destroy();
        if (wasTop && !mStack.isEmpty()) {
            ActivityController<? extends Activity> caller = mStack.get(mStack.size() - 1);
            // A caller that is itself finishing gets no restart and no result; settle pops it in
            // the same pass.
            if (caller.get().isFinishing()) {
                return;
            }
            caller.restart();
            // A result goes only to a caller that started with a request code of 0 or more;
            // restart runs before it and resume after it, as when returning to an activity.
            if (requestCode >= 0) {
                shadowOf(caller.get()).callOnActivityResult(requestCode, done.getResultCode(), done.getResultIntent());
            }
            caller.resume();
        }
    }

    /** The host's camera hands the picture to the open camera's preview callback, as one NV21 frame. */
    private void camera(File image) throws Exception {
        Camera camera = findCamera(current(), 0);
        // Needs a Camera field reachable from the current activity and a running preview;
        // otherwise only a note is left.
        if (camera == null || !shadowOf(camera).isPreviewing()) {
            mNotes.add("! no camera preview runs on " + current().getClass().getSimpleName() + ": no frame");
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        BufferedImage src = ImageIO.read(image);
        // NV21 is width×height luma bytes followed by half as many interleaved chroma bytes:
        // 640×480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma, so the frame is greyscale; the luma loop then overwrites the
        // first width×height bytes.
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Nearest-neighbour scaling: preview pixel x maps to source column x × source
                // width / preview width.
                int sx = x * src.getWidth() / size.width;
                int sy = y * src.getHeight() / size.height;
                int rgb = src.getRGB(sx, sy);
                // Luma weights 0.299, 0.587 and 0.114, scaled by 1000; for example, pure red at
                // 255 gives 76.
                int lum = (((rgb >> 16) & 0xff) * 299 + ((rgb >> 8) & 0xff) * 587 + (rgb & 0xff) * 114) / 1000;
                frame[y * size.width + x] = (byte) lum;
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private static Camera findCamera(Object o, int depth) throws IllegalAccessException {
        // Walks the declared fields up the class chain and stops before Activity and Object, so
        // only fields of the app's own classes are searched.
        for (Class<?> c = o.getClass(); c != null && c != Object.class && c != Activity.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType().isPrimitive() || java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                f.setAccessible(true);
                Object v = f.get(o);
                if (v instanceof Camera) {
                    return (Camera) v;
                }
                // Follows non-null fields whose class is in the app's own package, at most two
                // levels below the activity, to reach a camera held by a helper object.
                if (v != null && depth < 2 && v.getClass().getName().startsWith("com.bradalor")) {
                    Camera found = findCamera(v, depth + 1);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }
}
