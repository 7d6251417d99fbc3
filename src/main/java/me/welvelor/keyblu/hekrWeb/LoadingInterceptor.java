/*
 * One-method callback receiving a URL string, passed to interceptor for handling.
 */
package me.welvelor.keyblu.hekrWeb;

public interface LoadingInterceptor {
    void interceptor(String url);
}
