/*
 * Sets up what the tests need from the device. A Robolectric content provider serves as the media
 * store, and real empty files sit under a temporary root. Each file is registered with the media
 * player and frame reader shadows so that it plays and gives a frame. start() grants the video
 * permission and opens the main screen, menu and tap drive list rows, and idle runs queued
 * main-thread work between steps. Scanner replaces the media scanner so that scans answer at once.
 */
package com.veltetor.videoplayer.hdvideoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

import mediastore.MediaStoreProvider;

/**
 * Plays the host's part that Robolectric lacks: the media store stand-in holding real files of a
 * temporary folder, media info and a frame for each, the user's storage grant and the scanner.
 */
public class TestMedia {
    /**
     * The Robolectric application of the running test, valid only within that test.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new provider for each instance, under the "media" authority; the owner must shut it down
     * after the test.
     */
    public final MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    private final File root;

    public TestMedia(File root) {
        this.root = root;
    }

    /** A video file in root/folder, known to the media store, the player and the frame reader. */
    public File add(String folder, String name, long durationMs, long takenMs, int width, int height) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DURATION, durationMs);
        values.put(MediaStore.Video.Media.DATE_TAKEN, takenMs);
        File file = list(folder, name, values);
        // The duration is cast to int for the shadow, with no preparation delay; durations past
        // Integer.MAX_VALUE ms would wrap.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo((int) durationMs, 0);
        // Registered under both the Uri form and the plain path, so the player finds the info
        // whichever of the two it is given.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(file.getPath())), info);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), info);
        // A frame at time 1 of the given size, so code that reads a frame sees the video's width
        // and height, for example 720x1280 for a portrait video.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(app, Uri.parse(file.getPath())), 1,
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        return file;
    }

    /** A file in root/folder that the media store lists with these values; only add() makes it playable. */
    public File list(String folder, String name, ContentValues values) throws IOException {
        // The folder under root becomes the file's parent; for b.mp4 the tests expect "Movies" as
        // its album.
        File file = new File(new File(root, folder), name);
        file.getParentFile().mkdirs();
        // Creates an empty file; if the file already exists, createNewFile returns false and the
        // existing file is reused.
        file.createNewFile();
        // The path is written into the caller's ContentValues, which changes them.
        values.put(MediaStore.Video.Media.DATA, file.getPath());
        app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    /** The main screen after the user granted the storage permission. */
    public hdvideo_MainActivity start() {
        // Granted before the activity is built, so it finds the permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        hdvideo_MainActivity activity = Robolectric.buildActivity(hdvideo_MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Runs the tasks due now on the main looper; work posted with a delay waits until a test
     * advances the clock.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the menu of the list's row and picks the item. */
    public static void menu(RecyclerView list, int row, int itemId) {
        // Idling first lets the list lay out its rows; a row that is not laid out has no holder,
        // and the call below throws.
        idle();
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.video_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the menu's item instead of clicking the popup, and
        // the idle after it lets that work finish.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }

    /**
     * Idles before the click so the row exists, and after it so the click's queued work is done.
     */
    public static void tap(RecyclerView list, int row) {
        idle();
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        idle();
    }

    /** The device's scanner: a scanned file gets a content Uri and the callback. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        /**
         * Called in place of the platform's scanFile: mime types are ignored, and each path is
         * answered at once on the calling thread, in order. A null callback means no answer.
         */
        @Implementation
        protected static void scanFile(android.content.Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                if (callback != null) {
                    // The same path always gives the same Uri; two paths share one only if their
                    // hash codes clash, and a negative hash gives a negative id.
                    callback.onScanCompleted(path, Uri.parse("content://media/external/video/media/" + path.hashCode()));
                }
            }
        }
    }
}
