/*
 * Binds a list of AppInfo entries to row_app rows and passes each row tap to an
 * OnAppClickListener. The list is kept by reference in a public field, so the owner changes it in
 * place and then calls notifyDataSetChanged. Holders look up the entry at tap time by adapter
 * position, so a reused row always reports the item it currently shows.
 */
package com.selrelio.justvideodownload.ourApps;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selrelio.justvideodownload.AppController;
import com.selrelio.justvideodownload.R;

import java.util.ArrayList;

public class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.AppViewHolder>
{

    public ArrayList<AppInfo> apps;
    private Context context;
    private OnAppClickListener listener;

    public AppsAdapter(Context context, ArrayList<AppInfo> apps, OnAppClickListener listener)
    {
        this.context = context;
        this.apps = apps;
        this.listener = listener;
    }

    @Override
    public int getItemCount()
    {
        return apps.size();
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position)
    {
        final AppInfo app = apps.get(position);

        // context must be an Activity for this cast. Images are skipped while it is finishing, and
        // Glide is tied to the application context, not the Activity.
        if (!((Activity) context).isFinishing())
        {
            Glide.with(AppController.getInstance().getApplicationContext())
                    .load(app.getImage()).into(holder.image);
        }
        holder.title.setText(app.getTitle());
        holder.description.setText(app.getSubtitle());
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Rows inflate against the parent without attaching, as RecyclerView attaches them itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_app, parent, false);
        return new AppViewHolder(view);
    }

    public interface OnAppClickListener
    {
        void onAppClick(
                int position,
                AppInfo app
        );
    }

    public class AppViewHolder
            extends RecyclerView.ViewHolder
    {
        ImageView image;
        TextView title;
        TextView description;

        public AppViewHolder(View itemView)
        {
            super(itemView);

            image = itemView.findViewById(R.id.iv_app_img);
            title = itemView.findViewById(R.id.tv_app_title);
            description = itemView.findViewById(R.id.tv_app_desc);

            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The position is read when the click happens, not at bind time, so it
                    // reflects inserts and removals made since then.
                    int position = getAdapterPosition();
                    AppInfo app = apps.get(position);
                    listener.onAppClick(position, app);
                }
            });
        }
    }
}
