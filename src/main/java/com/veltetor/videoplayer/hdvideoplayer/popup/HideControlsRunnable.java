/*
 * Hides the popup's eight control views together, reading them straight from the service's public
 * fields. It does nothing when the service says playback should not run, so a paused popup keeps
 * its controls.
 */
package com.veltetor.videoplayer.hdvideoplayer.popup;

import android.view.View;

import com.veltetor.videoplayer.hdvideoplayer.PopupWindow.WindowService;

/**
 * Posted 2 s after WindowService.onStartCommand: hides the controls that showControls() shows, while
 * the video plays. Any touch on the popup shows them again.
 */
public class HideControlsRunnable implements Runnable {
    private final WindowService service;

    public HideControlsRunnable(WindowService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.shouldPlay) {
            View[] controls = {service.playPauseButton, service.prevButton, service.nextButton,
                    service.fullscreenButton, service.removeButton, service.resizeButton,
                    service.repeatButton, service.volumeButton};
            for (View control : controls) {
                // INVISIBLE keeps each control's space, so the popup's layout does not shift.
                control.setVisibility(View.INVISIBLE);
            }
        }
    }
}
