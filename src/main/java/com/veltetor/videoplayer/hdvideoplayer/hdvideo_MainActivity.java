/*
 * Entry screen that asks for permission to read media. Once the permission is held, it wires the
 * two buttons to swap a new list fragment into the container, starting with the videos list. The
 * permission checked is READ_MEDIA_VIDEO from TIRAMISU on and READ_EXTERNAL_STORAGE before that;
 * it is picked once, when the class loads.
 */
package com.veltetor.videoplayer.hdvideoplayer;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.veltetor.videoplayer.hdvideoplayer.Fragments.FoldersFrag;
import com.veltetor.videoplayer.hdvideoplayer.Fragments.VideosFrag;

/**
 * The main screen: the Videos list, or the Folders grid, under two buttons. Both read the media
 * store, so they are shown only once the storage permission is granted.
 */
public class hdvideo_MainActivity extends FragmentActivity {
    // Written by VideosFrag before it saves it as the "value" preference.
    public static int value;
    private static final String STORAGE_PERMISSION = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? Manifest.permission.READ_MEDIA_VIDEO : Manifest.permission.READ_EXTERNAL_STORAGE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hdvideo_activity_main);
        if (checkSelfPermission(STORAGE_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            showLists();
        } else {
            // Request code 1 is not checked in the result callback, where any grant of the first
            // permission shows the lists.
            requestPermissions(new String[]{STORAGE_PERMISSION}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial leaves the buttons unwired and the container empty; the request is not made
        // again until the activity is created again.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showLists();
        }
    }

    private void showLists() {
        findViewById(R.id.videos_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show(new VideosFrag());
            }
        });
        findViewById(R.id.folders_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show(new FoldersFrag());
            }
        });
        // Each switch creates a new fragment, and replace discards the old one, so no list
        // fragment is reused.
        show(new VideosFrag());
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
