/*
 * Robolectric tests that drive BrowserActivity through its WebView clients rather than real page
 * loads, covering start-up settings, the progress overlay timeout, which links open outside, the
 * retry screen, login form posting and back handling. Each test starts from a freshly set-up
 * activity, with the WebView, progress overlay and no-connection layout looked up once in setUp.
 * The static helpers request, navigate and failLookup build fake main-frame requests and feed them
 * straight to the installed WebViewClient, and TranslationTest reuses them.
 */
package com.alredex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    private BrowserActivity activity;
    private WebView webView;
    private View overlay;
    private View noConnection;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(BrowserActivity.class);
        webView = activity.findViewById(R.id.webView);
        overlay = activity.findViewById(R.id.overlayLayoutProgressBar);
        noConnection = activity.findViewById(R.id.constraintLayoutNoConnection);
    }

    /**
     * Builds a main-frame, non-redirect GET request for the given URL with empty headers; the
     * gesture flag is how the client tells a tapped link from a script-driven navigation.
     */
    static WebResourceRequest request(final String url, final boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /**
     * Calls the installed WebViewClient directly, so nothing is loaded; true means the client took
     * the URL away from the WebView, false means the WebView would load it itself.
     */
    static boolean navigate(WebView webView, String url, boolean gesture) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(url, gesture));
    }

    /**
     * Reports an error with the given code for a main-frame request without a gesture, as if the
     * page load had failed.
     */
    static void failLookup(WebView webView, String url, final int code) {
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(url, false), new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "error " + code; }
        });
    }

    @Test
    public void startsFromManifestAndLoadsMobileSite() {
        AlreDexApplication app = AlreDexApplication.getContext();
        // Before any translation has been fetched, a translation key returns the bundled string
        // resource of the same name.
        assertEquals(app.getString(R.string.retryButtonLabel), app.getTranslation("retryButtonLabel"));

        assertFalse(activity.getSupportActionBar().isShowing());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        // The configured suffix must come after a space at the end, so it is appended to the
        // WebView's default user agent rather than replacing it.
        assertTrue(settings.getUserAgentString().endsWith(" " + app.getString(R.string.webview_useragent)));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.GONE, noConnection.getVisibility());
        assertEquals("https://m.casino-app.example", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void progressOverlayFollowsLoadingAndHidesAfterTenSeconds() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.GONE, overlay.getVisibility());

        chrome.onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Timeline: first show at 0 s, second show at 5 s, still visible at 9.9 s, gone at 10 s; a
        // reset timer would keep it visible until 15 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A repeated show keeps the first timeout.
        chrome.onProgressChanged(webView, 60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void tappedLinksToUnlistedHostsOpenOutside() {
        // A tapped link to a host outside the site returns true and hands the URL to another app
        // as an ACTION_VIEW intent.
        assertTrue(navigate(webView, "https://other.example/page", true));
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(Uri.parse("https://other.example/page"), external.getData());

        // Non-gesture navigations elsewhere and tapped links on either site host stay in the
        // WebView, so no further activity is started.
        assertFalse(navigate(webView, "https://other.example/redirect", false));
        assertFalse(navigate(webView, "https://m.casino-app.example/slots", true));
        assertFalse(navigate(webView, "https://www.casino-app.example/slots", true));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A link that no installed app handles leaves the activity running.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(navigate(webView, "mailto:ann@example.org", true));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void hostLookupFailureOnTheSiteShowsRetryScreen() {
        // An error on a foreign host, or code -6 on the site host, must leave the page, the
        // WebView and the overlay untouched.
        failLookup(webView, "https://other.example/", -2);
        failLookup(webView, "https://m.casino-app.example/", -6);
        assertEquals(View.GONE, noConnection.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.VISIBLE, overlay.getVisibility());

        AlreDexApplication app = AlreDexApplication.getContext();
        TextView message = activity.findViewById(R.id.textViewConnectionError);
        TextView retry = activity.findViewById(R.id.buttonRetryConnection);
        String[] siteUrls = {"https://m.casino-app.example/de/slots", "https://www.casino-app.example/"};
        for (int i = 0; i < siteUrls.length; i++) {
            // Code -2 on either the mobile or the www host swaps the WebView for the retry screen,
            // with texts taken from the current translations.
            failLookup(webView, siteUrls[i], -2);
            assertEquals(View.VISIBLE, noConnection.getVisibility());
            assertEquals(View.GONE, webView.getVisibility());
            assertEquals(View.GONE, overlay.getVisibility());
            assertEquals(app.getTranslation("textViewConnectionError"), message.getText().toString());
            assertEquals(app.getTranslation("retryButtonLabel"), retry.getText().toString());

            retry.performClick();
            assertEquals(View.VISIBLE, overlay.getVisibility());
            // Reload invocations add up over the loop, so the count after the second click is 2,
            // one reload per retry click.
            assertEquals(i + 1, shadowOf(webView).getReloadInvocations());
            assertEquals(View.GONE, noConnection.getVisibility());
            assertEquals(View.VISIBLE, webView.getVisibility());
        }
    }

    /**
     * WebView that records the last postUrl arguments instead of sending anything, so the login
     * body can be checked as text.
     */
    static class PostRecordingWebView extends WebView {
        String postedUrl;
        String postedData;

        PostRecordingWebView(Context context) {
            super(context);
        }

        @Override
        public void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = new String(postData);
        }
    }

    @Test
    public void loginResultPostsTheFormToTheRememberedHost() throws Exception {
        PostRecordingWebView recorder = new PostRecordingWebView(activity);
        // The activity's private webView field is replaced so its login post goes to the recorder;
        // the clients stay installed on the original WebView, which the next line still drives.
        Field field = BrowserActivity.class.getDeclaredField("webView");
        field.setAccessible(true);
        field.set(activity, recorder);
        // Progress 100 hides the overlay first, so the visible overlay asserted below must come
        // from the login result.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        CookieManager.getInstance().setCookie("m.casino-app.example", "rp_login=session");
        AlreDexApplication.loginActivityIsShowing = true;

        Intent login = new Intent().putExtra("username", "ann@example.org").putExtra("password", "p&ss w")
                .putExtra("hashcash", "1:20:x").putExtra("login_form_hidden", "f1");
        activity.onActivityResult(3, Activity.RESULT_OK, login);
        assertFalse(AlreDexApplication.loginActivityIsShowing);
        // Handling the login result overwrites the site's login cookie with an empty quoted value
        // and clears the showing flag.
        assertEquals("rp_login=''", CookieManager.getInstance().getCookie("m.casino-app.example"));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("https://m.casino-app.example/login/", recorder.postedUrl);
        // The body is form-encoded in a fixed field order: "@" becomes %40, "&" becomes %26, the
        // space becomes "+" and ":" becomes %3A, and the destination field is empty because the
        // intent has no url extra.
        assertEquals("omg_display_login_form_hidden=f1&omg_display_login_form_hidden_destination="
                + "&omg_display_login_form_username=ann%40example.org&omg_display_login_form_password=p%26ss+w"
                + "&form_id=omg_display_login_form&hashcash=1%3A20%3Ax", recorder.postedData);

        // A navigation to the www host changes the host the next login post goes to; the url extra
        // is then loaded in the WebView after the post.
        navigate(webView, "https://www.casino-app.example/account", false);
        activity.onActivityResult(3, Activity.RESULT_OK, login.putExtra("url", "https://www.casino-app.example/account"));
        assertEquals("https://www.casino-app.example/login/", recorder.postedUrl);
        assertEquals("https://www.casino-app.example/account", shadowOf(recorder).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInHistoryElseFinishes() {
        // When the WebView has history, back calls goBack exactly once and keeps the activity
        // open; without history it finishes the activity.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
