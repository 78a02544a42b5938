/*
 * Static device checks: resource lookup by name, storage write permission, network state and
 * opening a link in another app. The resource and permission checks use the application context
 * from AppContext; the network and link methods take a context from the caller.
 */
package com.ixlevia.photostudio.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.content.ContextCompat;

import com.ixlevia.photostudio.core.AppContext;

/**
 * Device checks: resources by name, storage permission, network, opening links.
 */
public final class DeviceUtils {
    private DeviceUtils() {
    }

    /**
     * The id of the app resource with this name and type, 0 when there is none.
     */
    public static int getResourceId(String name, String defType) {
        Context context = AppContext.getContext();
        // Looks only in the app's own package, and Android returns 0 when no resource matches the
        // name and type.
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    public static boolean hasStorageAccess() {
        return ContextCompat.checkSelfPermission(AppContext.getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Required when the context is not an activity, such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When no app can open the link, nothing happens and the caller is not told.
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException ignored) {
        }
    }
}
