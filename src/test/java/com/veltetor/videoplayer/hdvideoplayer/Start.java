/*
 * Fills the media store from a system property, opens the main screen, answers its permission
 * request and prints both tabs as text. print walks the content view depth first, putting buttons
 * inline in brackets and each other text on a new line.
 */
package com.veltetor.videoplayer.hdvideoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import mediastore.MediaStoreProvider;

/**
 * The start command (README), not a test: opens the main screen under Robolectric, with the media
 * store stand-in holding the videos that -Dvideos names ("path:durationMs", comma-separated), grants
 * the storage permission that it asks for as a user would, and prints what the screen shows: the
 * Videos list, then the Folders grid.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // Registered under the "media" authority, so inserts through MediaStore's Video Uri reach
        // it.
        MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // With no property set, the split gives one empty entry, which the check below skips.
        for (String video : System.getProperty("videos", "").split(",")) {
            if (!video.isEmpty()) {
                ContentValues values = new ContentValues();
                // Splits at the last colon so paths may hold colons: "/v/a:b.mp4:60000" gives the
                // path "/v/a:b.mp4" and 60000 ms. An entry with no colon throws, as does a
                // duration that is not a number.
                values.put(MediaStore.Video.Media.DATA, video.substring(0, video.lastIndexOf(':')));
                values.put(MediaStore.Video.Media.DURATION, Long.parseLong(video.substring(video.lastIndexOf(':') + 1)));
                RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        hdvideo_MainActivity activity = Robolectric.buildActivity(hdvideo_MainActivity.class).setup().get();
        // Assumes setup made the activity ask for a permission; with no request this is null and
        // the next line throws.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println("Asks for " + request.requestedPermissions[0] + "; granted.");
        // The grant makes later permission checks pass, and the result call below tells the
        // activity that the user allowed it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs the work queued on the main looper so the list is filled before it is printed.
        TestMedia.idle();
        print("Videos", activity);
        activity.findViewById(R.id.folders_button).performClick();
        TestMedia.idle();
        print("Folders", activity);
        provider.shutdown();
    }

    private static void print(String title, Activity activity) {
        System.out.println("== Main screen: " + title + " ==");
        print(activity.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        // Button is checked before TextView because a Button is a TextView; in the other order,
        // buttons would print as plain text.
        if (view instanceof Button) {
            System.out.print("[" + ((Button) view).getText() + "] ");
        } else if (view instanceof TextView) {
            System.out.print(System.lineSeparator() + ((TextView) view).getText() + "  ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
        // Ends one screen's output with a line break, after all of its children have printed.
        if (view.getId() == android.R.id.content) {
            System.out.println();
        }
    }
}
