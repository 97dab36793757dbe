package com.selrelio.justvideodownload;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

/**
 * Binds rows the same way as VideoCardAdapter, but with the row_home_recent layout and its own
 * listener type.
 */
public class RecentAdapter extends RecyclerView.Adapter<RecentAdapter.RecentViewHolder> {

    /**
     * The list is held by reference, not copied, so the owner's edits show once the adapter is
     * notified.
     */
    public ArrayList<MediaItem> items;
    private Context context;
    private RecentClickListener listener;

    //
    // This is the constructor, the listener receives the click events of the rows
    //
    public RecentAdapter(Context context, ArrayList<MediaItem> items, RecentAdapter.RecentClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    //
    // Redraws every row from the current list
    //
    public void refresh() {
        notifyDataSetChanged();
    }

    //
    // Return the number of items
    //
    @Override
    public int getItemCount() {
        return items.size();
    }

    // This method is called when the view is being drawed
    @Override
    public void onBindViewHolder(RecentViewHolder holder, int position) {

        MediaItem item = items.get(position);

        Uri uri = Uri.parse(item.getUri().toString());

        File file = new File(uri.getPath());

        // mp4 videos get a play button on top of them
        if (item.getUri().toString().endsWith(".mp4")) {
            // The check is case-sensitive on the whole Uri string, so ".MP4" does not get a play
            // button.
            holder.playButton.setVisibility(View.VISIBLE);
        }
        // otherwise it will be hidden
        else {
            // INVISIBLE keeps the button's space, so every row keeps the same layout.
            holder.playButton.setVisibility(View.INVISIBLE);
        }

        // set the thumbnail of the correct object for the current view
        Glide.with(context)
                .load(item.getUri())
                .into(holder.imageView);

    }

    //
    // This is the method who directly return the view
    //
    @Override
    public RecentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null root, the root layout params in row_home_recent are ignored and RecyclerView
        // supplies default ones.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_home_recent, null, false);
        RecentViewHolder viewHolder = new RecentViewHolder(view);
        return viewHolder;
    }

    //
    // Every object in the list is represented by a single item of this class
    //
    public class RecentViewHolder extends RecyclerView.ViewHolder {
        /**
         * The ids looked up below must exist in row_home_recent.
         */
        ImageView imageView, playButton, shareButton, deleteButton;

        //
        // Every time a new object is being created it gets it's corresponding views found
        //
        public RecentViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.mainImageView);
            playButton = itemView.findViewById(R.id.playButtonImage);
            shareButton = itemView.findViewById(R.id.shareID);
            deleteButton = itemView.findViewById(R.id.deleteID);

            // click listener is set for the thumbnail image view
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so it matches the item's current place
                    // in the list.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    MediaItem mediaItem = items.get(position);
                    listener.onItemClick(position, mediaItem);
                }
            });

            // same
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    MediaItem mediaItem = items.get(position);
                    listener.onDelete(position, mediaItem);
                }
            });

            // same here
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    MediaItem mediaItem = items.get(position);
                    listener.onShare(position, mediaItem);
                }
            });
        }
    }

    //
    // This is just a interface which define the action listener class
    //
    public interface RecentClickListener {
        /**
         * The position passed is the adapter position at the time of the click.
         */
        void onItemClick(int position, MediaItem mediaItem);

        void onShare(int currentIndex, MediaItem mediaItem);

        void onDelete(int currentIndex, MediaItem mediaItem);
    }
}
