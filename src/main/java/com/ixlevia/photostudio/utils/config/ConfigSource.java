/*
 * Config provider contract: reload on demand, plus a load-completion callback type.
 */
package com.ixlevia.photostudio.utils.config;

public interface ConfigSource<T extends ConfigData> {
    interface LoadCallback {
        void onLoaded();
    }

    void reload(boolean async);
}
