package com.bradalor.nethdstratus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app driver: starts the app under Robolectric, its host, and drives it as a user would.
 * Run: mvn -q test -Dtest=AppRun [-Dapp.script=FILE] [-Dapp.start=CLASS]. It starts the manifest's launcher
 * (or CLASS), then runs the steps in FILE, printing the screen after each one:
 * click ID, longclick ID, type ID TEXT, item ID N, longitem ID N, child ID G C, dialog positive|negative|neutral,
 * back, rotate landscape|portrait, wait MS, camera IMAGE, show. ID is a view's id name or, for views
 * without one, its content description.
 * Tests use it the same way: {@code AppRun app = AppRun.launch(null); app.step("click x"); app.screen();}
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    private final List<Integer> mRequestCodes = new ArrayList<>();
    private int mToastCount;

    @Test
    public void run() throws Exception {
        String start = System.getProperty("app.start");
        AppRun app = launch(start == null || start.isEmpty() || start.startsWith("$") ? null : start);
        System.out.println(app.screen());
        String script = System.getProperty("app.script");
        if (script == null || script.isEmpty() || script.startsWith("$")) {
            return;
        }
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
        quiesce();
        AppRun app = new AppRun();
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "host0000device01");
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
        Intent intent;
        if (activityClass == null) {
            intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        } else {
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), activityClass);
        }
        app.push(intent, -1);
        app.settle();
        return app;
    }

    /**
     * Lets the background tasks that an earlier run in this JVM left behind end, and drops what they posted
     * to the main looper, so that they reach no activity of this run.
     */
    private static void quiesce() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20000;
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
        ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
    }

    public Activity current() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    /** Runs one step, then idles the main looper and follows started and finished activities. */
    public void step(String line) throws Exception {
        String[] w = line.trim().split("\\s+", 3);
        String cmd = w[0];
        switch (cmd) {
            case "click":
                view(w[1]).performClick();
                break;
            case "longclick":
                view(w[1]).performLongClick();
                break;
            case "type":
                ((TextView) view(w[1])).setText(w.length > 2 ? w[2] : "");
                break;
            case "item":
            case "longitem": {
                AdapterView<?> list = (AdapterView<?>) view(w[1]);
                int pos = Integer.parseInt(w[2]);
                View row = list.getChildAt(pos - list.getFirstVisiblePosition());
                long id = list.getItemIdAtPosition(pos);
                if (cmd.equals("item")) {
                    list.performItemClick(row, pos, id);
                } else if (list.getOnItemLongClickListener() != null) {
                    list.getOnItemLongClickListener().onItemLongClick(list, row, pos, id);
                }
                break;
            }
            case "child": {
                ExpandableListView list = (ExpandableListView) view(w[1]);
                String[] gc = w[2].split("\\s+");
                int g = Integer.parseInt(gc[0]);
                int c = Integer.parseInt(gc[1]);
                list.expandGroup(g);
                idle();
                int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                View row = list.getChildAt(flat - list.getFirstVisiblePosition());
                list.performItemClick(row, flat, list.getExpandableListAdapter().getChildId(g, c));
                break;
            }
            case "dialog": {
                Dialog d = dialog();
                int which = w[1].equals("positive") ? AlertDialog.BUTTON_POSITIVE
                        : w[1].equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
                ((AlertDialog) d).getButton(which).performClick();
                break;
            }
            case "back": {
                Dialog d = dialog();
                if (d != null) {
                    d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                } else {
                    current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
                break;
            }
            case "rotate": {
                RuntimeEnvironment.setQualifiers(w[1].startsWith("land") ? "+land" : "+port");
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
            case "show":
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + line);
        }
        settle();
    }

    /** Lets background threads and AsyncTasks finish while the clock moves on by ms. */
    public void waitFor(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    /** The view with that id name: in the open dialog, the open popup, then the current activity. */
    public View view(String idName) {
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
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing() && popup.getContentView() != null) {
            roots.add(popup.getContentView());
        }
        roots.add(current().getWindow().getDecorView());
        View found = null;
        for (View root : roots) {
            found = id != 0 ? root.findViewById(id) : null;
            if (found != null && !found.isShown()) {
                found = null;
            }
            if (found == null) {
                ArrayList<View> described = new ArrayList<>();
                root.findViewsWithText(described, idName, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                for (View v : described) {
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
            throw new IllegalArgumentException("no view " + idName + " shown on " + current().getClass().getSimpleName());
        }
        return found;
    }

    /** The open dialog of the current activity, if any. */
    public Dialog dialog() {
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
        if (ShadowToast.shownToastCount() > 0) {
            sb.append("-- toast: ").append(ShadowToast.getTextOfLatestToast())
                    .append(ShadowToast.shownToastCount() > mToastCount ? " (new)" : "").append('\n');
            mToastCount = ShadowToast.shownToastCount();
        }
        return sb.toString();
    }

    private void dump(View v, StringBuilder sb, String indent) {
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
            text = t.getText().length() > 0 ? t.getText() : t.getHint() != null ? "hint:" + t.getHint() : null;
        }
        if (name == null && v.getContentDescription() != null) {
            name = v.getContentDescription().toString();
        }
        boolean shown = name != null || (text != null && text.length() > 0);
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
            sb.append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), sb, shown ? indent + "  " : indent);
            }
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles, then follows started activities (pushing them) and finished ones (popping, results to the caller). */
    private void settle() {
        for (int round = 0; round < 20; round++) {
            idle();
            boolean changed = false;
            if (!mStack.isEmpty()) {
                ShadowActivity top = shadowOf(current());
                List<ShadowActivity.IntentForResult> started = new ArrayList<>();
                ShadowActivity.IntentForResult next;
                while ((next = top.getNextStartedActivityForResult()) != null) {
                    started.add(0, next);
                }
                shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
                for (ShadowActivity.IntentForResult s : started) {
                    push(s.intent, s.requestCode);
                    changed = true;
                }
            }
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
            if (mStack.get(i).get().getClass().getName().equals(cls) && reusesInstance(intent)) {
                while (mStack.size() > i + 1) {
                    mStack.get(mStack.size() - 1).get().finish();
                    pop(mStack.size() - 1);
                }
                ActivityController<? extends Activity> c = mStack.get(i);
                c.newIntent(intent);
                return;
            }
        }
        if (!mStack.isEmpty() && !current().isFinishing()) {
            mStack.get(mStack.size() - 1).pause().stop();
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(cls);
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
            return false;
        }
    }

    private void pop(int i) {
        ActivityController<? extends Activity> c = mStack.remove(i);
        int requestCode = mRequestCodes.remove(i);
        boolean wasTop = i == mStack.size();
        ShadowActivity done = shadowOf(c.get());
        c.pause().stop().destroy();
        if (wasTop && !mStack.isEmpty()) {
            ActivityController<? extends Activity> caller = mStack.get(mStack.size() - 1);
            if (caller.get().isFinishing()) {
                return;
            }
            caller.restart();
            if (requestCode >= 0) {
                shadowOf(caller.get()).callOnActivityResult(requestCode, done.getResultCode(), done.getResultIntent());
            }
            caller.resume();
        }
    }

    /** The host's camera hands the picture to the open camera's preview callback, as one NV21 frame. */
    private void camera(File image) throws Exception {
        Camera camera = findCamera(current(), 0);
        if (camera == null) {
            throw new IllegalStateException("no open camera on " + current().getClass().getSimpleName());
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        BufferedImage src = ImageIO.read(image);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                int sx = x * src.getWidth() / size.width;
                int sy = y * src.getHeight() / size.height;
                int rgb = src.getRGB(sx, sy);
                int lum = (((rgb >> 16) & 0xff) * 299 + ((rgb >> 8) & 0xff) * 587 + (rgb & 0xff) * 114) / 1000;
                frame[y * size.width + x] = (byte) lum;
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private static Camera findCamera(Object o, int depth) throws IllegalAccessException {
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
