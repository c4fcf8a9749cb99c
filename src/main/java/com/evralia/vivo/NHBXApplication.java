/*
 * Stores the application object in a static field from onCreate on, so static helpers get a
 * Context and one lazily built Volley queue. initViVoSDK starts the vivo SDK and collects missed
 * orders into Tools. The static methods must not be used before onCreate has run.
 */
package com.evralia.vivo;

import android.app.Application;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.vivo.unionsdk.open.OrderResultInfo;
import com.vivo.unionsdk.open.VivoUnionSDK;

import java.util.List;

/**
 * Keeps itself where the classes that take no Context (Tools, UserBehaviourTools) reach one.
 */
public class NHBXApplication extends Application {
    private static final String VIVO_APP_ID = "YOUR_VIVO_APP_ID";
    private static NHBXApplication instance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }

    /** The one Volley queue that all of the app's requests go through. */
    public static RequestQueue getRequestQueue() {
        // The queue is built on the first call rather than in onCreate, and later calls return the
        // same object.
        if (instance.requestQueue == null) {
            instance.requestQueue = Volley.newRequestQueue(instance);
        }
        return instance.requestQueue;
    }

    public static void appExit() {
        StartActivity.destroySelf();
    }

    /**
     * Missed orders are kept in Tools until the game is entered (StartActivity.handlerMissOrder).
     */
    public void initViVoSDK() {
        VivoUnionSDK.init(this, VIVO_APP_ID);
        VivoUnionSDK.registerMissOrderHandler(new VivoUnionSDK.MissOrderHandler() {
            @Override
            public void process(List<OrderResultInfo> orders) {
                // Each batch is appended rather than replacing earlier ones, and the flag tells
                // later code there is something to check.
                Tools.getInstance().getMissOrderList().addAll(orders);
                Tools.getInstance().setMissOrder(true);
            }
        });
    }
}
