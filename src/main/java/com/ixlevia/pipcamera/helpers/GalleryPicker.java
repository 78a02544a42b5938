/*
 * Builds intents that hand work to other apps: picking images, sharing a photo by file or content
 * URI, opening the store page or the site, and writing a support mail. Every launch except pick
 * goes through start, which adds FLAG_ACTIVITY_NEW_TASK for a non-activity context and logs,
 * rather than throws, when no app can take the intent. The store link tries the market scheme
 * first and falls back to the web page when nothing resolves it.
 */
package com.ixlevia.pipcamera.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.pipcamera_ce.R;

import java.io.File;

/**
 * Intents to other apps: the image picker, sharing, the store page, the site and the support mail.
 */
public final class GalleryPicker {
    private static final String SITE_URL = "http://www.company.example";
    private static final String SUPPORT_EMAIL = "support@company.example";

    private GalleryPicker() {
    }

    public static void pick(Activity activity, int requestCode, boolean allowMultiple) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // Whether more than one image can be chosen depends on the picking app honouring this
        // extra.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        // The chooser is started for a result, so the selection comes back to the activity's
        // onActivityResult under requestCode.
        activity.startActivityForResult(Intent.createChooser(intent, null), requestCode);
    }

    private static Intent createShareIntent(Context context, PhotoPath photoPath) {
        // A file path takes priority: FileProvider wraps it under the app's authority, so the
        // receiving app gets a content URI instead of a raw path. The stored URI string is parsed
        // only when the path is null.
        Uri uri = photoPath.getPath() != null
                ? FileProvider.getUriForFile(context, AppContext.getProviderAuthority(), new File(photoPath.getPath()))
                : Uri.parse(photoPath.getUri());
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Without this flag, the receiving app could not open the content URI from FileProvider.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static void shareImage(Context context, PhotoPath photoPath) {
        Intent chooser = Intent.createChooser(createShareIntent(context, photoPath), context.getString(R.string.share));
        start(context, chooser);
    }

    public static void shareImageToPackage(Context context, String packageName, PhotoPath photoPath) {
        Intent intent = createShareIntent(context, photoPath);
        // This targets one app. If that app is missing, start logs the ActivityNotFoundException
        // instead of crashing.
        intent.setPackage(packageName);
        start(context, intent);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags of 0 are enough because only existence matters; NameNotFoundException is the
            // not-installed case.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Whether an activity of the package (any package when null) handles the intent.
     */
    public static boolean canHandleIntent(Context context, Intent intent, String packageName) {
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            // A null packageName accepts the first activity found. Otherwise, an activity must
            // belong to that exact package.
            if (packageName == null || packageName.equals(info.activityInfo.packageName)) {
                return true;
            }
        }
        return false;
    }

    public static void openMarketPage(Activity activity, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // Nothing resolves the market scheme when no store app is installed, so the https store
        // page is opened in its place.
        if (!canHandleIntent(activity, intent, null)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        start(activity, intent);
    }

    public static void openSite(Activity activity) {
        start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(SITE_URL)));
    }

    /**
     * A mail to support with the app and device details, and the error when there is one.
     */
    public static void sendFeedback(Context context, Exception error) {
        // The first line of the body holds the app name, the manufacturer and model, and the
        // Android release. A stack trace follows only when error is non-null.
        String body = context.getString(R.string.app_name) + ", " + Build.MANUFACTURER + " " + Build.MODEL
                + ", Android " + Build.VERSION.RELEASE + "\n";
        if (error != null) {
            body += Log.getStackTraceString(error);
        }
        // ACTION_SENDTO with a mailto URI limits the handlers to mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SUPPORT_EMAIL));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.support_request));
        intent.putExtra(Intent.EXTRA_TEXT, body);
        start(context, intent);
    }

    private static void start(Context context, Intent intent) {
        // Starting an activity from a context that is not an activity requires
        // FLAG_ACTIVITY_NEW_TASK, so the flag is added only in that case.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("GalleryPicker", "No app for " + intent);
        }
    }
}
