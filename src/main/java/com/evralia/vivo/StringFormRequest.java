/*
 * Lets callers collect form fields one at a time before queuing the request; Volley reads
 * getParams when it builds the body.
 */
package com.evralia.vivo;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * A StringRequest that sends the fields given to setParams as its form body.
 */
public class StringFormRequest extends StringRequest {
    private final Map<String, String> params = new HashMap<>();

    public StringFormRequest(int method, String url, Response.Listener<String> listener,
                             Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    public void setParams(String key, String value) {
        // Setting a key again overwrites its earlier value.
        params.put(key, value);
    }

    @Override
    protected Map<String, String> getParams() {
        // The map starts empty, so a request with no setParams calls sends no form fields.
        return params;
    }
}
