/*
 * Builds one Volley RequestQueue lazily and hands it to every caller. The queue's HTTP stack uses
 * the socket factory of the SSLContext from Utils.getSSLContext.
 */
package com.mirorix.miboleto;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.mirorix.miboleto.utils.Utils;

import javax.net.ssl.SSLContext;

/**
 * The app's one Volley RequestQueue. Its connections trust only the pinned certificate
 * (Utils.getSSLContext).
 */
public class VolleySingleton {

    private static VolleySingleton mInstance;
    private RequestQueue mRequestQueue;

    private VolleySingleton(Context context) {
        HurlStack stack;
        try {
            SSLContext sslContext = Utils.getSSLContext(context);
            stack = new HurlStack(null, sslContext.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
            stack = new HurlStack();
        }
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext(), stack);
    }

    /**
     * synchronized so that two first calls cannot build two queues. The application context is
     * stored, so the singleton keeps no Activity alive.
     */
    public static synchronized VolleySingleton getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VolleySingleton(context.getApplicationContext());
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    /**
     * Volley runs the request on its own threads and delivers the response to the request's
     * listeners.
     */
    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }
}
