/*
 * Runs a floating video popup over other apps. onStartCommand reads the launch source and list
 * index from default shared preferences, picks one of three static video lists, fits a base size
 * and adds an overlay window through WindowManager. Playback starts only once the TextureView's
 * surface exists: onSurfaceTextureAvailable builds a player bound to it and seeks to the position
 * kept by the full-screen activity. Buttons, the completion listener and the touch listeners share
 * currentIndex, layoutParams, scale and the static popup geometry; previous, next and completion
 * all go through playCurrentVideo. The "popupOn" preference tracks whether the window is shown,
 * and closePopup clears it and removes the view.
 */
package com.veltetor.videoplayer.hdvideoplayer.PopupWindow;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.veltetor.videoplayer.hdvideoplayer.R;
import com.veltetor.videoplayer.hdvideoplayer.model.VideoItem;
import com.veltetor.videoplayer.hdvideoplayer.popup.HideControlsRunnable;
import com.veltetor.videoplayer.hdvideoplayer.popup.PopupStartRunnable;

import com.veltetor.videoplayer.hdvideoplayer.Fragments.VideosFrag;
import com.veltetor.videoplayer.hdvideoplayer.hdvideo_FullScreenActivity;
import com.veltetor.videoplayer.hdvideoplayer.hdvideo_InsideVideos;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Registers itself as the TextureView's SurfaceTextureListener, so surface creation and
 * destruction are what start and stop the player.
 */
public class WindowService extends Service implements TextureView.SurfaceTextureListener {
    public WindowManager windowManager;
    public FrameLayout rootView;
    public WindowManager.LayoutParams layoutParams;
    public Display display;
    public DisplayManager displayManager;

    /**
     * Replaced in onSurfaceTextureAvailable and set to null in onSurfaceTextureDestroyed;
     * playCurrentVideo checks for null before reusing it.
     */
    public MediaPlayer mediaPlayer;
    public TextureView videoView;
    /**
     * Holds a reference to the static list of the screen chosen by mWhereFrom, not a copy, so
     * changes made there are seen here.
     */
    public ArrayList<VideoItem> videoList;
    public int mWhereFrom; // 1 = Videos, 2 = InsideVideos, otherwise the full screen list

    public ImageView removeButton, resizeButton, prevButton, playPauseButton, nextButton, fullscreenButton;
    public ImageButton repeatButton, volumeButton;
    /**
     * Guards closePopup so the view is removed and the display listener unregistered at most once
     * per start.
     */
    public boolean popupShowing = false;
    public boolean shouldPlay = true;
    /**
     * Drives the play/pause toggle: true means the next click pauses.
     */
    public boolean isPlaying = true;
    /**
     * Playback position in ms, refreshed every 10 ms by the position runnable while playing and
     * handed to the full-screen activity as "popDuration".
     */
    public int currentPosition;
    public int currentIndex, screenWidth, screenHeight, statusBarHeight;
    /**
     * Float copies of the fitted base size, refreshed by updateVideoLayout; the resize listener
     * multiplies them by scale to get the window size.
     */
    public float videoBaseWidthF, videoBaseHeightF;
    /**
     * Fitted base size in pixels, computed once in onStartCommand; resizing changes scale, not
     * these values.
     */
    public int videoBaseWidth, videoBaseHeight;
    /**
     * Area the popup may occupy: full screen width, from below the status bar to the screen
     * bottom; rebuilt by updateVideoLayout and used to clamp drags.
     */
    public Rect bounds = new Rect();
    public DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * The popup's last position and size, set at start and by dragging and resizing; playCurrentVideo
     * restores them when the next video loads.
     */
    public static int popupX, popupY, popupWidth, popupHeight;
    public AudioManager audioManager;
    /**
     * Created on the thread running onStartCommand; schedulePositionUpdate posts its polling
     * runnables here.
     */
    public Handler handler;

    /**
     * When true, the completion listener replays the same video instead of advancing.
     */
    public boolean repeatMode = false;
    public boolean soundOn = true;

    /**
     * Writes one int to the default shared preferences with commit, which writes synchronously, so
     * the value is stored before the caller's next step runs.
     */
    public static void savePreferenceInt(String name, int value, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(name, value);
        editor.commit();
    }

    /**
     * Limits for the resize listener's scale; scale starts at MAX_SCALE, so dragging can lower it
     * to MIN_SCALE but never raise it above its starting value.
     */
    private static final float MIN_SCALE = 0.7f;
    private static final float MAX_SCALE = 1.1f;

    /**
     * Keeps the popup matched to the default display: a size change recomputes screen size and
     * layout, and removal closes the popup. Registered in onStartCommand, unregistered by
     * closePopup.
     */
    private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
            Log.d("WindowService", "onDisplayAdded");
        }

        @Override
        public void onDisplayChanged(int displayId) {
            Log.d("WindowService", "onDisplayChanged");
            // Events for any other display are ignored.
            if (displayId == display.getDisplayId()) {
                updateScreenSize();
                updateVideoLayout();
                if (popupShowing) {
                    updateVideoLayout();
                    // Pushes the recomputed layoutParams to the live window; skipped once closed,
                    // when rootView is no longer added to the WindowManager.
                    windowManager.updateViewLayout(rootView, layoutParams);
                }
            }
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            Log.d("WindowService", "onDisplayRemoved");
            if (displayId == display.getDisplayId()) {
                closePopup();
            }
        }
    };

    /**
     * Undoes the setup from onStartCommand: clears the "popupOn" flag, stops listening to displays
     * and removes the window. Detaching rootView destroys the TextureView's surface, which leads
     * to onSurfaceTextureDestroyed stopping and releasing the player.
     */
    public void closePopup() {
        if (popupShowing) {
            popupShowing = false;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putBoolean("popupOn", false);
            editor.commit();
            displayManager.unregisterDisplayListener(displayListener);
            windowManager.removeView(rootView);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closePopup();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("WindowService", "onStartCommand");
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Marked showing before setup so that closePopup will tear down; the catch block below
        // resets it if the video cannot be prepared.
        popupShowing = true;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putBoolean("popupOn", true);
        editor.commit();
        SharedPreferences sharedPreferencess = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to 3 when unset, which selects the full-screen activity's list.
        mWhereFrom = sharedPreferencess.getInt("mWhereFrom", 3); //getting where video start from
        if (mWhereFrom == 1) {
            videoList = VideosFrag.videoList;
        } else if (mWhereFrom == 2) {
            videoList = hdvideo_InsideVideos.videoList;
        } else {
            videoList = hdvideo_FullScreenActivity.videoList;
        }
        // Index into videoList stored under "position"; every navigation below writes the new
        // index back through savePreferenceInt.
        currentIndex = PreferenceManager.getDefaultSharedPreferences(this).getInt("position", 0);
        // Saves the current music volume in a static field; the mute toggle, the remove button and
        // the fullscreen button restore it.
        hdvideo_FullScreenActivity.streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        handler = new Handler();
        new Handler().postDelayed(new PopupStartRunnable(this), 500);
        windowManager = (WindowManager) getSystemService(Service.WINDOW_SERVICE);
        displayManager = (DisplayManager) getSystemService(Service.DISPLAY_SERVICE);
        display = windowManager.getDefaultDisplay();

        // Looks up the system status bar height; if the resource is absent the popup may go up to
        // y = 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        } else {
            statusBarHeight = 0;
        }
        updateScreenSize();
        mediaPlayer = new MediaPlayer();
        try {
            // Opens the video here only to check that it can be prepared; the player that renders
            // is made later in onSurfaceTextureAvailable.
            mediaPlayer.setDataSource(this, Uri.parse(videoList.get(currentIndex).path));
            mediaPlayer.prepare();
            // The base size is set only if the file opens and prepares.
            videoBaseWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    255.0f, getResources().getDisplayMetrics());
            videoBaseHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    155.0f, getResources().getDisplayMetrics());
        } catch (Exception e) {
            // A video that cannot be played opens no popup.
            mediaPlayer.release();
            popupShowing = false;
            editor.putBoolean("popupOn", false).commit();
            stopSelf();
            return START_NOT_STICKY;
        }
        int maxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                295.0f, getResources().getDisplayMetrics());
        int maxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                195.0f, getResources().getDisplayMetrics());
        int vWidth = videoBaseWidth;
        int vHeight = videoBaseHeight;

        Log.d("WindowService", "VideoResize: vHeight" + videoBaseHeight + "Vwidth = " + videoBaseWidth);
        // Fit the base size into the maximum size, keeping its aspect ratio
        if (vWidth >= vHeight) {
            // Example at density 1: base 255x155, max 295x195; scaledHeight = 155*295/255 = 179,
            // under 195, so the result is 295x179. Integer division truncates each step, so the
            // ratio can drift by a pixel.
            int scaledHeight = vHeight * maxWidth / vWidth;
            if (scaledHeight > maxHeight) {
                maxWidth = maxWidth * maxHeight / scaledHeight;
            } else {
                maxHeight = scaledHeight;
            }
        } else {
            // Portrait base: the same fit with axes swapped, scaling to maxHeight first and
            // shrinking the height if the width overflows.
            int scaledWidth = vWidth * maxHeight / vHeight;
            if (scaledWidth > maxWidth) {
                maxHeight = maxHeight * maxWidth / scaledWidth;
            } else {
                maxWidth = scaledWidth;
            }
        }
        videoBaseHeight = maxHeight;
        videoBaseWidth = maxWidth;

        // If the fitted height reaches the screen height, 50 px are taken off it; the width is
        // left unchanged.
        if (videoBaseHeight >= screenHeight) {
            videoBaseHeight = videoBaseHeight - 50;
        }
        Log.d("WindowService", "VideoResize: vHeight" + videoBaseHeight + "Vwidth = " + videoBaseWidth);
        // A null handler delivers display callbacks on the calling thread's looper.
        displayManager.registerDisplayListener(displayListener, null);
        rootView = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.hdvideo_layout_popup, null);
        videoView = rootView.findViewById(R.id.video_view);
        removeButton = rootView.findViewById(R.id.remove_button);
        resizeButton = rootView.findViewById(R.id.resize_button);
        playPauseButton = rootView.findViewById(R.id.pauseplay);
        prevButton = rootView.findViewById(R.id.iv_prevPop);
        nextButton = rootView.findViewById(R.id.iv_nextPop);
        fullscreenButton = rootView.findViewById(R.id.iv_reback_full);
        repeatButton = rootView.findViewById(R.id.repeat);
        volumeButton = rootView.findViewById(R.id.volume);
        // An overlay window: TYPE_APPLICATION_OVERLAY from Android O, TYPE_PHONE before; either
        // needs the draw-over-other-apps permission. Not focusable, so keys and the input method
        // stay with the app underneath.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                        WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // FLAG_NOT_TOUCH_MODAL lets touches outside the popup reach the windows behind it;
        // FLAG_LAYOUT_NO_LIMITS allows positions past the screen edges, though drags clamp to
        // bounds.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.alpha = MAX_SCALE;
        // TOP|LEFT gravity makes layoutParams.x and y offsets from the top-left corner, which the
        // clamp arithmetic depends on.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // The window starts at the unfitted 255x155 dp; after this popupWidth and popupHeight
        // change only through the resize listener.
        popupWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                255.0f, getResources().getDisplayMetrics());
        popupHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                155.0f, getResources().getDisplayMetrics());
        // Needs layoutParams, videoView and popupWidth/popupHeight set above; places the window
        // bottom-right within bounds and sizes the TextureView.
        updateVideoLayout();
        // Records the starting position as the one playCurrentVideo restores until the user drags.
        popupX = layoutParams.x;
        popupY = layoutParams.y;
        videoView.setSurfaceTextureListener(this);
        rootView.setOnTouchListener(moveListener);
        removeButton.setOnTouchListener(removeListener);
        resizeButton.setOnTouchListener(resizeListener);
        // Resuming restarts the position polling, which ends by itself while paused; pausing also
        // shows the controls.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPlaying) {
                    mediaPlayer.start();
                    playPauseButton.setBackgroundResource(R.drawable.pause1);
                    shouldPlay = true;
                    isPlaying = true;
                    schedulePositionUpdate();
                } else {
                    mediaPlayer.pause();
                    playPauseButton.setBackgroundResource(R.drawable.play1);
                    shouldPlay = false;
                    showControls();
                    schedulePositionUpdate();
                    isPlaying = false;
                }
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back one item, wrapping from index 0 to the last. Example with 5 videos: 3
                // goes to 2, 0 goes to 4.
                if (currentIndex < videoList.size() && currentIndex > 0) {
                    currentIndex--;
                    savePreferenceInt("position", currentIndex, getApplicationContext());
                    playCurrentVideo();
                } else {
                    currentIndex = videoList.size() - 1;
                    savePreferenceInt("position", currentIndex, getApplicationContext());
                    playCurrentVideo();
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Advances one item, wrapping from the last index to 0; the new index is saved
                // before loading.
                if (currentIndex < videoList.size() - 1) {
                    currentIndex++;
                    savePreferenceInt("position", currentIndex, getApplicationContext());
                    playCurrentVideo();
                } else {
                    currentIndex = 0;
                    savePreferenceInt("position", currentIndex, getApplicationContext());
                    playCurrentVideo();
                }
            }
        });
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands playback over to the full-screen player: "comFrompop" and "popDuration"
                // carry the position and are committed before the activity starts.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                editor.putBoolean("comFrompop", true);
                editor.putInt("popDuration", currentPosition);
                Log.d("WindowService", "popDuration: " + currentPosition);
                editor.commit();
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                Intent intent = new Intent(getApplication(), hdvideo_FullScreenActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // Restores the volume saved at start, undoing any mute, before the popup closes
                // and the service stops.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, hdvideo_FullScreenActivity.streamVolume, 0);
                closePopup();
                stopSelf();
            }
        });
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!repeatMode) {
                    Toast.makeText(WindowService.this, "Repeat mode on", Toast.LENGTH_SHORT).show();
                    repeatButton.setBackgroundResource(R.drawable.ic_repeatone);
                    repeatMode = true;
                } else {
                    Toast.makeText(WindowService.this, "Repeat mode off", Toast.LENGTH_SHORT).show();
                    repeatButton.setBackgroundResource(R.drawable.ic_repeat);
                    repeatMode = false;
                }
            }
        });
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (soundOn) {
                    volumeButton.setBackgroundResource(R.drawable.ic_volume_off);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    soundOn = false;
                } else {
                    volumeButton.setBackgroundResource(R.drawable.ic_volumaeup);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, hdvideo_FullScreenActivity.streamVolume, 0);
                    soundOn = true;
                }
            }
        });

        // Adding the window lets the TextureView create its surface, which calls
        // onSurfaceTextureAvailable and starts playback.
        windowManager.addView(rootView, layoutParams);
        new Handler().postDelayed(new HideControlsRunnable(this), 2000);
        return START_NOT_STICKY;
    }

    /**
     * Runs once the TextureView's surface is ready; from here on the player renders into the
     * popup.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.d("WindowService", "onSurfaceTextureAvailable");
        // Wraps the texture in a Surface so MediaPlayer can draw frames into it.
        Surface videoSurface = new Surface(surface);
        try {
            // A fresh player bound to the TextureView surface replaces, and releases, the one
            // created in onStartCommand.
            mediaPlayer.release();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(this, Uri.parse(videoList.get(currentIndex).path));
            mediaPlayer.setSurface(videoSurface);
            // Completion rewinds to 0. With repeatMode off it moves to the next index, wrapping to
            // 0 after the last, and loads it through playCurrentVideo; with repeatMode on the same
            // video plays again.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mediaPlayer.seekTo(0);
                    if (!repeatMode) {
                        mediaPlayer.pause();
                        playPauseButton.setBackgroundResource(R.drawable.play1);
                        shouldPlay = false;
                        if (currentIndex < videoList.size() - 1) {
                            currentIndex++;
                            savePreferenceInt("position", currentIndex, getApplicationContext());
                            playCurrentVideo();
                        } else {
                            currentIndex = 0;
                            savePreferenceInt("position", currentIndex, getApplicationContext());
                            playCurrentVideo();
                        }
                    }
                    mediaPlayer.start();
                    schedulePositionUpdate();
                }
            });
            // prepare is synchronous, so the seek and start below run on a ready player.
            mediaPlayer.prepare();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.setScreenOnWhilePlaying(true);
                }
            });
            // Resumes 1 s past the position held by the full-screen activity, e.g. 42000 becomes
            // 43000 ms. SEEK_CLOSEST (API 26+) lands on the exact frame; older devices seek to a
            // sync frame.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mediaPlayer.seekTo(hdvideo_FullScreenActivity.playbackPosition + 1000, MediaPlayer.SEEK_CLOSEST);
            } else
                mediaPlayer.seekTo(hdvideo_FullScreenActivity.playbackPosition + 1000);

            mediaPlayer.start();
            schedulePositionUpdate();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
            // A failure here is only logged; the popup window stays open.
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.d("WindowService", "onSurfaceTextureSizeChanged");
    }

    /**
     * Stops and releases the player and sets the field to null, so later calls such as
     * playCurrentVideo skip it. Returning false means the TextureView does not release the
     * SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.d("WindowService", "onSurfaceTextureDestroyed");
        if (mediaPlayer == null) {
            return false;
        }
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Drags the window. On down it records the window origin and the raw touch point; each move
     * adds the finger's total offset to that origin. Raw coordinates are used because the view
     * moves with the finger, so view-relative coordinates would shift under it.
     */
    private final View.OnTouchListener moveListener = new View.OnTouchListener() {
        private int initialX, initialY;
        private float initialTouchX, initialTouchY;

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            // Any touch on the popup reveals the controls.
            showControls();
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    initialX = layoutParams.x;
                    initialY = layoutParams.y;
                    initialTouchX = e.getRawX();
                    initialTouchY = e.getRawY();
                    return true;
                case MotionEvent.ACTION_UP:
                    break;
                case MotionEvent.ACTION_MOVE:
                    final int newX = initialX + (int) (e.getRawX() - initialTouchX);
                    final int newY = initialY + (int) (e.getRawY() - initialTouchY);
                    // Clamps so the whole popup stays in bounds. Example: origin (106, 1329),
                    // finger moved by (-200, -300) gives (-94, 1029), and x clamps to 0.
                    popupX = clamp(bounds.left, bounds.right - layoutParams.width, newX);
                    popupY = clamp(bounds.top, bounds.bottom - layoutParams.height, newY);
                    layoutParams.x = popupX;
                    layoutParams.y = popupY;
                    windowManager.updateViewLayout(rootView, layoutParams);
                    break;
            }
            return true;
        }
    };

    /**
     * Closes on the first touch down rather than on release, restoring the saved volume first; the
     * rest of the gesture is consumed.
     */
    private final View.OnTouchListener removeListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, hdvideo_FullScreenActivity.streamVolume, 0);
                    closePopup();
                    stopSelf();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_CANCEL:
                    return true;
            }
            return false;
        }
    };

    /**
     * Returns n limited to [min, max], checking min first. If max < min, as when the popup is
     * wider than the bounds, a value below min returns min and any other returns max.
     */
    public int clamp(int min, int max, int n) {
        if (n < min) {
            return min;
        } else if (n > max) {
            return max;
        } else {
            return n;
        }
    }

    /**
     * Resizes by horizontal drag: each move scales by (width + dx) / width, clamps to [MIN_SCALE,
     * MAX_SCALE], then sizes the window to base times scale. The touch origin is reset after each
     * move, so dx is only the step since the last event.
     */
    private final View.OnTouchListener resizeListener = new View.OnTouchListener() {
        private int initialX, initialY;
        private float initialTouchX, initialTouchY;

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            showControls();
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    initialX = layoutParams.x;
                    initialY = layoutParams.y;
                    initialTouchX = e.getRawX();
                    initialTouchY = e.getRawY();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    return true;
                case MotionEvent.ACTION_MOVE:
                    final float x = e.getRawX();
                    final float y = e.getRawY();
                    final int deltaX = (int) (x - initialTouchX);
                    // Example: width 765, scale 1.1, finger moved 97 px left: 1.1 * 668 / 765 ≈
                    // 0.96; with a base of 885x537 the window becomes 850x516.
                    float newScale = scale * (deltaX + layoutParams.width) / layoutParams.width;
                    if (newScale < MIN_SCALE) {
                        newScale = MIN_SCALE;
                    } else if (newScale > MAX_SCALE) {
                        newScale = MAX_SCALE;
                    }
                    scale = newScale;
                    popupWidth = Math.round(videoBaseWidthF * scale);
                    popupHeight = Math.round(videoBaseHeightF * scale);
                    // The TextureView is scaled by the same factor; the pivot set to 0,0 in
                    // updateVideoLayout keeps its top-left corner fixed.
                    videoView.setScaleX(scale);
                    videoView.setScaleY(scale);
                    layoutParams.width = popupWidth;
                    layoutParams.height = popupHeight;
                    windowManager.updateViewLayout(rootView, layoutParams);
                    initialTouchX = x;
                    initialTouchY = y;
                    return true;
            }
            return false;
        }
    };

    /**
     * Loads the video at currentIndex into the existing player. The layout is recomputed for its
     * aspect, then the saved position and size are restored. If the player was released, only
     * the layout changes.
     */
    public void playCurrentVideo() {
        schedulePositionUpdate();
        updateScreenSize();
        updateVideoLayout();
        // Overrides the bottom-right placement from updateVideoLayout with the last dragged
        // position and resized size, so switching videos does not move the popup.
        layoutParams.x = popupX;
        layoutParams.y = popupY;
        layoutParams.width = popupWidth;
        layoutParams.height = popupHeight;
        windowManager.updateViewLayout(rootView, layoutParams);
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                // reset returns the player to the idle state, the only state in which
                // setDataSource is allowed; stop alone would not permit it.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(videoList.get(currentIndex).path);
                mediaPlayer.prepare();
                mediaPlayer.start();
                isPlaying = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        playPauseButton.setBackgroundResource(R.drawable.pause1);
    }

    /**
     * Scale of the popup relative to its base size, shared by updateVideoLayout and the resize
     * listener and kept across video changes.
     */
    public float scale = MAX_SCALE;

    /**
     * Recomputes bounds and a default bottom-right position, then sizes the TextureView to the
     * current video's shape inside popupWidth x popupHeight. It decodes a frame of the file on
     * every call to learn the video's dimensions.
     */
    public void updateVideoLayout() {
        videoBaseWidthF = videoBaseWidth;
        videoBaseHeightF = videoBaseHeight;
        bounds = new Rect(0, statusBarHeight, screenWidth, screenHeight);
        // Example: screen 1080 wide, base 885, scale 1.1: max = 1080 - 974 = 106, n = round(106.5)
        // = 107, so x = 106. y works the same way against the bottom, with statusBarHeight as the
        // floor.
        layoutParams.x = clamp(bounds.left, bounds.right - Math.round(videoBaseWidthF * scale), Math.round(screenWidth - videoBaseWidthF * scale));
        layoutParams.y = clamp(bounds.top, bounds.bottom - Math.round(videoBaseHeightF * scale), Math.round(screenHeight - videoBaseHeightF * scale));
        layoutParams.width = popupWidth;
        layoutParams.height = popupHeight;
        videoView.setPivotX(0);
        videoView.setPivotY(0);

        // The video's dimensions come from a decoded frame, which is recycled as soon as its size
        // is read.
        MediaMetadataRetriever m = new MediaMetadataRetriever();
        m.setDataSource(this, Uri.parse(videoList.get(currentIndex).path));
        Bitmap b = m.getFrameAtTime();
        int vidWidth = b.getWidth();
        int vidhight = b.getHeight();
        b.recycle();
        try {
            m.release();
        } catch (IOException ignored) {
        }
        // Portrait videos are fitted inside the popup keeping their ratio. Example: 1080x1920 in
        // 765x465 gives 0.5625, below 765/465 ≈ 1.645, so the height is 465 and the width is
        // 0.5625 * 465 = 261.
        if (vidWidth < vidhight) {
            float scalefact;
            scalefact = vidWidth / (float) vidhight;
            int boundingwidth = popupWidth;
            int boundinghight = popupHeight;
            float baseW = boundingwidth;
            float baseH = boundinghight;
            ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
            if (scalefact > (baseW / baseH)) {
                layoutParams.width = boundingwidth;
                layoutParams.height = (int) (baseW / scalefact);
                videoView.setLayoutParams(layoutParams);
                return;
            } else {
                layoutParams.width = (int) (scalefact * baseH);
                layoutParams.height = boundinghight;
                videoView.setLayoutParams(layoutParams);
            }
        } else {
            // Landscape and square videos get exactly the popup's size.
            videoView.getLayoutParams().width = popupWidth;
            videoView.getLayoutParams().height = popupHeight;
        }
        videoView.setScaleX(scale);
        videoView.setScaleY(scale);
    }

    /**
     * Reads the display metrics into screenWidth and screenHeight; getMetrics reports the area
     * available to apps, which can exclude system bars. Always returns true.
     */
    public boolean updateScreenSize() {
        display.getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        return true;
    }

    public Runnable positionRunnable;

    /**
     * Polls the position every 10 ms while playing: each run schedules the next before reading,
     * and the chain ends on the first run after playback stops. Each call starts its own chain,
     * and errors from a released or null player are swallowed.
     */
    public void schedulePositionUpdate() {
        if (mediaPlayer.isPlaying()) {
            positionRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        schedulePositionUpdate();
                        currentPosition = mediaPlayer.getCurrentPosition();
                    } catch (Exception ignored) {
                    }
                }
            };
            handler.postDelayed(positionRunnable, 10);
        }
    }

    /**
     * Makes all eight control views visible; the move and resize listeners call it on every touch,
     * and pausing calls it too.
     */
    public void showControls() {
        playPauseButton.setVisibility(View.VISIBLE);
        prevButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        fullscreenButton.setVisibility(View.VISIBLE);
        removeButton.setVisibility(View.VISIBLE);
        resizeButton.setVisibility(View.VISIBLE);
        repeatButton.setVisibility(View.VISIBLE);
        volumeButton.setVisibility(View.VISIBLE);
    }

}
