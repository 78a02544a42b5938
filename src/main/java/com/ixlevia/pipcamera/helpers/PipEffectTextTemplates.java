/*
 * Supplies text editor templates for four fixed pack ids: getPackIds lists them, getTemplates maps
 * each one to its template ids and builds them through TextEditorTemplates, and getStyles loads a
 * style table through TableLoader.
 */
package com.ixlevia.pipcamera.helpers;

import com.ixlevia.photostudio.utils.TextEditorMagicTemplate;
import com.ixlevia.photostudio.utils.TextEditorTemplates;
import com.ixlevia.photostudio.utils.TextTemplateSource;
import com.ixlevia.pipcamera.helpers.text.TableLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class PipEffectTextTemplates implements TextTemplateSource {
    @Override
    public List<Integer> getPackIds() {
        List<Integer> packIds = new ArrayList<>();
        packIds.add(16);
        packIds.add(30);
        packIds.add(31);
        packIds.add(45);
        return packIds;
    }

    @Override
    public List<TextEditorMagicTemplate> getTemplates(int packId) {
        int[] templateIds;
        switch (packId) {
            case 16:
                templateIds = new int[] {101, 102, 103, 104, 105, 106, 107};
                break;
            case 31:
                // Packs 31 and 45 each get a single template with id 0.
                templateIds = new int[] {0};
                break;
            case 30:
                templateIds = new int[] {301, 302, 303, 304};
                break;
            case 45:
                templateIds = new int[] {0};
                break;
            default:
                // Any pack not listed yields an immutable empty list, not null.
                return Collections.emptyList();
        }

        return TextEditorTemplates.createTemplates(templateIds);
    }

    @Override
    public Hashtable<Integer, Integer> getStyles() {
        return TableLoader.loadTable("text_styles.review");
    }
}
