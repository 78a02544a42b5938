/*
 * Reads a content pack's XML descriptor from the app assets into a PackDescriptor. It takes the
 * pack id and size from the pack element and, in document order, the name and size of each file
 * element. Any exception, such as a missing asset or a non-numeric attribute, is swallowed, and
 * the descriptor comes back with whatever was filled before the failure.
 */
package com.ixlevia.pipcamera.helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Xml;

import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.ContentPack;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.packs.PackDescriptor;
import com.ixlevia.pipcamera.core.App;

import java.io.InputStream;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

public class PackDescriptorParser {
    public PackDescriptor readPackDescriptor(ContentPack contentPack) {
        PackDescriptor descriptor = new PackDescriptor();
        Context context = App.getInstance().getApplicationContext();
        InputStream is = null;
        try {
            String suffix = "";
            // Packs with resolution variants get an hr or lr suffix chosen by
            // PipEffectPackManager.hasLargeMemory(); for example, pack 12 with variants on a
            // large-memory device reads pack_descriptors/pack12hr.xml.
            if (AppContext.getPackRegistry().hasResolutionVariants(contentPack.getId())) {
                suffix = PipEffectPackManager.hasLargeMemory() ? "hr" : "lr";
            }
            AssetManager assetManager = context.getAssets();
            is = assetManager.open("pack_descriptors/pack" + contentPack.getId() + suffix + ".xml");
            XmlPullParser parser = Xml.newPullParser();
            // Namespace processing is off, so attributes are looked up with a null namespace.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(is, null);

            Vector<PackEntry> entries = new Vector<>();
            PackEntry entry = null;
            int type = parser.getEventType();
            // Tag names match case-insensitively; an entry is created at a file start tag and
            // added to the list at its end tag.
            while (type != XmlPullParser.END_DOCUMENT) {
                String tagName = parser.getName();
                switch (type) {
                    case XmlPullParser.START_TAG:
                        if (tagName.equalsIgnoreCase("pack")) {
                            descriptor.id = Integer.parseInt(parser.getAttributeValue(null, "id"));
                            descriptor.size = Integer.parseInt(parser.getAttributeValue(null, "size"));
                        } else if (tagName.equalsIgnoreCase("file")) {
                            entry = new PackEntry();
                            entry.size = Integer.parseInt(parser.getAttributeValue(null, "size"));
                            entry.name = parser.getAttributeValue(null, "name");
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (tagName.equalsIgnoreCase("file")) {
                            entries.addElement(entry);
                        }
                        break;
                }
                type = parser.next();
            }
            // With no file elements, names and sizes stay unset rather than becoming empty arrays.
            if (entries.size() > 0) {
                descriptor.names = new String[entries.size()];
                descriptor.sizes = new int[entries.size()];
                for (int i = 0; i < entries.size(); i++) {
                    descriptor.names[i] = entries.elementAt(i).name;
                    descriptor.sizes[i] = entries.elementAt(i).size;
                }
            }
        } catch (Exception ignored) {
        } finally {
            // Runs both on success and after a swallowed exception.
            FileIOTools.close(is);
        }

        return descriptor;
    }

    static class PackEntry {
        public String name;
        public int size;
    }
}
