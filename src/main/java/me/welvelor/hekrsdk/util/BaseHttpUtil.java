package me.welvelor.hekrsdk.util;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

/**
 * The one HTTP client that all of the SDK's cloud requests go through.
 */
public class BaseHttpUtil {

    private static final AsyncHttpClient client = new AsyncHttpClient() {
        /**
         * Each request gets its own context over the client's shared one (cookies stay shared).
         * The request writes its connection into its context, so with one context a request that
         * runs at the same time could read another's connection, already released, and fail with
         * "Connection has been shut down".
         */
        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext,
                                                       HttpUriRequest uriRequest, String contentType,
                                                       ResponseHandlerInterface responseHandler, Context context) {
            return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType,
                    responseHandler, context);
        }
    };

    static {
        client.setTimeout(15000);
        client.setMaxRetriesAndTimeout(0, 1000);
    }

    public static AsyncHttpClient getClient() {
        return client;
    }
}
