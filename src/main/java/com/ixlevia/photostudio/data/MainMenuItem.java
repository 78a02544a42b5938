package com.ixlevia.photostudio.data;

/**
 * One entry of the main menu.
 */
public class MainMenuItem {
}
