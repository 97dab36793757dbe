/*
 * Presents a download confirmation screen for either a single VideoModel or a list of VideoInfo
 * passed in the launching Intent, showing the file name and the save folder read from default
 * preferences. Pressing start goes through the disclaimer check, then to a format list dialog for
 * a list or straight to the interstitial ad step for a single video. After the ad closes, or when
 * no ad is loaded, the video is inserted into the download repository, read back by its new id and
 * handed to DownloadServiceNew, and the activity finishes with RESULT_OK. The editor created in
 * incrementLaunchCount during onCreate is the one the disclaimer dialog later writes through.
 */
package com.selrelio.justvideodownload.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.selrelio.justvideodownload.AppController;
import com.selrelio.justvideodownload.AppUtils;
import com.selrelio.justvideodownload.R;
import com.selrelio.justvideodownload.VideoInfo;
import com.selrelio.justvideodownload.YtFragmentedVideo;
import com.selrelio.justvideodownload.binding.MainDownloadBinding;
import com.selrelio.justvideodownload.dialog.VideoListDialog;
import com.selrelio.justvideodownload.listener.SelectionListener;
import com.selrelio.justvideodownload.repository.DownloadRepository;
import com.selrelio.justvideodownload.utils.DownloadServiceNew;
import com.selrelio.justvideodownload.utils.LanguageManager;
import com.selrelio.justvideodownload.utils.LiveDataUtils;
import com.selrelio.justvideodownload.utils.LocaleContextHelper;
import com.selrelio.justvideodownload.utils.videoDownload.VideoModel;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 下载确认界面：显示文件名和保存目录，确认免责声明并展示插页广告后开始下载。
 */
public class VideoDownloaderBrowserNewActivity extends AppCompatActivity {

    private MainDownloadBinding binding;
    private SharedPreferences prefs;
    /**
     * Assigned in incrementLaunchCount, which onCreate runs before the start button gets its
     * listener, so it is set by the time the disclaimer dialog can use it.
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * Save folder path shown to the user; falls back to the default path when the "downloadFolder"
     * preference is absent.
     */
    private String downloadFolder;
    /**
     * onCreate fills at most one of these two from the Intent; startDownloadFlow checks the list
     * first.
     */
    private VideoModel selectedVideo;
    private ArrayList<VideoInfo> videoList = new ArrayList<>();
    private InterstitialAd interstitialAd;

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the saved language's Locale before the activity exists, so
        // every resource looked up afterwards, including the layout inflated in onCreate, uses
        // that language.
        super.attachBaseContext(LocaleContextHelper.wrap(base,
                new Locale(LanguageManager.getSavedLanguage(base))));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = MainDownloadBinding.inflate(getLayoutInflater());
        new LanguageManager(this);
        setContentView(binding.getRoot());

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.getString("downloadFolderName", null);
        downloadFolder = prefs.getString("downloadFolder", "/storage/emulated/0/Download/Qdownloader");

        // Loading starts here so the ad has time to become ready before the user taps start;
        // showAdThenDownload checks isLoaded() only at that point.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.adMob_interstitial_id));
        loadAd();

        binding.adView.loadAd(new AdRequest.Builder().build());

        // The single-video extra takes precedence and the list extra is read only when it is
        // absent; with neither, selectedVideo stays null and the list stays empty, so
        // startDownloadFlow does nothing.
        if (getIntent().hasExtra("videoModel")) {
            selectedVideo = (VideoModel) getIntent().getSerializableExtra("videoModel");
            binding.fileNameText.setText(selectedVideo.getName() + "." + selectedVideo.getType());
        } else if (getIntent().hasExtra("videoModelList")) {
            videoList = (ArrayList<VideoInfo>) getIntent().getSerializableExtra("videoModelList");
            // An empty list leaves the file name text unchanged.
            if (!videoList.isEmpty()) {
                VideoInfo first = videoList.get(0);
                binding.fileNameText.setText(first.getSize() + "." + first.getUrl());
            }
        }

        incrementLaunchCount();
        // Keeps the soft keyboard hidden when the screen opens, even though the file name field is
        // enabled.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        binding.saveFolderText.setText(downloadFolder);
        binding.startButton.setEnabled(true);
        binding.fileNameText.setEnabled(true);

        binding.startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkDisclaimerThenDownload();
            }
        });
    }

    protected void checkDisclaimerThenDownload() {
        // Defaults to true, so the dialog appears until the user accepts with the remind box
        // checked; after that the flag is stored as false and later taps go straight to
        // startDownloadFlow.
        if (prefs.getBoolean("disclaimerDownload", true)) {
            showDisclaimerDialog(this, prefsEditor);
        } else {
            startDownloadFlow();
        }
    }

    private void showDisclaimerDialog(Context context, SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_disclaimer);
        // Not cancelable, so the dialog closes only through one of its two buttons.
        dialog.setCancelable(false);
        final CheckBox checkBoxRemind = dialog.findViewById(R.id.checkRemind);
        Button button02 = dialog.findViewById(R.id.Button02);
        Button button01 = dialog.findViewById(R.id.Button01);
        button01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is written only on acceptance with the box checked; commit writes
                // synchronously before the download flow starts.
                if (checkBoxRemind.isChecked()) {
                    editor.putBoolean("disclaimerDownload", false);
                    editor.commit();
                }
                startDownloadFlow();
                dialog.dismiss();
            }
        });
        button02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining just closes the dialog; nothing is stored and no download starts.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void incrementLaunchCount() {
        prefsEditor = prefs.edit();
        // The general disclaimer is shown on each launch while "disclaimerFull" is true, its
        // default, using the same editor kept in prefsEditor.
        if (prefs.getBoolean("disclaimerFull", true)) {
            AppUtils.showDisclaimerDialog(this, prefsEditor);
        }
        // A missing counter reads as 0, so the first launch stores 1, the next 2, and so on.
        int launchCount = prefs.getInt("numApertureDownloaderBrowser", 0) + 1;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("numApertureDownloaderBrowser", launchCount);
        editor.commit();
    }

    private void loadAd() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * The download is reached through onAdClosed of a loaded ad, or directly when isLoaded() is
     * false. The listener is set only for an ad that is shown, so a load that fails after the
     * direct start does not store and start the same video again.
     */
    private void showAdThenDownload(final VideoModel video) {
        if (interstitialAd.isLoaded()) {
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    saveAndDownload(video);
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                }
            });
            interstitialAd.show();
        } else {
            saveAndDownload(video);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shows the up arrow; tapping it arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled by returning true, but only the home item finishes the
        // activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    private void showVideoListDialog(String filename) {
        final VideoListDialog videoListDialog = new VideoListDialog(new SelectionListener() {
            @Override
            public void onFormatSelected(String type, VideoInfo video) {
                // Builds the model for the ad and save steps from the chosen entry, with website
                // and details set to empty strings and chunked taken from isEnabled().
                VideoModel videoModel = new VideoModel();
                videoModel.setSize(video.getTitle());
                videoModel.setType(video.getUrl());
                videoModel.setLink(video.getQuality());
                videoModel.setName(video.getSize());
                videoModel.setPage(video.getQuality());
                videoModel.setWebsite("");
                videoModel.setDetails("");
                videoModel.setChunked(video.isEnabled());
                showAdThenDownload(videoModel);
            }

            @Override
            public void onVideoSelected(String type, YtFragmentedVideo video) {
            }
        });
        if (videoListDialog.isVisible()) {
            videoListDialog.dismiss();
        } else {
            // The dialog receives the title and the whole list through its arguments bundle.
            Bundle bundle = new Bundle();
            bundle.putString("title", filename);
            bundle.putSerializable("videoList", videoList);
            videoListDialog.setArguments(bundle);
            videoListDialog.show(getSupportFragmentManager(), videoListDialog.getTag());
        }
    }

    private void startDownloadFlow() {
        // A non-empty list opens the selection dialog titled with the first entry's getSize();
        // otherwise a single video goes straight to the ad step.
        if (!videoList.isEmpty()) {
            showVideoListDialog(videoList.get(0).getSize());
        } else if (selectedVideo != null) {
            showAdThenDownload(selectedVideo);
        }
    }

    private void saveAndDownload(VideoModel videoModel) {
        DownloadRepository repository = new DownloadRepository(AppController.getInstance());

        // The insert yields the new row id, and only when it arrives is the row read back by that
        // id, so the service receives the stored model rather than the unsaved object.
        LiveDataUtils.observeOnce(repository.insertVideo(videoModel), new Observer<Long>() {
            @Override
            public void onChanged(Long videoId) {
                // The long id is narrowed with intValue() to match the int that getVideoById
                // takes.
                LiveDataUtils.observeOnce(repository.getVideoById(videoId.intValue()), new Observer<VideoModel>() {
                    @Override
                    public void onChanged(VideoModel model) {
                        Intent serviceIntent = new Intent(VideoDownloaderBrowserNewActivity.this,
                                DownloadServiceNew.class);
                        serviceIntent.putExtra("action", "add");
                        serviceIntent.putExtra("videoData", model);
                        startService(serviceIntent);

                        Toast.makeText(VideoDownloaderBrowserNewActivity.this,
                                getResources().getText(R.string.download_started), Toast.LENGTH_SHORT).show();

                        // RESULT_OK with an empty Intent tells the caller a download was started;
                        // the screen then closes.
                        Intent resultIntent = new Intent();
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    }
                });
            }
        });
    }
}
