/*
 * Binds video entries to rows that show the name and carry a menu button; the caller's list is
 * kept as it is, not copied. Every user action becomes one callback on the public listener field,
 * carrying the row's adapter position. A row tap calls onItemClick. The popup menu is built fresh
 * on each menu-button tap and maps its item ids to the other five callbacks. The listener must be
 * assigned before any row is tapped, and the caller owns every change to the list and its
 * notification.
 */
package com.veltetor.videoplayer.hdvideoplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.veltetor.videoplayer.hdvideoplayer.R;
import com.veltetor.videoplayer.hdvideoplayer.model.VideoItem;

import java.util.ArrayList;

/**
 * One row a video, showing its name. Tapping the row plays it; the row's menu offers Play, Rename,
 * Delete, Share and Details. Each hands the row's current position to the listener.
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoHolder> {
    public interface VideoListener {
        void onDetails(int position);

        void onShare(int position);

        void onItemClick(int position);

        void onPlay(int position);

        void onRename(int position);

        void onDelete(int position);
    }

    /**
     * Assigned directly by the owning screen after construction; it is read on each click, so
     * replacing it also affects rows already bound.
     */
    public VideoListener listener;
    private final Context context;
    private final ArrayList<VideoItem> videos;

    public VideoAdapter(Context context, ArrayList<VideoItem> videos) {
        this.context = context;
        this.videos = videos;
    }

    @NonNull
    @Override
    public VideoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VideoHolder(LayoutInflater.from(context).inflate(R.layout.hdvideo_row_video, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final VideoHolder holder, int position) {
        holder.name.setText(videos.get(position).getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(context, view);
                popup.inflate(R.menu.hdvideo_menu_video);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The position is taken when the item is chosen, not when the menu opened,
                        // so a row that moved in between reports its current place.
                        int position = holder.getAdapterPosition();
                        int id = item.getItemId();
                        if (id == R.id.menu_play) {
                            listener.onPlay(position);
                        } else if (id == R.id.menu_rename) {
                            listener.onRename(position);
                        } else if (id == R.id.menu_delete) {
                            listener.onDelete(position);
                        } else if (id == R.id.menu_share) {
                            listener.onShare(position);
                        } else {
                            listener.onDetails(position);
                        }
                        // Returning true marks the menu click as handled.
                        return true;
                    }
                });
                popup.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    public static class VideoHolder extends RecyclerView.ViewHolder {
        public final TextView name;
        public final View menu;

        public VideoHolder(View itemView) {
            super(itemView);
            // Both views are looked up once per holder, because holders are reused for many rows.
            name = itemView.findViewById(R.id.video_name);
            menu = itemView.findViewById(R.id.video_menu);
        }
    }
}
