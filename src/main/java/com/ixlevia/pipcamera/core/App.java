/*
 * Application object that stores itself as the process-wide instance and wires shared services at
 * startup. onCreate does nothing more in the leak analyzer's process. Otherwise it installs the
 * crash logger and configures AppContext with this app's settings and component providers. It then
 * registers the frame, texture and list-delegate sources and hands the remaining library setup to
 * a background thread. That thread starts analytics and leak detection, registers text templates,
 * the purchase helper and the pack downloader, and deletes leftover files from the data and cache
 * directories. The static helpers reach the app through getInstance, so they rely on the stored
 * instance.
 */
package com.ixlevia.pipcamera.core;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDelegate;

import com.flurry.android.FlurryAgent;
import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.utils.ExtendedUtils;
import com.ixlevia.photostudio.utils.RecyclerViewHelper;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.FrameManager;
import com.ixlevia.photostudio.utils.Logger;
import com.ixlevia.photostudio.utils.TextEditorTemplates;
import com.ixlevia.photostudio.utils.TextureManager;
import com.ixlevia.photostudio.utils.config.RemoteConfigLoader;
import com.ixlevia.photostudio.utils.packs.DownloadManager;
import com.ixlevia.photostudio.utils.settings.SettingsStore;
import com.ixlevia.pipcamera.db.PackageTable;
import com.ixlevia.pipcamera.helpers.BillingValueProvider;
import com.ixlevia.pipcamera.helpers.CrashlyticsLogger;
import com.ixlevia.pipcamera.helpers.DecorPackConfig;
import com.ixlevia.pipcamera.helpers.EffectRegistry;
import com.ixlevia.pipcamera.helpers.FontManager;
import com.ixlevia.pipcamera.helpers.PackDownloadController;
import com.ixlevia.pipcamera.helpers.PackPurchaseHelper;
import com.ixlevia.pipcamera.helpers.PhotoResultCache;
import com.ixlevia.pipcamera.helpers.PipCameraOperations;
import com.ixlevia.pipcamera.helpers.PipCameraSettings;
import com.ixlevia.pipcamera.helpers.PipEffectPackManager;
import com.ixlevia.pipcamera.helpers.PipEffectTextTemplates;
import com.ixlevia.pipcamera.helpers.TextureInfoProvider;
import com.ixlevia.pipcamera.preview.ads.AdBannerProvider;
import com.ixlevia.pipcamera.download.BannerUrlProvider;
import com.ixlevia.pipcamera.download.PackDownloader;
import com.squareup.leakcanary.LeakCanary;

public class App extends MultiDexApplication {
    static {
        // Runs once at class load, before any instance exists, so vector drawables loaded from
        // resources work for every component created later.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Assigned by the constructor, so the object the system creates for the process is the one
     * getInstance returns.
     */
    private static App instance;
    private PhotoResultCache photoResultCache;

    public App() {
        instance = this;
    }

    /**
     * Returns the stored instance. If none exists yet, it builds one under the class lock, and the
     * constructor stores it.
     */
    public static App getInstance() {
        if (instance == null) {
            synchronized (App.class) {
                if (instance == null) {
                    new App();
                }
            }
        }
        return instance;
    }

    /**
     * Callback handed to the pack downloader. A pack is tested against availability codes 4, 2, 8
     * and 5 in that order, and only the first match is acted on, so a pack matching several codes
     * is handled once. Code 8 both loads fonts and releases text templates.
     */
    private static void releaseItem(int packId) {
        if (AppContext.getPackRegistry().isAvailable(packId, 4)) {
            FrameManager.getInstance().loadPack(packId);
        } else if (AppContext.getPackRegistry().isAvailable(packId, 2)) {
            EffectRegistry.getInstance().loadPack(packId);
        } else if (AppContext.getPackRegistry().isAvailable(packId, 8)) {
            AppContext.getFontManager().loadPack(packId);
            TextEditorTemplates.getInstance().release(packId);
        } else if (AppContext.getPackRegistry().isAvailable(packId, 5)) {
            TextureManager.getInstance().release(packId);
        }
    }

    public static SettingsStore getSettings() {
        return AppContext.getSettings();
    }

    /**
     * Returns is permissions granted
     *
     * @return true if permissions granted, false - otherwise
     */
    public static boolean hasPermissions() {
        // Before API 23 permissions granted automatically
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            String writeStorage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            String camera = Manifest.permission.CAMERA;
            // Both permissions must not be denied. The camera check is skipped when storage write
            // is already denied.
            return ContextCompat.checkSelfPermission(getInstance(), writeStorage) != PackageManager.PERMISSION_DENIED &&
                    ContextCompat.checkSelfPermission(getInstance(), camera) != PackageManager.PERMISSION_DENIED;
        }
    }

    private void startBackgroundInit() {
        // initLibraries runs on a new thread so onCreate returns without waiting. Code must not
        // assume the text templates, purchase helper or downloader source are set as soon as
        // onCreate finishes.
        new Thread(this::initLibraries).start();
    }

    private void setupLeakCanary() {
        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return;
        }
        LeakCanary.install(this);
    }

    private void initLibraries() {
        // Continues the analytics session if the app returns within 60000 ms, that is 60 seconds.
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withContinueSessionMillis(60000L)
                .build(getInstance(), "FLURRY_API_KEY");
        setupLeakCanary();

        TextEditorTemplates.getInstance().setSource(new PipEffectTextTemplates());
        AppContext.setPurchaseHelper(new PackPurchaseHelper());
        // The downloader receives releaseItem as its callback, so each pack it delivers is routed
        // to the manager that matches its type code.
        DownloadManager.getInstance().setSource(new PackDownloader(App::releaseItem));
        // Runs on every start, clearing leftover files from both the data directory and the cache
        // directory.
        FileIOTools.removeDataDirPsFiles(getInstance());
        FileIOTools.removeCacheDirPsFiles(getInstance());
    }

    /**
     * Creates the cache on the first call and returns that same object on every later call.
     */
    public PhotoResultCache getPhotoResultCache() {
        if (photoResultCache == null) {
            photoResultCache = new PhotoResultCache(this);
        }
        return photoResultCache;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The leak analyzer's own process runs no app setup.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            return;
        }

        // Installed before the rest of setup so the later steps can already log through it.
        Logger.setCrashLogger(new CrashlyticsLogger(this, true));

        // AppContext has to be configured before the registrations below and before the background
        // thread starts, because releaseItem and getSettings read the pack registry and settings
        // from it. Three of the component slots are passed as null.
        AppContext.configure(this, "PREFS_AVATARS", "PIPCamera", "pipcamera_", "com.ixlevia.photostudio.provider", new PipCameraSettings())
                .setup(new PackageTable(),
                        new PipEffectPackManager(),
                        null,
                        null,
                        new ExtendedUtils(),
                        new PipCameraOperations(),
                        null,
                        new BillingValueProvider(),
                        new FontManager(),
                        new RemoteConfigLoader(),
                        new BannerUrlProvider(),
                        false);

        PackDownloadController.initialize(this);

        FrameManager.getInstance().setSource(new DecorPackConfig());

        TextureManager.getInstance().setProvider(new TextureInfoProvider());

        RecyclerViewHelper.getInstance().setDelegate(new AdBannerProvider());

        // Started last, once AppContext and the managers are in place, because the downloader
        // callback it registers depends on them.
        startBackgroundInit();
    }
}
