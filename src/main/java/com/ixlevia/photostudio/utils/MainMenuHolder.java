/*
 * Interface for an object holding main menu items: getMenuItems returns them and hideItems takes
 * any number of ids to hide.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.MainMenuItem;

import java.util.List;

public interface MainMenuHolder {
    List<MainMenuItem> getMenuItems();
    void hideItems(int... ids);
}
