/*
 * Robolectric tests of the folder path. A TestMedia fixture fills a temporary media store with two
 * Movies videos and one Camera video, the main screen's Folders grid opens the Movies folder, and
 * the tests then drive hdvideo_InsideVideos. One test checks that playing from the folder saves
 * mWhereFrom 2 and that both the full-screen player and WindowService take the folder's list. The
 * other runs details, share, rename and delete from the row menu against that list.
 */
package com.veltetor.videoplayer.hdvideoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.veltetor.videoplayer.hdvideoplayer.PopupWindow.WindowService;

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

@RunWith(RobolectricTestRunner.class)
public class FolderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private TestMedia media;
    private File second;

    @Before
    public void setUp() throws Exception {
        media = new TestMedia(folder.getRoot());
        media.add("Movies", "a.mp4", 60_000, 1, 1280, 720);
        // b.mp4 is kept so its file on disk can be checked; its 3725000 ms duration is the one
        // shown as 01:02:05 below.
        second = media.add("Movies", "b.mp4", 3_725_000, 2, 1280, 720);
        media.add("Camera", "c.mp4", 60_000, 3, 1280, 720);
    }

    @After
    public void tearDown() {
        media.provider.shutdown();
    }

    /** Switches the main screen to Folders and taps the Movies cell. */
    private hdvideo_InsideVideos openMovies() {
        hdvideo_MainActivity main = media.start();
        main.findViewById(R.id.folders_button).performClick();
        TestMedia.idle();
        RecyclerView grid = main.findViewById(R.id.folderRecycler);
        // Movies sits in cell 1 here, so the tap below opens it; if the grid order changes, this
        // assertion fails first.
        assertEquals("Movies", ((TextView) grid.findViewHolderForAdapterPosition(1).itemView).getText().toString());
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Robolectric only records the started intent, so the folder screen is built from it by
        // hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(hdvideo_InsideVideos.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(hdvideo_InsideVideos.class, intent).setup().get();
    }

    @Test
    public void openingAFolderListsItsVideosAndPlaysThemAsTheFolderList() {
        hdvideo_InsideVideos inside = openMovies();
        RecyclerView list = inside.findViewById(R.id.insideRecycler);
        // Only a.mp4 and b.mp4 are in the Movies bucket; c.mp4 is in Camera.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("b", hdvideo_InsideVideos.videoList.get(1).getName());
        // Tapping row 1 plays b.mp4, which saves position 1 and source 2.
        TestMedia.tap(list, 1);
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(inside).getInt("mWhereFrom", 0));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(inside).getInt("position", -1));
        Intent play = shadowOf(inside).getNextStartedActivity();
        // The player reads mWhereFrom 2 and so takes the folder's list object itself.
        Robolectric.buildActivity(hdvideo_FullScreenActivity.class, play).setup();
        assertSame(hdvideo_InsideVideos.videoList, hdvideo_FullScreenActivity.videoList);
        // The popup steps through the folder: next from its last video wraps to its first.
        WindowService popup = Robolectric.buildService(WindowService.class).create().startCommand(0, 1).get();
        assertSame(hdvideo_InsideVideos.videoList, popup.videoList);
        popup.nextButton.performClick();
        assertEquals(0, popup.currentIndex);
    }

    @Test
    @Config(shadows = TestMedia.Scanner.class)
    public void folderRowsMenuWorksOnTheFolderList() throws Exception {
        ContentValues undated = new ContentValues();
        undated.put(MediaStore.Video.Media.DATE_TAKEN, 0);
        // talk.webm sorts after a.mp4 and b.mp4 by display name, so it becomes row 2 below.
        File talk = media.list("Movies", "talk.webm", undated);
        hdvideo_InsideVideos inside = openMovies();
        RecyclerView list = inside.findViewById(R.id.insideRecycler);
        TestMedia.menu(list, 1, R.id.menu_details);
        Dialog details = ShadowDialog.getLatestDialog();
        // 3725000 ms is 1 hour, 62 % 60 = 2 minutes and 3725 % 60 = 5 seconds.
        assertEquals("01:02:05", ((TextView) details.findViewById(R.id.detail_duration)).getText().toString());
        // The location keeps its trailing slash, because the cut includes the last '/'.
        assertEquals(second.getParent() + "/", ((TextView) details.findViewById(R.id.detail_location)).getText().toString());
        // A four-letter extension, and no duration in the media store.
        TestMedia.menu(list, 2, R.id.menu_details);
        details = ShadowDialog.getLatestDialog();
        assertEquals("webm", ((TextView) details.findViewById(R.id.detail_formate)).getText().toString());
        assertEquals("00:00", ((TextView) details.findViewById(R.id.detail_duration)).getText().toString());

        TestMedia.menu(list, 1, R.id.menu_share);
        // The chooser wraps the share intent in EXTRA_INTENT.
        Intent share = shadowOf(inside).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", share.getType());

        TestMedia.menu(list, 1, R.id.menu_rename);
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText input = rename.findViewById(R.id.input);
        input.setText("");
        rename.findViewById(R.id.ok).performClick();
        assertEquals("You can not set Empty name..!", input.getError().toString());
        // a.mp4 has this name: both files stay.
        input.setText("a");
        rename.findViewById(R.id.ok).performClick();
        // After the refused name the dialog stays open and shows the error.
        assertTrue(rename.isShowing());
        assertTrue(second.exists());
        input.setText("party");
        rename.findViewById(R.id.ok).performClick();
        File renamed = new File(second.getParent(), "party.mp4");
        assertTrue(renamed.exists());
        // The row's path now points at the renamed file, which the delete below relies on.
        assertEquals(renamed.getPath(), hdvideo_InsideVideos.videoList.get(1).path);

        TestMedia.menu(list, 1, R.id.menu_delete);
        // Cancel only dismisses the dialog, so the file must survive.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancle).performClick();
        assertTrue(renamed.exists());
        TestMedia.menu(list, 1, R.id.menu_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        TestMedia.idle();
        assertFalse(renamed.exists());
        // Three rows minus the deleted one leaves two.
        assertEquals(2, list.getAdapter().getItemCount());

        // Row 1 is now talk.webm, which moved up after the delete; renaming it keeps its webm
        // extension.
        TestMedia.menu(list, 1, R.id.menu_rename);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input)).setText("chat");
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertTrue(new File(talk.getParent(), "chat.webm").exists());
    }
}
