/*
 * Full-screen player that reads what to play from the default shared preferences written by the
 * list screens. It publishes its state through static fields that WindowService reads once the
 * popup starts. The list it publishes depends on mWhereFrom: 2 selects the folder screen's list,
 * and any other value, or none, selects VideosFrag's. The popup button first requires overlay
 * permission, then records the position, stops playback, starts the service and closes this
 * screen.
 */
package com.veltetor.videoplayer.hdvideoplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.VideoView;

import com.veltetor.videoplayer.hdvideoplayer.Fragments.VideosFrag;
import com.veltetor.videoplayer.hdvideoplayer.PopupWindow.WindowService;
import com.veltetor.videoplayer.hdvideoplayer.model.VideoItem;

import java.util.ArrayList;

/**
 * Plays the saved "videoPath" full screen. Its popup button hands the video on to WindowService at
 * the current position.
 */
public class hdvideo_FullScreenActivity extends Activity {
    // The list that the video came from ("mWhereFrom"); the popup steps through it.
    public static ArrayList<VideoItem> videoList;
    // The music volume that the popup's mute, remove and full-screen buttons restore.
    public static int streamVolume;
    // Where the popup button left the video; the popup resumes 1 s past it.
    public static int playbackPosition;
    public VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hdvideo_activity_fullscreen);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        videoList = preferences.getInt("mWhereFrom", 1) == 2 ? hdvideo_InsideVideos.videoList : VideosFrag.videoList;
        videoView = findViewById(R.id.video_view);
        videoView.setVideoPath(preferences.getString("videoPath", null));
        // Back from the popup's full-screen button: resume where the popup was.
        if (preferences.getBoolean("comFrompop", false)) {
            videoView.seekTo(preferences.getInt("popDuration", 0));
        }
        videoView.start();
        findViewById(R.id.popup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without overlay permission, the system settings page for this package opens and
                // nothing else happens; the user must tap again after granting it.
                if (!Settings.canDrawOverlays(hdvideo_FullScreenActivity.this)) {
                    startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName())));
                    return;
                }
                // The position is read before stopPlayback, which releases the player, so the
                // value is taken while playback is still live.
                playbackPosition = videoView.getCurrentPosition();
                videoView.stopPlayback();
                startService(new Intent(hdvideo_FullScreenActivity.this, WindowService.class));
                finish();
            }
        });
    }
}
