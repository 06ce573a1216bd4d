/*
 * An integration test that starts a local translation server for the whole class and checks that
 * the site language read from a navigated path drives which translations BrowserActivity fetches.
 * Translations arrive asynchronously, so awaitTranslation polls the application while idling the
 * main looper until an expected value appears. It reuses BrowserActivityTest's navigate and
 * failLookup helpers to drive the WebView client.
 */
package com.alredex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs against stubs/translation_server.py, which the build's hosts file puts at rags.casino-app.example. */
@RunWith(RobolectricTestRunner.class)
public class TranslationTest {

    /**
     * Shared by every test in the class; started once before them and destroyed once after them.
     */
    private static Process server;

    @BeforeClass
    public static void startTranslationServer() throws Exception {
        // The stub.dir system property names the directory holding the certificate and key passed
        // to the server.
        String dir = System.getProperty("stub.dir");
        // Reading the server's first output line blocks until it is ready, so no test sends a
        // request before the server can answer.
        server = new ProcessBuilder("python3", "stubs/translation_server.py", dir + "/cert.pem", dir + "/key.pem")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The server prints one line once it listens.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }

    @AfterClass
    public static void stopTranslationServer() {
        server.destroy();
    }

    /**
     * Polls at most 200 times, 50 ms apart, which is about 10 s, idling the main looper each round
     * so queued results can be applied; the final assert reports the last value seen.
     */
    private static void awaitTranslation(String key, String expected) throws InterruptedException {
        AlreDexApplication app = AlreDexApplication.getContext();
        for (int i = 0; i < 200 && !expected.equals(app.getTranslation(key)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, app.getTranslation(key));
    }

    @Test
    public void siteLanguageFromThePathFetchesTranslations() throws Exception {
        BrowserActivity activity = Robolectric.setupActivity(BrowserActivity.class);
        WebView webView = activity.findViewById(R.id.webView);
        AlreDexApplication app = AlreDexApplication.getContext();

        // A /de/ path sets the site language to German, which starts the translation fetch awaited
        // below.
        BrowserActivityTest.navigate(webView, "https://m.casino-app.example/de/slots", true);
        assertEquals("de", AlreDexApplication.getWebsiteLanguage());
        awaitTranslation("retryButtonLabel", "Erneut versuchen");
        assertEquals("Dokument auswählen", app.getTranslation("intentSelectDocumentTitle"));
        assertEquals("Keine Internetverbindung.", app.getTranslation("textViewConnectionError"));

        // The retry screen shows the fetched German texts, not the bundled defaults.
        BrowserActivityTest.failLookup(webView, "https://m.casino-app.example/de/slots", -2);
        assertEquals("Keine Internetverbindung.",
                ((TextView) activity.findViewById(R.id.textViewConnectionError)).getText().toString());
        assertEquals("Erneut versuchen", ((TextView) activity.findViewById(R.id.buttonRetryConnection)).getText().toString());

        // A path with no known language is English; texts are translated from the defaults.
        BrowserActivityTest.navigate(webView, "https://m.casino-app.example/slots", true);
        assertEquals("en", AlreDexApplication.getWebsiteLanguage());
        // Switching back to English is complete once the texts equal the string resources again.
        awaitTranslation("retryButtonLabel", app.getString(R.string.retryButtonLabel));
        assertEquals(app.getString(R.string.textViewConnectionError), app.getTranslation("textViewConnectionError"));
    }
}
