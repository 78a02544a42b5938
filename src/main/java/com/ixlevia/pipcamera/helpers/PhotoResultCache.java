/*
 * Keeps the outcome of each photo save under a request key, as a saved image Uri or a failure
 * marker, in two concurrent maps mirrored into private SharedPreferences; the constructor reloads
 * them. startSave hands a SaveRequest to a background SaveImageTask. The task writes the bitmap to
 * a temporary session photo, then decodes, mirrors, rotates, optionally square-crops, renders the
 * effect and optionally watermarks it before saving. Each outcome goes out as a broadcast whose
 * action is the request key, and loadResult sends the stored outcome the same way. Both kinds of
 * broadcast carry code 0, and only success adds "key.result".
 */
package com.ixlevia.pipcamera.helpers;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcelable;

import com.annimon.stream.Stream;
import com.ixlevia.photostudio.data.DimensionsCallback;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.ImageSessionManager;
import com.ixlevia.photostudio.utils.PathResolver;
import com.ixlevia.pipcamera.core.App;
import com.ixlevia.pipcamera.data.ImageTransform;
import com.ixlevia.pipcamera.data.PipEffect;
import com.ixlevia.pipcamera.filters.PipCameraRenderer;
import com.ixlevia.pipcamera.filters.SquareCropper;
import com.ixlevia.pipcamera.logging.AnalyticsLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PhotoResultCache {
    /**
     * Preferences file; each entry maps a request key to either failMarker or a Uri string.
     */
    private final String prefsName = "sp.name";
    private final String failMarker = "fail";
    private final Context context;
    /**
     * A key can sit in both maps, since markFailed does not remove a stored Uri; loadResult checks
     * errorMap first, so failure wins.
     */
    private Map<String, Uri> uriMap = new ConcurrentHashMap<>();
    private Map<String, String> errorMap = new ConcurrentHashMap<>();

    public PhotoResultCache(Application application) {
        context = application;
        SharedPreferences preferences = getPrefs();
        // Every value this class writes goes through putString, which this unchecked cast relies
        // on.
        Map<String, String> values = (Map<String, String>) preferences.getAll();
        Stream.of(values)
                .filter(PhotoResultCache::hasKeyAndValue)
                .forEach(this::restoreEntry);
    }

    /**
     * Uses the path's Uri string when present, else resolves the file path; the Uri is cached
     * before the broadcast is sent.
     */
    private void broadcastResult(String requestKey, PhotoPath resultPath) {
        Uri uri;
        if (resultPath.getUri() != null) {
            uri = Uri.parse(resultPath.getUri());
        } else {
            uri = PathResolver.toUri(context, resultPath.getPath(), false);
        }

        storeUri(requestKey, uri);
        // Receivers match on the request key as the action; success and failure both send code 0,
        // so only the "key.result" extra tells them apart.
        Intent intent = new Intent(requestKey);
        intent.putExtra("key.code", 0);
        intent.putExtra("key.result", (Parcelable) resultPath);
        context.sendBroadcast(intent);
    }

    private void restoreEntry(Map.Entry<String, String> entry) {
        String value = entry.getValue();
        if (failMarker.equals(value)) {
            errorMap.put(entry.getKey(), value);
        } else {
            uriMap.put(entry.getKey(), Uri.parse(value));
        }
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    private static boolean hasKeyAndValue(Map.Entry entry) {
        return entry.getKey() != null && entry.getValue() != null;
    }

    /**
     * Records the failure before broadcasting, so a later loadResult replays it.
     */
    private void notifyFailure(String requestKey) {
        markFailed(requestKey);
        Intent intent = new Intent(requestKey);
        intent.putExtra("key.code", 0);
        context.sendBroadcast(intent);
    }

    public void clearAll() {
        uriMap.clear();
        errorMap.clear();
        // commit() writes synchronously on the calling thread.
        getPrefs().edit().clear().commit();
    }

    /**
     * Returns at once; the result arrives only as a broadcast for the request's key.
     */
    public void startSave(PhotoResultCache.SaveRequest request) {
        SaveImageTask task = new SaveImageTask(this);
        task.execute(request);
    }

    public void markFailed(String requestKey) {
        errorMap.put(requestKey, failMarker);
        getPrefs().edit().putString(requestKey, failMarker).commit();
    }

    public void storeUri(String requestKey, Uri uri) {
        // A null Uri changes nothing: no entry, no cleared failure.
        if (uri == null) {
            return;
        }
        uriMap.put(requestKey, uri);
        // the stored Uri replaces an earlier failure of the same key, here as in the preferences
        errorMap.remove(requestKey);
        getPrefs().edit().putString(requestKey, uri.toString()).commit();
    }

    public boolean hasFailed(String requestKey) {
        return errorMap.containsKey(requestKey);
    }

    /**
     * Sends nothing when the key is in neither map. The replay builds a PhotoPath with only a Uri,
     * so broadcastResult parses it and rewrites the same value.
     */
    public void loadResult(String requestKey) {
        if (hasFailed(requestKey)) {
            notifyFailure(requestKey);
        } else if (uriMap.containsKey(requestKey)) {
            broadcastResult(requestKey, PhotoPath.create(null, uriMap.get(requestKey).toString()));
        }
    }

    /**
     * One save job: the source bitmap, effect settings, rotation in degrees, a horizontal-mirror
     * flag and a square-crop flag.
     */
    public static class SaveRequest {
        private String key;
        private Bitmap bitmap;
        private ImageTransform transform;
        private PipEffect effect;
        private boolean flipped;
        private int rotation;
        private boolean cropSquare;

        public SaveRequest(String key,
                           Bitmap bitmap,
                           ImageTransform transform,
                           PipEffect effect,
                           int rotation,
                           boolean flipped,
                           boolean cropSquare) {
            this.key = key;
            this.bitmap = bitmap;
            this.transform = transform;
            this.effect = effect;
            this.flipped = flipped;
            this.rotation = rotation;
            this.cropSquare = cropSquare;
        }
    }

    /**
     * Always returns null; the outcome is reported only through the owner's broadcasts.
     */
    private static class SaveImageTask extends AsyncTask<SaveRequest, Void, PhotoPath> {
        final PhotoResultCache owner;

        private SaveImageTask(PhotoResultCache owner) {
            this.owner = owner;
        }

        @Override
        protected PhotoPath doInBackground(SaveRequest... params) {
            // Only the first request is processed.
            SaveRequest saveRequest = params[0];
            Bitmap origin = saveRequest.bitmap;
            try {
                // A failure here ends the save with a failure broadcast; the render below needs
                // this photo as the session photo.
                PhotoPath path = FileIOTools.save2TempFile(origin, null);
                DimensionsCallback info = DimensionsCallback.create(path.getPath(), path.getUri(),
                        App.getInstance().getContentResolver());
                ImageSessionManager.getInstance().setPhoto(info);
                // After a successful temp save the caller's bitmap is recycled, so the caller must
                // not use it afterwards.
                origin.recycle();
            } catch (Exception e) {
                if (owner != null) {
                    owner.notifyFailure(saveRequest.key);
                }
                return null;
            }

            DimensionsCallback info = ImageSessionManager.getInstance().getPhoto();
            PipEffect effect = saveRequest.effect;
            Bitmap filteredBitmap = null;
            Bitmap originTransformedBitmap = null;
            Bitmap originBitmap = null;
            Matrix transformMatrix = new Matrix();
            PipCameraRenderer renderer = new PipCameraRenderer();

            // Only an OutOfMemoryError that still allows a smaller size repeats the loop; every
            // other path breaks out.
            while (true) {
                try {
                    transformMatrix.reset();
                    Bitmap decodedBitmap = OperationProcessor.decodeFittingBitmap(info);
                    // A null decode falls back to the bitmap already held by the session photo.
                    if (decodedBitmap == null) {
                        originBitmap = info.getBitmap();
                    } else {
                        originBitmap = decodedBitmap;
                    }

                    if (saveRequest.flipped) {
                        int xPivotPoint = originBitmap.getWidth() >> 1;
                        int yPivotPoint = originBitmap.getHeight() >> 1;
                        transformMatrix.preScale(-1, 1, xPivotPoint, yPivotPoint);
                    }

                    // Mirroring reverses the turn direction, so 90 becomes 270; with preScale then
                    // preRotate, points are rotated first and mirrored second.
                    int rotation = saveRequest.flipped ? 360 - saveRequest.rotation : saveRequest.rotation;
                    transformMatrix.preRotate(rotation, originBitmap.getWidth() >> 1, originBitmap.getHeight() >> 1);
                    int width = originBitmap.getWidth();
                    int height = originBitmap.getHeight();
                    // Applies the matrix in one filtered copy of the full bitmap.
                    originTransformedBitmap = Bitmap.createBitmap(originBitmap, 0, 0, width, height, transformMatrix, true);
                    if (saveRequest.cropSquare) {
                        originTransformedBitmap = new SquareCropper().cropToSquare(originTransformedBitmap);
                    }

                    filteredBitmap = renderer.render(originTransformedBitmap, effect, saveRequest.transform);
                    if (App.getSettings().getBoolean("DRAW_WATERMARK"))
                        filteredBitmap = WatermarkDrawer.applyWatermark(filteredBitmap, 0);

                    if (owner != null) {
                        PhotoPath path = FileIOTools.save2file(owner.context, filteredBitmap, null);
                        owner.broadcastResult(saveRequest.key, path);
                    }

                    break;

                } catch (OutOfMemoryError e) {
                    // the decoded copy of this attempt is freed before the next one decodes anew
                    if (originBitmap != null && originBitmap != info.getBitmap()) {
                        originBitmap.recycle();
                        originBitmap = null;
                    }
                    // retry with a smaller target size while it is still above the loaded bitmap width
                    int width = info.getMaxWidth();
                    int height = info.getMaxHeight();
                    // Shrinks by a quarter while that stays above the loaded bitmap width; e.g.
                    // max 2000, loaded 1000: 2000→1500→1125, then 1125−281=844 is not above 1000,
                    // so it fails.
                    if (width - width / 4 > info.getBitmap().getWidth()) {
                        info.setMaxWidth(width - width / 4);
                        info.setMaxHeight(height - height / 4);
                    } else {
                        AnalyticsLogger.logException(getClass().getSimpleName(), e);
                        if (owner != null) {
                            owner.notifyFailure(saveRequest.key);
                        }

                        break;
                    }

                } catch (Exception e) {
                    AnalyticsLogger.logException(getClass().getSimpleName(), e);
                    if (owner != null) {
                        owner.notifyFailure(saveRequest.key);
                    }

                    break;
                } finally {
                    // Runs after each attempt, including the final break, freeing that attempt's
                    // rendered and transformed bitmaps.
                    if (filteredBitmap != null) {
                        filteredBitmap.recycle();
                    }

                    if (originTransformedBitmap != null) {
                        originTransformedBitmap.recycle();
                    }
                }
            }

            if (originBitmap != null) {
                originBitmap.recycle();
            }

            // drop the temporary source file and the session photo
            FileIOTools.removeFile(App.getInstance(), PhotoPath.create(info.getFilePath(), info.getUriString()));
            ImageSessionManager.getInstance().setPhoto(null);
            return null;
        }
    }
}
