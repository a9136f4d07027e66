/*
 * Robolectric tests of the main screen and of VideosFrag's row actions. Each test runs on a
 * temporary media store from TestMedia holding clip.mp4 and another.mkv in Movies and trip.mp4 in
 * Camera. They cover the permission request, the display-name order of the videos list, the
 * details dialog's size and fields, sharing through a scanned content Uri, the rename and delete
 * rules, the two-column folders grid, and the ad slots.
 */
package com.veltetor.videoplayer.hdvideoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.NativeAdLayout;
import com.google.android.gms.ads.AdView;

import com.veltetor.videoplayer.hdvideoplayer.Fragments.FoldersFrag;
import com.veltetor.videoplayer.hdvideoplayer.Fragments.VideosFrag;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private TestMedia media;
    private File clip;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh TestMedia in a new temporary folder, so renames and deletes do
        // not carry over between tests.
        media = new TestMedia(folder.getRoot());
        clip = media.add("Movies", "clip.mp4", 125_000, 3_000, 1280, 720);
        media.add("Camera", "trip.mp4", 3_725_000, 2_000, 1280, 720);
        media.add("Movies", "another.mkv", 5_000, 1_000, 1280, 720);
    }

    @After
    public void tearDown() {
        media.provider.shutdown();
    }

    /**
     * Reads the video_name text of a bound row; the row must be laid out, or
     * findViewHolderForAdapterPosition returns null.
     */
    private static String rowText(RecyclerView list, int row) {
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.video_name)).getText().toString();
    }

    @Test
    public void startAsksForStorageThenShowsVideosAndSwitchesToFolders() {
        // Without a grant, onCreate only requests the permission.
        hdvideo_MainActivity activity = Robolectric.buildActivity(hdvideo_MainActivity.class).setup().get();
        // The assertion below holds only when the SDK level is TIRAMISU or newer, since that is
        // when the activity asks for READ_MEDIA_VIDEO.
        shadowOf(media.app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        assertEquals(Manifest.permission.READ_MEDIA_VIDEO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is reported to the activity directly, which makes it show the lists.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_MEDIA_VIDEO}, new int[]{PackageManager.PERMISSION_GRANTED});
        TestMedia.idle();
        // commit only schedules the fragment transaction, so the idle call before this check lets
        // it run first.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof VideosFrag);
        activity.findViewById(R.id.folders_button).performClick();
        TestMedia.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FoldersFrag);
    }

    @Test
    public void videosListShowsEveryVideoByDisplayName() {
        hdvideo_MainActivity activity = media.start();
        RecyclerView list = activity.findViewById(R.id.videosRecycler);
        assertEquals(3, list.getAdapter().getItemCount());
        // Rows are sorted by display name: another, clip, trip, shown without their extensions.
        assertEquals("another", rowText(list, 0));
        assertEquals("clip", rowText(list, 1));
        assertEquals("trip", rowText(list, 2));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsShowNameFormatDurationFolderAndDate() throws Exception {
        // talk.webm joins Movies and lands at row 2, between clip and trip by name.
        File talk = media.list("Movies", "talk.webm", new ContentValues());
        RecyclerView list = media.start().findViewById(R.id.videosRecycler);
        TestMedia.menu(list, 1, R.id.menu_details);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The 939 x 562 design size is scaled to this screen.
        DisplayMetrics metrics = dialog.getContext().getResources().getDisplayMetrics();
        // Width scales by screen width over 1080 and height by screen height over 1920, because
        // the dialog passes sameRatio false.
        assertEquals(Math.round(939 * metrics.widthPixels / 1080f), dialog.findViewById(R.id.layout).getLayoutParams().width);
        assertEquals(Math.round(562 * metrics.heightPixels / 1920f), dialog.findViewById(R.id.layout).getLayoutParams().height);
        assertEquals("clip", text(dialog, R.id.detail_name));
        assertEquals("mp4", text(dialog, R.id.detail_formate));
        // 125000 ms is 2 minutes 5 seconds, under an hour, so no hours field is shown.
        assertEquals("02:05", text(dialog, R.id.detail_duration));
        assertEquals(clip.getParent() + "/", text(dialog, R.id.detail_location));
        // The activity formats the date with Date.toString, so the expected text is built the same
        // way.
        assertEquals(String.valueOf(new Date(clip.lastModified())), text(dialog, R.id.detail_modify));
        // From an hour on, hours are shown too.
        TestMedia.menu(list, 3, R.id.menu_details);
        assertEquals("01:02:05", text(ShadowDialog.getLatestDialog(), R.id.detail_duration));
        // A four-letter extension, and no duration in the media store.
        TestMedia.menu(list, 2, R.id.menu_details);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("webm", text(dialog, R.id.detail_formate));
        assertEquals(talk.getParent() + "/", text(dialog, R.id.detail_location));
        assertEquals("00:00", text(dialog, R.id.detail_duration));
    }

    @Test
    @Config(shadows = TestMedia.Scanner.class)
    public void shareSendsTheScannedContentUri() {
        hdvideo_MainActivity activity = media.start();
        TestMedia.menu(activity.findViewById(R.id.videosRecycler), 1, R.id.menu_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", share.getType());
        // The expected Uri follows the Scanner shadow's use of the path's hash code, so the share
        // carries exactly what the scan returned.
        assertEquals(Uri.parse("content://media/external/video/media/" + clip.getPath().hashCode()),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void renameRefusesAnEmptyOrTakenNameThenRenamesTheFile() throws Exception {
        File talk = media.list("Movies", "talk.webm", new ContentValues());
        // taken.mp4 is a plain file in clip's folder that was never added to the media store, so
        // only the exists check can refuse the name.
        File taken = new File(clip.getParent(), "taken.mp4");
        taken.createNewFile();
        RecyclerView list = media.start().findViewById(R.id.videosRecycler);
        TestMedia.menu(list, 1, R.id.menu_rename);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.input);
        assertEquals("clip", input.getText().toString());
        input.setText("");
        // An empty name is refused before any file is touched.
        dialog.findViewById(R.id.ok).performClick();
        assertEquals("You can not set Empty name..!", input.getError().toString());
        assertTrue(dialog.isShowing());
        // Another file of the folder has this name: both files stay.
        input.setText("taken");
        dialog.findViewById(R.id.ok).performClick();
        assertTrue(dialog.isShowing());
        assertTrue(clip.exists());
        assertEquals("clip", rowText(list, 1));
        input.setText("holiday");
        dialog.findViewById(R.id.ok).performClick();
        TestMedia.idle();
        assertFalse(dialog.isShowing());
        File renamed = new File(clip.getParent(), "holiday.mp4");
        assertTrue(renamed.exists());
        assertFalse(clip.exists());
        // The row is rebound with the new name after notifyDataSetChanged.
        assertEquals("holiday", rowText(list, 1));
        // Row 2 is talk.webm; renaming it to chat keeps the .webm extension.
        TestMedia.menu(list, 2, R.id.menu_rename);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input)).setText("chat");
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertTrue(new File(talk.getParent(), "chat.webm").exists());
        // Later actions use the renamed file.
        TestMedia.menu(list, 1, R.id.menu_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertFalse(renamed.exists());
    }

    @Test
    public void deleteRemovesFileAndRowOnlyWhenConfirmed() {
        RecyclerView list = media.start().findViewById(R.id.videosRecycler);
        TestMedia.menu(list, 1, R.id.menu_delete);
        // Cancel leaves both the file and all three rows.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancle).performClick();
        assertTrue(clip.exists());
        assertEquals(3, list.getAdapter().getItemCount());
        TestMedia.menu(list, 1, R.id.menu_delete);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ok).performClick();
        TestMedia.idle();
        assertFalse(dialog.isShowing());
        assertFalse(clip.exists());
        assertEquals(2, list.getAdapter().getItemCount());
        // With clip deleted, trip moves up from row 2 to row 1.
        assertEquals("trip", rowText(list, 1));
    }

    @Test
    public void foldersGridHasOneCellPerFolderNewestFirstTwoARow() {
        hdvideo_MainActivity activity = media.start();
        activity.findViewById(R.id.folders_button).performClick();
        TestMedia.idle();
        RecyclerView grid = activity.findViewById(R.id.folderRecycler);
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Three videos make two cells, because the two Movies videos share one.
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("Movies", ((TextView) grid.findViewHolderForAdapterPosition(0).itemView).getText().toString());
        assertEquals("Camera", ((TextView) grid.findViewHolderForAdapterPosition(1).itemView).getText().toString());
    }

    @Test
    public void bannerLoadsAtScreenWidthAndFoldersHaveANativeAdSlot() {
        hdvideo_MainActivity activity = media.start();
        // The banner is the first child of ad_container.
        AdView banner = (AdView) ((android.view.ViewGroup) activity.findViewById(R.id.ad_container)).getChildAt(0);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        assertEquals(activity.getString(R.string.G_Baner), banner.adUnitId);
        // The banner width is the screen width in dp: pixels divided by density, truncated.
        assertEquals((int) (metrics.widthPixels / metrics.density), banner.adSize.width);
        assertTrue(banner.request.testDevices.contains("YOUR_TEST_DEVICE_ID"));
        activity.findViewById(R.id.folders_button).performClick();
        TestMedia.idle();
        // The folders screen holds a container of the native ad library's layout type.
        assertTrue(activity.findViewById(R.id.native_banner_ad_container) instanceof NativeAdLayout);
    }
}
