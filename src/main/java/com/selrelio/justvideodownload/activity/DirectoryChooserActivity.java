/*
 * Lets the user pick a download folder, starting from a storage root chosen in a dialog that
 * onCreate builds from AppUtils.listStorageRoots and getExternalStorageDirs. changeDirectory is
 * where browsing happens: it rebuilds the sorted subDirs and folderNames pair shown by the list,
 * sets currentDir, swaps the FileObserver and updates the confirm button. List taps, the up button
 * and observer events all go through it. Confirming stores the path in default SharedPreferences
 * under downloadFolder and brings MainActivity forward, and the new-folder dialog creates a child
 * of currentDir. The hasExternalStorage flag, set in onCreate, relaxes the write checks in
 * createFolder and canSelectDirectory.
 */
package com.selrelio.justvideodownload.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.os.EnvironmentCompat;

import com.selrelio.justvideodownload.AppUtils;
import com.selrelio.justvideodownload.R;
import com.selrelio.justvideodownload.utils.LanguageManager;
import com.selrelio.justvideodownload.utils.LocaleContextHelper;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Activity that displays the contents of a directory on external storage and allows creation of new folders.
 */
public class DirectoryChooserActivity extends AppCompatActivity {

    /**
     * Watches currentDir for created, deleted or moved entries; it is replaced on each successful
     * changeDirectory, stopped in onPause and restarted in onResume.
     */
    private FileObserver fileObserver;
    /**
     * Assigned only in changeDirectory after dir proved to be a listable directory; null until a
     * root button is tapped.
     */
    private File currentDir;
    /**
     * Holds the last name passed to createFolder, whether or not creating that folder then
     * succeeded.
     */
    private String newFolderName = "NewFolder";


    /**
     * If dir is null, is not a directory, or listFiles returns null, then currentDir, the list and
     * the observer keep their previous state, and only the confirm button is re-evaluated.
     */
    private void changeDirectory(File dir) {
        if (dir == null) {
            logDebug("Could not change folder: dir was null");
        } else {
            if (dir.isDirectory()) {
                File[] contents = dir.listFiles();

                if (contents != null) {
                    // A first pass counts subdirectories so that subDirs can be sized exactly
                    // before it is filled.
                    int directoryCount = 0;
                    for (File f : contents) {
                        if (f.isDirectory())
                            directoryCount++;
                    }

                    subDirs = new File[directoryCount];
                    folderNames.clear();
                    // i counts the folders placed and index walks contents; the loop stops once
                    // directoryCount folders are placed, so trailing plain files are not visited.
                    // Example: [a.mp4, Movies, b.txt, Clips] gives directoryCount 2, and the loop
                    // ends at index 4 after placing Movies and Clips.
                    int i = 0, index = 0;
                    for (; i < directoryCount; index++)
                        if (contents[index].isDirectory()) {
                            subDirs[i] = contents[index];
                            folderNames.add(contents[index].getName());
                            i++;
                        }
                    // File sorts by full path and the names sort as strings, and all children
                    // share the same parent prefix, so both orders agree. Row n of the adapter is
                    // then subDirs[n], which the list click handler relies on.
                    Arrays.sort(subDirs);
                    Collections.sort(folderNames);

                    currentDir = dir;
                    selectedFolderText.setText(dir.getAbsolutePath());
                    // The adapter wraps folderNames itself, so it has to be told after the list is
                    // changed in place.
                    adapter.notifyDataSetChanged();

                    // Watching the newly shown directory lets folders created, deleted or moved by
                    // other apps show up without navigating away and back. The observer of the
                    // directory shown before stops, so only one ever watches.
                    if (fileObserver != null)
                        fileObserver.stopWatching();
                    fileObserver = createFileObserver(dir.getAbsolutePath());
                    fileObserver.startWatching();

                    logDebug("Changed directory to %s", dir.getAbsolutePath());
                } else {
                    logDebug("Could not change folder: contents of dir were null");
                }
            } else {
                logDebug("Could not change folder: dir is no directory");
            }
        }
        // This runs after failed changes too, so the button reflects currentDir even when the
        // requested dir was rejected.
        updateConfirmButton();
    }

    /**
     * FileObserver delivers events on its own thread, so the handler posts refresh to the UI
     * thread instead of touching views. Each of the four event kinds relists the whole directory,
     * and the event's path argument is ignored.
     */
    private FileObserver createFileObserver(String path) {
        return new FileObserver(path, FileObserver.CREATE | FileObserver.DELETE | FileObserver.MOVED_FROM | FileObserver.MOVED_TO) {

            @Override
            public void onEvent(int event, String path) {
                logDebug("FileObserver received event %d", event);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });

            }
        };
    }

    /**
     * Returns a string resource id for the caller's toast. The guard returns early only when no
     * external storage was detected; with hasExternalStorage true, the code goes on to the
     * creation attempt whatever the name or the directory's write access.
     */
    private int createFolder(String folderName) {
        newFolderName = folderName;

        if (folderName == null || currentDir == null || !currentDir.canWrite()) {
            if (!hasExternalStorage) {
                // Inside the guard, a writable currentDir means folderName was the null one, which
                // is reported as a general error; a missing or read-only directory gets the
                // no-write-access message.
                if (currentDir != null && currentDir.canWrite()) {
                    return R.string.create_folder_error;
                } else {
                    return R.string.create_folder_error_no_write_access;
                }
            }

        }

        File newFolder = new File(currentDir, newFolderName);
        if (newFolder.exists()) {
            return R.string.create_folder_error_already_exists;
        }

        // mkdir creates a single level. On success the name is stored under downloadFolderName
        // with a synchronous commit; the list itself updates through the file observer's CREATE
        // event.
        if (newFolder.mkdir()) {
            editor.putString("downloadFolderName", folderName);
            editor.commit();
            return R.string.create_folder_success;
        } else {
            return R.string.create_folder_error;
        }

    }


    /**
     * The message is a String.format pattern, so any literal percent sign in it needs escaping or
     * matching args.
     */
    private void logDebug(String message, Object... args) {
        Log.d("DirectoryChooser", String.format(message, args));
    }

    /**
     * With external storage detected, any argument passes, null included; otherwise the target
     * must be an existing directory that is both readable and writable.
     */
    private boolean canSelectDirectory(File dir) {
        if (hasExternalStorage)
            return true;

        return dir != null && dir.isDirectory() && dir.canRead() && dir.canWrite();
    }

    /**
     * Listeners are attached after show, which is fine because clicks are handled on the UI thread
     * only after this method returns.
     */
    private void showNewFolderDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_directory);
        dialog.setCancelable(true);
        Button btnCreate = (Button) dialog.findViewById(R.id.Button02);
        Button btnCancel = (Button) dialog.findViewById(R.id.Button01);
        final EditText txtNewFolderName = (EditText) dialog.findViewById(R.id.edit1);
        dialog.show();

        btnCreate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                // The int from createFolder is used as a string resource id, so every return value
                // there must be an R.string id.
                Toast.makeText(DirectoryChooserActivity.this, createFolder(txtNewFolderName.getText().toString()), Toast.LENGTH_SHORT).show();
                // The dialog closes whatever createFolder returned, after showing its message. A
                // new folder appears through the file observer, not through this handler.
                dialog.dismiss();

            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });


    }

    /**
     * Does nothing before a root is chosen, so the confirm button keeps its earlier state until
     * then; invalidateOptionsMenu makes the options menu be rebuilt.
     */
    private void updateConfirmButton() {
        if (currentDir != null) {
            btnConfirm.setEnabled(canSelectDirectory(currentDir));
            invalidateOptionsMenu();
        }
    }

    /**
     * Relists the shown directory in place for observer events; it is a no-op before a root is
     * chosen.
     */
    private void refresh() {
        if (currentDir != null) {
            changeDirectory(currentDir);
        }
    }

    /**
     * Stores currentDir under downloadFolder with a synchronous commit, then starts MainActivity
     * with CLEAR_TOP and NEW_TASK so that an existing instance is reused with the activities above
     * it cleared. It then finishes this activity. The confirm handler wraps this call and shows a
     * toast on any exception.
     */
    private void returnSelectedFolder() {
        if (currentDir != null) {
            logDebug("Returning %s as result", currentDir.getAbsolutePath());
        }

        Intent i = new Intent();
        if (currentDir != null) {
            i.putExtra("selected_dir", currentDir.getAbsolutePath());
        }
        Log.i("FolderPicker", "Selected " + currentDir.getAbsolutePath());
        editor.putString("downloadFolder", currentDir.getAbsolutePath());
        editor.commit();

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        finish();

    }

    /**
     * Runs before onCreate, so every string this activity loads, including the root dialog labels,
     * comes from the saved language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // this is just a wrapper as you won't modify directly your application context
        super.attachBaseContext(LocaleContextHelper.wrap(newBase,new Locale(LanguageManager.getSavedLanguage(newBase))));
    }

    private ListView directoryList;
    private ArrayAdapter<String> adapter;

    private TextView selectedFolderText;

    private Button btnCancel;
    private Button btnNewFolder;
    private Button btnConfirm;
    private ImageButton btnNavUp;

    /**
     * Parallel to folderNames: index n in both refers to the same folder.
     */
    private File[] subDirs;
    private ArrayList<String> folderNames;


    /**
     * Path of the root button that was tapped; the up button refuses to climb above it.
     */
    private String rootPath;

    private SharedPreferences prefs;
    /**
     * A single editor is shared by every preference write in this activity.
     */
    private SharedPreferences.Editor editor;
    // check whether the external storage is available or not
    private boolean hasExternalStorage = false;



    /**
     * The root dialog cannot be cancelled, so browsing starts only from a root button. folderNames
     * and the adapter are created last, but root buttons react only after onCreate returns, so
     * changeDirectory never sees them unset.
     */
    @SuppressLint("InlinedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LanguageManager lang = new LanguageManager(this);

        setContentView(R.layout.directory_chooser);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = prefs.edit();

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_phone_or_sd);
        dialog.setTitle(getString(R.string.dialog_root_title));
        dialog.setCancelable(false);
        LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.LinearRootDialog);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        List<File> storages = AppUtils.listStorageRoots();
        String paths[] = null;
        try {
            // Any exception during detection counts as no external storage, and so does an empty
            // result.
            paths = getExternalStorageDirs();
            if (paths.length > 0) {
                hasExternalStorage = true;
            } else
                hasExternalStorage = false;
        } catch (Exception e) {
            hasExternalStorage = false;
        }

        for (int j = 0; j < storages.size(); j++) {

            Log.i("canWrite", "File - " + storages.get(j).getAbsolutePath() + " - " + storages.get(j).canWrite());
            // A root gets a button if it is writable; once external storage has been detected,
            // every root gets one.
            if (storages.get(j).canWrite() || hasExternalStorage) {
                final Button rootButton = new Button(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(5, 5, 5, 5);
                rootButton.setLayoutParams(params);

                // Slot 1 opens the first detected external path instead of its own root when
                // detection succeeded. Example: roots [A, B] and paths [/storage/AB12-CD34] give a
                // second button that opens /storage/AB12-CD34.
                if (j == 1 && hasExternalStorage) {
                    rootButton.setTag(paths[0]);
                } else {
                    rootButton.setTag(storages.get(j).getAbsolutePath());
                }

                // Labels follow j, the root's position, not the number of buttons added, so if
                // root 0 is skipped, no button is labelled internal.
                if (j == 0) {
                    rootButton.setText(getString(R.string.dialog_root_internal));
                    rootButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_memory_black_24dp), null, null, null);
                } else if (j == 1) {
                    rootButton.setText(getString(R.string.dialog_root_sd));
                    rootButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_sd_card_black_24dp), null, null, null);
                } else {
                    rootButton.setText("' " + storages.get(j).getAbsolutePath() + " '");
                }
                rootButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The tag carries the target path, and rootPath is set before browsing so
                        // that the up button's limit is in place.
                        rootPath = (String) rootButton.getTag();
                        changeDirectory(new File(rootPath));

                    }
                });
                linearLayout.addView(rootButton);
            }
        }
        dialog.show();

        btnNewFolder = findViewById(R.id.btnNewFolder);
        btnConfirm = findViewById(R.id.btnConfirm);
        btnCancel = findViewById(R.id.btnCancel);

        btnNavUp = findViewById(R.id.btnNavUp);
        selectedFolderText = findViewById(R.id.txtvSelectedFolder);
        directoryList = findViewById(R.id.directoryList);


        btnNewFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNewFolderDialog();
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canSelectDirectory(currentDir)) {
                    try {
                        returnSelectedFolder();
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannot_set_this_folder_as_default_try_select_another_one), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel rewrites folder with its current value, or with the default when it is
                // absent, and leaves downloadFolder untouched. apply queues the write and commit
                // then writes it synchronously.
                String nothingSelected = prefs.getString("folder", "/storage/emulated/0/Download/Qdownloader");

                Log.i("FolderPicker", "Nothing selected, back to " + nothingSelected);
                editor.putString("folder", nothingSelected);
                editor.apply();
                editor.commit();

                finish();
            }

        });


        directoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                logDebug("Selected index: %d", position);
                // The bounds check ignores clicks whose position no longer fits subDirs after a
                // relist.
                if (subDirs != null && position >= 0 && position < subDirs.length) {
                    changeDirectory(subDirs[position]);
                }
            }
        });

        btnNavUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentDir != null) {
                    File parentDir = currentDir.getParentFile();
                    // The limit compares path strings, so it stops only when currentDir's path
                    // text is exactly rootPath.
                    if (parentDir != null && !currentDir.getPath().equals(rootPath)) {
                        changeDirectory(parentDir);
                    }
                }
            }
        });

        // The adapter keeps a reference to folderNames, which changeDirectory clears and refills
        // rather than replacing.
        folderNames = new ArrayList<>();
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, folderNames);
        directoryList.setAdapter(adapter);


    }

    /**
     * Stops observer events while the activity is not in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (fileObserver != null) {
            fileObserver.stopWatching();
        }
    }

    /**
     * Restarts the observer of the directory that was last shown, if any.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (fileObserver != null) {
            fileObserver.startWatching();
        }
    }

    /**
     * Returns candidate removable storage roots in three stages: the platform's app-specific
     * directories, a mount table fallback when that yields nothing, then a name filter chosen by
     * API level.
     */
    public String[] getExternalStorageDirs() {
        List<String> results = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { //Method 1 for KitKat & above
            File[] externalDirs = getExternalFilesDirs(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                for (File file : externalDirs) {
                    // Cutting at /Android turns an app-specific directory into its volume root,
                    // e.g. /storage/AB12-CD34/Android/data/pkg/files becomes /storage/AB12-CD34.
                    String path = file.getPath().split("/Android")[0];
                    boolean addPath = false;

                    // On Lollipop and above only removable volumes are kept; the KitKat branch
                    // below keeps every mounted one.
                    if (Environment.isExternalStorageRemovable(file)) {
                        addPath = true;
                    }


                    if (addPath) {
                        results.add(path);
                    }
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                for (File file : externalDirs) {
                    String path = file.getPath().split("/Android")[0];

                    if (Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(file))) {
                        results.add(path);
                    }
                }
            }

        }

        // The fallback runs a shell mount listing filtered to /dev/block/vold lines and reads all
        // of its output after the process ends; any failure leaves output empty.
        if (results.isEmpty()) { //Method 2 for all versions
            String output = "";
            try {
                final Process process = new ProcessBuilder().command("sh", "-c", "mount | grep /dev/block/vold")
                        .redirectErrorStream(true).start();
                process.waitFor();
                final InputStream is = process.getInputStream();
                final byte[] buffer = new byte[1024];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    output = output + new String(buffer, 0, read);
                }
                is.close();
            } catch (final Exception e) {
                e.printStackTrace();
            }
            if (!output.trim().isEmpty()) {
                String devicePoints[] = output.split("\n");
                for (String voldPoint : devicePoints) {
                    // The third space-separated field of each line is taken as the path; a line
                    // with fewer fields throws, which onCreate treats as no external storage.
                    results.add(voldPoint.split(" ")[2]);
                }
            }
        }
        // From Marshmallow on, only paths ending in two groups of four hex digits joined by a
        // hyphen are kept, compared in lowercase: /storage/AB12-CD34 passes, while
        // /storage/emulated/0 is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i = 0; i < results.size(); i++) {
                if (!results.get(i).toLowerCase().matches(".*[0-9a-f]{4}[-][0-9a-f]{4}")) {
                    Log.d("TAG", results.get(i) + " might not be extSDcard");
                    // i-- offsets the removal, so the element shifted into slot i is checked next.
                    results.remove(i--);
                }
            }
        } else {
            // Older versions keep any path containing ext or sdcard anywhere in lowercase.
            for (int i = 0; i < results.size(); i++) {
                if (!results.get(i).toLowerCase().contains("ext") && !results.get(i).toLowerCase().contains("sdcard")) {
                    Log.d("TAG", results.get(i) + " might not be extSDcard");
                    results.remove(i--);
                }
            }
        }
        String[] storageDirectories = new String[results.size()];
        for (int i = 0; i < results.size(); ++i) storageDirectories[i] = results.get(i);

        return storageDirectories;
    }
}
