/*
 * Robolectric tests that use the app as a user would: rows of the main list, then the full-screen
 * player, then the floating popup service. They work on three videos that TestMedia places in a
 * temporary folder. setUp builds a fresh media store and sets the music volume to 7 before each
 * test, and tearDown shuts that store down. playFirst and startPopup are the shared paths, and the
 * second builds on the first: tap row 0, open the player from the started intent, grant the
 * overlay, seek to 4 s, press the popup button, build the service from its intent and hand it a
 * surface.
 */
package com.veltetor.videoplayer.hdvideoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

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
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowDrawable;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so files never carry over
     * from one test to the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Made anew in setUp, so every test gets its own media store holding only a, b and c.
     */
    private TestMedia media;
    /**
     * a.mp4, which the tests expect at row 0 of the Videos list; b.mp4 is row 1 and c.mp4 row 2.
     */
    private File first;
    /**
     * The app's default preferences, where the tests read what the app saves: the chosen video,
     * its row as "position", and whether the popup is on.
     */
    private SharedPreferences preferences;
    /**
     * Read to check that mute drops the music stream to 0 and that unmute or closing the popup
     * brings it back to 7.
     */
    private AudioManager audio;
    /** The player that the popup's start prepared before its surface came. */
    private MediaPlayer prepared;

    @Before
    public void setUp() throws Exception {
        media = new TestMedia(folder.getRoot());
        // Each video lasts 60 s; a and c give 1280x720 landscape frames, b a 720x1280 portrait
        // one, and their taken times are 1, 2 and 3.
        first = media.add("Movies", "a.mp4", 60_000, 1, 1280, 720);
        media.add("Movies", "b.mp4", 60_000, 2, 720, 1280);
        media.add("Movies", "c.mp4", 60_000, 3, 1280, 720);
        preferences = PreferenceManager.getDefaultSharedPreferences(media.app);
        audio = (AudioManager) media.app.getSystemService(Context.AUDIO_SERVICE);
        // A known nonzero starting volume lets the tests tell mute (0) apart from restore (7).
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
    }

    @After
    public void tearDown() {
        // Each TestMedia registers its own provider, so it is shut here before the next test
        // builds another.
        media.provider.shutdown();
    }

    /** Taps the list's first video and opens the full-screen player that it starts. */
    private hdvideo_FullScreenActivity playFirst() {
        hdvideo_MainActivity main = media.start();
        TestMedia.tap(main.findViewById(R.id.videosRecycler), 0);
        // The tap only records the intent; nothing runs until the activity is built from it below.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(hdvideo_FullScreenActivity.class.getName(), intent.getComponent().getClassName());
        // Building from that same intent gives the player the extras the list put in; setup()
        // takes it through create, start and resume.
        return Robolectric.buildActivity(hdvideo_FullScreenActivity.class, intent).setup().get();
    }

    /** The popup as the full-screen player's button starts it at 4 s, once its surface came. */
    private WindowService startPopup() {
        hdvideo_FullScreenActivity player = playFirst();
        // Without this grant the button opens the overlay settings screen instead of starting the
        // popup, as fullScreenPlaysAndItsPopupButtonAsksForTheOverlayFirst shows.
        ShadowSettings.setCanDrawOverlays(true);
        // The popup is expected to resume from this position plus one second, so 5 s.
        player.videoView.seekTo(4_000);
        player.findViewById(R.id.popup_button).performClick();
        // As in a fresh process, no popup size is kept from before.
        WindowService.popupWidth = WindowService.popupHeight = 0;
        // The click does not run the service; it is built from the recorded intent, created, and
        // given one start command with flags 0 and start id 1.
        WindowService service = Robolectric.buildService(WindowService.class,
                shadowOf(player).getNextStartedService()).create().startCommand(0, 1).get();
        // The window's layout must take the static width that the start just computed.
        assertEquals(WindowService.popupWidth, service.layoutParams.width);
        // Kept now because the popup test later checks that this first player has reached END
        // after the surface came.
        prepared = service.mediaPlayer;
        // Lets 500 ms of posted work run before the surface arrives, as time would pass on a
        // device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A 100x100 surface, as the popup's texture view would report it; playback is expected to
        // begin from here.
        service.onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
        // Runs the work that the surface callback queued on the main looper.
        TestMedia.idle();
        return service;
    }

    /**
     * Sends one single-pointer event stamped with the current uptime through the view's dispatch,
     * so its touch listeners see it as a finger; x and y are in the view's own coordinates.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * True only while the popup's root view is among the views held by the shadow window manager,
     * that is, added and not yet removed.
     */
    private static boolean onScreen(WindowService service) {
        return ((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews().contains(service.rootView);
    }

    /**
     * The drawable resource that the view's background was made from, so icons can be compared by
     * id, such as play1 against pause1.
     */
    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /**
     * Row 1 is b.mp4: Play from its menu must open the full screen and save its path, its name
     * without extension, its folder as album, value 2 and row 1. With popupOn set, a plain tap on
     * row 2 must instead stop the popup service and start it again for that row.
     */
    @Test
    public void playSavesTheVideoAndOpensFullScreenOrRestartsThePopup() {
        hdvideo_MainActivity main = media.start();
        RecyclerView list = main.findViewById(R.id.videosRecycler);
        TestMedia.menu(list, 1, R.id.menu_play);
        assertEquals(hdvideo_FullScreenActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(preferences.getString("videoPath", "").endsWith("b.mp4"));
        assertEquals("b", preferences.getString("name", null));
        assertEquals("Movies", preferences.getString("album", null));
        assertEquals(2, preferences.getInt("value", 0));
        assertEquals(1, preferences.getInt("position", -1));
        assertEquals(1, preferences.getInt("mWhereFrom", 0));
        // commit() writes at once, so the app reads true on the very next tap.
        preferences.edit().putBoolean("popupOn", true).commit();
        TestMedia.tap(list, 2);
        assertEquals(WindowService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        // Both a stop and a start of WindowService are recorded, in separate queues, so their
        // order is not checked here.
        assertEquals(WindowService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        assertEquals(2, preferences.getInt("position", -1));
    }

    /**
     * The first press, without the overlay grant, must only open the settings screen and keep the
     * player. After the grant and a seek to 4 s, the press must save 4 000 in the static
     * playbackPosition, start the popup service and finish the player.
     */
    @Test
    public void fullScreenPlaysAndItsPopupButtonAsksForTheOverlayFirst() {
        hdvideo_FullScreenActivity player = playFirst();
        ShadowVideoView video = shadowOf(player.videoView);
        assertEquals(first.getPath(), video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        player.findViewById(R.id.popup_button).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(player).getNextStartedActivity().getAction());
        assertFalse(player.isFinishing());
        ShadowSettings.setCanDrawOverlays(true);
        player.videoView.seekTo(4_000);
        player.findViewById(R.id.popup_button).performClick();
        assertEquals(4_000, hdvideo_FullScreenActivity.playbackPosition);
        assertEquals(WindowService.class.getName(), shadowOf(player).getNextStartedService().getComponent().getClassName());
        assertTrue(player.isFinishing());
    }

    /**
     * From the 4 s set in startPopup, the popup must play at 5 000 ms (4 000 + 1 000), and the
     * first prepared player must have ended. The 500 ms in startPopup plus 1 500 here make 2 s of
     * play, after which the controls must be hidden; a touch down brings them back.
     */
    @Test
    public void popupPlaysFromFullScreenPlusOneSecondAndHidesControlsWhilePlaying() {
        WindowService service = startPopup();
        assertTrue(onScreen(service));
        assertEquals(service.popupWidth, service.layoutParams.width);
        assertTrue(service.popupWidth > 0);
        assertTrue(service.mediaPlayer.isPlaying());
        assertEquals(5_000, service.mediaPlayer.getCurrentPosition());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(prepared).getState());
        assertTrue(preferences.getBoolean("popupOn", false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500));
        assertEquals(View.INVISIBLE, service.playPauseButton.getVisibility());
        assertEquals(View.INVISIBLE, service.volumeButton.getVisibility());
        touch(service.rootView, MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals(View.VISIBLE, service.playPauseButton.getVisibility());
        assertEquals(View.VISIBLE, service.volumeButton.getVisibility());
    }

    /**
     * d.mp4 is listed with no duration, taken time or media info, so the player cannot open it;
     * the test expects it at row 3. With popupOn set, the tap starts the service, which after 2 s
     * must have shown nothing, cleared popupOn and stopped itself.
     */
    @Test
    public void popupOfAVideoThatCannotBeOpenedStopsWithoutShowing() throws Exception {
        media.list("Movies", "d.mp4", new ContentValues());
        preferences.edit().putBoolean("popupOn", true).commit();
        hdvideo_MainActivity main = media.start();
        TestMedia.tap(main.findViewById(R.id.videosRecycler), 3);
        WindowService service = Robolectric.buildService(WindowService.class,
                shadowOf(main).getNextStartedService()).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_000));
        assertFalse(onScreen(service));
        assertFalse(preferences.getBoolean("popupOn", true));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * Covers the popup's buttons in one run, each step starting from the state the previous one
     * left.
     */
    @Test
    public void popupButtonsPlayPauseStepWithWrapRepeatAndMute() {
        WindowService service = startPopup();
        service.playPauseButton.performClick();
        assertFalse(service.mediaPlayer.isPlaying());
        assertEquals(R.drawable.play1, background(service.playPauseButton));
        // Paused, the controls stay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_000));
        assertEquals(View.VISIBLE, service.playPauseButton.getVisibility());
        service.playPauseButton.performClick();
        assertTrue(service.mediaPlayer.isPlaying());
        assertEquals(R.drawable.pause1, background(service.playPauseButton));

        // prev from row 0 wraps to the last row (2); next from 2 wraps back to 0, and next again
        // goes to 1.
        service.prevButton.performClick();
        assertEquals(2, preferences.getInt("position", -1));
        service.nextButton.performClick();
        assertEquals(0, preferences.getInt("position", -1));
        service.nextButton.performClick();
        assertEquals(1, service.currentIndex);
        assertTrue(service.mediaPlayer.isPlaying());

        // With repeat on, a finished video replays the same row (1); with repeat off again,
        // completions step from 1 to 2 and then wrap to 0.
        service.repeatButton.performClick();
        assertEquals("Repeat mode on", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeatone, background(service.repeatButton));
        shadowOf(service.mediaPlayer).invokeCompletionListener();
        assertEquals(1, service.currentIndex);
        assertTrue(service.mediaPlayer.isPlaying());
        service.repeatButton.performClick();
        assertEquals("Repeat mode off", ShadowToast.getTextOfLatestToast());
        shadowOf(service.mediaPlayer).invokeCompletionListener();
        assertEquals(2, service.currentIndex);
        shadowOf(service.mediaPlayer).invokeCompletionListener();
        assertEquals(0, service.currentIndex);
        assertTrue(service.mediaPlayer.isPlaying());

        // Mute sets the stream to 0 and a second press restores 7.
        service.volumeButton.performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_volume_off, background(service.volumeButton));
        service.volumeButton.performClick();
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Muted once more so that closing the popup must undo it; Remove is then pressed by a
        // touch down rather than a click.
        service.volumeButton.performClick();
        // Remove closes the popup and gives the volume back.
        touch(service.removeButton, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(onScreen(service));
        assertFalse(preferences.getBoolean("popupOn", true));
    }

    /**
     * Drags are clamped to the screen. Far up and left, the window stops at x 0, just below the
     * status bar. Far down and right, it stops at the screen size minus the window size.
     */
    @Test
    public void popupDragsAndResizesWithinLimitsAndFollowsTheDisplayTurning() {
        WindowService service = startPopup();
        touch(service.rootView, MotionEvent.ACTION_DOWN, 100, 100);
        touch(service.rootView, MotionEvent.ACTION_MOVE, -5_000, -5_000);
        assertEquals(0, service.layoutParams.x);
        assertEquals(service.statusBarHeight, service.layoutParams.y);
        touch(service.rootView, MotionEvent.ACTION_MOVE, 5_000, 5_000);
        assertEquals(service.screenWidth - service.layoutParams.width, service.layoutParams.x);
        assertEquals(service.screenHeight - service.layoutParams.height, service.layoutParams.y);

        // Dragging the resize handle sets scale, clamped to at least 0.7 and at most 1.1, and the
        // width follows as the rounded base width times scale; a base width of 640 would give 448.
        touch(service.resizeButton, MotionEvent.ACTION_DOWN, 100, 100);
        touch(service.resizeButton, MotionEvent.ACTION_MOVE, -5_000, 100);
        assertEquals(0.7f, service.scale, 0.001f);
        assertEquals(Math.round(service.videoBaseWidthF * 0.7f), service.layoutParams.width);
        touch(service.resizeButton, MotionEvent.ACTION_MOVE, 5_000, 100);
        assertEquals(1.1f, service.scale, 0.001f);

        int portraitWidth = service.screenWidth;
        // Turning the display to landscape must make the service swap its sizes, so the old screen
        // width becomes the new height.
        ShadowDisplayManager.changeDisplay(service.display.getDisplayId(), "land");
        TestMedia.idle();
        assertEquals(portraitWidth, service.screenHeight);
    }

    /**
     * Waits 300 ms so playback moves past 5 s, then mutes. The full-screen button must then save a
     * position of at least 5 000 ms as popDuration, restore the volume to 7 and mark the popup
     * gone. It must also start a player that opens at exactly that position.
     */
    @Test
    public void popupFullScreenButtonResumesThePlayerWhereThePopupWas() {
        WindowService service = startPopup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        service.volumeButton.performClick();
        service.fullscreenButton.performClick();
        int position = preferences.getInt("popDuration", -1);
        assertTrue(position >= 5_000);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(service.popupShowing);
        Intent intent = shadowOf(service).getNextStartedActivity();
        hdvideo_FullScreenActivity player = Robolectric.buildActivity(hdvideo_FullScreenActivity.class, intent).setup().get();
        assertEquals(position, player.videoView.getCurrentPosition());
    }
}
