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
            String name = "";
            if (AppContext.getPackRegistry().hasResolutionVariants(contentPack.getId())) {
                name = PipEffectPackManager.hasLargeMemory() ? "hr" : "lr";
            }
            AssetManager assetManager = context.getAssets();
            is = assetManager.open("pack_descriptors/pack" + contentPack.getId() + name + ".xml");
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(is, null);

            Vector<PackEntry> fields = new Vector<>();
            PackEntry field = null;
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                String name2 = parser.getName();
                switch (type) {
                    case XmlPullParser.START_TAG:
                        if (name2.equalsIgnoreCase("pack")) {
                            descriptor.id = Integer.parseInt(parser.getAttributeValue(null, "id"));
                            descriptor.size = Integer.parseInt(parser.getAttributeValue(null, "size"));
                        } else if (name2.equalsIgnoreCase("file")) {
                            field = new PackEntry();
                            field.size = Integer.parseInt(parser.getAttributeValue(null, "size"));
                            field.name = parser.getAttributeValue(null, "name");
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (name2.equalsIgnoreCase("file")) {
                            fields.addElement(field);
                        }
                        break;
                }
                type = parser.next();
            }
            if (fields.size() > 0) {
                descriptor.names = new String[fields.size()];
                descriptor.sizes = new int[fields.size()];
                for (int i = 0; i < fields.size(); i++) {
                    descriptor.names[i] = fields.elementAt(i).name;
                    descriptor.sizes[i] = fields.elementAt(i).size;
                }
            }
        } catch (Exception ignored) {
        } finally {
            FileIOTools.close(is);
        }

        return descriptor;
    }

    static class PackEntry {
        public String name;
        public int size;
    }
}
