/*
 * Lets the user browse to a folder, either from the "startDir" extra or, when that is absent or
 * not a directory, from a list of storage roots. Each tap on a folder starts a new instance of
 * this activity for it with request code 2112. When an instance's choose button is pressed and a
 * test write succeeds, it returns "chosenDir", and each parent instance forwards that result until
 * it reaches the first caller. Backing out of a child returns to the parent's listing.
 */
package com.ixlevia.pipcamera.ui.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.ixlevia.photostudio.utils.StorageRoots;
import com.ixlevia.pipcamera.core.App;
import com.ixlevia.pipcamera.helpers.DeviceFeatures;
import com.ixlevia.pipcamera_ce.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DirectoryPickerActivity extends AppCompatActivity {

    /**
     * Suffix of this app's external data directories, used to cut such a path back to its storage
     * root.
     */
    private static final String DATA_PATH = "/Android/data/" + App.getInstance().getPackageName();

    private boolean showHidden = false;
    private boolean onlyDirs = true;
    /**
     * Null means root-list mode, with no choose button.
     */
    private File startDirectory;

    private void onChooseClicked(View v) {
        String chosenDir = startDirectory.getAbsolutePath();
        if (checkWritable(chosenDir)) {
            returnResult(chosenDir);
        }
    }

    /**
     * The "chosenDir" key written here is the one onActivityResult reads from a child.
     */
    private void returnResult(String dir) {
        Intent ret = new Intent();
        ret.putExtra("chosenDir", dir);
        setResult(RESULT_OK, ret);
        finish();
    }

    private void onItemClicked(List<File> dirFilesList, String[] dirFileNames,
                               AdapterView<?> parent, View view, int position, long id) {

        // position indexes both lists, which line up because names are built from the file list in
        // order, or both come from iterating StorageRoots.getRoots().
        String newDir = dirFilesList.get(position).getAbsolutePath();
        if (DeviceFeatures.isExtendedStorage()
                && dirFileNames[position].contains(getString(R.string.sd_card))) {
            //the user wants to navigate to the secondary external storage root folder

            File[] dirs = getExternalFilesDirs(null);
            if (dirs != null) {
                //cut the app specific data path off to get the storage root
                int dataPathIndex;
                // A list position of 1 or more picks the external files directory at the same
                // index, treating it as the matching secondary volume.
                if (position >= 1 && dirs.length > position && dirs[position] != null) {
                    dataPathIndex = dirs[position].getAbsolutePath().indexOf(DATA_PATH);
                    if (dataPathIndex == -1) {
                        //data path not found, no app specific directory
                        return;
                    }
                    // For example, "/mnt/sd/Android/data/<package>/files" is cut to "/mnt/sd".
                    newDir = dirs[position].getAbsolutePath().substring(0, dataPathIndex);
                } else if (dirs.length == 1 && dirs[0] != null) {
                    dataPathIndex = dirs[0].getAbsolutePath().indexOf(DATA_PATH);
                    if (dataPathIndex == -1) {
                        //data path not found, no app specific directory
                        return;
                    }
                    newDir = dirs[0].getAbsolutePath().substring(0, dataPathIndex);
                } else {
                    //undefined state
                    return;
                }
            } else if (!dirFilesList.get(position).isDirectory()) {
                return;
            }
        } else {
            if (!dirFilesList.get(position).isDirectory()) {
                return;
            }
        }

        Intent browseIntent = new Intent(this, DirectoryPickerActivity.class);
        // The child inherits the filter flags, so hidden and file entries stay the same across
        // levels.
        browseIntent.putExtra("startDir", newDir);
        browseIntent.putExtra("showHidden", showHidden);
        browseIntent.putExtra("onlyDirs", onlyDirs);
        startActivityForResult(browseIntent, 2112);
    }

    private String[] getRootLabels() {
        Resources r = getResources();
        List<StorageRoots.StorageRoot> roots = StorageRoots.getRoots();
        String[] labels = new String[roots.size()];
        int i = 0;
        for (StorageRoots.StorageRoot root : roots) {
            labels[i++] = root.getLabel(r);
        }
        return labels;
    }

    private List<File> getRootDirs() {
        List<File> dirs = new ArrayList<File>();
        for (StorageRoots.StorageRoot root : StorageRoots.getRoots()) {
            dirs.add(new File(root.path));
        }
        return dirs;
    }

    private boolean checkWritable(String path) {
        boolean ok = true;
        // The timestamp gives the probe a fresh name. If such a file already exists, no write is
        // tried and ok stays true.
        File file = new File(path + "/test" + System.currentTimeMillis() + ".tmp");
        if (!file.exists()) {
            try {
                // createNewFile returns false when the file cannot be made, and the probe is
                // deleted right after so it leaves nothing behind.
                ok = file.createNewFile();
                file.delete();
            } catch (IOException e) {
                ok = false;
            }
        }
        if (!ok) {
            Toast.makeText(this, "You don't have permissions to write to the selected directory", Toast.LENGTH_LONG).show();
        }
        return ok;
    }

    /**
     * dirsfilter true keeps only directories, and hiddenfilter true also keeps hidden entries. The
     * result is sorted by File's natural path order.
     */
    public ArrayList<File> filterFiles(File files[], boolean dirsfilter, boolean hiddenfilter) {
        ArrayList<File> filtered = new ArrayList<File>();
        for (File file : files) {
            if ((!dirsfilter || file.isDirectory()) && (hiddenfilter || !file.isHidden())) {
                filtered.add(file);
            }
        }
        Collections.sort(filtered);
        return filtered;
    }

    public String[] getFileNames(List<File> files) {
        String[] strings = new String[files.size()];
        int counter = 0;
        for (File file : files) {
            strings[counter++] = file.getName();
        }
        return strings;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        // A cancelled child leaves this instance open so the user can keep browsing here.
        if (requestCode == 2112 &&
                resultCode == RESULT_OK) {
            Bundle extras = returnIntent.getExtras();
            if (extras == null) {
                //silently ignore
                return;
            }
            if (extras.containsKey("chosenDir")) {
                // Passes the child's choice up and finishes this level too.
                returnResult((String) extras.get("chosenDir"));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String start = extras.getString("startDir");
            showHidden = extras.getBoolean("showHidden", false);
            onlyDirs = extras.getBoolean("onlyDirs", true);
            if (start != null) {
                File f = new File(start);
                // A start path that is missing or is not a directory is ignored, which falls back
                // to root-list mode.
                if (f.isDirectory()) {
                    startDirectory = f;
                }
            }
        }

        ButterKnife.bind(this);

        setContentView(R.layout.activity_directory_picker);

        Button btnChoose = findViewById(R.id.btnChoose);
        // The choose button is shown only for a real folder, since a list of roots has nothing to
        // choose.
        if (startDirectory != null) {
            String label = getResources().getString(R.string.common_choose) + " '" + startDirectory.getAbsolutePath() + "'";
            btnChoose.setVisibility(View.VISIBLE);
            btnChoose.setText(label);
            btnChoose.setOnClickListener(this::onChooseClicked);
        } else {
            btnChoose.setVisibility(View.INVISIBLE);
        }

        ListView list = findViewById(R.id.listView);
        list.setTextFilterEnabled(true);

        // An unreadable folder shows an error and leaves the list empty with no click handling.
        if (startDirectory != null && !startDirectory.canRead()) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.error_can_not_read_folder),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // In root mode the paths come from getRootDirs and the visible labels from getRootLabels.
        List<File> dirFilesList  = (startDirectory != null)
                ? filterFiles(startDirectory.listFiles(), onlyDirs, showHidden)
                : getRootDirs();
        String[] dirFileNames = (startDirectory != null)
                ? getFileNames(dirFilesList)
                : getRootLabels();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_text, dirFileNames);
        list.setAdapter(adapter);
        // The lambda captures this listing's arrays, so a tapped position maps to the entry shown.
        list.setOnItemClickListener((parent, view, position, id) ->
                onItemClicked(dirFilesList, dirFileNames, parent, view, position, id));
    }
}
