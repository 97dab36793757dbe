// Stand-in for the directory-chooser fragment the app was built with (its scrambled g.g.a.a.g.b),
// which no registry here serves. It is not the library: it holds only what
// ReactiveDirectoryChooserActivity calls, a factory for a fragment opened at a start folder. The
// fragment, built in code without resources, shows the current folder's path over a list of its
// subfolders (sorted by name); tapping one goes into it.
package directory.chooser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DirectoryChooserFragment extends Fragment {

    private static final String ARG_START_DIRECTORY = "startDirectory";

    private File currentDirectory;
    private final List<File> subfolders = new ArrayList<>();
    private final List<String> subfolderNames = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathText;

    /**
     * A chooser that opens at startDirectory.
     */
    public static DirectoryChooserFragment newInstance(File startDirectory) {
        DirectoryChooserFragment fragment = new DirectoryChooserFragment();
        Bundle args = new Bundle();
        args.putString(ARG_START_DIRECTORY, startDirectory.getAbsolutePath());
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        pathText = new TextView(requireContext());
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        pathText.setPadding(padding, padding, padding, padding);
        root.addView(pathText);

        ListView listView = new ListView(requireContext());
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, subfolderNames);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showDirectory(subfolders.get(position));
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        showDirectory(currentDirectory != null ? currentDirectory
                : new File(requireArguments().getString(ARG_START_DIRECTORY)));
        return root;
    }

    /**
     * Makes directory the current folder and lists its subfolders. A folder that cannot be read
     * shows an empty list.
     */
    private void showDirectory(File directory) {
        currentDirectory = directory;
        subfolders.clear();
        subfolderNames.clear();
        File[] entries = directory.listFiles();
        if (entries != null) {
            Arrays.sort(entries);
            for (File entry : entries) {
                if (entry.isDirectory()) {
                    subfolders.add(entry);
                    subfolderNames.add(entry.getName());
                }
            }
        }
        pathText.setText(directory.getAbsolutePath());
        adapter.notifyDataSetChanged();
    }
}
