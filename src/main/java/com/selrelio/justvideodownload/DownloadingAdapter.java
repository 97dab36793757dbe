package com.selrelio.justvideodownload;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selrelio.justvideodownload.utils.videoDownload.VideoModel;

import java.util.ArrayList;

//
// The @DownloadingAdapter class is responsible for showing the list of downloads,
// every item has the properties defined by its row layout, it's bound to the @ArrayList<VideoModel> videos
// object
//
public class DownloadingAdapter extends RecyclerView.Adapter<DownloadingAdapter.DownloadingViewHolder> {

    /**
     * The list is held by reference, not copied, so the owner's edits show on the next bind; the
     * owner must notify the adapter after changing it.
     */
    public ArrayList<VideoModel> videos; // @videos is the list of items that will be shown
    private Context context; // The context is needed  to get resources
    private DownloadActionListener listener; // The listener is needed to handle events

    //@ The constructor requires a context an array of items and a listener
    public DownloadingAdapter(Context context, ArrayList<VideoModel> videos, DownloadActionListener listener) {
        this.context = context;
        this.videos = videos;
        this.listener = listener;
    }

    // This method is telling the system how many items should show in the list
    @Override
    public int getItemCount() {
        return videos.size();
    }

    //
    // This method @onBindViewHolder gets executed when a  single item is being drawed, its callback has the created viewHolder and
    // the current item's position passed as paremeters
    //
    @Override
    public void onBindViewHolder(DownloadingViewHolder holder, int position) {
        VideoModel currentItem = videos.get(position); // for convenience crete an alias for the current item data object
        String fileName = currentItem.getFilePath().toString();

        // The title shown is the name and the type joined by a dot, e.g. "clip" and "mp4" give
        // "clip.mp4".
        holder.titleText.setText(currentItem.getName() + "." + currentItem.getType());

        //
        // The @currentItem has a string called @size that contains the size in bytes of the
        // item To show it in a easier to read format its converted to megabytes
        //
        if (currentItem.getSize() != null && !currentItem.getSize().isEmpty()) {
            // The size string must be a decimal integer, or Long.valueOf throws (a long, as files
            // pass 2 GiB). The division is integer, so it rounds down: "5767168" bytes shows 5 MB,
            // not 5.5, and anything under 1 MB shows 0.
            holder.sizeText.setText(String.valueOf(Long.valueOf(currentItem.getSize()) / (1024 * 1024)) + " " + context.getString(R.string.mb));
        } else {
            // a recycled row would otherwise keep the size of the item it showed before
            holder.sizeText.setText("");
        }

        // the view has a progressbar wich is syncronized with the @currentItem object property
        holder.progressBar.setProgress(currentItem.getProgress());

        /**
         * Below all the topology of the view is set depending on the
         * status of the download, for example if the download
         * is finished then the only visible button is the "play" one
         */

        if (currentItem.getVideoStatus() == 2) { // finished
            // Every branch sets all four buttons and the progress bar, because a recycled holder
            // keeps the visibility from the row it showed before.
            holder.playButton.setVisibility(View.VISIBLE);
            holder.pauseButton.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.GONE);
            holder.resumeButton.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
        } else if (currentItem.getVideoStatus() == 1) { // downloading
            holder.playButton.setVisibility(View.GONE);
            holder.pauseButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(View.GONE);
            holder.resumeButton.setVisibility(View.GONE);
            // Downloading and paused rows use different progress drawables, so the two states can
            // be told apart by the bar alone.
            holder.progressBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.download_progress_style));
            holder.progressBar.setVisibility(View.VISIBLE);
        } else if (currentItem.getVideoStatus() == 4) { // paused
            holder.playButton.setVisibility(View.GONE);
            holder.pauseButton.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.resumeButton.setVisibility(View.VISIBLE);
            // The drawable is replaced on each bind, so a row going from paused back to
            // downloading gets its first style again.
            holder.progressBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.download_progress_style2));
            holder.progressBar.setVisibility(View.VISIBLE);
        } else if (currentItem.getVideoStatus() == 3) { // failed
            holder.playButton.setVisibility(View.GONE);
            holder.pauseButton.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.resumeButton.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
        } else {
            // Any status other than 1 to 4 hides every control and leaves only the title and size.
            holder.playButton.setVisibility(View.GONE);
            holder.pauseButton.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.GONE);
            holder.resumeButton.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
        }
    }

    //
    // Holds the views of a single download row
    //
    public class DownloadingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView playButton, resumeButton, pauseButton, deleteButton;
        TextView titleText, sizeText;
        ProgressBar progressBar;

        public DownloadingViewHolder(View itemView) {
            super(itemView);
            // These ids must exist in row_downloading, which is the layout inflated in
            // onCreateViewHolder.
            titleText = itemView.findViewById(R.id.tv_file_title);
            sizeText = itemView.findViewById(R.id.tv_file_size);
            progressBar = itemView.findViewById(R.id.pb_file_progress);
            playButton = itemView.findViewById(R.id.iv_play);
            pauseButton = itemView.findViewById(R.id.iv_pause);
            resumeButton = itemView.findViewById(R.id.iv_resume);
            deleteButton = itemView.findViewById(R.id.iv_delete);

            // One listener serves all four buttons, and onClick tells them apart by view id.
            playButton.setOnClickListener(this); // the click listeners are set to the buttons in this row
            pauseButton.setOnClickListener(this);
            resumeButton.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
        }

        // forwards the button clicks to the listener passed to the adapter
        @Override
        public void onClick(View view) {
            // The position is read at click time, not captured at bind, so it follows moves in the
            // list since the row was bound.
            int position = getAdapterPosition();
            // NO_POSITION while the list is being updated or once the item is gone: the tap is dropped
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            VideoModel currentItem = videos.get(position);
            // Only the four button ids reach here, because those are the only views given this
            // listener.
            switch (view.getId()) {
                case R.id.iv_play:
                    listener.onPlay(position, currentItem);
                    break;
                case R.id.iv_resume:
                    listener.onResume(position, currentItem);
                    break;
                case R.id.iv_pause:
                    listener.onPause(position, currentItem);
                    break;
                case R.id.iv_delete:
                    listener.onDelete(position, currentItem);
                    break;
            }
        }
    }

    //
    // The @DownloadActionListener interface is used to hide the implementation of the onPlay etc methods,
    // the owner of the adapter implements them to handle the row buttons
    //
    public interface DownloadActionListener {
        void onPlay(int position, VideoModel currentItem);

        void onResume(int position, VideoModel currentItem);

        void onPause(int position, VideoModel currentItem);

        void onDelete(int position, VideoModel currentItem);
    }

    // Inflates the row layout and creates its view holder
    @Override
    public DownloadingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but attachToRoot false applies the row's XML layout params and
        // leaves attaching to RecyclerView.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_downloading, parent, false);
        DownloadingViewHolder viewHolder = new DownloadingViewHolder(view);
        return viewHolder;
    }
}
