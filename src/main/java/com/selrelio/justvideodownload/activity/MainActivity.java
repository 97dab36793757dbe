/*
 * Runs the app's main screen: a fragment container that switches between HomeFragment and
 * BrowserNewFragment, a navigation drawer, a toolbar menu and a banner ad. onCreate sets things up
 * in a fixed order: it requests the storage permission, resolves the download folder, starts ad
 * initialization and stores the package name in a static field. It then shows the first
 * HomeFragment, logs push identifiers, bumps the launch counter and checks for a review, and
 * finally forwards any "filePath" extra to VideoDetailActivity. Back presses walk through the
 * browser's WebView history before returning home, and some of them also advance the counter
 * behind the rate dialog. attachBaseContext applies the saved language before any layout is
 * inflated.
 */
package com.selrelio.justvideodownload.activity;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.onesignal.OneSignal;
import com.selrelio.justvideodownload.AppUtils;
import com.selrelio.justvideodownload.BrowserNewFragment;
import com.selrelio.justvideodownload.HomeFragment;
import com.selrelio.justvideodownload.R;
import com.selrelio.justvideodownload.ourApps.OurAppsActivity;
import com.selrelio.justvideodownload.utils.LanguageManager;
import com.selrelio.justvideodownload.utils.LocaleContextHelper;
import com.selrelio.justvideodownload.videoDetail.VideoDetailActivity;

import java.io.File;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /**
     * This is static and assigned in onCreate. The rate prompt, the rate dialog and back handling
     * compare it with "com.selrelio.justvideodownload", so they rely on onCreate having run first.
     */
    private static String packageName;
    /**
     * Copy of the "numAperture" preference, reloaded and incremented on each maybeShowRatePrompt
     * call.
     */
    private int apertureCount;
    /**
     * Null until the MobileAds initialization callback in onCreate assigns it, which is why every
     * later use checks for null first.
     */
    private AdView adView;
    /**
     * Absolute path set by setupDownloadFolder; downloadDir below is the File for the same path.
     */
    private String downloadFolder;
    File downloadDir;

    private boolean backPressedFlag = false;

    /**
     * Adds one to the persisted "numAperture" counter on each call and shows the rate dialog only
     * when the new value is exactly 9. For example, a stored 8 becomes 9 and the dialog opens,
     * while a stored 9 becomes 10 and it does not, so the dialog appears once unless the
     * preference is cleared.
     */
    private void maybeShowRatePrompt(boolean isBack) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();

        // Defaults to 0 when the key is missing, so the first call stores 1.
        apertureCount = prefs.getInt("numAperture", 0);
        Log.d("numAperture---> ", "" + apertureCount);
        editor.putInt("numAperture", ++apertureCount);

        // commit writes synchronously, so the new count is on disk before the dialog can open.
        editor.commit();

        if (apertureCount == 9)
            showRateDialog();

        if (packageName.equals("com.selrelio.justvideodownload") && apertureCount % 4 == 0) {
        } else if (packageName.equals("com.selrelio.justvideodownload")) {
            if (isBack == true) {
                if (apertureCount % 6 == 0) {
                }
            }
        }
    }

    /**
     * Until a review has been requested, "reviewLastOpenDate" is empty and the review runs only
     * when "openCount" equals 2. onCreate increments that counter just before calling this method,
     * so the value read here already includes the current launch. Once requestReview has stored a
     * date, a later launch asks again only when today is after that stored date.
     */
    private void checkReviewPrompt() {
        String reviewLastOpenDate = LanguageManager.getStringPref(this, "reviewLastOpenDate");
        if (!reviewLastOpenDate.isEmpty()) {
            Date currentDate = AppUtils.parseDate(AppUtils.getCurrentDate());
            Date lastOpenDate = AppUtils.parseDate(reviewLastOpenDate);
            if (currentDate.after(lastOpenDate)) {
                requestReview();
            }
        } else {
            int openCount = LanguageManager.getIntPref(this, "openCount");
            if (openCount == 2) {
                requestReview();
            }
        }
    }

    /**
     * Resolves downloadFolder and makes sure the directory exists. Before migration, the "folder"
     * preference holds a bare folder name, or the full path IntroActivity stores. After migration
     * it holds the marker "converted", and the full path lives in "downloadFolder".
     */
    private void setupDownloadFolder() {
        // When external storage is not mounted, the app-private files directory is used and no
        // preference is touched, so the migration below waits for a run where storage is mounted.
        if (AppUtils.isExternalStorageMounted()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            downloadFolder = prefs.getString("folder", "Qdownloader");
            if (downloadFolder.equals("converted")) {
                // This default applies only if "downloadFolder" was never written.
                downloadFolder = prefs.getString("downloadFolder", "/storage/emulated/0/Download/Qdownloader");
            } else {
                // One-time migration. It builds a path under the public Download directory from
                // the stored name, which defaults to "Qdownloader"; a stored full path is kept as
                // it is. It saves that path and sets "folder" to "converted" so later runs take the
                // branch above.
                if (!downloadFolder.startsWith("/"))
                    downloadFolder = AppUtils.trimLeading(AppUtils.trimTrailing("/storage/emulated/0/Download/" + prefs.getString("folder", "Qdownloader")));
                editor.putString("downloadFolder", downloadFolder);
                editor.putString("folder", "converted");
                editor.commit();
            }
        } else {
            downloadFolder = this.getFilesDir().getAbsolutePath();
        }

        // mkdir creates only the last path element, so it relies on the parent directory already
        // existing.
        downloadDir = new File(downloadFolder);
        if (!downloadDir.exists()) {
            downloadDir.mkdir();
            Log.w("gestisciFolder", "Create new folder - " + downloadFolder);
        } else {
            Log.w("gestisciFolder", "Folder - " + downloadFolder + " exist");
        }
    }

    /**
     * Stores the next eligible date before the flow starts, so a failed or dismissed review still
     * defers the next attempt. It then asks the Play review API for a ReviewInfo and either
     * launches the in-app flow over this activity or, when the request fails, opens the store
     * page.
     */
    private void requestReview() {
        LanguageManager.putStringPref(this, "reviewLastOpenDate", AppUtils.getDateAfterWeek());

        ReviewManager manager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> task = manager.requestReviewFlow();
        task.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(@NonNull Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    // The launch task finishes whether or not the user actually left a review, so
                    // nothing depends on its result.
                    Task<Void> flow = manager.launchReviewFlow(MainActivity.this, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task1) {
                            // The flow has finished.
                        }
                    });
                } else {
                    // Review flow unavailable, fall back to the store page.
                    openPlayStore();
                }
            }
        });
    }

    /**
     * Tries the market: scheme first; when no installed app handles it, ActivityNotFoundException
     * is caught and the web store page is opened instead. NO_HISTORY keeps the store screen out of
     * the back stack, and NEW_DOCUMENT with MULTIPLE_TASK opens it in its own task.
     */
    private void openPlayStore() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
        goMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }


    /**
     * Builds a non-cancelable, untitled dialog from R.layout.dialog_rate, so only its two buttons
     * can close it. Button01 opens the store listing (market URI, with an https fallback) and then
     * dismisses the dialog; Button02 only dismisses it.
     */
    private void showRateDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate);
        dialog.setCancelable(false);
        RatingBar bar = (RatingBar) dialog.findViewById(R.id.ratingBar);
        Button laterButton = (Button) dialog.findViewById(R.id.Button02);

        dialog.findViewById(R.id.Button01).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent goMarket;
                        if (packageName.equals("com.selrelio.justvideodownload")) {
                            try {
                                goMarket = new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id="
                                                + getPackageName()));
                                startActivity(goMarket);
                            } catch (ActivityNotFoundException e) {
                                goMarket = new Intent(Intent.ACTION_VIEW, Uri
                                        .parse("https://play.google.com/store/apps/details?id="
                                                + getPackageName()));
                                startActivity(goMarket);
                            }
                        } else {
                            try {
                                goMarket = new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id="
                                                + getPackageName()));
                                startActivity(goMarket);
                            } catch (ActivityNotFoundException e) {
                                goMarket = new Intent(Intent.ACTION_VIEW, Uri
                                        .parse("https://play.google.com/store/apps/details?id="
                                                + getPackageName()));
                                startActivity(goMarket);
                            }
                        }

                        dialog.dismiss();
                    }


                });

        laterButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

        dialog.show();
    }

    /**
     * The context is wrapped before it reaches super, so every resource lookup in this activity
     * uses the saved language's locale.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextHelper.wrap(newBase, new Locale(LanguageManager.getSavedLanguage(newBase))));
    }

    /**
     * Runs once the storage permission is granted. existFlag ends up true when the folder already
     * existed or mkdir succeeded; when mkdir fails nothing is logged.
     */
    public void createDefaultFolder() {
        File myDirectory = new File("/storage/emulated/0/Download/Qdownloader");
        boolean existFlag = myDirectory.exists();
        if (!existFlag) {
            existFlag = myDirectory.mkdir();
        }
        if (existFlag == true) {
            Log.d("Folder", "Already Created");
        }
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE through Dexter; on grant it creates the default folder. On
     * denial it shows a cancelable dialog whose positive button calls this method again, so the
     * request repeats until it is granted or the user cancels the dialog.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void requestStoragePermission() {
        Dexter.withContext(this).withPermission(WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse) {
                        createDefaultFolder();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setCancelable(true);
                        builder.setTitle(getResources().getString(R.string.permission_necessary));
                        builder.setMessage(getResources().getString(R.string.write_storage_permission_is_necessary_to_download_videos));
                        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestStoragePermission();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest, PermissionToken permissionToken) {
                        // Continues straight to the system prompt without showing a separate
                        // rationale.
                        permissionToken.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Uses the tag "HOME" just as showHomeFragment does. commitAllowingStateLoss lets this run
     * after state has been saved without throwing, at the cost of the change being lost if the
     * activity is restored.
     */
    public void showBrowserFragment() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, new BrowserNewFragment(), "HOME");
        ft.commitAllowingStateLoss();
    }

    /**
     * commit throws IllegalStateException if it runs after onSaveInstanceState. When gotoDownload
     * is true, DownloadingActivity opens on top of the new home fragment.
     */
    public void showHomeFragment(boolean gotoDownload) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, new HomeFragment(), "HOME");
        ft.commit();
        if (gotoDownload)
            this.startActivity(new Intent(this, DownloadingActivity.class));
    }

    /**
     * Handles back in order: an open drawer closes first. Otherwise the browser fragment steps
     * back through WebView history, or returns to home when there is none. On the home fragment,
     * the default back handling runs. Any other fragment returns to home and advances the rate
     * counter. Before any of this, the banner is shown or hidden according to the package-name
     * check.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        if (adView != null) {
            if (packageName.equals("com.selrelio.justvideodownload"))
                adView.setVisibility(View.VISIBLE);
            else
                adView.setVisibility(View.GONE);
        }

        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof BrowserNewFragment) {

                BrowserNewFragment browserRootFragment = (BrowserNewFragment) getSupportFragmentManager().findFragmentById(R.id.container);
                if (browserRootFragment == null)
                    return;

                // binding is read directly from the fragment, so it must still be populated while
                // the fragment sits in the container.
                if (browserRootFragment.binding.webView.canGoBack()) {
                    browserRootFragment.binding.webView.goBack();
                    if (adView != null)
                        adView.setVisibility(View.GONE);
                } else showHomeFragment(false);

            } else if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment) {
                if (backPressedFlag)
                    super.onBackPressed();
                else {
                    super.onBackPressed();
                }
            } else {
                // Only this path counts toward the rate prompt, and it passes isBack as true.
                showHomeFragment(false);
                maybeShowRatePrompt(true);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LanguageManager languageManager = new LanguageManager(this);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The permission request is asynchronous, so setupDownloadFolder runs right away without
        // waiting for the result.
        requestStoragePermission();
        setupDownloadFolder();
        // adView is assigned only when this callback fires; until then onPause, onResume,
        // onDestroy and onBackPressed find it null and skip it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus status) {
                adView = findViewById(R.id.adViewGeneral);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        });

        // The static field is written here, so the rate dialog, the rate prompt and back handling
        // must not run before this line.
        packageName = this.getPackageName();

        // Only on a fresh start; after recreation the FragmentManager restores the previous
        // fragment, and replacing it here would reset it.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.container, new HomeFragment(), "HOME");
            ft.commit();
        }

        // Tags this device in OneSignal and writes the user id and push token to logcat; a null
        // token is reported as a failed push subscription.
        OneSignal.sendTag("JustVideoDownload", "1");
        String userId = OneSignal.getDeviceState().getUserId();
        String pushToken = OneSignal.getDeviceState().getPushToken();
        String text = "OneSignal UserID:\n" + userId + "\n\n";
        if (pushToken != null) {
            text += "Google Registration Id:\n" + pushToken;
        } else {
            text += "Google Registration Id:\nCould not subscribe for push";
        }
        Log.i("TEST", text);

        // Incremented before checkReviewPrompt reads it, so the second launch sees 2.
        int openCount = LanguageManager.getIntPref(this, "openCount");
        LanguageManager.putIntPref(this, "openCount", openCount + 1);

        checkReviewPrompt();

        // Check if filePath extra exists and start VideoDetailActivity
        Intent intent = getIntent();
        // SplashActivity copies "filePath" into this intent, so a file opened from outside goes
        // straight to VideoDetailActivity on top of this screen.
        if (intent.hasExtra("filePath")) {
            Intent videoDetailIntent = new Intent(this, VideoDetailActivity.class);
            videoDetailIntent.putExtra("filePath", getIntent().getStringExtra("filePath"));
            startActivity(videoDetailIntent);
        }
    }

    /**
     * The "action_our_app" item uses a custom action view, so its clicks reach the FrameLayout
     * listener below rather than onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        FrameLayout frameLayout = (FrameLayout) menu.findItem(R.id.action_our_app).getActionView();
        ImageView imageView = frameLayout.findViewById(R.id.iv_more_app);

        // Skips the GIF load while the activity is finishing, so Glide does not start a load for
        // an activity that is going away.
        if (!this.isFinishing()) {
            Glide.with(this).asGif().load(R.drawable.ic_more_app).into(imageView);
        }

        frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, OurAppsActivity.class);
                startActivity(intent);
            }
        });

        return true;
    }

    @Override
    public void onDestroy() {
        // The ad is released before super.onDestroy tears down the view hierarchy.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // "action_help" opens a non-cancelable message dialog, and "action_downloading" opens
        // DownloadingActivity; other ids only reach super.
        if (item.getItemId() == R.id.action_help) {
            AppUtils.showMessageDialog(MainActivity.this, getString(R.string.helpTitle), getString(R.string.help), false);
        } else if (item.getItemId() == R.id.action_downloading) {
            final Intent intent = new Intent(this, DownloadingActivity.class);
            startActivity(intent);
        }
        return false;
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.pause();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        LanguageManager languageManager = new LanguageManager(this);
        // The static flag is cleared before recreate, so the recreated activity's onResume does
        // not trigger recreate again.
        if (AppUtils.showDisclaimer == true) {
            AppUtils.showDisclaimer = false;
            this.recreate();
        }

        if (adView != null)
            adView.resume();
    }
}
