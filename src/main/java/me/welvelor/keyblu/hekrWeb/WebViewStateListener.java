/*
 * Callbacks for web view load events: start with icon, progress, finish, and errors with code and
 * failing URL.
 */
package me.welvelor.keyblu.hekrWeb;

import android.graphics.Bitmap;
import android.webkit.WebView;

public interface WebViewStateListener {
	void onFinishLoaded(String url);

	void onError(WebView view, int errorCode, String description, String failingUrl);

	void onProgressChanged(WebView view, int newProgress);

	void onStartLoading(String url, Bitmap icon);
}
