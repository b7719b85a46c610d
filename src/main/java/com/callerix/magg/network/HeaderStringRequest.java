/*
 * Volley string request that sends a JSON Content-Type header on every request and adds a bearer
 * Authorization header whenever InfoSaver holds a non-empty token; the rest of the request
 * behaviour comes from StringRequest.
 */
package com.callerix.magg.network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.callerix.magg.function.InfoSaver;

import java.util.HashMap;
import java.util.Map;

public class HeaderStringRequest extends StringRequest {

    public final static String AUTHORIZATION_TAG = "Authorization";
    public final static String AUTHORIZATION_BEARER = "Bearer ";
    private static final String CONTENT_TYPE_TAG = "Content-Type";
    private static final String CONTENT_TYPE_JSON = "application/json";
    /**
     * Kept so that getHeaders reads the current token from InfoSaver each time the headers are
     * built.
     */
    private Context context;
    public HeaderStringRequest(Context context, int method, String url, Response.Listener<String> listener,
                               Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.context = context;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String,String> headerMap = new HashMap<String, String>();
        headerMap.put(CONTENT_TYPE_TAG, CONTENT_TYPE_JSON);
        String token = InfoSaver.getInstance(context).getToken();
        // An empty token means no Authorization header is sent. Example: token abc yields
        // Authorization: Bearer abc, with the space coming from AUTHORIZATION_BEARER.
        if (!token.equals("")) {
            headerMap.put(AUTHORIZATION_TAG, AUTHORIZATION_BEARER + token);
        }
        return headerMap;
    }



}
