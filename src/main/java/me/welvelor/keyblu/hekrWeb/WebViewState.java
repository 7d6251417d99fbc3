/*
 * Three web view states: stopped, loading, or failed with an error.
 */
package me.welvelor.keyblu.hekrWeb;

public enum WebViewState {
    STOP,
    LOADING,
    ERROR
}
