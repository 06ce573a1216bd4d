/*
 * Hosts one WebView that opens the mobile base host over https. Navigation to the two whitelisted
 * hosts stays inside the view, while links to other hosts that follow a user gesture go to
 * external apps. A spinner overlay follows page progress and hides itself after ten seconds. A
 * no-connection panel with a retry button replaces the WebView when host lookup fails for either
 * base host. File inputs on the page open a chooser offering content selection plus camera
 * capture, and the choice is returned through the stored callback in onActivityResult. That method
 * also takes a login activity's result and posts its form data to the login path of the host
 * matching the last detected device type.
 */
package com.alredex.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BrowserActivity extends AppCompatActivity {

    private final String TAG = "RP_APP";

    private SharedPreferences sharedPreferences;
    private WebView webView;
    private ConstraintLayout layoutNoConnection;
    private ConstraintLayout overlayLayoutProgressBar;
    /**
     * Mirrors the overlay's state so that setProgressBarIsVisible can ignore repeated calls with
     * the same value. Starting at false lets the first call in initWebView show the overlay.
     */
    private boolean progressBarVisible = false;
    /**
     * A new handler is made each time the overlay is shown, and its pending auto-hide is cleared
     * when the overlay is hidden.
     */
    private Handler hideSpinnerHandler;
    private Button retryConnectionButton;
    /**
     * Holds bare host names, which isWhitelistedHost compares to Uri.getHost by exact equality, so
     * a subdomain of a base host is not whitelisted.
     */
    private ArrayList<String> whitelistedUrls;
    private TextView textViewConnectionError;
    /**
     * Stays null until the first navigation passes through shouldOverrideUrlLoading; a null value
     * takes the mobile branch when the login form is posted.
     */
    private DeviceType deviceType;

    private enum DeviceType {
        DESKTOP,
        MOBILE
    }

    /**
     * The two request codes tell the chooser result and the permission result apart from the login
     * activity's request code.
     */
    private static final int INPUT_FILE_REQUEST_CODE = 2;
    private static final int PERMISSIONS_WRITE_EXTERNAL_STORAGE = 3;

    // Stores upload callback
    private ValueCallback<Uri[]> mFilePathCallback;

    // Camera capture upload support
    private String mCameraPhotoPath;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout has to be set before any findViewById call below can find its views.
        setContentView(R.layout.activity_browser);

        // Init data
        whitelistedUrls = new ArrayList<>();
        whitelistedUrls.add(BuildConfig.BASE_URL);
        whitelistedUrls.add(BuildConfig.BASE_URL_DESKTOP);

        // Init view elements
        overlayLayoutProgressBar = findViewById(R.id.overlayLayoutProgressBar);
        layoutNoConnection = findViewById(R.id.constraintLayoutNoConnection);
        getSupportActionBar().hide();
        textViewConnectionError = findViewById(R.id.textViewConnectionError);
        retryConnectionButton = findViewById(R.id.buttonRetryConnection);

        // These preferences keep the requestedWritePermission flag between runs.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AlreDexApplication.getContext());

        // Must run after the overlay has been looked up, because initWebView shows the spinner
        // right away.
        initWebView();

        retryConnectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry shows the spinner, reloads the failed page, and swaps the error panel back
                // out for the WebView.
                setProgressBarIsVisible(true);
                webView.reload();
                layoutNoConnection.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Configures the WebView and its two clients, then starts the first load, which must come
     * after the clients are set.
     */
    private void initWebView() {
        webView = findViewById(R.id.webView);
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Keeps the platform's default user agent and appends the app's string resource, separated
        // by a space.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " " + getResources().getString(R.string.webview_useragent));
        // Shown before the first load; it is hidden when progress reaches 100 or after 10 seconds.
        setProgressBarIsVisible(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                // Runs for every navigation the client is asked about, including links that are
                // then handed to external apps.
                detectLanguageFromUrl(request.getUrl());

                String host = request.getUrl().getHost();

                // Only user-initiated navigation to an unlisted host leaves the app. A redirect to
                // such a host, with no gesture, is loaded in the WebView.
                if (request.hasGesture() && !isWhitelistedHost(host)) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                    try {
                        startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                        // No installed app handles the link; the page stays as it is.
                    }

                    // Returning true stops the WebView from loading the URL, whether or not an
                    // external app was found.
                    return true;
                } else {

                    // Detect which device the user is browsing the page on (mobile or desktop)
                    if (BuildConfig.BASE_URL.equals(host)) {
                        deviceType = DeviceType.MOBILE;
                    } else {
                        deviceType = DeviceType.DESKTOP;
                    }

                    return false;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {

                if (error.getErrorCode() == ERROR_HOST_LOOKUP &&
                        (request.getUrl().toString().startsWith("https://" + BuildConfig.BASE_URL)
                                || request.getUrl().toString().startsWith("https://" + BuildConfig.BASE_URL_DESKTOP))) {

                    setProgressBarIsVisible(false);

                    // The labels come from the application's translations, so they follow the last
                    // detected website language.
                    textViewConnectionError.setText(AlreDexApplication.getContext().getTranslation("textViewConnectionError"));
                    retryConnectionButton.setText(AlreDexApplication.getContext().getTranslation("retryButtonLabel"));
                    layoutNoConnection.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                }

                super.onReceivedError(webView, request, error);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // A request still pending is answered with null first, so the WebView is not left
                // waiting before its callback is replaced.
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;
                showFileChooser();
                // Returning true claims the request, which means the stored callback must be
                // answered later in onActivityResult.
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // At 100 the spinner hides. Any lower value shows it again, unless the activity is
                // finishing.
                if (progress == 100) {
                    setProgressBarIsVisible(false);
                } else if (!isFinishing()) {
                    setProgressBarIsVisible(true);
                }
            }
        });

        webView.loadUrl("https://" + BuildConfig.BASE_URL);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView's history first and closes the activity only when there
        // is none left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Overwrites rp_login for the mobile base host with the literal text '' rather than removing
     * the cookie.
     */
    private void clearLoginCookie() {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookieString = "rp_login=''";
        cookieManager.setCookie(BuildConfig.BASE_URL, cookieString);
    }

    private void setProgressBarIsVisible(boolean visible) {

        // The early return keeps a second auto-hide timer from being scheduled while the overlay
        // is already shown.
        if (progressBarVisible == visible) {
            return;
        }

        if (visible) {
            overlayLayoutProgressBar.setVisibility(View.VISIBLE);
            // The Handler is bound to the looper of the calling thread, so the delayed hide runs
            // on that same thread.
            hideSpinnerHandler = new Handler();
            hideSpinnerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After 10000 ms the overlay hides even if the page is still loading. A later
                    // progress update below 100 shows it again.
                    setProgressBarIsVisible(false);
                }
            }, 10000);
        } else {
            overlayLayoutProgressBar.setVisibility(View.GONE);
            if (hideSpinnerHandler != null) {
                // Removing every callback cancels the pending auto-hide, so an old timer cannot
                // hide a spinner shown later.
                hideSpinnerHandler.removeCallbacksAndMessages(null);
            }
        }

        progressBarVisible = visible;
    }

    /**
     * Builds and starts the chooser. When a permission dialog is launched instead, it returns
     * without starting anything and is called again from onRequestPermissionsResult.
     */
    private void showFileChooser() {
        // Create camera captured image file path and name
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera option is offered only when some installed app can handle image capture.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
                takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
            } catch (IOException ex) {
                // Error occurred while creating the File
            } catch (PermissionRequestedException ex) {
                // The chooser is not started here. mFilePathCallback stays pending until the
                // permission result restarts this method.
                return;
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The file: prefix makes Uri.parse in onActivityResult give back a file URI for
                // the captured photo.
                mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
            } else {
                // When the file could not be created, which includes a permission already declined
                // once, the chooser offers content selection only.
                takePictureIntent = null;
            }
        }

        // Create file selection intent
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);

        // Allow images and PDF documents
        String[] mimeTypes = {"image/*", "application/pdf"};
        contentSelectionIntent.setType("*/*");
        contentSelectionIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

        Intent[] intentArray;
        if (takePictureIntent != null) {
            intentArray = new Intent[]{takePictureIntent};
        } else {
            // An empty array still gives EXTRA_INITIAL_INTENTS a value, but adds no camera entry.
            intentArray = new Intent[0];
        }

        // Chooser with file selection and the camera option
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, AlreDexApplication.getContext().getTranslation("intentSelectDocumentTitle"));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // The showing flag is cleared for any result code, including a cancel.
        if (requestCode == AlreDexApplication.LOGIN_ACTIVITY_REQUESTCODE) {
            AlreDexApplication.loginActivityIsShowing = false;
            if (resultCode == RESULT_OK) {
                // Only these three extras are checked before the form body is built.
                if (result.hasExtra("username") && result.hasExtra("password") && result.hasExtra("hashcash")) {

                    // Clear the login cookie before posting the login form
                    clearLoginCookie();
                    setProgressBarIsVisible(true);

                    String username = result.getStringExtra("username");
                    String password = result.getStringExtra("password");
                    String hashcashFieldValue = result.getStringExtra("hashcash");
                    String login_form_hidden = result.getStringExtra("login_form_hidden");
                    String postData = null;
                    try {
                        // Builds a URL-encoded form body; for example, user name "a b" is sent as
                        // omg_display_login_form_username=a+b.
                        postData = "omg_display_login_form_hidden=" + login_form_hidden + "&omg_display_login_form_hidden_destination=&omg_display_login_form_username="
                                + URLEncoder.encode(username, "UTF-8") + "&omg_display_login_form_password="
                                + URLEncoder.encode(password, "UTF-8") + "&form_id=omg_display_login_form&hashcash="
                                + URLEncoder.encode(hashcashFieldValue, "UTF-8");
                    } catch (UnsupportedEncodingException ex) {
                        Log.e(TAG, "Failed to encode login data");
                    }
                    // Login
                    if (deviceType == DeviceType.DESKTOP) {
                        webView.postUrl("https://" + BuildConfig.BASE_URL_DESKTOP + "/login/", postData.getBytes());
                    } else {
                        webView.postUrl("https://" + BuildConfig.BASE_URL + "/login/", postData.getBytes());
                    }
                }

                // A returned url is loaded after any login post has been started.
                if (result.hasExtra("url")) {
                    webView.loadUrl(result.getStringExtra("url"));
                }
            }
        }

        // Login results stop here as well, because their request code is not the chooser's code.
        if (requestCode != INPUT_FILE_REQUEST_CODE) {
            return;
        }

        Uri[] results = null;

        // Check that the response is a good one
        if (resultCode == RESULT_OK) {
            // A camera app given EXTRA_OUTPUT may return no data, so the stored photo path is used
            // instead.
            if (result == null) {
                // If there is not data, then we may have taken a photo
                if (mCameraPhotoPath != null) {
                    results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                }
            } else {
                // A picked content URI takes precedence over the camera path.
                String dataString = result.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                } else if (mCameraPhotoPath != null) {
                    results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                }
            }
        }

        // A null value, for example on cancel, tells the WebView that nothing was chosen. Clearing
        // the field marks that no request is pending.
        mFilePathCallback.onReceiveValue(results);
        mFilePathCallback = null;
    }

    /**
     * Returns a new file, throws IOException once permission has been asked for before, or throws
     * PermissionRequestedException after launching the request dialog.
     */
    private File createImageFile() throws IOException, PermissionRequestedException {

        // Check write permission
        if (ContextCompat.checkSelfPermission(AlreDexApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Only ask for permission the first time
            if (alreadyRequestedWritePermission()) {
                throw new IOException();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_WRITE_EXTERNAL_STORAGE);
                throw new PermissionRequestedException();
            }
        } else {
            // createTempFile adds generated characters between the yyyyMMdd_HHmmss_ prefix and the
            // .jpg suffix, in the public Pictures directory.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = timeStamp + "_";
            File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            return File.createTempFile(imageFileName, ".jpg", storageDir);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The flag is stored whatever the user chose. The rebuilt chooser then creates the file if
        // permission was granted, or drops the camera option if it was denied.
        if (requestCode == PERMISSIONS_WRITE_EXTERNAL_STORAGE) {
            // Remember that we requested permission
            SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
            preferencesEditor.putBoolean("requestedWritePermission", true);
            preferencesEditor.apply();

            // Restart file selection
            showFileChooser();
        }
    }

    /**
     * Uses only the first path segment, matched exactly against the list: /de/foo gives "de",
     * while /fr/foo or an empty path gives "en".
     */
    public void detectLanguageFromUrl(Uri url) {
        ArrayList<String> validLanguagePathSegments = new ArrayList<>();
        validLanguagePathSegments.add("de");
        validLanguagePathSegments.add("es");
        validLanguagePathSegments.add("pt");
        validLanguagePathSegments.add("zh-hans");
        validLanguagePathSegments.add("fi");
        validLanguagePathSegments.add("nb");
        validLanguagePathSegments.add("ja");

        List<String> urlSegments = url.getPathSegments();
        if (urlSegments.size() > 0) {
            String possibleLanguagePathSegment = urlSegments.get(0);
            if (validLanguagePathSegments.contains(possibleLanguagePathSegment)) {
                AlreDexApplication.getContext().setWebsiteLanguage(possibleLanguagePathSegment);
                return;
            }
        }
        AlreDexApplication.getContext().setWebsiteLanguage("en");
    }

    /**
     * Lets showFileChooser tell a launched permission dialog apart from a failure to create the
     * file.
     */
    private class PermissionRequestedException extends Exception {

    }

    /**
     * Becomes true once onRequestPermissionsResult has stored the flag.
     */
    public boolean alreadyRequestedWritePermission() {
        return sharedPreferences.getBoolean("requestedWritePermission", false);
    }

    /**
     * A URI with no host, such as a mailto: link, gives null here and so counts as unlisted.
     */
    private boolean isWhitelistedHost(String host) {
        for (String whitelistedHost : whitelistedUrls) {
            if (whitelistedHost.equals(host)) {
                return true;
            }
        }

        return false;
    }
}
