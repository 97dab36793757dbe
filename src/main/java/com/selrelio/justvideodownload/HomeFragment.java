/*
 * Builds the home screen: a link box, three navigation tiles, a horizontal strip of downloaded
 * files with the newest first, and free-space gauges for internal storage and, when one is found,
 * external storage. loadData rescans the download folder into two parallel lists, videos for the
 * adapter and videoPaths for the detail screen, so one index names the same file in both.
 * onCreateView must run setupRecyclerView before any reload, because loadData refreshes the
 * adapter that method creates. onResume registers the "updateList" receiver, restores the strip's
 * scroll position and pastes a URL from the clipboard; onPause saves the position and unregisters.
 */
package com.selrelio.justvideodownload;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.selrelio.justvideodownload.activity.MainActivity;
import com.selrelio.justvideodownload.activity.PreferencesActivity;
import com.selrelio.justvideodownload.binding.FragmentHomeTestBinding;
import com.selrelio.justvideodownload.helper.ContextHelper;
import com.selrelio.justvideodownload.videoDetail.VideoDetailActivity;

import confirm.dialog.ConfirmDialog;
import confirm.dialog.OnNegativeClickListener;
import confirm.dialog.OnPositiveClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

public class HomeFragment extends Fragment implements View.OnClickListener {

    private InterstitialAd interstitialAd;
    private RecyclerView.LayoutManager layoutManager;
    private RecentAdapter adapter;
    /**
     * Rows shown by the adapter. The adapter is built with this same list object, so loadData
     * clears and refills it in place instead of replacing it.
     */
    private ArrayList<MediaItem> videos = new ArrayList<>();
    /**
     * Absolute paths in the same order as videos. The whole list goes to the detail screen, and
     * the tapped position indexes into it.
     */
    private ArrayList<String> videoPaths = new ArrayList<>();
    private File files[];
    private File externalDir;
    private FragmentHomeTestBinding binding;
    /**
     * Static, so the strip's scroll state saved in onPause outlives this fragment instance and is
     * restored by the next instance in onResume.
     */
    private static Bundle savedRecyclerState;
    /**
     * Set in onAttach. Used by loadData, the list callbacks, the broadcast registration and the
     * delayed clipboard check.
     */
    private Context context;

    /**
     * Reloads the strip whenever an "updateList" local broadcast arrives while the fragment is
     * resumed.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {

            loadData();
        }
    };

    /**
     * Shows the disclaimer dialog while the "disclaimerFull" preference is true, which is the
     * default when it has never been written. The editor is passed to the dialog helper.
     */
    private void setupDisclaimer() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();

        boolean prefShowDisclaimer = sharedPref.getBoolean("disclaimerFull", true);
        if (prefShowDisclaimer) {
            AppUtils.showDisclaimerDialog(getActivity(), sharedPrefEditor);
        }
    }

    // Result is in hundredths of a gigabyte
    public static double getAvailableDataSpace() {
        // The long cast applies before the multiply, so a large block count can't overflow int.
        // Dividing by 1.073741824E07, which is 2^30 / 100, gives the unit above: 5 GiB free yields
        // 500.0.
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long sdAvailSize = (long) stat.getAvailableBlocks() * stat.getBlockSize();
        return sdAvailSize / 1.073741824E07;
    }

    /**
     * Rescans the download folder and rebuilds both lists. Any exception is printed, and the lists
     * are returned in whatever state they reached.
     */
    private ArrayList<MediaItem> loadData() {
        File downloadFolder = new File(AppUtils.getDownloadFolder(context));
        // listFiles returns null when the folder is missing or is not a directory. It then counts
        // as empty, so the strip is emptied.
        files = downloadFolder.listFiles();
        if (files == null) {
            files = new File[0];
        }

        try {
            // Sorts newest first by last-modified time. The object sort is stable, so files with
            // equal times keep their listing order.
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
            // Directories are skipped, but the caption number comes from i, the position in the
            // whole sorted array. A skipped directory therefore leaves a gap: a folder at index 0
            // makes the first file "Saved Stories: 2".
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                //Only get files
                if (file.isFile()) {
                    MediaItem item = new MediaItem();
                    item.setCaption("Saved Stories: " + (i + 1));
                    item.setSubtitle(file.getName());
                    item.setUri(Uri.fromFile(file));
                    item.setTitle(file.getAbsolutePath());
                    videos.add(item);
                    videoPaths.add(file.getAbsolutePath());
                }
            }

            // The adapter holds this same videos list, so a refresh is enough to show the new
            // rows.
            adapter.refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("TEST", "loadData");
        return videos;
    }

    // Result is in hundredths of a gigabyte
    public static double getTotalDataSpace() {
        // Same unit and overflow guard as getAvailableDataSpace, but over all blocks. The ratio of
        // the two gives the free percentage shown in onCreateView.
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long sdTotalSize = (long) stat.getBlockCount() * stat.getBlockSize();
        return sdTotalSize / 1.073741824E07;
    }

    /**
     * The cast expects the host to be MainActivity. Called when the interstitial is closed, and
     * switches the activity to the browser screen.
     */
    private void refreshMainActivity() {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.showBrowserFragment();
    }

    private void setupRecyclerView() {
        binding.recentList.setHasFixedSize(true);

        // Single horizontal row, not reversed, so index 0 (the newest file) sits at the start.
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        binding.recentList.setLayoutManager(layoutManager);
        adapter = new RecentAdapter(getActivity(), videos, new RecentAdapter.RecentClickListener() {
            @Override
            public void onItemClick(int position, MediaItem obj) {
                Intent intent = new Intent(context, VideoDetailActivity.class);
                // The full path list goes with the tapped position, so the detail screen can move
                // through every file starting from the tapped one.
                intent.putExtra("fileData", videoPaths);
                intent.putExtra("position", position);
                startActivity(intent);
            }

            @Override
            public void onShare(int position, MediaItem obj) {
                // Turns the item's file URI back into a File and exposes it through the app's
                // FileProvider, whose authority is the package name plus ".provider". Other apps
                // receive a content URI rather than a file path.
                final Uri fileUri = Uri.parse(obj.getUri().toString());
                File newFile = new File(fileUri.getPath());
                final Uri contentUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", newFile);

                if (obj.getUri().toString().endsWith(".jpg")) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    // Lets the chosen receiving app read the content URI.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        context.startActivity(Intent.createChooser(shareIntent, getString(R.string.share_image_using)));
                    } catch (ActivityNotFoundException e) {
                        Toast toast = Toast.makeText(context, getResources().getString(R.string.no_application_found_to_open_this_file), Toast.LENGTH_LONG);
                        toast.show();
                    }

                } else if (obj.getUri().toString().endsWith(".mp4")) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("video/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        context.startActivity(Intent.createChooser(shareIntent, getString(R.string.share_video_using)));
                    } catch (ActivityNotFoundException e) {
                        Toast toast = Toast.makeText(context, getResources().getString(R.string.no_application_found_to_open_this_file), Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }

            @Override
            public void onDelete(int position, MediaItem obj) {
                // The title holds the absolute path, set in loadData.
                String mPath = obj.getTitle();
                File fileToDelete = new File(mPath);
                ConfirmDialog deleteDialog = new ConfirmDialog(context);
                deleteDialog.setTitle(getString(R.string.delete));
                deleteDialog.setMessage(getString(R.string.are_you_sure_you_want_to_delete_this_file));
                deleteDialog.setNegativeTextColor(R.color.colorNegative);
                deleteDialog.setNegativeText(getString(R.string.cancel));
                deleteDialog.setOnNegativeClickListener(new OnNegativeClickListener() {
                    @Override
                    public void onClick(View view, Dialog dialog) {
                        dialog.dismiss();
                    }
                });
                deleteDialog.setPositiveText(getResources().getString(R.string.delete2));
                deleteDialog.setPositiveTextColor(R.color.colorPositive);
                deleteDialog.setOnPositiveClickListener(new OnPositiveClickListener() {
                    @Override
                    public void onClick(View view, Dialog dialog) {
                        dialog.dismiss();
                        // The list is reloaded after the dialog closes whether or not the delete
                        // succeeded, so the strip reflects what is on disk.
                        if (fileToDelete.exists())
                            fileToDelete.delete();
                        loadData();
                    }
                });
                deleteDialog.build();
                deleteDialog.show();
            }
        });
        binding.recentList.setAdapter(adapter);
        // Refreshes once with the current contents; loadData then rescans the folder and refreshes
        // again.
        adapter.refresh();
        loadData();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for code that runs outside view creation, such as the broadcast receiver and the
        // delayed clipboard check.
        this.context = context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentHomeTestBinding.inflate(inflater, container, false);
        View view = binding.getRoot();
        Context mContext = AppController.getAppContext();
        new ContextHelper(mContext);
        binding.downloadLayout.setOnClickListener(this);
        binding.galleryLayout.setOnClickListener(this);
        binding.settingsLayout.setOnClickListener(this);
        binding.linkSubmitIcon.setOnClickListener(this);

        // Must come before any loadData call, because loadData refreshes the adapter created here.
        setupRecyclerView();
        // Either lookup may return null. Only the "externalSdCard" entry decides the first gauge
        // branch below.
        Map<String, File> externalLocations = StorageInfo.getStorageMap();
        File sdcard = externalLocations.get("sdCard");
        File externalsdcard = externalLocations.get("externalSdCard");
        Boolean isSDAvailable = StorageInfo.hasSecondaryStorage();
        ArrayList<File> storageList = null;
        String externalSD = "";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                storageList = AppUtils.listStorageRoots();
                // Each entry is an app-specific directory such as
                // /storage/sdcard1/Android/data/app/files, and the part before "/Android" is its
                // volume root. The loop keeps only the last entry's root, which is used below when
                // at least two storage roots are listed.
                File[] externalFilesDirs = getActivity().getExternalFilesDirs(null);
                for (File file : externalFilesDirs) {
                    String path = file.getPath().split("/Android")[0];
                    externalSD = path;
                }

            }
        } catch (Exception e) {
            // A failure leaves storageList null, so the secondary-storage branch falls back to the
            // primary external directory.
            Log.e("SD ", "SD NOT FOUND");
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Truncates to whole hundredths before scaling back, so 1234.7 hundredths becomes 12.34.
        double d = (int) getAvailableDataSpace() / 100.0;
        binding.internalSpaceText.setText(d + getString(R.string.bg) + "\n(" + ((int) (getAvailableDataSpace() * 100 / getTotalDataSpace())) + "%)");
        // The gauge shows used space: with 25% free it is set to 75.
        binding.progressOne.setPercent(100 - (int) (getAvailableDataSpace() * 100 / getTotalDataSpace()));
        if (externalsdcard != null) {
            binding.freeExternalSpaceText.setVisibility(View.VISIBLE);
            binding.externalSpaceText.setVisibility(View.VISIBLE);
            binding.progressTwo.setVisibility(View.VISIBLE);
            // Same hundredths-of-a-GiB unit as the internal figures, computed from the File's free
            // and total byte counts.
            double availableSpace = (externalsdcard.getFreeSpace() / 1.073741824E07);
            double totalSpace = (externalsdcard.getTotalSpace() / 1.073741824E07);
            binding.progressTwo.setPercent(100 - (int) (availableSpace * 100 / totalSpace));
            d = (int) availableSpace / 100.0;
            binding.externalSpaceText.setText(d + getString(R.string.bg) + "\n(" + ((int) (availableSpace * 100 / totalSpace)) + "%)");
        } else if (isSDAvailable) {
            binding.freeExternalSpaceText.setVisibility(View.VISIBLE);
            binding.externalSpaceText.setVisibility(View.VISIBLE);
            binding.progressTwo.setVisibility(View.VISIBLE);
            if (storageList != null && storageList.size() >= 2) {
                externalDir = new File(externalSD);
            } else {
                externalDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
            }
            double availableSpace = (externalDir.getFreeSpace() / 1.073741824E07);
            double totalSpace = (externalDir.getTotalSpace() / 1.073741824E07);
            // When both values are zero, the message replaces the figures and no division by a
            // zero total takes place.
            if (totalSpace == 0 && availableSpace == 0) {
                binding.externalSpaceText.setText(getResources().getString(R.string.no_sd_card_available));
            } else {
                binding.progressTwo.setPercent(100 - (int) (availableSpace * 100 / totalSpace));
                d = (int) availableSpace / 100.0;
                binding.externalSpaceText.setText(d + getString(R.string.bg) + "\n(" + ((int) (availableSpace * 100 / totalSpace)) + "%)");
            }
        }
        // Checked on each view creation, so the disclaimer keeps appearing until the preference is
        // set to false.
        setupDisclaimer();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A fresh bundle on each pause replaces the previously saved state.
        savedRecyclerState = new Bundle();
        if (binding.recentList != null) {
            if (binding.recentList.getLayoutManager() != null) {
                savedRecyclerState.putParcelable("recycler_state", binding.recentList.getLayoutManager().onSaveInstanceState());
            }
        }
        // Pairs with the registration in onResume, so no reload runs while the fragment is paused.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(updateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on the same LocalBroadcastManager that onPause unregisters from, so
        // registration and removal match.
        LocalBroadcastManager.getInstance(context).registerReceiver(updateReceiver, new IntentFilter("updateList"));
        // A new interstitial is created and requested on every resume. Closing it sends the
        // activity to the browser screen.
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(getResources().getString(R.string.adMob_interstitial_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                refreshMainActivity();
            }

            @Override
            public void onAdLoaded() {
            }
        });

        // Restores the scroll state saved by the last onPause of any HomeFragment, since the
        // bundle is static.
        if (savedRecyclerState != null) {
            Parcelable listState = savedRecyclerState.getParcelable("recycler_state");
            binding.recentList.getLayoutManager().onRestoreInstanceState(listState);
        }
        // Waits 500 ms, then copies a URL from the clipboard into the link box on the UI thread.
        new Handler(Looper.getMainLooper())
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String clip = "";
                                if (AppUtils.getClipboardText(context) != null) {
                                    clip = AppUtils.getClipboardText(context);
                                }
                                if (clip != null && !clip.isEmpty() && Patterns.WEB_URL.matcher(clip).matches()) {
                                    if (!clip.startsWith("http://") && !(clip.startsWith("http"))) {
                                        clip = "http://" + clip;
                                    }
                                    binding.linkEdit.setText(clip);
                                    // Selecting all and focusing lets the user keep the pasted
                                    // link or overwrite it by typing.
                                    binding.linkEdit.selectAll();
                                    binding.linkEdit.requestFocus();
                                }
                            }
                        });
                    }
                }, 500);
        // Rescans on every resume, which picks up files added or removed while the fragment was
        // away.
        loadData();
    }

    @Override
    public void onClick(View view) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Fragment fragment = null;
        // Each tile picks a replacement fragment. Settings opens an activity instead and leaves
        // fragment null, so no transaction runs.
        switch (view.getId()) {
            case R.id.ll_home_download:
                fragment = new BrowserNewFragment();
                break;
            case R.id.ll_home_gallery:
                fragment = new VideoListFragment();
                break;
            case R.id.ll_home_settings:
                startActivity(new Intent(getActivity(), PreferencesActivity.class));
                break;

            case R.id.iv_home_link_submit:
                //validate url
                binding.linkEdit.setError(null);
                String link = binding.linkEdit.getText().toString();
                if (!link.isEmpty()) {
                    if (Patterns.WEB_URL.matcher(link).matches()) {
                        if (!link.startsWith("http://") && !(link.startsWith("http"))) {
                            link = "http://" + link;
                        }
                        // Clears the clipboard so the delayed paste in onResume doesn't put the
                        // same link back.
                        AppUtils.copyToClipboard(context, "");
                        binding.linkEdit.setText("");
                        fragment = new BrowserNewFragment();
                        Bundle data = new Bundle();
                        // The browser fragment reads the link from the "shareText" argument.
                        data.putString("shareText", link);
                        fragment.setArguments(data);
                    } else {
                        binding.linkEdit.setError(getResources().getString(R.string.invalid_link));//show error for invalid url
                    }
                }
                break;
        }

        if (fragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Replaces whatever fragment is in R.id.container, this one included, without adding
            // the transaction to the back stack.
            transaction.replace(R.id.container, fragment);
            transaction.commit();
        }
    }
}
