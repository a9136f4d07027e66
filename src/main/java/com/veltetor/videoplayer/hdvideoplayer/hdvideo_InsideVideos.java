/*
 * Queries the media store for the videos whose bucket name equals FoldersFrag.selectedFolder,
 * sorted by display name, into a static list that the player and the popup later read. A
 * VideoAdapter shows that list, and the listener built in onCreate runs each row action against
 * the same list. Details and rename open dialogs from openDialog, share scans the file for a
 * content Uri, delete removes both file and row, and play writes the preferences the player reads.
 * selectedFolder must be set before this screen starts.
 */
package com.veltetor.videoplayer.hdvideoplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veltetor.videoplayer.hdvideoplayer.Fragments.FoldersFrag;
import com.veltetor.videoplayer.hdvideoplayer.Fragments.VideosFrag;
import com.veltetor.videoplayer.hdvideoplayer.PopupWindow.WindowService;
import com.veltetor.videoplayer.hdvideoplayer.adapter.VideoAdapter;
import com.veltetor.videoplayer.hdvideoplayer.model.VideoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The videos of the folder tapped in FoldersFrag (selectedFolder). Its rows work as VideosFrag's,
 * on this list; playing saves mWhereFrom 2, so the popup steps through this folder.
 */
public class hdvideo_InsideVideos extends Activity {
    public static ArrayList<VideoItem> videoList;
    public VideoAdapter videoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hdvideo_activity_inside);
        // The list is replaced on each launch rather than cleared, so a player that already took
        // the old reference keeps the old list.
        videoList = new ArrayList<>();
        // The column order here fixes the cursor indexes read below: 0 path, 1 title, 2 bucket
        // name, 3 duration.
        String[] projection = {MediaStore.Video.VideoColumns.DATA,
                MediaStore.Video.VideoColumns.TITLE,
                MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Video.VideoColumns.DURATION};
        // The folder name is bound as a selection argument, so names containing quotes match
        // exactly as written.
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME + " = ?", new String[]{FoldersFrag.selectedFolder},
                MediaStore.Video.VideoColumns.DISPLAY_NAME + " ASC");
        while (cursor.moveToNext()) {
            VideoItem video = new VideoItem();
            video.path = cursor.getString(0);
            video.dataPath = video.path;
            video.setName(cursor.getString(1));
            video.setAlbum(cursor.getString(2));
            // Duration stays as text and may be null; onDetails counts null as zero.
            video.duration = cursor.getString(3);
            videoList.add(video);
        }
        cursor.close();
        videoAdapter = new VideoAdapter(this, videoList);
        videoAdapter.listener = new VideoAdapter.VideoListener() {
            @Override
            public void onDetails(int position) {
                VideoItem video = videoList.get(position);
                Dialog dialog = openDialog(R.layout.hdvideo_dialog_details);
                // This is everything after the last dot; with no dot, lastIndexOf gives -1 and the
                // whole path is shown.
                String format = video.path.substring(video.path.lastIndexOf('.') + 1);
                // Example: 3725000 ms is at least an hour, so it shows 1 hour, 62 % 60 = 2 minutes
                // and 3725 % 60 = 5 seconds as 01:02:05; 125000 ms is under an hour and gives
                // 02:05.
                long ms = video.duration == null ? 0 : Long.parseLong(video.duration);
                String duration = ms >= TimeUnit.HOURS.toMillis(1)
                        ? String.format(Locale.getDefault(), "%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(ms),
                        TimeUnit.MILLISECONDS.toMinutes(ms) % 60, TimeUnit.MILLISECONDS.toSeconds(ms) % 60)
                        : String.format(Locale.getDefault(), "%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(ms) % 60, TimeUnit.MILLISECONDS.toSeconds(ms) % 60);
                ((TextView) dialog.findViewById(R.id.detail_name)).setText(video.getName());
                ((TextView) dialog.findViewById(R.id.detail_formate)).setText(format);
                ((TextView) dialog.findViewById(R.id.detail_duration)).setText(duration);
                ((TextView) dialog.findViewById(R.id.detail_location)).setText(
                        video.path.substring(0, video.path.lastIndexOf('/') + 1));
                ((TextView) dialog.findViewById(R.id.detail_modify)).setText(String.valueOf(new Date(new File(video.path).lastModified())));
                dialog.show();
                // The size is set after show, so the sheet spans the full width and takes its
                // content's height.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            @Override
            public void onShare(int position) {
                // The file is scanned first so that the callback receives a content Uri for it,
                // which is what the share intent carries; the chooser is started from that
                // callback.
                MediaScannerConnection.scanFile(hdvideo_InsideVideos.this, new String[]{videoList.get(position).path}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Intent share = new Intent(Intent.ACTION_SEND);
                                share.setType("video/*");
                                share.putExtra(Intent.EXTRA_STREAM, uri);
                                share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                startActivity(Intent.createChooser(share, "f"));
                            }
                        });
            }

            @Override
            public void onItemClick(int position) {
                play(position);
            }

            @Override
            public void onPlay(int position) {
                play(position);
            }

            @Override
            public void onRename(final int position) {
                final VideoItem video = videoList.get(position);
                // The extension is kept aside so the user edits only the base name and the new
                // file keeps its format.
                final String format = video.path.substring(video.path.lastIndexOf('.') + 1);
                final File from = new File(video.path);
                final Dialog dialog = openDialog(R.layout.hdvideo_dialog_rename);
                final EditText input = dialog.findViewById(R.id.input);
                input.setText(video.getName());
                dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (input.getText().toString().isEmpty()) {
                            input.setError("You can not set Empty name..!");
                            return;
                        }
                        // The target stays in the source's directory. A target equal to the source
                        // when case is ignored passes the exists check, so case-only renames go
                        // ahead. Otherwise renameTo runs, and a false result refuses with the same
                        // error and leaves the dialog open.
                        File to = new File(from.getParentFile(), input.getText().toString() + "." + format);
                        // As in VideosFrag: another file of that name is not replaced.
                        if (to.exists() && !to.getPath().equalsIgnoreCase(from.getPath()) || !from.renameTo(to)) {
                            input.setError("You can not rename to this name..!");
                            return;
                        }
                        // Both paths are scanned so the media store learns about the vanished path
                        // and the new one.
                        MediaScannerConnection.scanFile(hdvideo_InsideVideos.this,
                                new String[]{from.getAbsolutePath(), to.getAbsolutePath()}, null, null);
                        video.setName(input.getText().toString());
                        // Later menu actions on this row read path, so they act on the renamed
                        // file; dataPath still holds the path the list was loaded with.
                        video.path = to.getAbsolutePath();
                        // notifyDataSetChanged rebinds every row, which shows the new name.
                        videoAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }

            @Override
            public void onDelete(final int position) {
                final Dialog dialog = openDialog(R.layout.hdvideo_dialog_delete);
                dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String path = videoList.get(position).path;
                        File file = new File(path);
                        // A file that is already gone counts as deleted, so its row is still
                        // removed; only a failed delete of an existing file stops here with a
                        // toast.
                        if (file.exists() && !file.delete()) {
                            Toast.makeText(hdvideo_InsideVideos.this, "You can not delete this video..!", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                            return;
                        }
                        // Scanning the removed path lets the media store drop its entry.
                        MediaScannerConnection.scanFile(hdvideo_InsideVideos.this, new String[]{path}, new String[]{"*/*"}, null);
                        videoList.remove(position);
                        videoAdapter.notifyItemRemoved(position);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        };
        RecyclerView recycler = findViewById(R.id.insideRecycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(videoAdapter);
    }

    /**
     * A dialog sheet of the given layout, sized as VideosFrag sizes its own, whose cancle button (if
     * any) closes it.
     */
    private Dialog openDialog(int layout) {
        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        // The 939 x 562 design size is scaled per axis: width by screen width and height by screen
        // height.
        ViewSizeUtils.setSize(dialog.findViewById(R.id.layout), 939, 562, false);
        View cancel = dialog.findViewById(R.id.cancle);
        // Layouts without a cancle view still work; only those that have one get the dismiss
        // handler.
        if (cancel != null) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }
        return dialog;
    }

    /**
     * As VideosFrag plays a row, but from this folder's list (mWhereFrom 2).
     */
    private void play(int position) {
        // comFrompop false tells the player not to seek to a popup position, because this is a
        // fresh start.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("comFrompop", false).commit();
        // When the popup is on, the service is stopped and started again, so it goes through
        // creation anew instead of only receiving another start.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("popupOn", false)) {
            stopService(new Intent(this, WindowService.class));
            startService(new Intent(this, WindowService.class));
        } else {
            startActivity(new Intent(this, hdvideo_FullScreenActivity.class));
        }
        // The starts above are only queued on the main thread, so the code that reads these values
        // in the player or service runs after this method has written them.
        VideosFrag.savePreferenceString("videoPath", videoList.get(position).path, this);
        VideosFrag.savePreferenceString("name", videoList.get(position).getName(), this);
        VideosFrag.savePreferenceString("album", videoList.get(position).getAlbum(), this);
        hdvideo_MainActivity.value = 2;
        VideosFrag.savePreferenceInt("value", hdvideo_MainActivity.value, this);
        VideosFrag.savePreferenceInt("position", position, this);
        // 2 marks this folder's list as the source, so the player and the popup take
        // hdvideo_InsideVideos.videoList.
        VideosFrag.savePreferenceInt("mWhereFrom", 2, this);
    }
}
