/*
 * Reads the bundled asset lib_remote_config.json into a ConfigData, either on a new thread or on
 * the caller's thread, and falls back to an empty config when reading or parsing fails.
 * loadMaybeAsync runs loadConfig, which stores the result and then hands off to load. load runs
 * the given callback and then each still-live weakly held callback on the main thread. Nothing is
 * notified when the callback is null, so reload only replaces the config.
 */
package com.ixlevia.photostudio.utils.config;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.utils.FileIOTools;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class RemoteConfigLoader implements ConfigSource<ConfigData> {
    private Gson gson;
    private final List<WeakReference<LoadCallback>> callbacks = new ArrayList<>();
    private boolean loading;
    private ConfigData config;

    public RemoteConfigLoader() {
        gson = new Gson();
    }


    /**
     * The caller still owns the stream and closes it. Only the reader wrapper is closed here.
     */
    private ConfigData parse(InputStream from) {
        InputStreamReader isr = null;
        try {
            isr = new InputStreamReader(from);
            // A JSON syntax error makes fromJson throw, and that exception reaches the
            // empty-config fallback in loadConfig.
            return new ConfigData(gson, gson.fromJson(isr, JsonObject.class));
        }
        finally {
            FileIOTools.close(isr);
        }
    }

    private void notifyCallbacks() {
        WeakReference<LoadCallback> ref;
        LoadCallback callback;

        // Cleared or null references are skipped, and the rest run in list order.
        for (int i = 0; i < callbacks.size(); ++i) {
            ref = callbacks.get(i);
            if (ref == null) {
                continue;
            }

            callback = ref.get();
            if (callback == null) {
                continue;
            }

            callback.onLoaded();
        }
    }

    private void loadConfig(LoadCallback callback) {
        loading = false;
        InputStream stream = null;
        try {
            stream = AppContext.getContext().getAssets().open("lib_remote_config.json");
            config = parse(stream);
        }
        catch (Exception e) {
            // Fall back to an empty config when the bundled one can't be read
            config = new ConfigData(gson, new JsonObject());
            FileIOTools.close(stream);
            // The callback still fires after a failure, with config holding the empty fallback.
            // The finally block also runs after this return.
            load(callback);
            return;
        }
        finally {
            FileIOTools.close(stream);
        }

        load(callback);
    }

    public void load(final LoadCallback callback) {
        loading = true;
        if (callback == null) {
            return;
        }

        // Off the main thread, delivery is posted to the main looper. On it, the callbacks run
        // synchronously before load returns.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onLoaded();
                    notifyCallbacks();
                }
            });
        }
        else {
            callback.onLoaded();
            notifyCallbacks();
        }
    }

    @Override
    public void reload(boolean async) {
        // Readers see this empty config until loadConfig assigns the parsed one.
        config = new ConfigData(gson, new JsonObject());
        loadMaybeAsync(async, null);
    }

    public void loadMaybeAsync(boolean async, final LoadCallback callback) {
        if (async) {
            // Each async call starts its own thread, so overlapping calls each assign config when
            // they finish.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadConfig(callback);
                }
            }).start();
        }
        else  {
            loadConfig(callback);
        }
    }
}
