/*
 * NameProvider with no entries: every name maps to id 0, and getNames builds a new empty list on
 * each call.
 */
package com.ixlevia.photostudio.utils;

import java.util.ArrayList;
import java.util.List;

public class EmptyNameProvider implements NameProvider {

    @Override
    public int getIdByName(String name) {
        return 0;
    }

    @Override
    public List<String> getNames() {
        return new ArrayList<String>();
    }

}
