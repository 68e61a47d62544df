/*
 * Inflates base_activity and redirects each subclass's setContentView into its content frame, so
 * every screen shares the navigation bar, toolbar, under bar and menu bar. measureFrame publishes
 * the screen and bar sizes to GlobalApplication during onCreate. onPostCreate then runs
 * onConfigurationChanged once, so subclasses lay out from those sizes. Menu taps go through
 * startMenuScreen, which keeps live view on the stack and replaces any other menu screen. A screen
 * on/off receiver lives from onCreate to onDestroy, while onStart and onStop keep the stopped
 * flag.
 */
package com.bradalor.nethdstratus.component;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradalor.nethdstratus.R;
import com.bradalor.nethdstratus.devicemanager.DeviceListActivity;
import com.bradalor.nethdstratus.global.GlobalApplication;
import com.bradalor.nethdstratus.playback.PlayBackActivity;
import com.bradalor.nethdstratus.realplay.RealPlayActivity;
import com.bradalor.nethdstratus.sysconfig.SysConfigActivity;

/**
 * The frame every screen sits in: navigation bar, the screen's content above the toolbar, the under
 * bar and the main menu bar leading to live view, playback, device manager and configure.
 */
public class BaseActivity extends Activity {

    /**
     * Compared with getClass() both to mark the current menu entry and to tell live view apart in
     * startMenuScreen.
     */
    private static final Class<?> LIVE = RealPlayActivity.class;
    private static final Class<?> PLAYBACK = PlayBackActivity.class;
    private static final Class<?> DEVICE_MANAGER = DeviceListActivity.class;
    private static final Class<?> CONFIGURE = SysConfigActivity.class;

    private RelativeLayout mNavigationBar;
    private TextView mTitleView;
    private Button mLeftButton;
    private Button mRightButton;
    private FrameLayout mContent;
    private Toolbar mToolbar;
    private View mUnderBar;
    private View mMenuBar;
    /**
     * Starts true, so the screen counts as stopped until its first onStart.
     */
    private boolean mIsActivityStop = true;

    /**
     * Forwards to an overridable hook, so each screen can react without registering its own
     * receiver.
     */
    private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveScreenBroadcastStatus(context, intent);
        }
    };

    private final View.OnClickListener mMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any other ID, menu_live among them, goes to live view.
            int id = v.getId();
            if (id == R.id.menu_playback) {
                gotoPlayBack();
            } else if (id == R.id.menu_devicemanager) {
                gotoDeviceManager();
            } else if (id == R.id.menu_configure) {
                gotoConfigure();
            } else {
                startMenuScreen(LIVE, -1);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls the superclass method because this class's own setContentView inflates into
        // mContent, which is not yet found at this point.
        super.setContentView(R.layout.base_activity);

        mNavigationBar = (RelativeLayout) findViewById(R.id.base_navigationbar);
        mTitleView = (TextView) findViewById(R.id.base_navigationbar_title);
        mLeftButton = (Button) findViewById(R.id.base_left_button);
        mRightButton = (Button) findViewById(R.id.base_right_button);
        mContent = (FrameLayout) findViewById(R.id.base_content);
        mToolbar = (Toolbar) findViewById(R.id.base_toolbar);
        mUnderBar = findViewById(R.id.base_underbar);
        mMenuBar = findViewById(R.id.menu_bar);

        // By default the left button toggles the menu bar. Screens that set their own listener
        // replace this one.
        mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuButtonClick();
            }
        });
        // getClass() is compared with ==, so an entry is marked only for that exact class, not for
        // a subclass of it.
        setMenuEntry(R.id.menu_live, LIVE);
        setMenuEntry(R.id.menu_playback, PLAYBACK);
        setMenuEntry(R.id.menu_devicemanager, DEVICE_MANAGER);
        setMenuEntry(R.id.menu_configure, CONFIGURE);

        // Runs after the views are found, because it measures the navigation bar.
        measureFrame();

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // From API 33, RECEIVER_NOT_EXPORTED keeps other apps from sending to this receiver.
        // Screen on/off are system broadcasts and still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mScreenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mScreenReceiver, filter);
        }
    }

    /** Screens lay out their windows in onConfigurationChanged; the first layout comes from here. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Passes the current configuration, so the same layout code serves both the first layout
        // and later rotations.
        onConfigurationChanged(getResources().getConfiguration());
    }

    /** Hands the frame's sizes to GlobalApplication, where the live and playback windows read them. */
    private void measureFrame() {
        GlobalApplication app = GlobalApplication.getInstance();
        Resources r = getResources();
        DisplayMetrics dm = r.getDisplayMetrics();
        app.setScreenWidth(dm.widthPixels);
        app.setScreenHeight(dm.heightPixels);
        // A spec of UNSPECIFIED with size 0 yields the bar's natural height, even before it has
        // been laid out.
        mNavigationBar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        app.setTitlebarHeight(mNavigationBar.getMeasuredHeight());
        app.setToolbarHeight(r.getDimensionPixelSize(R.dimen.toolbar_height));
        app.setControlbarHeight(r.getDimensionPixelSize(R.dimen.controlbar_height));
        app.setSurfaceFramePadding(r.getDimensionPixelSize(R.dimen.surface_container_space));
        app.setWindowSpace(r.getDimensionPixelSize(R.dimen.window_container_space));
        app.setWindowInfoHeight(r.getDimensionPixelSize(R.dimen.window_text_height));
        // The status bar height comes from the framework's resources by name. An ID of 0 means not
        // found, and the height is then stored as 0.
        int statusBar = r.getIdentifier("status_bar_height", "dimen", "android");
        app.setStatusBarHeight(statusBar > 0 ? r.getDimensionPixelSize(statusBar) : 0);
        // A smallest width of 600 dp or more counts as a tablet.
        app.setIsTablet(r.getConfiguration().smallestScreenWidthDp >= 600);
        // The rectangles are created once per process and shared by all screens. Later screens
        // keep the same objects and only update them.
        if (app.getLiveRect() == null) {
            app.setLiveRect(new Rect());
            app.setControlBarRect(new Rect());
            app.SetSkateRect(new Rect());
        }
    }

    private void setMenuEntry(int id, Class<?> screen) {
        View entry = findViewById(id);
        entry.setSelected(getClass() == screen);
        entry.setOnClickListener(mMenuListener);
    }

    /** Live view stays the root; any other menu screen gives its place to the next one. */
    private void startMenuScreen(Class<?> screen, int requestCode) {
        // The menu is hidden even when the tapped entry is the current screen.
        hideMenuBar();
        Class<?> current = getClass();
        if (current == screen) {
            return;
        }
        // A negative request code delivers no result. Device manager uses 3, so the screen that
        // opened it can get its result.
        startActivityForResult(new Intent(this, screen), requestCode);
        // Non-live screens finish, so the stack holds live view plus at most one menu screen. For
        // example, going from live to playback to configure leaves live and configure.
        if (current != LIVE) {
            finish();
        }
    }

    protected void gotoPlayBack() {
        startMenuScreen(PLAYBACK, -1);
    }

    protected void gotoConfigure() {
        startMenuScreen(CONFIGURE, -1);
    }

    protected void gotoDeviceManager() {
        startMenuScreen(DEVICE_MANAGER, 3);
    }

    protected void menuButtonClick() {
        mMenuBar.setVisibility(mMenuBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    public void hideMenuBar() {
        mMenuBar.setVisibility(View.GONE);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflates into the content frame with attachToRoot true, so this works only after
        // onCreate here has found mContent.
        getLayoutInflater().inflate(layoutResID, mContent, true);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Shows the activity title in the navigation bar, so setTitle in subclasses updates it.
        mTitleView.setText(title);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mIsActivityStop = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mIsActivityStop = true;
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the superclass teardown, pairing with the registration in onCreate.
        unregisterReceiver(mScreenReceiver);
        super.onDestroy();
    }

    /** Called for screen on/off during the whole life of the screen, also while it is stopped. */
    protected void onReceiveScreenBroadcastStatus(Context context, Intent intent) {
    }

    /**
     * True between onStop and the next onStart, and before the first onStart.
     */
    public boolean isActivityStop() {
        return mIsActivityStop;
    }

    public boolean isLandscape() {
        // Reads the orientation live on each call, so it is correct right after a rotation.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Redraws the whole frame. */
    public void invalidate() {
        getWindow().getDecorView().invalidate();
    }

    public RelativeLayout getNavigationBar() {
        return mNavigationBar;
    }

    public Button getLeftButton() {
        return mLeftButton;
    }

    public Button getRightButton() {
        return mRightButton;
    }

    public void setRightButtonBG(int drawableRes) {
        mRightButton.setBackgroundResource(drawableRes);
    }

    public void setRightButtonVisibility(int viewVisibility) {
        mRightButton.setVisibility(viewVisibility);
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public void setNavigationbarVisible(boolean visible) {
        mNavigationBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setToolbarVisible(boolean visible) {
        mToolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setUnderBarVisible(boolean visible) {
        mUnderBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Navigation-bar button that shows the word for the role its background gives it. */
    public static class BarButton extends Button {

        /**
         * Takes attributes, so it is built from layout XML.
         */
        public BarButton(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void setBackgroundResource(int resid) {
            super.setBackgroundResource(resid);
            // A value of 0 means the background has no known role, and the current text is then
            // left as it is.
            int word = 0;
            if (resid == R.drawable.navigationbar_back_button_selector) {
                word = R.string.back;
            } else if (resid == R.drawable.navigationbar_save_button_selector) {
                word = R.string.save;
            } else if (resid == R.drawable.navigationbar_add_button_selector) {
                word = R.string.add;
            } else if (resid == R.drawable.navigationbar_edit_button_selector) {
                word = R.string.edit;
            }
            if (word != 0) {
                setText(word);
            }
        }
    }
}
