/*
 * Holds the app's shared services in one static instance. configure must come first: it replaces
 * any earlier instance and builds the settings store. setup then stores the services and starts
 * them in a fixed order. Every getter except isDebug dereferences instance and throws
 * NullPointerException before configure. Service getters return null until setup has run. logEvent
 * and trackEvent never touch the instance.
 */
package com.ixlevia.photostudio.core;

import android.content.Context;
import android.content.res.Configuration;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.db.DatabaseTable;
import com.ixlevia.photostudio.packs.BannerSource;
import com.ixlevia.photostudio.utils.BaseUtils;
import com.ixlevia.photostudio.utils.FontProvider;
import com.ixlevia.photostudio.utils.NamedItem;
import com.ixlevia.photostudio.utils.OperationsManager;
import com.ixlevia.photostudio.utils.config.ConfigSource;
import com.ixlevia.photostudio.utils.packs.PackRegistry;
import com.ixlevia.photostudio.utils.settings.DefaultSettings;
import com.ixlevia.photostudio.utils.settings.SettingsStore;
import com.ixlevia.photostudio.visual.components.LockedContentHandler;
import com.ixlevia.pipcamera.logging.AnalyticsLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide home of the services the app starts on. App configures it once in onCreate and
 * hands it the services; everything else reads them through the static getters.
 */
public final class AppContext {

    /**
     * Sticker colouring defaults for decor stickers; this app supplies none.
     */
    public interface StickerManager {
        Map<String, Integer> getStickerParams(int backgroundColor);
    }

    /**
     * Replaced by each call to configure.
     */
    private static AppContext instance;

    private final Context context;
    private final SettingsStore settings;
    private final String appName;
    private final String filePrefix;
    private final String providerAuthority;

    private DatabaseTable packTable;
    private PackRegistry packRegistry;
    private StickerManager stickerManager;
    private BaseUtils utils;
    private OperationsManager operationsManager;
    private NamedItem billingKey;
    private FontProvider fontManager;
    private ConfigSource configSource;
    private BannerSource bannerSource;
    private boolean debug;
    private LockedContentHandler purchaseHelper;

    private AppContext(Context context, String prefsName, String appName, String filePrefix,
                       String providerAuthority, DefaultSettings defaults) {
        // The application context is preferred, so the long-lived singleton never keeps an
        // Activity alive. The given context is used only if getApplicationContext returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.appName = appName;
        this.filePrefix = filePrefix;
        this.providerAuthority = providerAuthority;
        // The store is built from the stored context, not from the parameter.
        this.settings = new SettingsStore(this.context, prefsName, defaults);
    }

    /**
     * Keeps the application context and builds the settings store seeded with the given defaults.
     */
    public static AppContext configure(Context context, String prefsName, String appName, String filePrefix,
                                       String providerAuthority, DefaultSettings defaults) {
        // A second configure discards everything setup stored, because the new instance starts
        // with those fields null.
        instance = new AppContext(context, prefsName, appName, filePrefix, providerAuthority, defaults);
        return instance;
    }

    /**
     * Keeps the services and starts those nothing else starts: the pack table is opened before
     * the registry reads it, then the packs, the fonts and the config are loaded.
     */
    public void setup(DatabaseTable packTable, PackRegistry packRegistry, StickerManager stickerManager,
                      Object unused4, BaseUtils utils, OperationsManager operationsManager, Object unused7,
                      NamedItem billingKey, FontProvider fontManager, ConfigSource configSource,
                      BannerSource bannerSource, boolean debug) {
        // unused4 and unused7 are accepted but not stored.
        this.packTable = packTable;
        this.packRegistry = packRegistry;
        this.stickerManager = stickerManager;
        this.utils = utils;
        this.operationsManager = operationsManager;
        this.billingKey = billingKey;
        this.fontManager = fontManager;
        this.configSource = configSource;
        this.bannerSource = bannerSource;
        this.debug = debug;

        // Every service is stored before any is started, and the four start calls run in this
        // order.
        packTable.open(context);
        packRegistry.initPacks();
        fontManager.start();
        configSource.reload(true);
    }

    public static void setPurchaseHelper(LockedContentHandler helper) {
        // Needs configure to have run, since it writes into the instance.
        instance.purchaseHelper = helper;
    }

    public static Context getContext() {
        return instance.context;
    }

    public static String getAppName() {
        return instance.appName;
    }

    public static String getFilePrefix() {
        return instance.filePrefix;
    }

    public static String getProviderAuthority() {
        return instance.providerAuthority;
    }

    public static boolean isTablet() {
        // Threshold is 600dp of smallest width: a device at 411dp is not a tablet, one at 600dp
        // is.
        return getContext().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isLandscape() {
        // The current configuration is read on each call, so the result follows rotation.
        return getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getMiniatureSize() {
        // getDimensionPixelSize converts the dimension to pixels for the screen density, rounded
        // to an integer.
        return getContext().getResources().getDimensionPixelSize(R.dimen.cliparts_icon_size);
    }

    public static boolean isDebug() {
        // The null check makes this the only getter that is safe before configure; it returns
        // false then.
        return instance != null && instance.debug;
    }

    public static SettingsStore getSettings() {
        return instance.settings;
    }

    public static PackRegistry getPackRegistry() {
        return instance.packRegistry;
    }

    /**
     * The pack table (raw, as the registry stores and reads its rows through it).
     */
    public static DatabaseTable getPackStore() {
        return instance.packTable;
    }

    public static OperationsManager getOperationsManager() {
        return instance.operationsManager;
    }

    public static FontProvider getFontManager() {
        return instance.fontManager;
    }

    public static BannerSource getBannerSource() {
        return instance.bannerSource;
    }

    public static StickerManager getStickerManager() {
        return instance.stickerManager;
    }

    public static void logEvent(String name, Map<String, String> params) {
        // Goes straight to the logger without the instance, so it works before configure.
        AnalyticsLogger.logEventWithParams(name, params);
    }

    /**
     * keyValuePairs holds key, value, key, value...
     */
    public static void trackEvent(String name, String[] keyValuePairs) {
        Map<String, String> params = new HashMap<>();
        // The i + 1 bound drops an odd trailing key: {"a","1","b"} gives {a=1}. A repeated key
        // keeps its last value, since put overwrites. A null array throws.
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            params.put(keyValuePairs[i], keyValuePairs[i + 1]);
        }
        logEvent(name, params);
    }
}
