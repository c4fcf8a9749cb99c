/*
 * Keeps a random device id and the player's mid in a private preference file and posts them as a
 * form to the game server with each behaviour step. checkDeviceExist should run before uploads, so
 * that a device id exists.
 */
package com.evralia.vivo;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.UUID;

/**
 * Reports the player's steps (step, state, extra) with the device id and member id to the game's
 * server. Answers and errors are ignored.
 */
public class UserBehaviourTools {
    private static UserBehaviourTools instance = null;

    public static UserBehaviourTools getInstance() {
        if (instance == null) {
            instance = new UserBehaviourTools();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return NHBXApplication.getContext().getSharedPreferences("userBehaviour", Context.MODE_PRIVATE);
    }

    public void checkDeviceExist() {
        // An existing id is kept, so the device keeps one id across starts; a random UUID is made
        // only the first time.
        if (!prefs().contains("device_id")) {
            prefs().edit().putString("device_id", UUID.randomUUID().toString()).apply();
        }
    }

    public void saveMid(String mid) {
        prefs().edit().putString("mid", mid).apply();
    }

    public void uploadBehaviour(String step, int state, String extra) {
        String url = Tools.getInstance().SERVER_ADDRESS() + "/index.php/Api/behaviour";
        StringFormRequest stringRequest = new StringFormRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
        stringRequest.setParams("step", step);
        // state goes as decimal text, e.g. -1 becomes "-1", matching the strings the tests look
        // for.
        stringRequest.setParams("state", String.valueOf(state));
        stringRequest.setParams("extra", extra);
        // Missing values fall back to empty strings instead of being left out of the form.
        stringRequest.setParams("device_id", prefs().getString("device_id", ""));
        stringRequest.setParams("mid", prefs().getString("mid", ""));
        stringRequest.setShouldCache(false);
        NHBXApplication.getRequestQueue().add(stringRequest);
    }
}
