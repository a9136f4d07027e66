/*
 * Loads one row per video folder from the media store when the fragment is created. It wraps the
 * rows in a FolderAdapter wired to a FolderItemListener and shows them in a two-column grid once
 * the view is built. The list and the adapter are both made in onCreate, so onCreateView relies on
 * onCreate having run first. Each folder item carries the bucket display name as its album and one
 * video path from that folder.
 */
package com.veltetor.videoplayer.hdvideoplayer.Fragments;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import c.d.b.b.b.b_2;

import com.facebook.ads.NativeAdLayout;
import com.veltetor.videoplayer.hdvideoplayer.R;
import com.veltetor.videoplayer.hdvideoplayer.adapter.FolderAdapter;
import com.veltetor.videoplayer.hdvideoplayer.model.VideoItem;

import java.util.ArrayList;

public class FoldersFrag extends Fragment  {
    public View rootView;
    public RecyclerView folderRecycler;
    public RecyclerView.LayoutManager layoutManager;
    // Selection trick that makes the provider group the rows by bucket
    public String folderSelection = "1) GROUP BY 1,(2";
    /**
     * Sorts the groups by each folder's newest DATE_TAKEN, so the folder with the most recent
     * video comes first. The grouping in folderSelection uses column 1 of the projection built in
     * onCreate, which is BUCKET_ID, so reordering that array changes what the rows are grouped by.
     */
    public String sortOrder = "MAX(datetaken) DESC";
    /**
     * Filled once in onCreate and shared by reference with folderAdapter and with
     * FolderItemListener, which reads it by adapter position through its folders field.
     */
    public ArrayList<VideoItem> folderList;
    public ProgressDialog progressDialog;
    public FolderAdapter folderAdapter;
    /**
     * Static; FolderItemListener sets it just before starting hdvideo_InsideVideos, and it keeps
     * the last folder tapped until the next tap.
     */
    public static String selectedFolder;

    public FoldersFrag() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        c.b.a.a_2.h(getActivity());
        super.onCreate(savedInstanceState);
        c.b.a.a_2.g(getActivity());
        folderList = new ArrayList<>();
        String[] projection = {MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.DATA
        };
        ContentResolver contentResolver = requireContext().getContentResolver();
        Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, folderSelection, null, sortOrder);
        // With no matching videos the cursor is empty, the loop is skipped and the grid shows no
        // folders.
        if (cursor.moveToFirst()) {
            int pathCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            int bckDisplayName =
                    cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);

            do {
                VideoItem folder = new VideoItem();
                // The DATA column gives one file path from the folder's group; the album set on
                // the next line is the folder's display name.
                folder.path = cursor.getString(pathCol);
                folder.setAlbum(cursor.getString(bckDisplayName));
                folderList.add(folder);
            } while (cursor.moveToNext());

        }
        cursor.close();
        folderAdapter = new FolderAdapter(requireContext(), folderList);
        folderAdapter.setListener(new FolderItemListener(this));

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.hdvideo_fragment_folders, container, false);
        folderRecycler = rootView.findViewById(R.id.folderRecycler);
        // Two columns per row.
        layoutManager = new GridLayoutManager(requireContext(), 2);
        folderRecycler.setLayoutManager(layoutManager);
        folderRecycler.setHasFixedSize(true);
        folderRecycler.setAdapter(folderAdapter);


        progressDialog = new ProgressDialog(rootView.getContext());
        progressDialog.setMessage("Ad Showing...");
        progressDialog.setCancelable(false);

        NativeAdLayout nativeBannerAdContainer = rootView.findViewById(R.id.native_banner_ad_container);
        b_2.A(getActivity(), nativeBannerAdContainer);


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        c.b.a.a_2.j(getActivity());

    }
}
