/*
 * Calls the service's updateVideoLayout, then applies the service's layoutParams to rootView
 * through its WindowManager, working only through the service's public fields.
 */
package com.veltetor.videoplayer.hdvideoplayer.popup;

import com.veltetor.videoplayer.hdvideoplayer.PopupWindow.WindowService;

/**
 * Posted 500 ms after WindowService.onStartCommand: once the overlay is attached, lays the popup out
 * again for the screen as it is then. The TextureView's surface comes and onSurfaceTextureAvailable
 * starts playback.
 */
public class PopupStartRunnable implements Runnable {
    private final WindowService service;

    public PopupStartRunnable(WindowService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // The popup may have been closed within the 500 ms; its view is no longer attached then.
        if (service.popupShowing) {
            service.updateVideoLayout();
            service.windowManager.updateViewLayout(service.rootView, service.layoutParams);
        }
    }
}
