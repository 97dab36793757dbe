/*
 * Shows the downloads held by DownloadRepository in a RecyclerView and turns row actions into
 * service commands. The downloads list backs the adapter and is replaced wholesale each time the
 * repository's LiveData emits. Pause, resume and delete go to DownloadServiceNew as an Intent
 * carrying an action string plus the VideoModel under videoData. loadDownloads runs once at start
 * and again when playback finds a file missing, and it removes records whose file no longer
 * exists.
 */
package com.selrelio.justvideodownload.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.selrelio.justvideodownload.AppController;
import com.selrelio.justvideodownload.AppUtils;
import com.selrelio.justvideodownload.DownloadingAdapter;
import com.selrelio.justvideodownload.R;
import com.selrelio.justvideodownload.repository.DownloadRepository;
import com.selrelio.justvideodownload.utils.DownloadServiceNew;
import com.selrelio.justvideodownload.utils.LanguageManager;
import com.selrelio.justvideodownload.utils.LiveDataUtils;
import com.selrelio.justvideodownload.utils.LocaleContextHelper;
import com.selrelio.justvideodownload.utils.videoDownload.DownloaderService;
import com.selrelio.justvideodownload.utils.videoDownload.VideoModel;
import com.selrelio.justvideodownload.videoDetail.VideoDetailActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DownloadingActivity extends AppCompatActivity {

    ArrayList<VideoModel> downloadingFiles = new ArrayList<>();
    private DownloadRepository downloadRepo;
    private RecyclerView recyclerView;
    /**
     * Backing list given to the adapter; the LiveData observer in onCreate is the only code that
     * writes to it.
     */
    private ArrayList<VideoModel> downloads = new ArrayList<>();

    /**
     * observeOnce handles a single emission. For each record whose file is gone, the delete goes
     * through DownloadServiceNew while DownloaderService is running; otherwise the row is deleted
     * by task id directly.
     */
    private void loadDownloads() {
        LiveDataUtils.observeOnce(downloadRepo.getAllDownloads(), items -> {
            for (VideoModel i : items) {
                if (!new File(i.getFilePath()).exists()) {
                    if (AppUtils.isServiceRunning(DownloadingActivity.this, DownloaderService.class)) {
                        Intent deleteIntent = new Intent(DownloadingActivity.this, DownloadServiceNew.class);
                        deleteIntent.putExtra("action", "delete");
                        deleteIntent.putExtra("videoData", i);
                        startService(deleteIntent);
                    } else
                        downloadRepo.deleteByTaskId(i.getTaskId());
                }
            }
        });
    }

    /**
     * Status 4 sends resume and any other status sends pause, so the adapter's onResume and
     * onPause callbacks both end up here and act as one toggle.
     */
    private void toggleDownload(VideoModel videoData) {
        Intent pauseIntent = new Intent(DownloadingActivity.this, DownloadServiceNew.class);
        if (videoData.getVideoStatus() == 4)
            pauseIntent.putExtra("action", "resume");
        else
            pauseIntent.putExtra("action", "pause");
        pauseIntent.putExtra("videoData", videoData);
        startService(pauseIntent);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // this is just a wrapper as you won't modify directly your application context
        super.attachBaseContext(LocaleContextHelper.wrap(newBase, new Locale(LanguageManager.getSavedLanguage(newBase))));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageManager lang = new LanguageManager(this);
        setContentView(R.layout.activity_downloading);
        // The repository is built on the application instance, not on this activity.
        downloadRepo = new DownloadRepository(AppController.getInstance());
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        recyclerView = findViewById(R.id.rv_downloading);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(llm);
        final DownloadingAdapter adapter = new DownloadingAdapter(this, downloads, new DownloadingAdapter.DownloadActionListener() {
            @Override
            public void onResume(int pos, VideoModel data) {
                toggleDownload(data);
            }

            @Override
            public void onDelete(int pos, VideoModel data) {
                Intent deleteIntent = new Intent(DownloadingActivity.this, DownloadServiceNew.class);
                deleteIntent.putExtra("action", "delete");
                deleteIntent.putExtra("videoData", data);
                startService(deleteIntent);
            }

            @Override
            public void onPlay(int pos, VideoModel data) {
                // The player receives the paths of all status-2 downloads, starting at the clicked
                // row's file.
                ArrayList<String> paths = new ArrayList<>();
                for (VideoModel i : downloads) {
                    if (i.getVideoStatus() == 2)
                        paths.add(i.getFilePath());
                }
                // indexOf gives the first matching path; a clicked row not at status 2 yields -1
                // and nothing happens. Example: statuses [2, 1, 2] with the third row clicked give
                // paths of rows one and three, and start 1.
                int start = paths.indexOf(data.getFilePath());
                if (start >= 0) {
                    if (new File(paths.get(start)).exists()) {
                        Intent playIntent = new Intent(DownloadingActivity.this, VideoDetailActivity.class);
                        playIntent.putExtra("fileData", paths);
                        playIntent.putExtra("position", start);
                        startActivity(playIntent);
                    } else {
                        Toast.makeText(DownloadingActivity.this, getResources().getString(R.string.file_not_available), Toast.LENGTH_SHORT).show();
                        // Reloading removes the record whose file has vanished, and the observer
                        // then refreshes the list.
                        loadDownloads();
                    }
                }
            }

            @Override
            public void onPause(int pos, VideoModel data) {
                toggleDownload(data);
            }
        });
        recyclerView.setAdapter(adapter);
        // The observer is tied to this activity's lifecycle, so it receives updates only while the
        // activity is active and is removed when it is destroyed.
        downloadRepo.getAllDownloads().observe(this, new Observer<List<VideoModel>>() {
            @Override
            public void onChanged(List<VideoModel> items) {
                downloads.clear();
                downloads.addAll(items);
                adapter.notifyDataSetChanged();
            }
        });
        // One-off cleanup pass at start; the observer above drives later list updates.
        loadDownloads();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The up arrow is enabled when the options menu is created, so it appears together with
        // the menu.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item finishes the activity, and every item reports itself as handled by
        // returning true.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }
}
