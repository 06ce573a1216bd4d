/*
 * Holds app-wide state: a static handle to the running application, the current website language,
 * and a name-to-text map of UI strings seeded from resources in onCreate. Changing the language
 * sends the default texts to PsApi.requestTranslations, and the JSON array that comes back
 * overwrites the map's values by position. onCreate must run before setWebsiteLanguage or
 * getTranslation, since both use the map and the list it builds.
 */
package com.alredex.app;

import android.app.Application;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class AlreDexApplication extends Application {

    // Constants
    public static final String BASE_URL = "m.casino.example";
    public static final String BASE_URL_DESKTOP = "www.casino.example";
    public static final String RAGS_URL = "https://rags.casino.example";

    public static final int LOGIN_ACTIVITY_REQUESTCODE = 3;

    // Other static variables
    private static AlreDexApplication mContext;
    /**
     * Starts as "en", so setting "en" before any other language sends no request.
     */
    private static String websiteLanguage = "en";

    private LinkedHashMap<String, String> translationMap;
    private ArrayList<String> translationKeys;

    public static boolean loginActivityIsShowing = false;


    // Methods
    public void onCreate() {
        super.onCreate();
        mContext = this;

        translationMap = new LinkedHashMap<String, String>();

        translationMap.put("intentSelectDocumentTitle", getResources().getString(R.string.intentSelectDocumentTitle));
        translationMap.put("textViewConnectionError", getResources().getString(R.string.textViewConnectionError));
        translationMap.put("retryButtonLabel", getResources().getString(R.string.retryButtonLabel));

        // The default texts are sent for translation; the answers come back in the same order
        translationKeys = new ArrayList<String>(translationMap.values());
    }


    // Setters
    public void setWebsiteLanguage(String websiteLanguage) {
        // An unchanged language returns early, so no request is sent.
        if(!this.websiteLanguage.equals(websiteLanguage)) {
            this.websiteLanguage = websiteLanguage;
            reloadTranslations();
        }
    }


    // Methods
    private void reloadTranslations() {
        PsApi.requestTranslations(new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                JSONArray translations = null;

                try {
                    translations = new JSONArray(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // If the response is not a JSON array, every entry keeps its previous text.
                if (translations == null) {
                    return;
                }

                try {
                    int counter = 0;
                    // LinkedHashMap iterates in insertion order, matching the request list, so
                    // position 2 of the reply lands on retryButtonLabel.
                    for(Map.Entry<String, String> translation : translationMap.entrySet()) {
                        // If the reply has fewer elements than the map, get throws; the entries
                        // already set keep their new text and the rest keep their old text.
                        translation.setValue(translations.get(counter).toString());
                        counter++;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("RP_APP", "Status: " + error);
            }
        }, translationKeys);
    }

    // Getters
    public static AlreDexApplication getContext() {
        // Returns null until onCreate has run.
        return mContext;
    }
    public static String getWebsiteLanguage() {
        return  websiteLanguage;
    }
    public String getTranslation(String key) {
        return translationMap.get(key);
    }
}
