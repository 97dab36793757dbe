/*
 * Robolectric tests of the folder choosers. The first two drive DirectoryChooserActivity through
 * its root dialog, its new-folder dialog and its folder list. They check that a confirmed folder
 * is written to "downloadFolder" and that MainActivity is started, or that nothing is confirmed
 * when the root cannot be listed. The third seeds that preference and checks that
 * ReactiveDirectoryChooserActivity opens a DirectoryChooserFragment listing the saved folder.
 * Dialogs are reached through ShadowDialog.getLatestDialog, so each step relies on the previous
 * click having opened the expected dialog.
 */
package com.selrelio.justvideodownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selrelio.justvideodownload.activity.DirectoryChooserActivity;
import com.selrelio.justvideodownload.activity.MainActivity;
import com.selrelio.justvideodownload.activity.ReactiveDirectoryChooserActivity;

import directory.chooser.DirectoryChooserFragment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The folder chooser: a storage root, a new folder, into it, confirm. */
@RunWith(RobolectricTestRunner.class)
public class FolderChooserTest {

    @Test
    public void createsFolder_entersIt_confirmStoresItAsDownloadFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DirectoryChooserActivity chooser = Robolectric.buildActivity(DirectoryChooserActivity.class).setup().get();
        // The chooser opens with a dialog of storage roots. Its first entry is the internal root,
        // and that entry's tag holds the root's path.
        LinearLayout roots = ShadowDialog.getLatestDialog().findViewById(R.id.LinearRootDialog);
        TextView internal = (TextView) roots.getChildAt(0);
        assertEquals(chooser.getString(R.string.dialog_root_internal), internal.getText().toString());
        File root = new File((String) internal.getTag());
        internal.performClick();

        chooser.findViewById(R.id.btnNewFolder).performClick();
        Dialog newFolder = ShadowDialog.getLatestDialog();
        ((EditText) newFolder.findViewById(R.id.edit1)).setText("Clips");
        // Confirming the dialog creates Clips directly under the root picked above.
        newFolder.findViewById(R.id.Button02).performClick();
        File clips = new File(root, "Clips");
        assertTrue(clips.isDirectory());
        ListView folders = chooser.findViewById(R.id.directoryList);
        TestUtil.waitFor(() -> folders.getAdapter().getCount() == 1); // the folder observer lists it

        // Tapping the only entry enters Clips, and the selected-folder label then shows its
        // absolute path.
        shadowOf(folders).performItemClick(0);
        assertEquals(clips.getAbsolutePath(), ((TextView) chooser.findViewById(R.id.txtvSelectedFolder)).getText().toString());
        // Confirm stores the path under "downloadFolder", starts MainActivity and finishes the
        // chooser.
        chooser.findViewById(R.id.btnConfirm).performClick();
        assertEquals(clips.getAbsolutePath(), PreferenceManager.getDefaultSharedPreferences(app).getString("downloadFolder", null));
        Intent next = shadowOf(chooser).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(chooser.isFinishing());
    }

    /** A storage root that cannot be listed opens no folder: a new folder is then refused, with no crash. */
    @Test
    public void newFolderWithoutAListedRootIsRefused() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        // delete succeeds only on an empty directory, and the && makes the assertion require both
        // the delete and the create to succeed.
        assertTrue(storage.delete() && storage.createNewFile()); // the root is no folder: its listing fails
        DirectoryChooserActivity chooser = Robolectric.buildActivity(DirectoryChooserActivity.class).setup().get();
        ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.LinearRootDialog)).getChildAt(0).performClick();

        chooser.findViewById(R.id.btnNewFolder).performClick();
        Dialog newFolder = ShadowDialog.getLatestDialog();
        ((EditText) newFolder.findViewById(R.id.edit1)).setText("Clips");
        newFolder.findViewById(R.id.Button02).performClick();
        // The dialog closes and the chooser stays open, so no folder was confirmed or stored.
        assertFalse(newFolder.isShowing());
        assertFalse(chooser.isFinishing());
    }

    @Test
    public void reactiveChooserOpensAtSavedFolder() throws Exception {
        // Saved holds exactly one subfolder, so a list opened at Saved must show just "Inner".
        File saved = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Saved");
        assertTrue(new File(saved, "Inner").mkdirs());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("downloadFolder", saved.getAbsolutePath()).commit();
        ReactiveDirectoryChooserActivity chooser = Robolectric.buildActivity(ReactiveDirectoryChooserActivity.class).setup().get();
        // Idling the main looper lets the fragment attach and fill its list before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = chooser.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof DirectoryChooserFragment);
        // The folder list is the second child of the fragment's LinearLayout root.
        ListView folders = (ListView) ((LinearLayout) shown.getView()).getChildAt(1);
        assertEquals(1, folders.getAdapter().getCount());
        assertEquals("Inner", folders.getAdapter().getItem(0));
    }
}
