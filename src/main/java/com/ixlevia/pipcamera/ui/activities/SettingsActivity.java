/*
 * Settings screen that shows and edits boolean flags and a save folder kept in App.getSettings().
 * onCreate binds the views and calls init, which loads each toggle's stored value before attaching
 * the change listener, so that only user changes reach onCheckedChanged, which writes the matching
 * key. Picking a save folder goes through DirectoryPickerActivity and comes back in
 * onActivityResult; the site and support rows are handed to GalleryPicker. The activity also
 * serves SocialView as its click listener and availability checker. Switching geotagging on asks
 * for location permission, and onResume switches it off whenever fine location is not granted.
 */
package com.ixlevia.pipcamera.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixlevia.photostudio.utils.settings.SettingsStore;
import com.ixlevia.pipcamera.core.App;
import com.ixlevia.pipcamera.helpers.GalleryPicker;
import com.ixlevia.pipcamera.helpers.ViewUtils;
import com.ixlevia.pipcamera.ui.components.share.ShareActionChecker;
import com.ixlevia.pipcamera.ui.components.share.SocialView;
import com.ixlevia.pipcamera_ce.R;

import java.util.Locale;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, SocialView.OnSocialClickListener, ShareActionChecker {
    @BindView(R.id.autosave)
    CompoundButton uiAutosave;
    @BindView(R.id.save_path)
    View uiSavePath;
    @BindView(R.id.drawgrid)
    CompoundButton uiDrawGrid;
    @BindView(R.id.drawwatermark)
    CompoundButton uiDrawWatermark;
    @BindView(R.id.geotag)
    CompoundButton uiGeotag;
    @BindView(R.id.silent_mode)
    CompoundButton uiSilentMode;
    @BindView(R.id.site)
    TextView uiSite;
    @BindView(R.id.text_view_file_path)
    TextView uiSaveFilePath;
    @BindView(R.id.social)
    SocialView uiSocialView;
    @BindView(R.id.support)
    TextView uiSupport;
    @BindView(R.id.toolbar)
    Toolbar uiToolbar;

    @Override
    public void onSocialClick(SocialView.SocialAction socialAction) {
        socialAction.openPage(this);
    }

    @Override
    public boolean isActionAvailable(SocialView.SocialAction action) {
        // An action counts as available only when it has a link and isInstalled reports true for
        // this context.
        return action.hasLink() && action.isInstalled(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2002 is the request code onClick uses for DirectoryPickerActivity; cancelled results and
        // other codes are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 2002) {
            Bundle bundle = data.getExtras();
            if (bundle == null) {
                return;
            }

            // A missing chosenDir extra gives null, which is passed on to setString and setText
            // unchanged.
            String path = (String) bundle.get("chosenDir");

            App.getSettings().setString("SAVE_FILE_PATH", path);
            uiSaveFilePath.setText(path);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each toggle writes its own settings key, and init reads the same keys back.
        if (buttonView.getId() == R.id.drawwatermark) {
            App.getSettings().setBoolean("DRAW_WATERMARK", isChecked);
        } else if (buttonView.getId() == R.id.drawgrid) {
            App.getSettings().setBoolean("IS_GRID_ENABLED", isChecked);
        } else if (buttonView.getId() == R.id.autosave) {
            App.getSettings().setBoolean("SAVE_ORIGINAL", isChecked);
        } else if (buttonView.getId() == R.id.silent_mode) {
            App.getSettings().setBoolean("CAMERA_SILENT", isChecked);
        } else if (buttonView.getId() == R.id.geotag) {
            App.getSettings().setBoolean("ENABLE_GEOTAG", isChecked);
            // Geotagging needs location access
            if (isChecked && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Requests fine and coarse location together; onResume later checks fine location
                // again and clears the flag if it is still not granted.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 2001);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id on the three rows that init registers.
        if (view.getId() == R.id.save_path) {
            Intent i = new Intent(this, DirectoryPickerActivity.class);
            // The result comes back to onActivityResult under the same 2002 code.
            startActivityForResult(i, 2002);
        } else if (view.getId() == R.id.site) {
            GalleryPicker.openSite(this);
        } else if (view.getId() == R.id.support) {
            GalleryPicker.sendFeedback(this, null);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        // Views must be bound before init touches them.
        ButterKnife.bind(this);

        setSupportActionBar(uiToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        init();
    }

    private void init() {
        SettingsStore settingsStore = App.getSettings();
        uiDrawWatermark.setChecked(settingsStore.getBoolean("DRAW_WATERMARK"));
        // The listener is attached after setChecked, so loading the stored state doesn't write it
        // straight back.
        uiDrawWatermark.setOnCheckedChangeListener(this);

        uiDrawGrid.setChecked(settingsStore.getBoolean("IS_GRID_ENABLED"));
        uiDrawGrid.setOnCheckedChangeListener(this);

        uiAutosave.setChecked(settingsStore.getBoolean("SAVE_ORIGINAL"));
        uiAutosave.setOnCheckedChangeListener(this);

        uiGeotag.setChecked(settingsStore.getBoolean("ENABLE_GEOTAG"));
        uiGeotag.setOnCheckedChangeListener(this);

        uiSilentMode.setChecked(settingsStore.getBoolean("CAMERA_SILENT"));
        uiSilentMode.setOnCheckedChangeListener(this);

        // Locale.US keeps the formatting independent of the device locale; the label prefix comes
        // from the string resource.
        uiSupport.setText(String.format(Locale.US, getString(R.string.common_support) + ": %s", "support@company.example"));
        uiSite.setText("www.company.example");

        uiSocialView.setOnSocialClickListener(this);
        // Passing the activity as the adapter lets isActionAvailable decide, action by action,
        // what SocialView treats as available.
        uiSocialView.setAdapter(this);
        uiSaveFilePath.setText(App.getSettings().getString("SAVE_FILE_PATH"));

        // Registers this activity for the three views whose ids onClick handles.
        ViewUtils.setClickListener(this, uiSavePath, uiSite, uiSupport);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            // The up arrow behaves exactly like the back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Turn geotagging off if location access was revoked
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Runs on every resume, whether or not geotag is on, so returning from the permission
            // dialog without a grant turns geotagging off.
            App.getSettings().setBoolean("ENABLE_GEOTAG", false);
            // If the switch was on, this also fires onCheckedChanged, which stores the same false
            // value again.
            uiGeotag.setChecked(false);
        }
    }
}
