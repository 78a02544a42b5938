package com.ixlevia.photostudio.algorithm;

/**
 * A task on an ARGB pixel buffer of width x height. Subclasses work on pixels and report the
 * result through the callback.
 */
public abstract class ImageTask implements Runnable {
    protected int[] pixels;
    protected int width;
    protected int height;
    protected ImageCallback callback;
    /**
     * Volatile, as cancel() is called from a thread other than the worker running run().
     */
    protected volatile boolean cancelled;

    protected ImageTask(ImageCallback callback) {
        this.callback = callback;
    }

    protected ImageTask(int[] pixels, ImageCallback callback, int width, int height) {
        this(callback);
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    @Override
    public abstract void run();

    /**
     * Starts run() on a worker thread and returns at once.
     */
    public void process() {
        // Each call starts a new thread, named after the subclass, e.g. "FilterTask".
        new Thread(this, getClass().getSimpleName()).start();
    }

    public int[] getPixels() {
        return pixels;
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Drops the task's references; the buffer itself is left as it is, since the next task goes
     * on with the same array.
     */
    public void release() {
        pixels = null;
        callback = null;
    }
}
