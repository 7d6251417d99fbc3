/*
 * One-method callback taking a tag string, named for JavaScript function calls.
 */
package me.welvelor.keyblu.hekrWeb;

public interface WebViewJavaScriptFunction {
    void onJsFunctionCalled(String tag);
}
