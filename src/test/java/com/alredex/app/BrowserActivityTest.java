package com.alredex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    @Test
    public void startsFromManifestAndLoadsMobileSite() {
        AlreDexApplication app = (AlreDexApplication) RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.retryButtonLabel), app.getTranslation("retryButtonLabel"));

        BrowserActivity activity = Robolectric.setupActivity(BrowserActivity.class);
        assertFalse(activity.getSupportActionBar().isShowing());
        WebView webView = activity.findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getUserAgentString().endsWith(" " + app.getString(R.string.webview_useragent)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.overlayLayoutProgressBar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.constraintLayoutNoConnection).getVisibility());
        assertEquals("https://m.casino-app.example", shadowOf(webView).getLastLoadedUrl());
    }
}
