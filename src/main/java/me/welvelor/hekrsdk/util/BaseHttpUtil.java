package me.welvelor.hekrsdk.util;

import com.loopj.android.http.AsyncHttpClient;

/**
 * The one HTTP client that all of the SDK's cloud requests go through.
 */
public class BaseHttpUtil {

    private static final AsyncHttpClient client = new AsyncHttpClient();

    static {
        client.setTimeout(15000);
        client.setMaxRetriesAndTimeout(0, 1000);
    }

    public static AsyncHttpClient getClient() {
        return client;
    }
}
