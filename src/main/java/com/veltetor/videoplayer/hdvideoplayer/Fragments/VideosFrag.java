/*
 * Lists every video in external media storage and handles the actions each list item offers:
 * details, share, play, rename and delete. onCreate runs the media store query into the static
 * videoList, builds the VideoAdapter over that list and installs one listener whose callbacks look
 * items up by adapter position. onCreateView has to come after onCreate, because it only attaches
 * the existing adapter to a vertical RecyclerView and then loads an adaptive banner. Playback
 * starts either the full-screen activity or the popup WindowService, and the chosen video is
 * recorded in default SharedPreferences keys and in hdvideo_MainActivity.value. Rename and delete
 * change the file on disk, rescan the affected paths, and then update videoList and the adapter in
 * place.
 */
package com.veltetor.videoplayer.hdvideoplayer.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.veltetor.videoplayer.hdvideoplayer.PopupWindow.WindowService;
import com.veltetor.videoplayer.hdvideoplayer.R;
import com.veltetor.videoplayer.hdvideoplayer.ViewSizeUtils;
import com.veltetor.videoplayer.hdvideoplayer.adapter.VideoAdapter;
import com.veltetor.videoplayer.hdvideoplayer.hdvideo_FullScreenActivity;
import com.veltetor.videoplayer.hdvideoplayer.hdvideo_MainActivity;
import com.veltetor.videoplayer.hdvideoplayer.model.VideoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class VideosFrag extends Fragment {
    /**
     * Static and replaced on every onCreate call, so the listener callbacks and any other reader see the
     * latest scan.
     */
    public static ArrayList<VideoItem> videoList;
    public View rootView;
    public RecyclerView videoRecycler;
    public RecyclerView.LayoutManager layoutManager;
    public VideoAdapter videoAdapter;

    /**
     * Created in onCreateView, added to adContainerView, then sized and loaded by loadBanner.
     */
    private AdView adView;
    private FrameLayout adContainerView;

    public VideosFrag() {
    }

    /**
     * Writes one string into the app's default SharedPreferences with apply(), which updates the
     * in-memory values at once and writes to disk in the background; the playback callbacks use it
     * for the chosen video's path, name and album.
     */
    public static void savePreferenceString(String str, String str2, Context context) {
        Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString(str, str2);
        edit.apply();
    }

    /**
     * Same as savePreferenceString but for an int value; used for the value, position and
     * mWhereFrom keys.
     */
    public static void savePreferenceInt(String str, int i, Context context) {

        Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putInt(str, i);
        edit.apply();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoList = new ArrayList<>();
        videoList.clear();


        Uri queryUri;
        String[] projection;
        queryUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        projection = new String[]{
                MediaStore.Video.VideoColumns.DATA,
                MediaStore.Video.VideoColumns.TITLE,
                MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Video.VideoColumns.DURATION,
                MediaStore.Video.VideoColumns.DATE_TAKEN,
                MediaStore.Video.VideoColumns.DATA

        };

        // Queries all videos with no selection, ordered by DISPLAY_NAME ascending. Each column
        // index is looked up once before the loop, and getColumnIndexOrThrow throws if a projected
        // column is absent.
        Cursor cursor = requireContext().getContentResolver()
                .query(queryUri, projection, null, null, MediaStore.Video.VideoColumns.DISPLAY_NAME + " ASC");
        int pathColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA);
        // Looks up the same DATA column as pathColumnIndex, so path and dataPath below receive the
        // same string.
        int pathColumnIndex2 = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA);
        int nmColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.TITLE);
        int alColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME);
        int durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION);


        if (cursor.moveToFirst()) {
            do {
                VideoItem video = new VideoItem();
                String path = cursor.getString(pathColumnIndex);
                String path2 = cursor.getString(pathColumnIndex2);

                String name = cursor.getString(nmColumnIndex);
                String bucketName = cursor.getString(alColumnIndex);
                // DURATION is read as text and kept as a String; onDetails parses it to
                // milliseconds.
                String duration = cursor.getString(durationColumn);

                video.path = path;
                video.dataPath = path2;
                video.setName(name);
                video.setAlbum(bucketName);

                video.duration = duration;

                // add the video object to the arrayList
                videoList.add(video);


            } while (cursor.moveToNext());
        }
        cursor.close();
        // Built over videoList; onRename and onDelete change videoList and then notify this
        // adapter.
        videoAdapter = new VideoAdapter(requireContext(), videoList);

        // Every callback gets an adapter position and reads the item from the static videoList at
        // that index, so the list and the adapter rows must stay in the same order.
        videoAdapter.listener = new VideoAdapter.VideoListener() {



            @Override
            public void onDetails(int position) {
                String durationInHHmmss;
                Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
                // No title; the feature has to be requested before
                // setContentView.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.hdvideo_dialog_details);
                ViewSizeUtils.setSize(dialog.findViewById(R.id.layout), 939, 562, false);
                TextView nm, formate, duration, modify;
                nm = dialog.findViewById(R.id.detail_name);
                formate = dialog.findViewById(R.id.detail_formate);
                duration = dialog.findViewById(R.id.detail_duration);
                modify = dialog.findViewById(R.id.detail_modify);
                String path = videoList.get(position).path;
                // The characters after the path's last dot, e.g. "/sdcard/Movies/clip.mp4" gives
                // "mp4".
                String format = path.substring(path.lastIndexOf('.') + 1);
                // The file name is everything after the last '/', e.g. "clip.mp4". A path with no
                // dot yields the whole path as format, because lastIndexOf returns -1 and
                // substring(0) is then taken.
                String nmViaPath = path.substring(path.lastIndexOf('/') + 1);
                // Strips the file name from the end to get the folder. With "clip.mp4" (8 chars),
                // loc is "/sdcard/Movies/".
                String loc = path.substring(0, path.length() - nmViaPath.length());
                String time = videoList.get(position).duration;

                // The media store may hold no duration; it shows as 00:00.
                long ms = time == null ? 0 : Long.parseLong(time);
                TextView tvLocation;

                tvLocation = dialog.findViewById(R.id.detail_location);


                File mFile = new File(path);
                // File.lastModified returns 0 when the file is gone or cannot be read, which shows
                // up as the epoch date in the dialog.
                Date lastModDate = new Date(mFile.lastModified());
                // One hour or more uses HH:MM:SS. For example, ms = 3725000 gives hours 1, minutes
                // 62 % 60 = 2 and seconds 3725 % 60 = 5, shown as 01:02:05.
                if (ms >= 1000 * 60 * 60) {
                    try {
                        durationInHHmmss = String.format(Locale.getDefault(), "%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(ms),
                                TimeUnit.MILLISECONDS.toMinutes(ms) % TimeUnit.HOURS.toMinutes(1),
                                TimeUnit.MILLISECONDS.toSeconds(ms) % TimeUnit.MINUTES.toSeconds(1));
                    } catch (NumberFormatException ex) {
                        System.out.println(ms);
                        return;
                    }
                } else {
                    // Under an hour uses MM:SS. For example, ms = 125000 gives 2 minutes and 125 %
                    // 60 = 5 seconds, shown as 02:05.
                    durationInHHmmss = String.format(Locale.getDefault(), "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(ms) % TimeUnit.HOURS.toMinutes(1), TimeUnit.MILLISECONDS.toSeconds(ms) % TimeUnit.MINUTES.toSeconds(1));


                }


                nm.setText(videoList.get(position).getName());
                duration.setText(durationInHHmmss);
                tvLocation.setText(loc);
                formate.setText(format);
                // Date.toString prints the default platform format, which includes the time zone.
                modify.setText(String.valueOf(lastModDate));


                dialog.show();
                // Stretches the shown dialog window to full width, while its height follows the
                // content.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);


            }

            @Override
            public void onShare(int position) {


                // Scans the file first so that the callback receives a content Uri for it; that
                // Uri, not the raw file path, is what the share Intent streams.
                MediaScannerConnection.scanFile(getActivity(), new String[]{videoList.get(position).path}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("video/*");
                        share.putExtra(Intent.EXTRA_SUBJECT, "");
                        share.putExtra(Intent.EXTRA_TITLE, "");
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        // The chooser lets the user pick the receiving app; the Uri from the scan
                        // reaches it through EXTRA_STREAM.
                        getActivity().startActivity(Intent.createChooser(share, "f"));

                    }
                });

            }

            @Override
            public void onItemClick(int position) {
                // commit() writes synchronously, so comFrompop is already false before the popup
                // service or the activity is started.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(requireContext()).edit();
                editor.putBoolean("comFrompop", false);
                editor.commit();

                // When popupOn is set, the WindowService is stopped and started again instead of
                // opening the full-screen activity; otherwise hdvideo_FullScreenActivity opens.
                if (PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("popupOn", false)) {
                    Intent myServiceIntent = new Intent(getActivity(), WindowService.class);
                    getActivity().stopService(myServiceIntent);

                    Intent myServiceIntent1 = new Intent(getActivity(), WindowService.class);
                    getActivity().startService(myServiceIntent1);


                } else {


                    Intent newActivity = new Intent(getActivity(), hdvideo_FullScreenActivity.class);
                    startActivity(newActivity);

                }

                // The selection is saved after the start calls are issued. It goes under
                // videoPath, name, album and position, with value set to 2 and mWhereFrom set to
                // 1; onPlay writes exactly the same keys.
                savePreferenceString("videoPath", videoList.get(position).path, requireContext());
                savePreferenceString("name", videoList.get(position).getName(), requireContext());
                savePreferenceString("album", videoList.get(position).getAlbum(), requireContext());
                hdvideo_MainActivity.value = 2;
                savePreferenceInt("value", hdvideo_MainActivity.value, requireContext());
                savePreferenceInt("position", position, requireContext());
                savePreferenceInt("mWhereFrom", 1, requireContext());
            }

            @Override
            public void onPlay(int position) {
                // Same steps and same saved keys as onItemClick.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(requireContext()).edit();
                editor.putBoolean("comFrompop", false);
                editor.commit();
                if (PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("popupOn", false)) {

                    Intent myServiceIntent = new Intent(getActivity(), WindowService.class);
                    getActivity().stopService(myServiceIntent);

                    Intent myServiceIntent1 = new Intent(getActivity(), WindowService.class);
                    getActivity().startService(myServiceIntent1);

                } else {

                    Intent newActivity = new Intent(getActivity(), hdvideo_FullScreenActivity.class);
                    startActivity(newActivity);

                }

                savePreferenceString("videoPath", videoList.get(position).path, requireContext());
                savePreferenceString("name", videoList.get(position).getName(), requireContext());
                savePreferenceString("album", videoList.get(position).getAlbum(), requireContext());
                hdvideo_MainActivity.value = 2;
                savePreferenceInt("value", hdvideo_MainActivity.value, requireContext());
                savePreferenceInt("position", position, requireContext());
                savePreferenceInt("mWhereFrom", 1, requireContext());

            }

            @Override
            public void onRename(int position) {
                String path = videoList.get(position).path;
                // Same extension and folder split as onDetails.
                String format = path.substring(path.lastIndexOf('.') + 1);
                String nmViaPath = path.substring(path.lastIndexOf('/') + 1);
                String loc = path.substring(0, path.length() - nmViaPath.length());


                Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);

                dialog.setContentView(R.layout.hdvideo_dialog_rename);
                ViewSizeUtils.setSize(dialog.findViewById(R.id.layout), 939, 562, false);

                // Prefilled with the item's title, not its file name; the new file name is
                // whatever text is in this field when OK is pressed.
                final EditText input = dialog.findViewById(R.id.input);
                input.setText(videoList.get(position).getName());

                ImageView okBt = dialog.findViewById(R.id.ok);
                okBt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An empty name shows an error on the field and keeps the dialog open.
                        if (input.getText() == null || input.getText().toString().isEmpty()) {
                            input.setError("You can not set Empty name..!");
                        } else {

                            // The old file is rebuilt from loc and its file name, and the new file
                            // keeps the old extension. Another file of that name is not replaced;
                            // shared storage ignores case, so a change of case alone is no other file.
                            File from = new File(loc, nmViaPath);
                            // For path "/sdcard/Movies/clip.mp4" and input "holiday", the target
                            // becomes "/sdcard/Movies/holiday.mp4".
                            File to = new File(loc, input.getText().toString() + "." + format);
                            // Because && binds tighter than ||, renameTo is only tried when there
                            // is no conflicting file. A conflict or a failed rename leaves the
                            // dialog open with an error and nothing changed.
                            if (to.exists() && !to.getPath().equalsIgnoreCase(from.getPath()) || !from.renameTo(to)) {
                                input.setError("You can not rename to this name..!");
                                return;
                            }
                            // Both paths are scanned so that the media store drops the entry for
                            // the old name and adds one for the new name.
                            MediaScannerConnection.scanFile(getActivity(), new String[]{from.getAbsolutePath()}, null, null);
                            MediaScannerConnection.scanFile(getActivity(), new String[]{to.getAbsolutePath()}, null, null);
                            // The in-memory item takes the typed name and the new absolute path,
                            // so later actions on this position use the renamed file.
                            videoList.get(position).setName(input.getText().toString());
                            videoList.get(position).path = to.getAbsolutePath();
                            videoAdapter.notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    }
                });

                ImageView cancleBt = dialog.findViewById(R.id.cancle);
                cancleBt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        dialog.dismiss();
                    }
                });
                dialog.show();
            }

            @Override
            public void onDelete(final int position) {
                Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);

                dialog.setContentView(R.layout.hdvideo_dialog_delete);
                ViewSizeUtils.setSize(dialog.findViewById(R.id.layout), 939, 562, false);
                ImageView okBt = dialog.findViewById(R.id.ok);
                okBt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The path is read when OK is pressed, using the position captured when
                        // the dialog was made.
                        File file = new File(videoList.get(position).path);
                        // A file that no longer exists skips delete and is still removed from the
                        // list; only a failed delete of an existing file stops here with a toast.
                        if (file.exists() && !file.delete()) {
                            Toast.makeText(getActivity(), "You can not delete this video..!", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                            return;
                        }
                        // Scanning the now-missing path lets the media store remove its row.
                        MediaScannerConnection.scanFile(getActivity(), new String[]{videoList.get(position).path}, new String[]{"*/*"}, null
                        );
                        if (videoList != null) {
                            // Removes the item and animates only that row away instead of
                            // rebinding the whole list.
                            videoList.remove(position);
                            videoAdapter.notifyItemRemoved(position);
                        }
                        dialog.dismiss();


                    }
                });

                ImageView cancleBt = dialog.findViewById(R.id.cancle);
                cancleBt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();

            }
        };

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.hdvideo_fragment_videos, container, false);
        videoRecycler = rootView.findViewById(R.id.videosRecycler);
        layoutManager = new LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false);
        videoRecycler.setLayoutManager(layoutManager);
        videoRecycler.setHasFixedSize(true);
        // videoAdapter was created in onCreate, before the view exists.
        videoRecycler.setAdapter(videoAdapter);



        adContainerView = rootView.findViewById(R.id.ad_container);


        // The banner's unit id comes from the G_Baner string resource; its size is set in
        // loadBanner, because an AdView needs both the unit id and the size before loadAd.
        adView = new AdView(rootView.getContext());
        adView.setAdUnitId(getString(R.string.G_Baner));
        adContainerView.addView(adView);
        loadBanner();



        return rootView;
    }

    private void loadBanner() {
        // Create an ad request.
        AdRequest.Builder mAdRequestBuilder = new AdRequest.Builder();
        mAdRequestBuilder.addTestDevice("YOUR_TEST_DEVICE_ID");
        mAdRequestBuilder.addTestDevice("YOUR_TEST_DEVICE_ID");
        AdRequest mAdRequest = mAdRequestBuilder.build();


        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts the screen width from pixels to dp; for example, 1080 px at density 2.75 gives
        // 392 dp, and the int cast drops any fraction.
        int adWidth = (int) (widthPixels / density);


        // Get the adaptive ad size for the screen width.
        AdSize adSize
                = AdSize
                .getCurrentOrientationAnchoredAdaptiveBannerAdSize(rootView.getContext(), adWidth);


        // The size has to be set here, before loadAd on the next line.
        adView.setAdSize(adSize);
        // Start loading the ad in the background.
        adView.loadAd(mAdRequest);
    }

}
