package com.veltetor.videoplayer.hdvideoplayer.Fragments;

import com.veltetor.videoplayer.hdvideoplayer.adapter.FolderAdapter;

/**
 * Adapter callback that keeps the fragment which created it.
 */
public class FolderItemListener implements FolderAdapter.FolderListener {
    public final FoldersFrag folders;

    public FolderItemListener(FoldersFrag fragFile) {
        this.folders = fragFile;
    }

}
