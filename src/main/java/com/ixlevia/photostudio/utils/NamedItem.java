/*
 * Interface for any item that exposes a name through its single getName method.
 */
package com.ixlevia.photostudio.utils;

public interface NamedItem {

    String getName();

}
