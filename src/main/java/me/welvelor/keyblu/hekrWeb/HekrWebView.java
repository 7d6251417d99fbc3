/*
 * Wraps WebView so a page loads with script and DOM storage on, and its progress is passed
 * outward. The WebViewClient keeps state in step: LOADING when a page starts, ERROR on a load
 * error, and STOP at finish unless an error came first. So getState after a failed load reads
 * ERROR until the next page starts. The chrome client forwards progress. When setFileChooser has
 * given an activity, it also starts the system picker and holds the page's callback until the host
 * passes the result to onFileChooserResult. destroy drops the script bridge and the listeners
 * before the WebView itself is torn down.
 */
package me.welvelor.keyblu.hekrWeb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The WebView that runs a device's control page: reports its load state to a
 * WebViewStateListener, hands urls it should not load itself to a LoadingInterceptor, and lets
 * page script call a WebViewJavaScriptFunction through the object named {@link #JS_INTERFACE}.
 */
public class HekrWebView extends WebView {

    public static final String JS_INTERFACE = "HekrNative";
    /**
     * STOP before any page has started loading.
     */
    private WebViewState state = WebViewState.STOP;
    private WebViewStateListener stateListener;
    private LoadingInterceptor loadingInterceptor;
    /**
     * The pending file input's callback. At most one is held at a time, and it is cleared once
     * answered.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private Activity chooserActivity;
    /**
     * The host's onActivityResult must match this code and forward the result to
     * onFileChooserResult.
     */
    private int chooserRequestCode;

    public HekrWebView(Context context) {
        super(context);
        init();
    }

    public HekrWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HekrWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Together with overview mode, this honours the page's viewport and zooms it out to fit
        // the view's width.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                state = WebViewState.LOADING;
                if (stateListener != null) {
                    stateListener.onStartLoading(url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (state != WebViewState.ERROR) {
                    state = WebViewState.STOP;
                }
                if (stateListener != null) {
                    stateListener.onFinishLoaded(url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                state = WebViewState.ERROR;
                if (stateListener != null) {
                    stateListener.onError(view, errorCode, description, failingUrl);
                }
            }

            /**
             * Web pages load here; any other scheme (tel:, mailto:, ...) goes to the interceptor.
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean web = url.startsWith("http:") || url.startsWith("https:") || url.startsWith("file:");
                if (!web && loadingInterceptor != null) {
                    loadingInterceptor.interceptor(url);
                }
                // With no interceptor set, a non-web url is neither loaded nor handed on.
                return !web;
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (stateListener != null) {
                    stateListener.onProgressChanged(view, newProgress);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Returning false tells the WebView no chooser was shown, so the page's file input
                // does nothing.
                if (chooserActivity == null) {
                    return false;
                }
                // An earlier request still waiting is ended with no files before the new callback
                // takes its place.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = callback;
                try {
                    chooserActivity.startActivityForResult(params.createIntent(), chooserRequestCode);
                } catch (ActivityNotFoundException e) {
                    // No app can pick files. The callback is released and false lets the WebView
                    // treat the chooser as not shown.
                    filePathCallback = null;
                    return false;
                }
                return true;
            }
        });
    }

    public void setWebViewStateListener(WebViewStateListener listener) {
        stateListener = listener;
    }

    public void setLoadingInterceptor(LoadingInterceptor interceptor) {
        loadingInterceptor = interceptor;
    }

    /**
     * Page script calls {@code HekrNative.onJsFunctionCalled(tag)}; the call arrives on a
     * background thread.
     */
    @SuppressLint("JavascriptInterface")
    public void setJavaScriptFunction(WebViewJavaScriptFunction function) {
        // The object becomes visible to page script from the next page load on.
        addJavascriptInterface(new JsInterface(function), JS_INTERFACE);
    }

    public WebViewState getState() {
        return state;
    }

    /**
     * A file input on the page opens a picker from this activity; its result comes back through
     * {@link #onFileChooserResult}.
     */
    public void setFileChooser(Activity activity, int requestCode) {
        chooserActivity = activity;
        chooserRequestCode = requestCode;
    }

    public void onFileChooserResult(int resultCode, Intent data) {
        if (filePathCallback != null) {
            // parseResult gives null for a cancelled pick, and the page then receives no file.
            filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            // Cleared so a later result is not delivered to the same callback twice.
            filePathCallback = null;
        }
    }

    @Override
    public void destroy() {
        // Removed first, so page script can no longer reach the function while the view is being
        // destroyed.
        removeJavascriptInterface(JS_INTERFACE);
        stateListener = null;
        loadingInterceptor = null;
        // Drops the activity so this view no longer points to it after destroy.
        chooserActivity = null;
        super.destroy();
    }

    public static class JsInterface {
        private final WebViewJavaScriptFunction function;

        JsInterface(WebViewJavaScriptFunction function) {
            this.function = function;
        }

        @JavascriptInterface
        public void onJsFunctionCalled(String tag) {
            // Because this runs off the main thread, the function has to post any view changes to
            // the main thread itself.
            function.onJsFunctionCalled(tag);
        }
    }
}
