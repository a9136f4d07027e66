/*
 * Handles a tap in the folder grid: it stores the tapped folder's album name in the static
 * FoldersFrag.selectedFolder and then opens hdvideo_InsideVideos.
 */
package com.veltetor.videoplayer.hdvideoplayer.Fragments;

import android.content.Intent;

import com.veltetor.videoplayer.hdvideoplayer.adapter.FolderAdapter;
import com.veltetor.videoplayer.hdvideoplayer.hdvideo_InsideVideos;

public class FolderItemListener implements FolderAdapter.FolderListener {
    public final FoldersFrag folders;

    public FolderItemListener(FoldersFrag folders) {
        this.folders = folders;
    }

    @Override
    public void onFolderClick(int position) {
        // The position indexes folderList, the same list the folder adapter was built from, so
        // both must keep the same order.
        FoldersFrag.selectedFolder = folders.folderList.get(position).getAlbum();
        folders.startActivity(new Intent(folders.getActivity(), hdvideo_InsideVideos.class));
    }
}
