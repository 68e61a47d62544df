/*
 * Shows the help HTML page bundled with the app in a WebView under the base activity's navigation
 * bar, with only the back button left visible; tapping it finishes the activity.
 */
package com.bradalor.nethdstratus.sysconfig;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.bradalor.nethdstratus.R;
import com.bradalor.nethdstratus.component.BaseActivity;

/**
 * Shows the help page shipped in the app's assets.
 */
public class HelpActivity extends BaseActivity {

    private static final String HELP_PAGE = "file:///android_asset/help/help.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help_activity);

        super.setTitle(R.string.help);
        super.getLeftButton().setBackgroundResource(R.drawable.navigationbar_back_button_selector);
        super.setRightButtonVisibility(View.INVISIBLE);
        super.setToolbarVisible(false);
        super.setUnderBarVisible(false);

        ((WebView) findViewById(R.id.help_webview)).loadUrl(HELP_PAGE);

        // Back only closes this screen; there is no state to save.
        super.getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
