/*
 * Hosts an in-app browser that watches every resource a page loads and offers to download any
 * video it finds. BrowserWebViewClient wraps each resource address in a SearchRunnable and posts
 * it to a background HandlerThread. VideoDetectCallback receives what detection finds and posts it
 * back to the main thread, where currentVideo and videoList are kept and the download card is
 * shown. Tapping the download card passes the found video or list to
 * VideoDownloaderBrowserNewActivity with request code 1020, and an OK result clears both. Every
 * address, whether typed, shared or the welcome page, is loaded only after the storage permission
 * check, which normalizes it first.
 */
package com.selrelio.justvideodownload;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.skydoves.balloon.Balloon;
import com.selrelio.justvideodownload.activity.MainActivity;
import com.selrelio.justvideodownload.activity.VideoDownloaderBrowserNewActivity;
import com.selrelio.justvideodownload.binding.FragmentBrowserBinding;
import com.selrelio.justvideodownload.dialog.YoutubeNotAllowedDialog;
import com.selrelio.justvideodownload.utils.LanguageManager;
import com.selrelio.justvideodownload.utils.videoDownload.VideoDetectorListener;
import com.selrelio.justvideodownload.utils.videoDownload.VideoModel;

import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class BrowserNewFragment extends Fragment implements View.OnClickListener {
    private Context context;
    /**
     * Link of the last single video accepted by onVideoDetected, which compares against it to
     * decide whether to replace currentVideo.
     */
    private String currentUrl = "";
    /**
     * Default HTTPS socket factory captured in onCreateView, so restoreDefaultSsl can reinstall it
     * after detection has changed the process-wide default.
     */
    private SSLSocketFactory sslSocketFactory;
    /**
     * Posts to the extraction HandlerThread, never the main thread, so detection work stays off
     * the UI; its looper is quit in onDestroyView.
     */
    private Handler handler;
    /**
     * Kept so the hint tooltip can be dismissed before a reload or before a new one is shown.
     */
    private Balloon balloon;
    public FragmentBrowserBinding binding;
    /**
     * At most one of currentVideo and videoList holds a result, because each detection callback
     * clears the other. Both empty means nothing has been found yet, which gates both the download
     * tap and further scanning in onLoadResource.
     */
    private VideoModel currentVideo = null;
    private ArrayList<VideoInfo> videoList = new ArrayList<>();


    /**
     * Every page load passes through here. Dexter asks for write storage, the listener loads the
     * address only once it is granted, and a denial opens a dialog that can retry this same call.
     */
    final void checkPermissionAndLoad(String url) {
        Dexter.withContext(getActivity())
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new StoragePermissionListener(this, url))
                .check();
    }

    final String normalizeUrl(String url) {
        Log.i("URL START - ", url);
        if (!url.toLowerCase().startsWith("http://") &&
                !url.toLowerCase().startsWith("https://") &&
                !url.equals("file:///android_asset/welcome.html")) {
            if (url.toLowerCase().contains("www."))
                url = "http://" + url;
            else{
                url = "http://www.google.com/search?q=" + Uri.encode(url);
            }
        }
        Log.i("URL END - ", url);
        return url;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1020 is the request code used when the download tap starts the download activity. Only
        // an OK result clears the found video and list, which also lets onLoadResource resume
        // scanning resources.
        if (requestCode == 1020 &&
                resultCode == Activity.RESULT_OK){
            this.currentVideo = null;
            videoList.clear();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * The RestrictedApi suppression covers MenuBuilder and MenuPopupHelper, used below to force
     * the popup icons to show.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The cast assumes the host activity is always MainActivity.
            case R.id.cv_home:
                ((MainActivity) getActivity()).showHomeFragment(false);
                break;
            case R.id.action:
                binding.urlText.setText("");
                break;
            case R.id.cv_home_reload:
                // An open tooltip is dismissed first so it does not stay anchored over a page that
                // is reloading.
                if (balloon != null) {
                    balloon.dismiss();
                }
                binding.webView.reload();
                break;
            case R.id.cv_home_download:
                // With nothing detected, a tooltip below the reload card suggests playing the
                // video or refreshing, and it dismisses itself after 1500 ms. The break skips the
                // launch branch, so the download activity only opens once something is found.
                if (videoList.isEmpty() && currentVideo == null){
                    if (balloon != null) {
                        balloon.dismiss();
                    }
                    Balloon.Builder builder = new Balloon.Builder(this.context);
                    builder.setArrowSize(10);
                    builder.setArrowOrientation(com.skydoves.balloon.ArrowOrientation.TOP);
                    builder.setArrowPositionRules(com.skydoves.balloon.ArrowPositionRules.ALIGN_ANCHOR);
                    builder.setArrowPosition(0.5f);
                    builder.setWidth(com.skydoves.balloon.BalloonSizeSpec.WRAP);
                    builder.setHeight(com.skydoves.balloon.BalloonSizeSpec.WRAP);
                    builder.setTextSize(15.0f);
                    builder.setCornerRadius(4.0f);
                    builder.setMarginBottom(40);
                    builder.setMarginRight(20);
                    builder.setMarginLeft(20);
                    builder.setAutoDismissDuration(1500L);
                    builder.setText(getResources().getString(R.string.try_to_play_video_or_refresh_page));
                    builder.setPadding(10);
                    builder.setTextSize(18.0f);
                    builder.setTextColor(ContextCompat.getColor(this.context, R.color.colorPositive));
                    builder.setTextIsHtml(true);
                    builder.setIsVisibleOverlay(false);
                    builder.setOverlayColorResource(R.color.colorYellow);
                    builder.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorYellow));
                    builder.setBalloonAnimation(com.skydoves.balloon.BalloonAnimation.FADE);
                    builder.setLifecycleOwner(this);
                    this.balloon = builder.build();
                    balloon.showAlignBottom(binding.reloadCard);
                    break;
                }
                if ((this.currentVideo != null)||!(videoList.isEmpty())){
                    // Only the first list entry's extension is checked. A "youtube" result opens
                    // the download activity only when the allow_youtube preference is true;
                    // otherwise a dialog is shown instead.
                    if (!videoList.isEmpty() && videoList.get(0).getExtension().equalsIgnoreCase("youtube")){
                        if (LanguageManager.getBooleanPref(this.context, "allow_youtube")){
                            Intent intent = new Intent(this.context, VideoDownloaderBrowserNewActivity.class);
                            // A non-empty list takes precedence, and the single video is sent only
                            // when there is no list. Both go under different extra keys, so the
                            // download activity receives exactly one of them.
                            if (!videoList.isEmpty()){
                                intent.putExtra("videoModelList", videoList);
                            } else{
                                if (this.currentVideo != null) {
                                    intent.putExtra("videoModel",currentVideo);
                                }
                            }
                            startActivityForResult(intent, 1020);
                        } else{
                            new YoutubeNotAllowedDialog(this.context).show();
                        }
                    } else{
                        Intent intent = new Intent(this.context, VideoDownloaderBrowserNewActivity.class);
                        if (!videoList.isEmpty()){
                            intent.putExtra("videoModelList", videoList);
                        } else{
                            if (this.currentVideo != null) {
                                intent.putExtra("videoModel",currentVideo);
                            }
                        }
                        startActivityForResult(intent, 1020);
                    }
                }
                break;
            case R.id.home:
                binding.webView.loadUrl("file:///android_asset/welcome.html");
                binding.urlText.setText("file:///android_asset/welcome.html");
                break;
            case R.id.iv_home_more:
                PopupMenu popup = new PopupMenu(this.context, binding.moreIcon);
                popup.inflate(R.menu.menu_browser);
                // Home is offered only when the address bar has text, and back and forward are
                // offered only when the WebView's history allows them.
                popup.getMenu().findItem(R.id.action_home).setVisible(!binding.urlText.getText().toString().isEmpty());
                popup.getMenu().findItem(R.id.action_prev).setVisible(binding.webView.canGoBack());
                popup.getMenu().findItem(R.id.action_next).setVisible(binding.webView.canGoForward());

                // registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_home:
                                // Going home runs the same permission check as any other load.
                                checkPermissionAndLoad("file:///android_asset/welcome.html");
                                return true;
                            case R.id.action_prev:
                                binding.webView.goBack();
                                return true;
                            case R.id.action_next:
                                binding.webView.goForward();
                                return true;
                            case R.id.action_reload:
                                binding.webView.reload();
                                return true;
                        }
                        return false;
                    }
                });
                // shown through the helper so that the menu icons are displayed
                final MenuPopupHelper menuHelper = new MenuPopupHelper(BrowserNewFragment.this.context, (MenuBuilder) popup.getMenu(), binding.moreIcon);
                menuHelper.setForceShowIcon(true);
                menuHelper.show();
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        binding = FragmentBrowserBinding.inflate(inflater, container, false);
        // Captured before any detection can run, so it holds the factory that was in place before
        // detection changed the process-wide default.
        this.sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Every onCreateView starts a fresh worker thread and a Handler on its looper, and
        // onDestroyView quits that looper.
        final HandlerThread handlerThread = new HandlerThread("Video Extraction Thread");
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
        binding.webView.getSettings().setJavaScriptEnabled(true);
        binding.webView.getSettings().setLoadWithOverviewMode(true);
        binding.webView.getSettings().setUseWideViewPort(true);
        binding.webView.getSettings().setDomStorageEnabled(true);
        binding.webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        binding.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        binding.webView.setWebChromeClient(new BrowserChromeClient());
        // The client must be created after the binding is inflated, because its field initializer
        // reads binding.webView.getUrl().
        binding.webView.setWebViewClient(new BrowserWebViewClient());
        // Text shared into the app arrives under the "shareText" argument and is loaded (searched
        // if it is not an address); otherwise the welcome page opens.
        if (getArguments() != null) {
            if (getArguments().containsKey("shareText")) {
                checkPermissionAndLoad(getArguments().getString("shareText"));
            } else {
                checkPermissionAndLoad("file:///android_asset/welcome.html");
            }
        } else {
            checkPermissionAndLoad("file:///android_asset/welcome.html");
        }

        // The animated download icon stays until a page favicon or the home icon replaces it.
        Glide.with(this)
                .asGif()
                .load(R.drawable.ic_download_start)
                .into(binding.homeIcon);

        binding.urlText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is shown only while the address bar has text, and tapping it
                // empties the bar through onClick.
                if (s.length() > 0) {
                    binding.actionImage.setVisibility(View.VISIBLE);
                } else {
                    binding.actionImage.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        binding.urlText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Only the search key loads the typed text. Other actions return false, so the
                // keyboard handles them as usual.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    checkPermissionAndLoad(binding.urlText.getText().toString());
                    handled = true;
                }

                return handled;
            }
        });
        // All toolbar taps go to onClick, which branches on the view id.
        binding.actionImage.setOnClickListener(this);
        binding.homeCard.setOnClickListener(this);
        binding.reloadCard.setOnClickListener(this);
        binding.downloadCard.setOnClickListener(this);
        binding.moreIcon.setOnClickListener(this);
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // each new view starts a thread of its own
        handler.getLooper().quit();
    }

    private class BrowserChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // The bar hides at 100 and reappears as soon as a new load reports less than 100.
            binding.browserProgress.setProgress(newProgress);
            if (newProgress == 100) {
                binding.browserProgress.setVisibility(View.GONE);
            } else {
                if (binding.browserProgress.getVisibility() == View.GONE) {
                    binding.browserProgress.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            super.onReceivedIcon(view, icon);
            // The page favicon replaces the toolbar icon until the welcome page resets it.
            binding.homeIcon.setImageBitmap(icon);
        }
    }

    private class BrowserWebViewClient extends WebViewClient {
        /**
         * One callback instance is shared by every SearchRunnable, and each run sets its source
         * before running detection.
         */
        private VideoDetectCallback downloadCallback = new VideoDetectCallback();
        /**
         * Initialized when the client is constructed in onCreateView, before any page has loaded.
         */
        private String lastUrl = binding.webView.getUrl();

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            // The address bar follows every navigation, including in-page history changes. A
            // visible download card means something was found, so that result is dropped for the
            // new page.
            binding.urlText.setText(url);
            if (binding.downloadCard.getVisibility() == View.VISIBLE) {
                currentVideo = null;
                videoList.clear();
            }
        }

        @Override
        public void onLoadResource(WebView webView, String url) {
            // Called on the UI thread for every resource a page requests, so this method only
            // sorts addresses and hands real work to the worker thread.
            Log.e("TEST", "onLoadResource::" + url);
            String webUrl = webView.getUrl();
            String title = webView.getTitle();
            if (webUrl != this.lastUrl) {
                this.lastUrl = webUrl;
            }
            // Facebook and Twitter videos are opened through the qdownloader page
            if (!url.toLowerCase().contains("qdownloader") && (url.toLowerCase().contains("facebook") && AppUtils.isFacebookVideoUrl(url) ||
                    (url.toLowerCase().contains("twitter.com") && AppUtils.extractTweetId(url) != null))) {
                Log.e("TEST", "facebook,twitter::" + url);
                    binding.webView.loadUrl("https://qdownloader.io/download?url=" + url);
            } else if (videoList.isEmpty() && currentVideo == null) {
                Log.e("TEST", "Search");
                // One runnable for each resource, so a resource still waiting for the worker thread keeps its own page and title
                SearchRunnable searchTask = new SearchRunnable();
                searchTask.setPageUrl(url);
                searchTask.setTitle(title);
                searchTask.setWebUrl(webUrl);
                handler.post(searchTask);
            }
        }


        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            // Returning to the welcome page resets the toolbar, and history is cleared so the
            // welcome page becomes the start of the back stack.
            if (url.equals("file:///android_asset/welcome.html")) {
                if (binding.downloadCard.getVisibility() == View.VISIBLE) {
                    currentVideo = null;
                    videoList.clear();
                }
                binding.homeIcon.setImageResource(R.drawable.ic_home_black);
                binding.urlText.setText("");
                binding.webView.goBackOrForward(Integer.MIN_VALUE);
                binding.webView.clearHistory();
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Addresses starting with "intent" are consumed (true) and never loaded, while all
            // others use the default handling. Below Lollipop this overload also returns true.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && !request.getUrl().toString().startsWith("intent")
                    ? super.shouldOverrideUrlLoading(view, request) : true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Same rule for the string overload: "intent" addresses are swallowed, and everything
            // else is left to WebView.
            return !url.startsWith("intent") ? super.shouldOverrideUrlLoading(view, url) : true;
        }

        /**
         * Carries one resource's address, page address and page title from the UI thread to the
         * worker thread.
         */
        private class SearchRunnable implements Runnable {
            private String pageUrl = "https://";
            private String title = "";
            private String webUrl = "";

            public void setWebUrl(String url) {
                this.webUrl = url;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public void setPageUrl(String url) {
                this.pageUrl = url;
            }

            @Override
            public void run() {
                try {
                    boolean isVideo;
                    String url = this.pageUrl.toLowerCase();
                    // only resources whose address hints at video content are inspected
                    String[] videoHints = new String[]{"mp4", "video", "googleusercontent", "embed"};
                    int i = 0;
                    // Hints are tried in order and the first match stops the loop. For example,
                    // ".../clip.MP4" lowercases to ".../clip.mp4" and matches "mp4" at i = 0,
                    // while ".../style.css" matches none, so i reaches 4 and isVideo stays false.
                    while (true) {
                        if (i >= 4) {
                            isVideo = false;
                            break;
                        } else if (url.contains(videoHints[i])) {
                            isVideo = true;
                            break;
                        } else {
                            i++;
                        }
                    }
                    if (isVideo) {
                        // Detection runs synchronously on this worker thread, so the next posted
                        // resource waits until it returns.
                        downloadCallback.setSource(this.pageUrl, this.webUrl, this.title);
                        downloadCallback.run();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Receives detection results on the worker thread and moves every change to shared state onto
     * the main thread.
     */
    private class VideoDetectCallback extends VideoDetectorListener {
        @Override
        public void restoreDefaultSsl(boolean originalFlag) {
            // The flag is ignored; the factory saved in onCreateView is always reinstalled.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
        }

        @Override
        public void onVideoDetected(final VideoModel videoModel) {
            // what was found is kept on the main thread, which reads and clears it
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // A new link replaces the single video and drops any list. A repeated link
                    // only makes sure the download card is visible.
                    if (currentUrl != videoModel.getLink()){
                        currentUrl = videoModel.getLink().toString();
                        currentVideo = videoModel;
                        videoList.clear();
                    }
                    if (binding.downloadCard.getVisibility() == View.GONE) {
                        binding.downloadCard.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

         @Override
         public void onVideoListDetected(final ArrayList<VideoInfo> videoInfoList) {
            // An empty list is ignored, so it never wipes a single video already found. A
            // non-empty list replaces the single video.
            if (!videoInfoList.isEmpty()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        videoList = videoInfoList;
                        currentVideo = null;
                        if (binding.downloadCard.getVisibility() == View.GONE) {
                            binding.downloadCard.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }

         @Override
         public void onDetectionFinished() {

         }
     }

    /**
     * Holds the address to load until Dexter answers, so a retry after denial reloads the same
     * address.
     */
    private class StoragePermissionListener implements PermissionListener {
        final BrowserNewFragment fragment;
        final String url;

        StoragePermissionListener(final BrowserNewFragment browserFragment, final String url) {
            fragment = browserFragment;
            this.url = url;
        }

        @Override
        public void onPermissionDenied(PermissionDeniedResponse response) {
            // The dialog's only button starts the check again. Cancelling it leaves the page
            // unloaded.
            final AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
            builder.setCancelable(true);
            builder.setTitle(fragment.getResources().getString(R.string.permission_necessary));
            builder.setMessage(fragment.getResources().getString(R.string.write_storage_permission_is_necessary_to_download_videos));
            builder.setPositiveButton(android.R.string.yes, new RetryPermissionListener(this));
            builder.create().show();
        }

        @Override
        public void onPermissionGranted(PermissionGrantedResponse response) {
            // The load is moved to the UI thread because WebView must be driven from there.
            fragment.getActivity().runOnUiThread(new LoadUrlRunnable(this));
        }

        @Override
        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
            // No rationale is shown; the request simply continues to the system prompt.
            token.continuePermissionRequest();
        }

        class LoadUrlRunnable implements Runnable {
            final StoragePermissionListener listener;

            LoadUrlRunnable(final StoragePermissionListener storagePermissionListener) {
                listener = storagePermissionListener;
            }

            @Override
            public void run() {
                // The same normalized address goes to both the WebView and the address bar.
                fragment.binding.webView.loadUrl(fragment.normalizeUrl(listener.url));
                fragment.binding.urlText.setText(fragment.normalizeUrl(listener.url));
            }
        }

        class RetryPermissionListener implements DialogInterface.OnClickListener {
            final StoragePermissionListener listener;

            RetryPermissionListener(final StoragePermissionListener storagePermissionListener) {
                listener = storagePermissionListener;
            }

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Re-enters checkPermissionAndLoad with the saved address, so denying again shows
                // this dialog once more.
                listener.fragment.checkPermissionAndLoad(listener.url);
            }
        }
    }
}
