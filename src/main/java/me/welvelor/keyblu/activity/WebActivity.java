/*
 * Loads the page named by the "url" extra into a WebView and puts the "title" extra into the title
 * bar's text. The base class's setContentView runs initView and then initData, so calling it in
 * onCreate finds the views before the WebView is set up and loaded. A progress bar follows each
 * load, and Back first walks back through the pages opened inside the view before leaving the
 * screen.
 */
package me.welvelor.keyblu.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import me.welvelor.keyblu.R;
import me.welvelor.keyblu.application.BaseActivity;
import me.welvelor.keyblu.ui.TitleBar;

/**
 * Shows the help page in the extra "url" under a title bar titled with the extra "title".
 */
public class WebActivity extends BaseActivity {

    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs initView and then initData before returning, so webView and progressBar are set
        // before initData uses them.
        setContentView(R.layout.activity_web);
    }

    @Override
    protected void initView() {
        TitleBar titleBar = findViewById(R.id.title);
        // TitleBar takes its title from the layout; the page's title replaces it in the bar's text view.
        for (int i = 0; i < titleBar.getChildCount(); i++) {
            // Every TextView child of the bar gets the title, not just the first one.
            if (titleBar.getChildAt(i) instanceof TextView) {
                ((TextView) titleBar.getChildAt(i)).setText(getIntent().getStringExtra("title"));
            }
        }
        titleBar.setBack(new TitleBar.BackListener() {
            @Override
            public void click() {
                finish();
            }
        });
        progressBar = findViewById(R.id.web_progress);
        webView = findViewById(R.id.web_view);
    }

    @Override
    protected void initData() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Links open in this view, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // Example: at 40 the bar shows 40 and stays visible, and at 100 it is hidden until
                // the next load reports less.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        // Only when the view has no earlier page does Back close the screen.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the activity's own teardown runs.
        webView.destroy();
        super.onDestroy();
    }
}
