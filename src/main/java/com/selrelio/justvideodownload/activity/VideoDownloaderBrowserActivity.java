/*
 * Takes a shared or passed video link, resolves it into downloadable stream URLs, and queues the
 * chosen file with the download library, with an interstitial ad first when one is loaded.
 * onCreate reads the link from the intent data, the text extra or the videoUrl extra, and sets a
 * source flag from the videoType extra. It then uses the preferences to work out the target folder
 * and a file name. YouTube links start the flow at once; other links wait for the start button.
 * Each start passes a file-exists check and, unless the file-exists dialog's yes starts it, the
 * optional disclaimer before startDownload. startDownload branches by source: YouTube and Vimeo
 * extraction fill a list shown in a chooser dialog, Facebook extraction yields one URL, and any
 * other link is downloaded as is, each through showAdThenDownload and startDownloadRequest, whose
 * callbacks finish the activity with RESULT_OK or RESULT_CANCELED.
 */
package com.selrelio.justvideodownload.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.selrelio.justvideodownload.AppUtils;
import com.selrelio.justvideodownload.R;
import com.selrelio.justvideodownload.YtFragmentedVideo;
import com.selrelio.justvideodownload.VideoInfo;
import com.selrelio.justvideodownload.dialog.VideoListDialog;
import com.selrelio.justvideodownload.listener.SelectionListener;
import com.selrelio.justvideodownload.utils.LanguageManager;
import com.selrelio.justvideodownload.utils.LocaleContextHelper;
import com.selrelio.justvideodownload.utils.vimeo.ParseCallback;

import media.download.core.DownloadError;
import media.download.core.DownloadPriority;
import media.download.core.DownloadRequest;
import media.download.core.Downloader;
import media.download.core.NetworkType;
import media.download.util.Callback;
import media.facebook.extractor.FacebookVideo;
import media.facebook.extractor.FacebookVideoExtractor;

import youtube.extractor.core.StreamFile;
import youtube.extractor.core.VideoMetadata;
import youtube.extractor.core.YoutubeStreamExtractor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class VideoDownloaderBrowserActivity extends AppCompatActivity {
    private LinearLayout layout;
    private Notification notification;
    /**
     * Set from the launching intent's data; when present it is used as the link ahead of the text
     * extra.
     */
    private Uri dataUri = null;
    /**
     * fileName starts empty and is rebuilt from the link's last path segment by refreshFolderInfo
     * and sanitizeFileName; downloadFolderPath comes from the downloadFolder preference.
     */
    private String downloadFolderPath, fileName = "", fileExtension;
    /**
     * Number of entries in the download folder, or 0 when it can't be listed; sanitizeFileName
     * uses it in the fallback name for over-long file names.
     */
    private int fileCount;
    private SharedPreferences preferences;
    /**
     * Created in updateLaunchCount and later handed to the download disclaimer, so
     * updateLaunchCount must run before showDisclaimerOrStart.
     */
    private SharedPreferences.Editor prefsEditor;
    private TextView folderText, fileNameText;
    private Button startButton;
    /**
     * The link to download and to name the file by, taken from the data URI, then the text extra,
     * then videoUrl; set to null when blank.
     */
    private String sharedUrl;
    /**
     * At most one of the three flags is set, from the videoType extra; with none set,
     * startDownload downloads sharedUrl directly.
     */
    private boolean isYoutube = false;
    private boolean isFacebook = false;
    private boolean isVimeo = false;
    private String videoTitle = "";
    /**
     * Page or video link from the videoUrl extra; the YouTube, Facebook and Vimeo paths extract
     * from this, not from sharedUrl.
     */
    private String videoUrl;
    private InterstitialAd interstitialAd;
    /**
     * YouTube choices built by addVideoOption, sorted by height and passed to the chooser dialog
     * in a Bundle.
     */
    private ArrayList<YtFragmentedVideo> fileList = new ArrayList<>();
    /**
     * Vimeo results copied from the parser callback and passed serialized to the chooser dialog.
     */
    private ArrayList<VideoInfo> videoList = new ArrayList<>();

    /**
     * Called only from onCreate; whether this ad has finished loading decides in
     * showAdThenDownload if an ad comes before a download.
     */
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    @SuppressLint("StaticFieldLeak")
    private void extractYoutube(String youtubeLink) {
        /* Showing process dialog */
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.process_with_url));
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The spinner can't be cancelled, so it stays up until the extractor calls back.
        progressDialog.show();

        new YoutubeStreamExtractor(this) {

            @Override
            public void onExtractionComplete(SparseArray<StreamFile> files, VideoMetadata metadata) {
                // Dismissed before the null check so the spinner goes away on an empty result as
                // well as a normal one.
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                if (files == null) {
                    //Something went wrong we got no urls. Always check this.
                    return;
                }

                // Cleared before refilling so entries from an earlier extraction in this screen
                // are not kept.
                fileList.clear();

                /* get all format */
                for (int i = 0; i < files.size(); i++) {
                    int format = files.keyAt(i);
                    StreamFile file = files.get(format);
                    /* keep formats without a height and those of at least 360p */
                    if (file.getFormat().getHeight() == -1 || file.getFormat().getHeight() >= 360) {
                        // Heights 144 and 240 are skipped here, while 360, 720 and -1 (no height)
                        // go on; all streams are passed so a video-only entry can look up format
                        // 140.
                        addVideoOption(metadata, file, files);
                    }
                }

                // Ascending by stored height, so entries with -1 come first: heights 720, -1, 360
                // end up as -1, 360, 720.
                Collections.sort(fileList, new Comparator<YtFragmentedVideo>() {
                    @Override
                    public int compare(YtFragmentedVideo lhs, YtFragmentedVideo rhs) {
                        return lhs.itag - rhs.itag;
                    }
                });

                /* show the youtube files list. */
                showFileChooser(metadata.getTitle());
            }
        }.extract(youtubeLink, true, false);
    }


    /**
     * Shows the Vimeo results in the list dialog; a picked format is handed to showAdThenDownload,
     * while picks of YouTube entries are ignored here.
     */
    private void showVideoChooser(final String title) {
        VideoListDialog videoListDialog = new VideoListDialog(new SelectionListener() {
            @Override
            public void onFormatSelected(String filePath, VideoInfo videoInfo) {
                showAdThenDownload(videoInfo.getQuality(), title, videoInfo.getSize() + "." + videoInfo.getUrl(), false);
            }

            @Override
            public void onVideoSelected(String filePath, YtFragmentedVideo ytFile) {

            }
        });

        // A dialog built just above has not been added to a fragment manager, so isVisible is
        // false and the show branch runs.
        if (videoListDialog.isVisible()) {
            videoListDialog.dismiss();
        } else {
            //show dialog
            Bundle bnd = new Bundle();
            bnd.putString("title", title);
            // The dialog reads this list under the videoList key; the YouTube chooser passes
            // fileList under its own key instead.
            bnd.putSerializable("videoList", videoList);
            videoListDialog.setArguments(bnd);
            videoListDialog.show(getSupportFragmentManager(), videoListDialog.getTag());
        }
    }

    /**
     * Lists the YouTube choices and queues each stream of the picked entry under a name made from
     * the video title.
     */
    private void showFileChooser(final String title) {
        VideoListDialog fileListDialog = new VideoListDialog(new SelectionListener() {
            @Override
            public void onFormatSelected(String filePath, VideoInfo videoInfo) {

            }

            @Override
            public void onVideoSelected(String filePath, YtFragmentedVideo ytFile) {
                Toast.makeText(VideoDownloaderBrowserActivity.this, getResources().getString(R.string.please_wait_here_until_complete_download), Toast.LENGTH_LONG).show();

                // Titles over 55 characters are cut to their first 55 before cleaning. A title "My
                // Clip: Part 1" at height 720 becomes "My Clip Part 1-720p" plus the stream's
                // extension; an entry with height -1 gets no suffix.
                String fileNameYotube = title.length() > 55 ? title.substring(0, 55) : title;
                /*remove special character from already sanitized youtube title*/
                fileNameYotube = fileNameYotube.replaceAll("\\\\|>|<|\"|\\||\\*|\\?|%|:|#|/", "");
                /*final complete name*/
                String resultFileName = fileNameYotube + (ytFile.itag != -1 ? "-" + ytFile.itag + "p" : "");
                /* start downloading selected format */
                if (ytFile.audioStream != null)
                    showAdThenDownload(ytFile.audioStream.getUrl(), title, resultFileName + "." + ytFile.audioStream.getFormat().getExtension(), false);
                // The video stream is queued after the audio stream, under the same base name with
                // its own extension, so an entry with both streams set makes two download
                // requests.
                if (ytFile.videoStream != null)
                    showAdThenDownload(ytFile.videoStream.getUrl(), title, resultFileName + "." + ytFile.videoStream.getFormat().getExtension(), false);

            }
        });

        if (fileListDialog.isVisible()) {
            fileListDialog.dismiss();
        } else {
            //show dialog
            Bundle bnd = new Bundle();
            bnd.putString("title", title);
            bnd.putSerializable("fileList", fileList);
            fileListDialog.setArguments(bnd);
            fileListDialog.show(getSupportFragmentManager(), fileListDialog.getTag());
        }
    }

    /**
     * Dispatches on the source flags set in onCreate; reached from the disclaimer dialog,
     * showDisclaimerOrStart and the file-exists dialog.
     */
    private void startDownload() {
        if (isYoutube) {
            extractYoutube(videoUrl);
        } else if (isFacebook) {
            /*special case*/
            Log.e("TEST", "facebookurl::" + videoUrl);
            // The Facebook path later saves under the fileName built from the link.
            downloadFacebook();
        } else if (isVimeo) {
            /*special case*/
            /* Show process dialog */
            final ProgressDialog progressDialog = new ProgressDialog(VideoDownloaderBrowserActivity.this);
            progressDialog.setMessage(getString(R.string.process_with_url));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // This spinner is closed by whichever parser callback runs first, on completion or
            // when videos are found.
            progressDialog.show();

            /* Parsing video info*/
            ParseCallback vimeoExtractor = new ParseCallback() {
                @Override
                public void onComplete(boolean success) {
                    progressDialog.dismiss();
                }

                @Override
                public void onVideosFound(ArrayList<VideoInfo> videoList) {
                    progressDialog.dismiss();
                    // The callback parameter shadows the field, so the activity's list is named
                    // explicitly and replaced with the found videos.
                    VideoDownloaderBrowserActivity.this.videoList.clear();
                    VideoDownloaderBrowserActivity.this.videoList.addAll(videoList);
                    Log.e("TEST", "vidso:" + videoList.size());
                    // videoTitle comes from the videoTitle extra and stays empty when that extra
                    // is absent.
                    showVideoChooser(videoTitle);
                }

                @Override
                public void onStart() {

                }
            };

            // The same link is given as both arguments along with the title before the parser
            // runs.
            vimeoExtractor.init(videoUrl, videoUrl, videoTitle);
            // AsyncTask.execute runs the parser as a Runnable on the shared background executor,
            // so the main thread is not held while it parses.
            AsyncTask.execute(vimeoExtractor);

        } else {
            Log.e("TEST", "dataS::" + sharedUrl);
            // A null or empty link does nothing here, leaving the start button enabled.
            if (sharedUrl != null && !sharedUrl.isEmpty()) {
                // Disabled before starting so another tap can't queue the same file again.
                startButton.setEnabled(false);
                showAdThenDownload(sharedUrl, "", fileName, false);
            }
        }
    }

    /**
     * The itag field of every list entry holds the stream height, not a format number. A height
     * of -1 always gets a new entry. Any other height
     * is dropped when an entry of that height exists and either has no audioStream or has the same
     * frame rate. For example, a second 720p30 is skipped, but 720p60 next to 720p30 is kept.
     */
    private void addVideoOption(VideoMetadata metadata, StreamFile itagVideo, SparseArray<StreamFile> allVideos) {
        int height = itagVideo.getFormat().getHeight();
        /* a height of -1 is never treated as a duplicate */
        if (height != -1) {
            for (YtFragmentedVideo curFile : fileList) {/* skip it if the same height with the same frame rate is already listed */
                if (curFile.itag == height && (curFile.audioStream == null || curFile.audioStream.getFormat().getFps() == itagVideo.getFormat().getFps())) {
                    return;
                }
            }
        }
        /* we don't have it yet, add it to table */
        YtFragmentedVideo newVideo = new YtFragmentedVideo();
        // The height is what the sort in extractYoutube orders by and what showFileChooser puts
        // into the -720p style name suffix.
        newVideo.itag = height;
        newVideo.format = metadata;
        if (itagVideo.getFormat().isDashContainer()) {
            /* separate stream */
            if (height > 0) {
                /* video only: pair it with the audio stream of format 140 */
                newVideo.audioStream = itagVideo;
                // SparseArray.get returns null when the extraction gave no format 140.
                newVideo.videoStream = allVideos.get(140);
                // The label is the height plus a resource suffix picked by frame rate: 720 at 60
                // fps uses the p60 string, any other rate the p string.
                newVideo.url = height + ((itagVideo.getFormat().getFps() == 60) ? getResources().getString(R.string.p60) : getResources().getString(R.string.p));
            } else {
                /* audio only: display audio format and add it to list */
                newVideo.videoStream = itagVideo;
                // Audio entries are labelled with the audio string, the bitrate and the kbit/s
                // string.
                newVideo.url = getResources().getString(R.string.audio) + " " + itagVideo.getFormat().getAudioBitrate() + " " + getResources().getString(R.string.kbit_s);
            }
        } else {/* stream with audio and video */
            // Combined streams leave videoStream null, so showFileChooser makes one request for
            // them.
            newVideo.audioStream = itagVideo;
            newVideo.url = height + ((itagVideo.getFormat().getFps() == 60) ? getResources().getString(R.string.p60) : getResources().getString(R.string.p));
        }
        fileList.add(newVideo);
    }

    private void showDisclaimer(Context context, final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_disclaimer);
        dialog.setCancelable(false);
        final CheckBox checkRemind = (CheckBox) dialog
                .findViewById(R.id.checkRemind);
        Button buttonYes = (Button) dialog
                .findViewById(R.id.Button01);
        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkRemind.isChecked()) {
                    // Storing false makes showDisclaimerOrStart skip this dialog on later starts;
                    // commit writes synchronously.
                    editor.putBoolean("disclaimerDownload", false);
                    editor.commit();
                }
                // The download is started before the dialog closes.
                startDownload();
                dialog.dismiss();
            }
        });
        Button buttonCancel = (Button) dialog
                .findViewById(R.id.Button02);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes without starting; the start button stays available to try again.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void setupNotification() {
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);
        //Notification creation
        notification = new Notification(R.mipmap.ic_launcher,
                getString(R.string.notificationTitle), System.currentTimeMillis());
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        //custom layout instantiation
        notification.contentView = new RemoteViews(getPackageName(),
                R.layout.download_progress);
        notification.contentIntent = contentIntent;
        // update values
        notification.contentView.setImageViewResource(R.id.status_icon,
                R.mipmap.ic_launcher);
        notification.contentView.setTextViewText(R.id.status_text, "simulation in progress");
        //set progress bar to 10 of 100
        notification.contentView.setProgressBar(R.id.status_progress, 100, 10,
                false);
        String mNotifyService = "progress";
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(mNotifyService);
    }

    private void updateLaunchCount() {
        // Assigned here because showDisclaimerOrStart passes this editor on; onCreate calls this
        // method before any download path can run.
        prefsEditor = preferences.edit();
        // The general disclaimer is shown through AppUtils as long as disclaimerFull stays true,
        // which is its default.
        boolean showAlwaysDisclaimer = preferences.getBoolean("disclaimerFull", true);
        if (showAlwaysDisclaimer) {
            AppUtils.showDisclaimerDialog(this, prefsEditor);
        }

        // A missing key reads as 0, so the first opening stores 1.
        int numAperture = preferences.getInt("numApertureDownloaderBrowser",
                0) + 1; // increment
        // aperture
        // count
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("numApertureDownloaderBrowser", numAperture);
        editor.commit();
    }

    /**
     * The download starts once: after a loaded ad is closed, or at once when no ad is loaded yet.
     * The listener is set only for an ad that is shown, so a load that fails after an immediate
     * start starts nothing again, and a request made while no ad is ready, such as the second
     * stream of a format, leaves the shown ad's listener and its download in place.
     */
    private void showAdThenDownload(final String uri, final String description, final String filename, final boolean mayScanFile) {
        if (interstitialAd.isLoaded()) {
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    startDownloadRequest(uri, description, filename, mayScanFile);
                }

                // These overrides only call the base class and add no behaviour.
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
            startDownloadRequest(uri, description, filename, mayScanFile);
        }
    }

    /**
     * Queues the file at the folder preference plus filename, with high priority on any network
     * type; the returned 0 is ignored by its only caller.
     */
    private long startDownloadRequest(String downloadUrl, String description, String filename, boolean mayScanFile) {
        /* Start download */
        Uri uri = Uri.parse(downloadUrl);
        Toast.makeText(VideoDownloaderBrowserActivity.this,
                getResources().getText(R.string.download_started), Toast.LENGTH_SHORT).show();
        // Read on each request, so a folder changed in settings applies even if refreshFolderInfo
        // has not run since.
        String downloadFolder = preferences.getString("downloadFolder", "/storage/emulated/0/Download/Qdownloader");

        // With the default folder and the name clip.mp4 the target is
        // /storage/emulated/0/Download/Qdownloader/clip.mp4.
        DownloadRequest request = new DownloadRequest(downloadUrl, downloadFolder + "/" + filename);
        request.setPriority(DownloadPriority.HIGH);
        request.setNetworkType(NetworkType.ALL);
        Downloader.Impl.getDefaultInstance().enqueue(request,
                new Callback<DownloadRequest>() {
                    @Override
                    public void call(DownloadRequest downloadRequest) {
                        // Success closes the screen with RESULT_OK for the caller.
                        Toast.makeText(VideoDownloaderBrowserActivity.this,
                                getResources().getText(R.string.download_started), Toast.LENGTH_SHORT).show();
                        Intent sendIntent = new Intent();
                        setResult(RESULT_OK, sendIntent);
                        finish();
                    }
                },
                new Callback<DownloadError>() {
                    @Override
                    public void call(DownloadError error) {
                        // Failure closes the screen with RESULT_CANCELED so the caller can tell it
                        // apart.
                        Toast.makeText(VideoDownloaderBrowserActivity.this,
                                getResources().getText(R.string.failed_to_download), Toast.LENGTH_SHORT).show();
                        Intent sendIntent = new Intent();
                        setResult(RESULT_CANCELED, sendIntent);
                        finish();
                    }
                });

        return 0;
    }

    /**
     * Recomputes the folder, its entry count and the file name from the link; onCreate and
     * onResume both call it.
     */
    private void refreshFolderInfo() {
        downloadFolderPath = preferences.getString("downloadFolder",
                "/storage/emulated/0/Download/Qdownloader");

        Log.e("Folader", downloadFolderPath);
        fileCount = 0;
        try {
            // listFiles returns null for a path that is not a readable folder, and .length then
            // throws; each fallback tries another form of the path.
            fileCount = (new File(downloadFolderPath + "/")).listFiles().length;
        } catch (NullPointerException e) {
            try {
                fileCount = (new File(downloadFolderPath)).listFiles().length;
            } catch (NullPointerException e1) {
                try {
                    // Doubled slashes are collapsed, e.g. /storage//Download becomes
                    // /storage/Download, and this form is also kept as the folder shown.
                    downloadFolderPath = downloadFolderPath.replace("//", "/");
                    fileCount = (new File(downloadFolderPath + "/")).listFiles().length;
                } catch (NullPointerException e2) {
                    // Every form failed, so the folder counts as empty.
                    fileCount = 0;
                }
            }
        }

        Log.i("nFiles", fileCount + "");
        // An empty share leaves no link, so there is no name to take; its error dialog closes
        // the screen.
        if (sharedUrl == null)
            return;
        try {
            int indiceInizioNome = sharedUrl.lastIndexOf("/");
            fileName = sharedUrl.substring(indiceInizioNome, sharedUrl.length());
        } catch (StringIndexOutOfBoundsException e) {
            // no "/" in the link, so there is no file name
            showErrorDialog("Error!", getString(R.string.noVideoLink), true);
        }

        // Must be set before sanitizeFileName, which appends it and uses it in the fallback name.
        fileExtension = AppUtils.getFileExtension(sharedUrl);
        sanitizeFileName();
    }

    private void sanitizeFileName() {
        // contains, not endsWith: an extension found anywhere in the name counts as present.
        if (!fileName.contains(fileExtension)) {
            fileName = fileName + fileExtension;
            Log.i("notContainsExt", fileName);
        }
        // se il nome file è troppo lungo lo rinomino
        if (fileName.length() > 40) {
            Log.w("gestisciNomeFile", "nomeFile " + fileName);
            // With fileCount 3 and a 45-character name, the name becomes File_3 plus the
            // extension.
            fileName = "File_" + fileCount + fileExtension;
        }
        fileName = AppUtils.normalizeString(fileName);
        // Strips the slash kept from the link's last segment, along with any other slash.
        fileName = fileName.replace("/", "");
    }

    @SuppressLint("StaticFieldLeak")
    private void downloadFacebook() {
        final ProgressDialog progressDialog = new ProgressDialog(VideoDownloaderBrowserActivity.this);
        progressDialog.setMessage(getString(R.string.process_with_url));
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        // The extractor is only constructed here; its result arrives through the two overrides
        // below.
        new FacebookVideoExtractor(this, videoUrl, false) {

            @Override
            protected void onExtractionComplete(FacebookVideo video) {
                progressDialog.dismiss();
                // Saves under the name derived from the original link, not from the extracted URL.
                showAdThenDownload(video.getUrl(), "", fileName, false);
            }

            @Override
            protected void onExtractionFail(Exception e) {
                e.printStackTrace();
                progressDialog.dismiss();
                Toast.makeText(VideoDownloaderBrowserActivity.this, getResources().getString(R.string.failed_to_download), Toast.LENGTH_SHORT).show();
                // onBackPressed closes the screen with RESULT_CANCELED.
                onBackPressed();
            }
        };
    }

    protected void showDisclaimerOrStart() {
        // disclaimerDownload defaults to true, so the dialog shows until its remind box is ticked
        // once.
        boolean showDisclaimerAlways = preferences.getBoolean("disclaimerDownload", true);
        if (showDisclaimerAlways) {
            showDisclaimer(this, prefsEditor);
        } else {
            startDownload();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        String lang = LanguageManager.getSavedLanguage(base);
        super.attachBaseContext(LocaleContextHelper.wrap(base, new Locale(lang)));
    }

    @Override
    public void onBackPressed() {
        // The result is set before finishing so the caller always gets one, even on back.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageManager languageManager = new LanguageManager(this);
        setContentView(R.layout.main_download);
        // Created before any download path so showAdThenDownload can check it; the banner below
        // loads separately.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.adMob_interstitial_id));
        loadAd();//load ad

        AdView mAdView = (AdView) findViewById(R.id.adViewDownload);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        Intent i = getIntent();

        /* get video link */
        if (i.hasExtra("videoType")) {
            String videoType = i.getStringExtra("videoType");
            videoUrl = i.getStringExtra("videoUrl");

            // A twitter or unknown type sets no flag, so the link goes to the direct download
            // branch.
            if (videoType.equals("youtube")) {
                isYoutube = true;
            } else if (videoType.equals("facebook")) {
                isFacebook = true;
            } else if (videoType.equals("vimeo")) {
                isVimeo = true;
            } else if (videoType.equals("twitter")) {
            }
        }
        if (i.hasExtra("videoTitle"))
            videoTitle = i.getStringExtra("videoTitle");

        Log.e("isyoutube::", "" + isYoutube);
        Log.e("isfacebook::", "" + isFacebook);

        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        dataUri = i.getData();
        folderText = (TextView) findViewById(R.id.textSaveFolder);
        fileNameText = (TextView) findViewById(R.id.editFileName);
        startButton = (Button) findViewById(R.id.startBtn);

        // The data URI wins; otherwise the text extra of a share is used.
        if (dataUri != null) {
            sharedUrl = dataUri.toString();
        } else {
            try {
                sharedUrl = i.getStringExtra("android.intent.extra.TEXT");
            } catch (NullPointerException e) {
                Log.w("Error", "nullPointerException");
                showErrorDialog("Error!", getString(R.string.noVideoLink), true);
                sharedUrl = null;
            }
        }
        // A link given only as the videoUrl extra is the link to download and to name the file by.
        if (sharedUrl == null)
            sharedUrl = videoUrl;

        try {
            // A null link throws here and the catch ends the process; a blank or single-space link
            // shows the error dialog, which closes the screen.
            if (sharedUrl.equals("") || sharedUrl.equals(" ")) {
                showErrorDialog("Error!", getString(R.string.noVideoLink), true);
                sharedUrl = null;
            }
        } catch (NullPointerException e) {
            System.exit(0);
            onBackPressed();
            // CHIUDO TUTTO
            android.os.Process.killProcess(android.os.Process.myPid());

        }

        // Loaded before updateLaunchCount, refreshFolderInfo and the YouTube start below, which
        // all read the preferences.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.getString("downloadFolderName", null);
        updateLaunchCount();
        getWindow()
                .setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        /* Notification Management */
        setupNotification();
        // Fills downloadFolderPath and fileName for the views set next.
        refreshFolderInfo();

        folderText.setText(downloadFolderPath);
        startButton.setEnabled(true);
        // YouTube names are built from the title after extraction, so a placeholder text is shown
        // instead.
        if (!isYoutube) {
            fileNameText.setText(fileName);
        } else {
            fileNameText.setText(getResources().getString(R.string.start_download_to_show_file_name));
        }
        fileNameText.setEnabled(true);

        // YouTube starts without a button press; the placeholder text differs from fileName, so
        // the sanitized placeholder is the name checked for existence.
        if (isYoutube) {
            if (!fileName.equals(fileNameText.getText().toString())) {
                fileName = fileNameText.getText().toString();
                sanitizeFileName();
            }
            File checkFile = new File(downloadFolderPath + "/" + fileName);
            Log.i("CheckFile", downloadFolderPath + "/" + fileName);
            if (checkFile.exists()) {
                showFileExistsDialog();
            } else {
                showDisclaimerOrStart();
            }
        }

        // An edited field replaces fileName and is sanitized before the existence check; an
        // existing file asks before overwriting, otherwise the disclaimer or download follows.
        startButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                if (!fileName.equals(fileNameText.getText().toString())) {
                    fileName = fileNameText.getText().toString();
                    sanitizeFileName();
                }
                File checkFile = new File(downloadFolderPath + "/" + fileName);
                Log.i("CheckFile", downloadFolderPath + "/" + fileName);
                if (checkFile.exists()) {
                    showFileExistsDialog();
                } else {
                    showDisclaimerOrStart();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is handled; a grant needs no action and a denial only shows a toast.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Toast.makeText(VideoDownloaderBrowserActivity.this,
                            getResources().getString(R.string.permission_denied_to_read_your_external_storage), Toast.LENGTH_SHORT).show();
                }
                return;

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate too, so folder info is computed twice on first opening and later
        // resumes pick up a changed folder; fileName is reset from the link, but a typed name
        // still wins because the start button compares the field with fileName.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        refreshFolderInfo();

    }

    /**
     * Not cancelable, so the close button is the only way out; with fatal set it also ends the
     * screen through onBackPressed.
     */
    protected void showErrorDialog(String title, String message, final boolean fatal) {
        new AlertDialog.Builder(this).setMessage(message).setTitle(title)
                .setCancelable(false)
                .setNeutralButton(getString(R.string.alertClose),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (fatal)
                                    VideoDownloaderBrowserActivity.this.onBackPressed();
                            }
                        }).show();
    }

    protected void showFileExistsDialog() {

        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        alertDialog.setTitle(getString(R.string.exist));
        alertDialog.setMessage(getString(R.string.sure));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes goes straight to startDownload, skipping the disclaimer check, and
                        // disables the start button against a second start.
                        startButton.setEnabled(false);
                        alertDialog.cancel();
                        startDownload();
                    }
                });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // No only closes the dialog and leaves the start button enabled.
                        alertDialog.cancel();
                    }
                });

        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.show();
    }
}
