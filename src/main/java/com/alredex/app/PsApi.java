/*
 * Sends translation lookups as form POSTs through Volley to the translation endpoint; replies and
 * failures go to the caller's listeners.
 */
package com.alredex.app;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;

public class PsApi {

    private static RequestQueue requestQueue;

    /**
     * POSTs the keys as a JSON array string under "key" and the current website language under
     * "lang". All calls share one request queue.
     */
    public static void requestTranslations(Response.Listener<String> responseListener, Response.ErrorListener errorListener, final ArrayList<String> translationKeys) {

        VolleyLog.DEBUG = true;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, BuildConfig.RAGS_URL + "/translation",
                responseListener,
                errorListener) {

            @Override
            public LinkedHashMap<String, String> getParams() {
                // Volley calls this while it builds the body, so the language is read at that
                // time. The keys go out as a JSON array, for example ["a","b"].
                LinkedHashMap<String, String> params = new LinkedHashMap<>();
                params.put("lang", AlreDexApplication.getWebsiteLanguage());
                params.put("key", new JSONArray(translationKeys).toString());
                Log.d("RP_APP", params.toString());
                return params;
            }
        };

        // The queue is created on the first call, from the application context.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(AlreDexApplication.getContext());
        }
        requestQueue.add(stringRequest);
    }
}
