/*
 * Contract for anything whose shown content can be reloaded on demand.
 */
package com.ixlevia.photostudio.listeners;

public interface Refreshable {

    /**
     * Обновление содержимого
     */
    void refresh();
}
