package com.ixlevia.pipcamera.data;

import com.a.a.a.g;
import com.a.a.c_2;
import com.a.a.d_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for storing different objects
 */
public class TypedObjectList {
    private List objects = new ArrayList();

    public TypedObjectList() {
    }

    public TypedObjectList(Object... objects) {
        addObjects(objects);
    }

    private static boolean isInstanceOf(Class cls, Object obj) {
        // The class must match exactly, so subclasses and interfaces never match the requested
        // type.
        return obj.getClass() == cls;
    }

    /**
     * Returns the first stored object whose class is exactly type, or null if there is none.
     */
    public <T> T findFirstOfType(Class<T> type) {
        c_2 result = d_2.a(objects)
                .a((g<Object>) obj -> isInstanceOf(type, obj))
                .c();
        return result.c() ? (T) result.b() : null;
    }

    public void addObjects(Object... objects) {
        for (Object obj : objects) {
            // Null arguments are skipped, so the list never holds null.
            if (obj != null) {
                this.objects.add(obj);
            }
        }
    }
}
