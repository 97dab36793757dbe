/*
 * Entry screen that makes sure a default download folder is recorded, shows three intro slides on
 * first launch, and after WRITE_EXTERNAL_STORAGE is granted opens MainActivity and closes the
 * activities of this task. Shared plain text arriving at launch or through onNewIntent is copied
 * to the clipboard and passed on as shareText, and it skips the slides. The isdone flag in the
 * Intro preferences marks that the slides were finished or skipped, so later launches go straight
 * to the permission request.
 */
package com.selrelio.justvideodownload.activity;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.selrelio.justvideodownload.R;
import com.selrelio.justvideodownload.intro.IntroOneFragment;
import com.selrelio.justvideodownload.intro.IntroThreeFragment;
import com.selrelio.justvideodownload.intro.IntroTwoFragment;
import com.selrelio.justvideodownload.utils.LanguageManager;
import com.selrelio.justvideodownload.utils.LocaleContextHelper;

import java.io.File;
import java.util.Locale;

public class IntroActivity extends AppIntro {

    /**
     * Private Intro preferences file whose only key here is isdone.
     */
    private SharedPreferences introPrefs;
    /**
     * Text from the last share intent, forwarded to MainActivity once permission is granted.
     */
    private String sharedText;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleShareIntent(intent);
    }

    private void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The shared text is used both as the clip label and as its content.
        ClipData clip = ClipData.newPlainText(text, text);
        clipboard.setPrimaryClip(clip);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // this is just a wrapper as you won't modify directly your application context
        super.attachBaseContext(LocaleContextHelper.wrap(newBase, new Locale(LanguageManager.getSavedLanguage(newBase))));
    }

    /**
     * On denial nothing happens and the user stays on this screen; a rationale just continues the
     * request. finishAffinity also closes the activities below this one in the task, so back does
     * not return here.
     */
    public void requestStoragePermission() {
        Dexter.withContext(this)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        Intent mainIntent = new Intent(IntroActivity.this, MainActivity.class);
                        if (sharedText != null && !sharedText.isEmpty())
                            mainIntent.putExtra("shareText", sharedText);
                        startActivity(mainIntent);
                        finishAffinity();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {}

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Only an ACTION_SEND of type text/plain with non-null text goes on to the clipboard and the
     * permission request; other intents change nothing.
     */
    void handleShareIntent(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null)
            if ("text/plain".equals(type)) {
                Log.e("TEST", "share");
                sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (sharedText != null) {
                    copyToClipboard(sharedText);
                    requestStoragePermission();
                }
            }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageManager lang = new LanguageManager(this);
        introPrefs = getSharedPreferences("Intro", Context.MODE_PRIVATE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        // Runs only when folder is empty or absent: it creates the default directory with a
        // single-level mkdir, then writes downloadFolderName, downloadFolder and folder with the
        // same path.
        if (prefs.getString("folder", "").isEmpty()) {
            File file = new File("/storage/emulated/0/Download/Qdownloader");
            if (!file.exists()) {
                file.mkdir();
            }
            editor.putString("downloadFolderName", "Qdownloader");
            editor.putString("downloadFolder", file.getAbsolutePath());
            editor.putString("folder", file.getAbsolutePath());
            editor.apply();
        }
        final Intent intent = getIntent();
        final String action = intent.getAction();
        final String type = intent.getType();

        // A share launch skips both the slides and the isdone check.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            handleShareIntent(intent);
        } else {
            if (introPrefs.getBoolean("isdone", false)) {
                requestStoragePermission();
            } else {
                addSlide(new IntroOneFragment());
                addSlide(new IntroTwoFragment());
                addSlide(new IntroThreeFragment());
                setBarColor(getResources().getColor(R.color.colorPrimaryDark));
            }
        }
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        // Skipping counts as finishing, so the slides are not shown on later launches.
        super.onSkipPressed(currentFragment);
        introPrefs.edit().putBoolean("isdone", true).apply();
        requestStoragePermission();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        // Marks the intro done before requesting permission, so a denial still skips the slides on
        // the next launch.
        super.onDonePressed(currentFragment);
        introPrefs.edit().putBoolean("isdone", true).apply();
        requestStoragePermission();

    }

    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }
}
