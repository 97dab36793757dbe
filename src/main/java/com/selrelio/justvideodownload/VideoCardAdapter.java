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

//
// The VideoCardAdapter shows the media items as cards and forwards
// the clicks on them to the listener
//
public class VideoCardAdapter extends RecyclerView.Adapter<VideoCardAdapter.CardViewHolder> {

    /**
     * The list is held by reference, not copied, so the owner's edits show after the adapter is
     * notified.
     */
    public ArrayList<MediaItem> items; // the array of items that will be shown
    private Context context; // the context, must be passed by the constructor
    private CardClickListener listener; // the listener receives the click events of the cards

    public VideoCardAdapter(Context context, ArrayList<MediaItem> items, CardClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    // A MediaItem is the object that keeps track of the a video or a image
    // the user video library is a list of these objects with properties

    //
    // The CardViewHolder is the view
    //
    public class CardViewHolder extends RecyclerView.ViewHolder {
        /**
         * The ids looked up below must exist in card_row.
         */
        ImageView imageView, playButton, shareButton, deleteButton;

        public CardViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.mainImageView);
            playButton = itemView.findViewById(R.id.playButtonImage);
            shareButton = itemView.findViewById(R.id.shareID);
            deleteButton = itemView.findViewById(R.id.deleteID);

            // Each click handler reads the position at click time, so it follows items that moved
            // since the card was bound.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item passed on is taken from the current list at that position, not from
                    // the bound data.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    MediaItem item = items.get(position);
                    listener.onItemClick(position, item);
                }
            }); // click listener set for the current view

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    MediaItem item = items.get(position);
                    listener.onDelete(position, item);
                }
            }); // click listener set for the current view

            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    MediaItem item = items.get(position);
                    listener.onShare(position, item);
                }
            }); // click listener set for the current view
        }
    }

    //
    // Interface used to pass the set up of a method to the listener (passed in the constructor) used for supporting
    // the click on the view
    //
    public interface CardClickListener {
        /**
         * Receives the tap on the thumbnail image.
         */
        void onItemClick(int position, MediaItem item);

        /**
         * Receives the tap on the share button.
         */
        void onShare(int currentIndex, MediaItem m);

        /**
         * Receives the tap on the delete button.
         */
        void onDelete(int currentIndex, MediaItem m);
    }

    /**
     * Inflates card_row and wraps it in a holder.
     */
    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null root, the layout params on card_row's root element are not applied, and
        // RecyclerView supplies default ones.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_row, null, false);
        CardViewHolder viewHolder = new CardViewHolder(view);
        return viewHolder;
    }

    // Redraws every card from the current list
    public void refresh() {
        notifyDataSetChanged();
    }

    // Method @getItemCount must be specified, returns the number of rows to show in the list
    @Override
    public int getItemCount() {
        return items.size();
    }

    /*
     * Method @onBindViewHolder is called for every row passing it the viewholder that will be shown and its relative position in the array
     * the position passed is used to identify the correct object in the items array
     * */
    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {

        MediaItem item = items.get(position);

        Uri uri = Uri.parse(item.getUri().toString());

        File file = new File(uri.getPath());

        // if the media item is a mp4 video it will have a play button on top of it
        if (item.getUri().toString().endsWith(".mp4")) {
            // The check is case-sensitive on the whole Uri string, so ".MP4" or a Uri with a query
            // after the extension gets no play button.
            holder.playButton.setVisibility(View.VISIBLE);
        }
        // otherwise it will be hidden
        else {
            // INVISIBLE rather than GONE keeps the button's space, so cards lay out the same with
            // or without it.
            holder.playButton.setVisibility(View.INVISIBLE);
        }

        // with the @Glide library the @imageview in every row is filled with the thumbnail of
        // the corresponding object
        Glide.with(context)
                .load(item.getUri())
                .into(holder.imageView);

    }
}
