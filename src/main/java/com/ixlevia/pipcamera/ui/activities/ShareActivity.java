package com.ixlevia.pipcamera.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.pipcamera.core.App;
import com.ixlevia.pipcamera.ui.components.SpinnerDialog;
import com.ixlevia.pipcamera.ui.components.share.ShareActionHandler;
import com.ixlevia.pipcamera.ui.components.share.SocialView;
import com.ixlevia.pipcamera.ui.fragments.MessageDialogFragment;
import com.ixlevia.pipcamera.ui.fragments.ReviewPromptDialogFragment;
import com.ixlevia.pipcamera_ce.R;

/**
 * Shows a saved photo with the share buttons. Opened with "PHOTO_PATH" for a saved file, or with
 * "key.bg.saving" while PhotoResultCache still saves it; that result arrives as a broadcast whose
 * action is the key, and a result that came earlier is replayed by loadResult.
 */
public class ShareActivity extends AppCompatActivity {
    private ImageView uiPhoto;
    private SocialView uiSocialView;
    private ShareActionHandler shareHandler;
    private SpinnerDialog spinnerDialog;

    private final BroadcastReceiver saveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onSaveResult(intent);
        }
    };

    /**
     * A failed save sends the key without "key.result".
     */
    private void onSaveResult(Intent intent) {
        // spinnerDialog is set whenever this runs, since the receiver is registered only when a
        // saving key was given.
        spinnerDialog.dismiss();
        // The result comes as a Parcelable extra, while "PHOTO_PATH" is read as Serializable.
        PhotoPath path = intent.getParcelableExtra("key.result");
        if (path == null) {
            MessageDialogFragment.newInstanceFromResIds(R.string.error_saving_photo, 0, R.string.common_ok, 0)
                    .showDialog(this);
            return;
        }
        showPhoto(path);
    }

    private void showPhoto(PhotoPath path) {
        shareHandler.setPhotoPath(path);
        // The file path is used first, as in BackgroundAdapter; otherwise the stored URI.
        if (path.getPath() != null && !path.getPath().isEmpty()) {
            Glide.with(this).load(path.getPath()).into(uiPhoto);
        } else {
            Glide.with(this).load(Uri.parse(path.getUri())).into(uiPhoto);
        }

        if (ReviewPromptDialogFragment.shouldShowReviewPrompt()) {
            ReviewPromptDialogFragment.newInstance().showReviewPrompt(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        uiPhoto = findViewById(R.id.image_view);
        uiSocialView = findViewById(R.id.social);

        // The handler checks availability before updateButtons runs in setAdapter.
        shareHandler = new ShareActionHandler(this);
        uiSocialView.setOnSocialClickListener(shareHandler);
        uiSocialView.setAdapter(shareHandler);

        String key = getIntent().getStringExtra("key.bg.saving");
        if (key != null) {
            spinnerDialog = new SpinnerDialog(this);
            spinnerDialog.show();
            // The result is sent by this app only, so the receiver is not exported.
            if (Build.VERSION.SDK_INT >= 33) {
                // RECEIVER_NOT_EXPORTED exists from API 33; older versions take the two-argument
                // form.
                registerReceiver(saveReceiver, new IntentFilter(key), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(saveReceiver, new IntentFilter(key));
            }
            // Called after registering, so a result replayed by loadResult reaches the receiver.
            App.getInstance().getPhotoResultCache().loadResult(key);
        } else if (getIntent().hasExtra("PHOTO_PATH")) {
            // EditActivity puts this extra as Serializable, hence the cast.
            showPhoto((PhotoPath) getIntent().getSerializableExtra("PHOTO_PATH"));
        }
    }

    @Override
    protected void onDestroy() {
        // spinnerDialog is set exactly when the receiver was registered, so it also tells whether
        // to unregister.
        if (spinnerDialog != null) {
            spinnerDialog.dismiss();
            unregisterReceiver(saveReceiver);
        }
        super.onDestroy();
    }
}
