/*
 * Binds a list of folder entries to RecyclerView cells whose root is a TextView showing the
 * entry's album name. The adapter keeps the caller's list itself, so the caller must notify it
 * after changing that list. Taps go as adapter positions to the single listener set by
 * setListener, which must be set before any cell is tapped.
 */
package com.veltetor.videoplayer.hdvideoplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.veltetor.videoplayer.hdvideoplayer.R;
import com.veltetor.videoplayer.hdvideoplayer.model.VideoItem;

import java.util.ArrayList;

/**
 * One cell a folder, showing its album name; tapping a cell hands its position to the listener.
 */
public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderHolder> {
    public interface FolderListener {
        void onFolderClick(int position);
    }

    private final Context context;
    private final ArrayList<VideoItem> folders;
    private FolderListener listener;

    public FolderAdapter(Context context, ArrayList<VideoItem> folders) {
        this.context = context;
        this.folders = folders;
    }

    public void setListener(FolderListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public FolderHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FolderHolder(LayoutInflater.from(context).inflate(R.layout.hdvideo_row_folder, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final FolderHolder holder, int position) {
        ((TextView) holder.itemView).setText(folders.get(position).getAlbum());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The holder's position is read at tap time, not at bind time, so a cell that
                // moved since binding reports where it is now.
                listener.onFolderClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    public static class FolderHolder extends RecyclerView.ViewHolder {
        public FolderHolder(View itemView) {
            super(itemView);
        }
    }
}
