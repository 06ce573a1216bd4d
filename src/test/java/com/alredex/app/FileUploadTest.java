/*
 * Robolectric tests for the page's file input, which BrowserActivity answers through its
 * WebChromeClient by starting a chooser for result with request code 2. An Answers callback
 * records each value handed back to the page, so the tests can see whether the page was answered,
 * with what, and how often. The camera test registers a resolvable capture activity and a stub
 * media provider, then follows the write-storage permission prompt, the chooser with and without a
 * camera entry, and the photo file returned when the camera gives back no data.
 */
package com.alredex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {

    private BrowserActivity activity;
    private WebView webView;

    /** Records what the page's file input was answered. */
    static class Answers implements ValueCallback<Uri[]> {
        /**
         * Each call appends its value, null included, so the list size counts how often the page
         * was answered.
         */
        final List<Uri[]> values = new ArrayList<>();

        @Override
        public void onReceiveValue(Uri[] value) {
            values.add(value);
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(BrowserActivity.class);
        webView = activity.findViewById(R.id.webView);
    }

    /**
     * Fires onShowFileChooser with no chooser parameters, the way a page's file input would, and
     * returns the recorder for that request.
     */
    private Answers openFileInput() {
        Answers answers = new Answers();
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, answers, null);
        return answers;
    }

    /**
     * Takes the next activity started for result and requires it to be a chooser with request code
     * 2, the code the results below are sent back with.
     */
    private Intent startedChooser() {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        assertEquals(2, started.requestCode);
        return started.intent;
    }

    @Test
    public void chooserPicksImagesOrPdfsAndAnswersThePage() {
        Answers first = openFileInput();
        Intent chooser = startedChooser();
        assertEquals(AlreDexApplication.getContext().getTranslation("intentSelectDocumentTitle"),
                chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        // The picker offers images and PDFs together, in that order.
        assertArrayEquals(new String[]{"image/*", "application/pdf"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        // A second file input answers the first one with null.
        Answers second = openFileInput();
        assertEquals(1, first.values.size());
        assertNull(first.values.get(0));

        Uri picked = Uri.parse("content://documents/passport.pdf");
        // A picked document comes back as the intent's data and reaches the pending page as a
        // one-element array.
        activity.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, second.values.get(0));

        Answers cancelled = openFileInput();
        // Cancelling with no data answers the page exactly once, with null.
        activity.onActivityResult(2, Activity.RESULT_CANCELED, null);
        assertEquals(1, cancelled.values.size());
        assertNull(cancelled.values.get(0));
    }

    @Test
    public void cameraEntryAsksForStoragePermissionOnce() {
        // A resolvable ACTION_IMAGE_CAPTURE activity is needed before the app will add a camera
        // entry to the chooser.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.applicationInfo = new ApplicationInfo();
        camera.activityInfo.packageName = camera.activityInfo.applicationInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The device's media provider, which turns the camera's file: output into a content: Uri.
        Robolectric.setupContentProvider(MediaProvider.class, "media");

        Answers answers = openFileInput();
        // With a camera present and no write permission, the permission prompt is started before
        // any chooser.
        Intent permissionRequest = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, permissionRequest.getAction());

        // Denied: the chooser reopens without the camera entry, and no second prompt follows.
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Recording that the permission was asked for is what stops a second prompt on the next
        // file input.
        assertTrue(activity.alreadyRequestedWritePermission());
        assertEquals(0, startedChooser().getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        assertTrue(answers.values.isEmpty());

        shadowOf(AlreDexApplication.getContext()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answers = openFileInput();
        // Once the permission is granted, the chooser opens directly with one camera capture
        // intent as its extra entry.
        Parcelable[] cameraEntries = startedChooser().getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, cameraEntries.length);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) cameraEntries[0]).getAction());

        // The camera returns no data: the page gets the photo file.
        activity.onActivityResult(2, Activity.RESULT_OK, null);
        // The answer's path is read as a local file path, so the page gets the photo file and not
        // the provider's content Uri.
        File photo = new File(answers.values.get(0)[0].getPath());
        // The name is eight digits, an underscore, six digits, an underscore, any number of digits
        // and the .jpg extension.
        assertTrue(photo.getName().matches("\\d{8}_\\d{6}_\\d*\\.jpg"));
        assertTrue(photo.exists());
        // The file must already exist in the public Pictures directory.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                photo.getParentFile());
    }

    /**
     * Minimal provider registered under the authority media; call returns the same content Uri
     * under EXTRA_STREAM whatever method is asked for, and every other operation does nothing.
     */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle answer = new Bundle();
            answer.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return answer;
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
