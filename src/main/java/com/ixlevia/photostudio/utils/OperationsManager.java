/*
 * Keeps edit operations in the order they were added, in one Vector that getOperations returns
 * directly, so callers read and change the live queue.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.Operation;

import java.util.Vector;

/**
 * Ordered queue of the edit operations for the session photo.
 */
public class OperationsManager {
    private final Vector<Operation> operations = new Vector<>();

    public Vector<Operation> getOperations() {
        return operations;
    }

    public void add(Operation operation) {
        operations.addElement(operation);
    }

    public void addOperation(Operation operation, Object extra) {
        add(operation);
    }

    /**
     * Package-private, so only code in this package can empty the queue.
     */
    void clear() {
        operations.clear();
    }
}
