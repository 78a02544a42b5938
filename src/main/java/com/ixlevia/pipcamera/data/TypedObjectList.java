/*
 * Stores objects of mixed types for later lookup by class. addObjects appends its non-null
 * arguments in order. findFirstOfType returns the earliest stored object whose runtime class
 * equals the requested class, or null if there is none.
 */
package com.ixlevia.pipcamera.data;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Predicate;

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

    private static boolean isOfExactClass(Class cls, Object obj) {
        // Requires an exact class match, so a subclass instance does not match its parent: asking
        // for Number never returns an Integer.
        return obj.getClass() == cls;
    }

    public <T> T findFirstOfType(Class<T> type) {
        Optional result = Stream.of(objects)
                .filter((Predicate<Object>) obj -> isOfExactClass(type, obj))
                .findFirst();
        return result.isPresent() ? (T) result.get() : null;
    }

    public void addObjects(Object... objects) {
        for (Object obj : objects) {
            // Nulls are skipped, so isOfExactClass never calls getClass on null.
            if (obj != null) {
                this.objects.add(obj);
            }
        }
    }
}
