/*
 * TextTemplateSource with no content: it lists no pack ids, returns an empty template list for any
 * packId, including ids it never listed, and an empty style table, each as a new container per
 * call.
 */
package com.ixlevia.photostudio.utils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class EmptyTemplateProvider implements TextTemplateSource {

    @Override
    public List<Integer> getPackIds() {
        return new ArrayList<Integer>();
    }

    @Override
    public List<TextEditorMagicTemplate> getTemplates(int packId) {
        return new ArrayList<TextEditorMagicTemplate>();
    }

    @Override
    public Hashtable<Integer, Integer> getStyles() {
        return new Hashtable<Integer, Integer>();
    }

}
