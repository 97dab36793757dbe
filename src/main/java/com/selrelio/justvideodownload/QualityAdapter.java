package com.selrelio.justvideodownload;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

//
// This adapter handle the behavior of a list of qualities available for a single item that the user
// tried to download
//
public class QualityAdapter extends RecyclerView.Adapter<QualityAdapter.QualityViewHolder> {

    /**
     * The context is used only to load the quality label strings.
     */
    private Context context;
    private ArrayList<YtFragmentedVideo> qualities;
    private QualityClickListener listener;

    //
    // Constructor requires a reference to the context in order to give access to ressources stored in res folder
    //
    public QualityAdapter(Context context, ArrayList<YtFragmentedVideo> qualities, QualityClickListener listener) {
        this.context = context;
        this.qualities = qualities;
        this.listener = listener;
    }

    //
    // Returns the number of items to show in the list
    //
    @Override
    public int getItemCount() {
        return qualities.size();
    }

    // Called whenever a row is bound to a position, fills the label with the quality name
    @Override
    public void onBindViewHolder(QualityViewHolder holder, int position) {

        // The url field is used as the quality label here, e.g. "720P".
        String string = qualities.get(position).url;

        // Switching on a null String throws, so null is shown as an empty label.
        if (string == null) {
            string = "";
        }

        // Matches are exact and case-sensitive: "720P" gets the hd text appended after a space,
        // while any other value is shown unchanged.
        switch (string) {
            case "1080P":
                string = string + " " + context.getString(R.string.full_hd);
                break;
            case "720P":
                string = string + " " + context.getString(R.string.hd);
                break;
            case "480P":
                string = string + " " + context.getString(R.string.high);
                break;
            case "360P":
                string = string + " " + context.getString(R.string.normal);
                break;
        }

        holder.labelView.setText(string); // the TextView is being filled with the data present in the object
    }

    //
    // This method handle the creation of the grahical view
    //
    @Override
    public QualityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed with attachToRoot false, so the row keeps its XML layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_size, parent, false);//xml layout is serched inside res folder
        QualityViewHolder viewHolder = new QualityViewHolder(view);
        return viewHolder;
    }

    //
    // The @QualityViewHolder class is used as the interface to the data elements of the view
    //
    public class QualityViewHolder extends RecyclerView.ViewHolder {
        TextView labelView; // a direct reference to the textview holding the quality of the video

        public QualityViewHolder(View itemView) {
            super(itemView);
            labelView = itemView.findViewById(R.id.tv_size_type); //direct reference to textView

            // click listener over the view
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so it matches the current list.
                    int adapterPosition = getAdapterPosition();
                    YtFragmentedVideo ytFragmentedVideo = qualities.get(adapterPosition);

                    listener.onQualitySelected(adapterPosition, ytFragmentedVideo); // calls the click listener for the
                    // object passed as parameter
                }
            });
        }
    }

    /**
     * Called with the tapped row's position and its entry from the qualities list.
     */
    public interface QualityClickListener { // click listener for the view
        void onQualitySelected(int position, YtFragmentedVideo ytFragmentedVideo);
    }
}
