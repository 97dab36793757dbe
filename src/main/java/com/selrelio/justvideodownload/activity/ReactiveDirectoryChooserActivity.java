/*
 * Hosts DirectoryChooserFragment inside activity_main's container, opening it at the saved
 * "downloadFolder" path and applying the saved language in attachBaseContext.
 */
package com.selrelio.justvideodownload.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.selrelio.justvideodownload.R;
import com.selrelio.justvideodownload.utils.LanguageManager;
import com.selrelio.justvideodownload.utils.LocaleContextHelper;

import directory.chooser.DirectoryChooserFragment;

import java.io.File;
import java.util.Locale;

public class ReactiveDirectoryChooserActivity extends AppCompatActivity
{
	private File startDirectory = Environment.getExternalStorageDirectory();

	void showDirectoryChooser()
	{
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Putting the fragment on the back stack means the first back press removes the chooser
		// while leaving this activity open.
		ft.addToBackStack("RDC");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The default matches the path used in MainActivity's setupDownloadFolder, for the case
		// where the migration has not yet stored a path.
		String savedDownloadFolder = prefs.getString("downloadFolder", "/storage/emulated/0/Download/Qdownloader");
		File savedDownloadFolderFile = new File(savedDownloadFolder);

		ft.add(R.id.container, DirectoryChooserFragment.newInstance(savedDownloadFolderFile), "RDC");
		ft.commit();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleContextHelper.wrap(newBase, new Locale(LanguageManager.getSavedLanguage(newBase))));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LanguageManager languageManager = new LanguageManager(this);
		setContentView(R.layout.activity_main);
		// Needs setContentView first, because the fragment is added to the R.id.container view
		// from activity_main.
		showDirectoryChooser();
	}
}
