/*
 * Applies the photo's queued edit operations to a full-resolution pixel copy on a background
 * thread, one operation at a time. start() spawns the thread that runs runProcessing.
 * runProcessing queues an orientation rotation, copies the manager's operations sorted by priority
 * into the photo, decodes the largest bitmap that fits in memory and hands its pixels to the first
 * operation. Each operation reports back through onComplete or onError, sharing currentIndex,
 * currentAlgorithm and the photo's stored width and height. The chain ends with onPixelsReady on
 * success, or with onBitmapReady and a reloaded photo when it gives up.
 */
package com.ixlevia.pipcamera.helpers;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.ixlevia.photostudio.algorithm.ImageCallback;
import com.ixlevia.photostudio.algorithm.ImageTask;
import com.ixlevia.photostudio.algorithm.MultiTextAlgorithm;
import com.ixlevia.photostudio.algorithm.ResizeAlgorithm;
import com.ixlevia.photostudio.algorithm.RotateAlgorithm;
import com.ixlevia.photostudio.algorithm.StickerAlgorithm;
import com.ixlevia.photostudio.algorithm.TextAlgorithm;
import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.DimensionsCallback;
import com.ixlevia.photostudio.data.MultiTextCookie;
import com.ixlevia.photostudio.data.Operation;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.data.cookies.RotateCookie;
import com.ixlevia.photostudio.data.cookies.StickerOperationCookie;
import com.ixlevia.photostudio.utils.CrashLogger;
import com.ixlevia.photostudio.utils.ImageSessionManager;
import com.ixlevia.photostudio.utils.OperationsManager;
import com.ixlevia.photostudio.utils.PixelBufferCache;
import com.ixlevia.pipcamera.core.App;
import com.ixlevia.pipcamera.data.ImageTransform;
import com.ixlevia.pipcamera.data.PipEffect;
import com.ixlevia.pipcamera.data.TypedObjectList;
import com.ixlevia.pipcamera.filters.CurveTask;
import com.ixlevia.pipcamera.filters.PipCameraRenderer;
import com.ixlevia.pipcamera.filters.WatermarkTask;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class OperationProcessor implements ImageCallback {
    /**
     * onStart is called once at the start of a run. The run then ends with either onPixelsReady,
     * carrying the final buffer, or onBitmapReady, carrying a reloaded photo bitmap when
     * processing falls back.
     */
    public interface ProcessorListener {
        void onStart();
        void onBitmapReady(Bitmap bmp);
        void onPixelsReady(int[] pixels);
    }

    /**
     * The task now running; onError takes its pixels, and onComplete releases it before starting
     * the next one.
     */
    private ImageTask currentAlgorithm;
    /**
     * Position in the photo's sorted operation list; runProcessing sets it to 0 and onComplete
     * advances it.
     */
    private int currentIndex;

    private ProcessorListener listener;

    /**
     * Non-null while a run is in progress, which makes start() do nothing; resetThread clears it
     * on the paths that end a run with a listener callback.
     */
    private Thread thread;

    /**
     * Orders by descending priority so higher-priority operations run first; Collections.sort is
     * stable, so operations of equal priority keep the order the manager holds them in.
     */
    private Comparator<Operation> comparator = (lhs, rhs) -> {
        if (lhs.getPriority() > rhs.getPriority()) {
            return -1;
        }
        if (lhs.getPriority() < rhs.getPriority()) {
            return 1;
        }
        return 0;
    };

    public OperationProcessor(ProcessorListener listener) {
        this.listener = listener;
    }

    /**
     * Starts at the photo's full stored size and shrinks until a decode succeeds. It returns null
     * once the width is no longer larger than the photo's current bitmap width. A size that fails
     * fitsInMemory or throws OutOfMemoryError is shrunk by 100 pixels of width, with height scaled
     * by the same factor: 4000x3000 gives 3900/4000 = 0.975, so 3900x2925. Any other exception
     * returns null at once.
     */
    public static Bitmap decodeFittingBitmap(DimensionsCallback photo) {
        int w = photo.getWidth();
        int h = photo.getHeight();
        int targetSize = 100;

        Bitmap bmp = null;
        while (bmp == null && w > photo.getBitmap().getWidth()) {
            try {
                if (fitsInMemory(w, h)) {
                    bmp = photo.decodeBitmap(w, h);
                    // continue skips the shrink step, and the loop then ends because bmp is set.
                    continue;
                }
            } catch (OutOfMemoryError ignored) {
            } catch (Exception e) {
                return bmp;
            }
            float coeff = (w - targetSize) / (float) w;
            w = (int) (w * coeff);
            h = (int) (h * coeff);
        }

        return bmp;
    }

    /**
     * Estimates the cost as 4 bytes per pixel times 3.6 and compares it with the large-heap memory
     * class in bytes. For 4000x3000 that is 48,000,000 * 3.6 = 172,800,000 bytes, which fits under
     * a 256 MB class (268,435,456) but not under 128 MB (134,217,728).
     */
    public static boolean fitsInMemory(int w, int h) {
        ActivityManager actManager = (ActivityManager) App.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        int maxMemory = actManager.getLargeMemoryClass() * 1024 * 1024;
        float coeff = 3.6f;
        int quantMemory = (int) (w * h * 4 * coeff);

        return quantMemory < maxMemory;
    }

    /**
     * Maps the operation's numeric type to a task and casts its cookie to what that task needs.
     * Any other type returns null, which processOperation then skips through its catch. The resize
     * branch passes no pixel buffer, works from the photo and uses the two cookie values as a
     * position.
     */
    private ImageTask createAlgorithm(Operation operation, int[] pixels, ImageCallback callback, int width, int height) {
        DimensionsCallback photo = ImageSessionManager.getInstance().getPhoto(false);
        ImageTask currentAlgorithm = null;

        if (operation.getType() == 7) {
            int[] position = (int[]) operation.getCookie();
            currentAlgorithm = new ResizeAlgorithm(null, photo, callback, width, height, position[0], position[1]);
        } else if (operation.getType() == 8) {
            RotateCookie cookie = (RotateCookie) operation.getCookie();
            currentAlgorithm = new RotateAlgorithm(pixels, photo, callback, cookie.getRotations());
        } else if (operation.getType() == 13) {
            PipEffect effect = null;
            ImageTransform transform = null;
            // The cookie is either a single effect or a list holding an effect and an optional
            // transform; any other cookie leaves both null.
            if (operation.getCookie() instanceof PipEffect) {
                effect = (PipEffect) operation.getCookie();
            } else if (operation.getCookie() instanceof TypedObjectList) {
                TypedObjectList effectTransformPairs = (TypedObjectList) operation.getCookie();
                effect = effectTransformPairs.findFirstOfType(PipEffect.class);
                transform = effectTransformPairs.findFirstOfType(ImageTransform.class);
            }

            currentAlgorithm = new PipCameraRenderer(pixels, photo, callback, width, height, effect, transform);
        } else if (operation.getType() == 300) {
            currentAlgorithm = new WatermarkTask(pixels, callback, width, height);
        } else if (operation.getType() == 25) {
            StickerOperationCookie cookie = (StickerOperationCookie) operation.getCookie();
            currentAlgorithm = new StickerAlgorithm(pixels, callback, width, height, cookie.getStickers());
        } else if (operation.getType() == 16) {
            TextCookie cookie = (TextCookie) operation.getCookie();
            currentAlgorithm = new TextAlgorithm(pixels, callback, width, height, cookie);
        } else if (operation.getType() == 18) {
            MultiTextCookie cookie = (MultiTextCookie) operation.getCookie();
            currentAlgorithm = new MultiTextAlgorithm(pixels, callback, width, height, cookie);
        } else if (operation.getType() == 0) {
            int[] cookie = (int[]) operation.getCookie();
            currentAlgorithm = new CurveTask(pixels, callback, width, height, cookie[0]);
        }

        return currentAlgorithm;
    }

    private void resetThread() {
        thread = null;
    }

    /**
     * Runs on the worker thread. The rotation is queued before sorting so that the sorted copy
     * includes it. On success the method returns as soon as the first operation has started; every
     * failure path falls through to the end, which reloads the photo and reports its bitmap.
     */
    private void runProcessing() {
        DimensionsCallback photo = ImageSessionManager.getInstance().getPhoto(false);

        addRotationOperation();
        sortOperations();

        PixelBufferCache.clear();
        DimensionsCallback image = photo;
        currentIndex = 0;
        if (listener != null) {
            listener.onStart();
        }

        List<Operation> operations = photo.getOperations();

        if (!operations.isEmpty()) {
            Operation operation = operations.get(currentIndex);
            Bitmap bmp = null;
            // retries with a smaller size after running out of memory
            while (true) {
                try {
                    bmp = decodeFittingBitmap(image);
                    // Null means no size larger than the current bitmap could be decoded. The code
                    // then drops every rotate operation, recycles the photo's bitmap and continues
                    // with the bitmap of a freshly loaded photo.
                    if (bmp == null) {
                        Iterator<Operation> i = operations.iterator();
                        while (i.hasNext()) {
                            if (i.next().getType() == 8) {
                                i.remove();
                            }
                        }
                        if (operations.isEmpty()) {
                            CrashLogger.logException(new Exception("Operation list is empty(2)"));
                            break;
                        }
                        // Read again because removing rotate operations can change which entry is
                        // first.
                        operation = operations.get(currentIndex);
                        if (image.getBitmap() != null) {
                            image.getBitmap().recycle();
                        }
                        image = ImageSessionManager.getInstance().loadPhoto();
                        bmp = image.getBitmap();
                    }
                    int w = bmp.getWidth();
                    int h = bmp.getHeight();
                    // Stores the decoded size on the photo, since onComplete and onError read the
                    // working size from it.
                    image.setWidth(w);
                    image.setHeight(h);
                    // A null buffer ends the attempt and falls through to the reloaded-photo
                    // fallback.
                    int[] pixels = PixelBufferCache.obtain(w * h);
                    if (pixels == null) {
                        break;
                    }
                    bmp.getPixels(pixels, 0, w, 0, 0, w, h);

                    bmp.recycle();
                    bmp = null;
                    // Returning here skips the fallback; from now on onComplete and onError drive
                    // the chain.
                    currentAlgorithm = processOperation(operation, pixels, this, w, h);
                    return;
                } catch (OutOfMemoryError e) {
                    // Cuts the stored size by a quarter on each axis, e.g. 4000x3000 to 3000x2250,
                    // so the next decodeFittingBitmap starts smaller. Retrying stops once the
                    // width would not exceed the current bitmap's width.
                    int oldW = image.getWidth();
                    int oldH = image.getHeight();

                    int coeffLen = oldW / 4;
                    int coeffHeight = oldH / 4;

                    int newW = oldW - coeffLen;
                    int newH = oldH - coeffHeight;

                    if (newW > image.getBitmap().getWidth()) {
                        image.setWidth(newW);
                        image.setHeight(newH);
                        continue;
                    }
                    break;
                } catch (Exception e) {
                    if (bmp != null) {
                        CrashLogger.log("bmp recycled", bmp.isRecycled());
                    }
                    if (image.getBitmap() != null) {
                        CrashLogger.log("photo bmp recycled", image.getBitmap().isRecycled());
                    }
                    CrashLogger.logException(new Exception("OperationsProcessor::startFinalProcessing exception: " + e));
                    break;
                } finally {
                    // Recycles a decoded bitmap left over from a failed attempt, but not the
                    // photo's own bitmap.
                    if (bmp != null && bmp != image.getBitmap()) {
                        bmp.recycle();
                    }
                }
            }
        } else {
            CrashLogger.logException(new Exception("Operation list is empty"));
        }

        // Reached on every failure path; without a listener nothing is reported and the thread
        // field stays set.
        if (listener != null) {
            resetThread();
            image = ImageSessionManager.getInstance().loadPhoto();
            listener.onBitmapReady(image.getBitmap());
        }
    }

    /**
     * Sorts a copy so that the manager's own list keeps its order; the photo keeps the sorted
     * copy, which currentIndex walks.
     */
    private void sortOperations() {
        Vector<Operation> opList = new Vector<>();
        DimensionsCallback photo = ImageSessionManager.getInstance().getPhoto(false);
        OperationsManager operManager = AppContext.getOperationsManager();
        Vector<Operation> oList = operManager.getOperations();
        for (int i = 0; i < oList.size(); i++) {
            opList.addElement(oList.elementAt(i));
        }
        Collections.sort(opList, comparator);
        photo.setOperations(opList);
    }

    // adds a rotate operation matching the photo's orientation
    private void addRotationOperation() {
        DimensionsCallback photo = ImageSessionManager.getInstance().getPhoto(false);
        int orientation = photo.getOrientation();
        // Only the 90, 180 and 270 orientations queue a rotation; any other value returns before
        // the orientation is reset.
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            Vector<Integer> objectRotate = new Vector<>();
            objectRotate.addElement(1);
            AppContext.getOperationsManager().add(new Operation(8, new RotateCookie(objectRotate, true)));
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            Vector<Integer> objectRotate = new Vector<>();
            objectRotate.addElement(0);
            AppContext.getOperationsManager().add(new Operation(8, new RotateCookie(objectRotate, true)));
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            Vector<Integer> objectRotate = new Vector<>();
            objectRotate.addElement(10);
            AppContext.getOperationsManager().add(new Operation(8, new RotateCookie(objectRotate, true)));
        } else {
            return;
        }

        // Reached only after a rotate operation has been added to the manager.
        photo.resetOrientation();
    }

    /**
     * Any Exception from creating or running the task, including the null returned for an unknown
     * type, is handled by passing the unchanged pixels to callback.onComplete, so the chain moves
     * past that operation. OutOfMemoryError is an Error, not an Exception, so it is not caught
     * here.
     */
    public ImageTask processOperation(Operation operation, int[] pixels, ImageCallback callback, int width, int height) {
        ImageTask currentAlgorithm = null;
        try {
            currentAlgorithm = createAlgorithm(operation, pixels, callback, width, height);
            currentAlgorithm.process();
        } catch (Exception t) {
            // the chain goes on with the next operation, so the run is not over yet
            callback.onComplete(pixels, width, height);
        }
        return currentAlgorithm;
    }

    public void start() {
        // Calls made while a run is in progress are ignored.
        if (thread != null) {
            return;
        }

        thread = new Thread(this::runProcessing);
        thread.start();
    }

    @Override
    public void onError(Throwable t) {
        // Without a listener the error is dropped and the chain stops.
        if (listener == null) {
            return;
        }
        // On out of memory, the handler takes the current buffer, cancels and frees the task, and
        // cuts the working size by a quarter (2000x1500 to 1500x1125). It then resizes the buffer
        // with ResizeAlgorithm.resize and reruns the operation at currentIndex. It gives up and
        // reports the reloaded photo bitmap if the new width would not exceed the current bitmap's
        // width or if the resize throws.
        if (t instanceof OutOfMemoryError) {
            DimensionsCallback photo = ImageSessionManager.getInstance().getPhoto(false);
            int[] pixels = currentAlgorithm.getPixels();
            currentAlgorithm.cancel();
            currentAlgorithm.release();

            currentAlgorithm = null;

            int oldW = photo.getWidth();
            int oldH = photo.getHeight();

            int coeffLen = oldW / 4;
            int coeffHeight = oldH / 4;

            int newW = oldW - coeffLen;
            int newH = oldH - coeffHeight;
            if (newW > photo.getBitmap().getWidth()) {
                try {
                    ResizeAlgorithm.resize(pixels, oldW, oldH, newW, newH);

                    // The stored size changes only after the resize has succeeded.
                    photo.setWidth(newW);
                    photo.setHeight(newH);
                } catch (Throwable th) {
                    resetThread();
                    listener.onBitmapReady(ImageSessionManager.getInstance().loadPhoto().getBitmap());
                    return;
                }

                currentAlgorithm = processOperation(photo.getOperations().get(currentIndex), pixels, this, photo.getWidth(), photo.getHeight());
            } else {
                resetThread();
                listener.onBitmapReady(ImageSessionManager.getInstance().loadPhoto().getBitmap());
            }
        } else {
            // Any other error ends the run with the reloaded photo bitmap.
            resetThread();
            listener.onBitmapReady(ImageSessionManager.getInstance().loadPhoto().getBitmap());
        }
    }

    @Override
    public void onComplete(int[] pixels, int width, int height) {
        // The width and height arguments are ignored; the size comes from the photo. Frees the
        // finished task, advances currentIndex and runs the next operation on the same buffer;
        // after the last one it reports the buffer through onPixelsReady.
        if (listener == null) {
            return;
        }
        // getting pixels and running next operation
        DimensionsCallback photo = ImageSessionManager.getInstance().getPhoto(false);
        List<Operation> operations = photo.getOperations();

        if (currentAlgorithm != null) {
            currentAlgorithm.release();
            currentAlgorithm = null;
        }

        currentIndex++;
        if (currentIndex < operations.size()) {
            currentAlgorithm = processOperation(operations.get(currentIndex), pixels, this, photo.getWidth(), photo.getHeight());

        } else {
            resetThread();
            if (listener != null) {
                listener.onPixelsReady(pixels);
            }
        }
    }
}
