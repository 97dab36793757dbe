/*
 * Shows every entry of the download folder in a two-column grid, newest first, with open, share
 * and delete actions. loadData rebuilds the parallel videos and videoPaths lists and refreshes the
 * adapter, so setupRecyclerView must create that adapter first. Pulling to refresh rebuilds the
 * layout manager and adapter and then rescans. An "updateList" broadcast also triggers a rescan
 * while the fragment is resumed. Scroll state goes into a static bundle on pause and is restored
 * on resume.
 */
package com.selrelio.justvideodownload;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selrelio.justvideodownload.helper.ContextHelper;
import com.selrelio.justvideodownload.videoDetail.VideoDetailActivity;

import confirm.dialog.ConfirmDialog;
import confirm.dialog.OnNegativeClickListener;
import confirm.dialog.OnPositiveClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class VideoListFragment extends Fragment {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView.LayoutManager layoutManager;
    private Context context;
    private VideoCardAdapter adapter;
    private File files[];
    /**
     * Shared with the adapter, so loadData clears and refills this list in place.
     */
    private ArrayList<MediaItem> videos = new ArrayList<>();
    /**
     * Same order as videos. The detail screen gets the whole list and indexes it by the tapped
     * position.
     */
    private ArrayList<String> videoPaths = new ArrayList<>();
    /**
     * Registered through the Context in onResume and removed in onPause.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            loadData();
        }
    };

    /**
     * Static, so the grid's scroll state outlives this fragment instance.
     */
    private static Bundle savedRecyclerState;

    /**
     * There is no isFile check here, so subdirectories also become grid items. Caption numbers run
     * from 1 to files.length with no gaps.
     */
    private ArrayList<MediaItem> loadData() {
        File downloadFolder = new File(AppUtils.getDownloadFolder(context));
        // null when the folder is missing or is not a directory. It then counts as empty, so the
        // grid is emptied.
        files = downloadFolder.listFiles();
        if (files == null) {
            files = new File[0];
        }

        try {
            // Newest first. The object sort is stable, so entries with equal times keep their
            // listing order.
            Arrays.sort(files, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {

                    if (((File) o1).lastModified() > ((File) o2).lastModified()) {
                        return -1;
                    } else if (((File) o1).lastModified() < ((File) o2).lastModified()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });

            videos.clear();
            videoPaths.clear();
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                MediaItem item = new MediaItem();
                item.setCaption("Saved Stories: " + (i + 1));
                item.setSubtitle(file.getName());
                item.setUri(Uri.fromFile(file));
                item.setTitle(file.getAbsolutePath());
                videos.add(item);
                videoPaths.add(file.getAbsolutePath());
            }

            // Any exception during the rebuild is printed, and the partly rebuilt list is
            // returned.
            adapter.refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return videos;
    }

    private void setupSwipeRefresh() {
        // Rebuilds the whole grid on each pull, then keeps the spinner for a fixed 2000 ms before
        // hiding it and showing a toast, however quickly the rescan finished.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                setupRecyclerView();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                        Toast.makeText(context, context.getResources().getString(R.string.refreshed), Toast.LENGTH_SHORT).show();
                    }
                }, 2000);
            }
        });
    }

    private void setupRecyclerView() {
        recyclerView.setHasFixedSize(true);

        // Two columns, with index 0 (the newest entry) at the top left.
        layoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new VideoCardAdapter(getActivity(), videos, new VideoCardAdapter.CardClickListener() {
            @Override
            public void onItemClick(int position, MediaItem obj) {
                Intent intent = new Intent(context, VideoDetailActivity.class);
                intent.putExtra("fileData", videoPaths);
                intent.putExtra("position", position);
                startActivity(intent);
            }

            @Override
            public void onShare(int position, MediaItem obj) {
                // Converts the file URI into a FileProvider content URI whose authority is the
                // package name plus ".provider", so receiving apps can read it with the granted
                // permission.
                final Uri fileUri = Uri.parse(obj.getUri().toString());
                File newFile = new File(fileUri.getPath());
                final Uri contentUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", newFile);

                // Only .jpg and .mp4 names are shared. Other extensions are ignored.
                if (obj.getUri().toString().endsWith(".jpg")) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        context.startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_image_using)));
                    } catch (ActivityNotFoundException e) {
                        Toast toast = Toast.makeText(context,  getResources().getText(R.string.no_application_found_to_open_this_file), Toast.LENGTH_LONG);
                        toast.show();
                    }

                } else if (obj.getUri().toString().endsWith(".mp4")) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("video/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        context.startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_video_using)));
                    } catch (ActivityNotFoundException e) {
                        Toast toast = Toast.makeText(context, getResources().getString(R.string.no_application_found_to_open_this_file), Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }

            @Override
            public void onDelete(int position, MediaItem obj) {
                // The title carries the absolute path set in loadData.
                String mPath = obj.getTitle();
                File fileToDelete = new File(mPath);
                ConfirmDialog deleteDialog = new ConfirmDialog(context);
                deleteDialog.setTitle(context.getResources().getString(R.string.delete));
                deleteDialog.setMessage(context.getResources().getString(R.string.are_you_sure_you_want_to_delete_this_file));
                deleteDialog.setNegativeTextColor(R.color.colorNegative);
                deleteDialog.setNegativeText(context.getResources().getString(R.string.cancel));
                deleteDialog.setOnNegativeClickListener(new OnNegativeClickListener() {
                    @Override
                    public void onClick(View view, Dialog dialog) {
                        dialog.dismiss();
                    }
                });
                deleteDialog.setPositiveText(context.getResources().getString(R.string.delete2));
                deleteDialog.setPositiveTextColor(R.color.colorPositive);
                deleteDialog.setOnPositiveClickListener(new OnPositiveClickListener() {
                    @Override
                    public void onClick(View view, Dialog dialog) {
                        dialog.dismiss();
                        // The grid is rescanned whether or not the delete succeeded.
                        if(fileToDelete.exists())
                            fileToDelete.delete();
                        loadData();
                    }
                });
                deleteDialog.build();
                deleteDialog.show();
            }
        });
        recyclerView.setAdapter(adapter);
        // Refreshes with the current list; loadData then rescans the folder and refreshes again.
        adapter.refresh();
        loadData();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the receiver, the list callbacks and the refresh toast.
        this.context = context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_video_list, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        swipeRefreshLayout = view.findViewById(R.id.swipeRecyclerView);
        Context mContext = AppController.getAppContext();
        new ContextHelper(mContext);
        // Swipe handling is wired before the adapter exists. It only runs on a later pull, and by
        // then setupRecyclerView has already run.
        setupSwipeRefresh();
        setupRecyclerView();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with registerReceiver in onResume, so no rescan runs while the fragment is paused.
        context.unregisterReceiver(updateReceiver);
        savedRecyclerState = new Bundle();
        if (recyclerView != null) {
            if (recyclerView.getLayoutManager() != null) {
                savedRecyclerState.putParcelable("recycler_state", recyclerView.getLayoutManager().onSaveInstanceState());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // No rescan happens on resume. The list changes only on a broadcast, a pull or a delete.
        context.registerReceiver(updateReceiver, new IntentFilter("updateList"));
        if (savedRecyclerState != null) {
            Parcelable listState = savedRecyclerState.getParcelable("recycler_state");
            // Restores the scroll state saved by the last pause of any instance, since the bundle
            // is static.
            recyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }
    }
}
