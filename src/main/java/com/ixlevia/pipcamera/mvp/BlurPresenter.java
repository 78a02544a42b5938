/*
 * Runs the blur-sticker editor. It holds the source photo, fits it into the view as a centred
 * preview rectangle, and keeps a blur engine built over that photo or a loaded background, which
 * blurs into a result bitmap. The sticker controller draws the effect over the preview. setBitmap
 * has to come first, since bounds, engine and effect placement all read the source bitmap. Effect
 * id, radius and background path go into a Bundle and are read back once preview bounds exist.
 * save queues operations built from the effect state and view transform, runs them and writes the
 * output to a file.
 */
package com.ixlevia.pipcamera.mvp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BaseTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.transition.Transition;
import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.DimensionsCallback;
import com.ixlevia.photostudio.data.Operation;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.utils.CrashLogger;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.ImageSessionManager;
import com.ixlevia.photostudio.utils.OperationsManager;
import com.ixlevia.pipcamera.core.App;
import com.ixlevia.pipcamera.data.ImageTransform;
import com.ixlevia.pipcamera.data.PipEffect;
import com.ixlevia.pipcamera.data.TypedObjectList;
import com.ixlevia.pipcamera.filters.BlurEngineFactory;
import com.ixlevia.pipcamera.filters.RenderScriptBlur;
import com.ixlevia.pipcamera.helpers.EffectRegistry;
import com.ixlevia.pipcamera.helpers.OperationProcessor;
import com.ixlevia.pipcamera.logging.AnalyticsLogger;
import com.ixlevia.pipcamera.ui.components.StickerController;

/**
 * A presentation logic behind blur photo editor.
 */
public class BlurPresenter extends BasePresenter<EditorView> {
    private final Context context;

    /**
     * Bundle keys shared by saveState and readBundle; changing one makes previously saved state
     * unreadable.
     */
    private final String KEY_RADIUS = "key.edi.cookies.radius";
    private final String KEY_EFFECT_ID = "key.edi.cookies.effectid";
    private final String KEY_BLUR_BG = "key.edi.blur.bg";

    /**
     * Kept here so a value set before any engine exists still applies when one is created; each
     * engine's setRadius return value replaces it.
     */
    private float radius = 18.75f;

    private StickerController component;
    /**
     * Null before setBitmap and after releaseBlurEngine; renderPreview skips blurring while it is
     * null.
     */
    private RenderScriptBlur blurEngine;

    private Bitmap sourceBitmap;
    private Bitmap resultBitmap;
    /**
     * Set only by applyBitmap to a loaded background; non-null means the engine blurs that
     * background, which pushControls reports as hasBackground.
     */
    private Bitmap inputBitmap;

    /**
     * Empty until calculateBounds runs with a source bitmap and a sized view; hasPreviewBounds and
     * the restore listener test it.
     */
    private Rect previewBounds;
    private Matrix matrix;

    private PhotoPath backgroundPath;

    /**
     * True while a Glide background load is pending; loadBackground ignores calls until the load
     * finishes or fails.
     */
    private boolean loading = false;
    /**
     * Zero means save queues no extra operation.
     */
    private int extraOperationId = 0;

    public BlurPresenter(Context c, EditorView v) {
        super(v);
        context = c;
        initViews();
    }

    /**
     * Needs a source bitmap and preview bounds; when bounds cannot be computed yet it returns
     * without touching the component.
     */
    private void applyEffect(int id, PipEffect state) {
        if (!hasPreviewBounds()) {
            calculateBounds();
        }

        if (!hasPreviewBounds()) {
            // abort when dimensions still not calculated
            // a onPreDraw call might happen later
            return;
        }

        // release the component when no such effect has been found
        if (EffectRegistry.getInstance().getEffect(id) == null) {
            component.release();
            view.refreshControls();
        } else {
            // prepare component bounds and source dimensions
            final float scale = (float) Math.min(previewBounds.width(), previewBounds.height())
                    / Math.min(sourceBitmap.getWidth(), sourceBitmap.getHeight());
            // The scale maps the source's shorter side onto the preview's shorter side, e.g. a
            // 1080x720 preview over a 3000x2000 photo gives 720 / 2000 = 0.36.
            matrix.reset();
            matrix.setScale(scale, scale);

            if (state == null) {
                // set the effect by its id
                component.setSource(id, previewBounds.width(), previewBounds.height(), matrix);
            } else {
                // Restores an existing effect state, as reapplyEffect passes, rather than starting
                // fresh from the id.
                component.setState(state, previewBounds.width(), previewBounds.height(), matrix);
            }
            component.setOffset(previewBounds.left, previewBounds.top);
            // A copy is handed over because calculateBounds later mutates previewBounds in place.
            component.setBounds(new Rect(previewBounds));
        }
        // Both branches end here, so a released component also clears the processing flag and
        // refreshes the controls.
        updateComponent();
        renderPreview();
        pushControls();
    }

    private void applyBitmap(Bitmap b) {
        // Drops the old engine first; releaseBlurEngine also clears inputBitmap, so it is reassigned
        // just after.
        releaseBlurEngine();

        inputBitmap = b;
        blurEngine = BlurEngineFactory.createEngine(0, null, inputBitmap, context);
        radius = blurEngine.setRadius(radius);
        updateComponent();
        renderPreview();
    }

    private void readBundle(Bundle bundle) {
        try {
            // read saved radius value
            setRadius(bundle.getFloat(KEY_RADIUS, 18.75f));

            // read saved effect
            selectEffect(bundle.getInt(KEY_EFFECT_ID));

            // load background when have it
            PhotoPath background = bundle.getParcelable(KEY_BLUR_BG);
            if (background != null) {
                loadBackground(background);
            }
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
    }

    private void initViews() {
        // prepare geometry holders
        previewBounds = new Rect();
        matrix = new Matrix();

        // prepare views
        component = StickerController.attach(view.getView());
    }

    private void createBlurEngine() {
        // Builds over the source photo without releasing any previous engine, so callers release
        // first, as setBitmap and loadBackground do.
        blurEngine = BlurEngineFactory.createEngine(0, null, sourceBitmap, context);
        radius = blurEngine.setRadius(radius);
    }

    private void updateComponent() {
        view.setProcessing(component.hasElement());
    }

    private void pushControls() {
        if (view != null) {
            // inputBitmap is non-null only after a loaded background was applied, so using the
            // current photo as background reports false.
            view.updateControls(radius, component.isFlipX(), component.isFlipY(), inputBitmap != null);
        }
    }

    private void renderPreview() {
        // Blurs into resultBitmap only when there is an effect element and an engine; otherwise
        // the preview is not refreshed.
        if (component.hasElement() && blurEngine != null) {
            blurEngine.blur(resultBitmap);
            view.refreshPreview();
        }
    }

    private void releaseBlurEngine() {
        if (blurEngine != null) {
            blurEngine.release();
            blurEngine = null;
        }
        // Cleared with the engine because it only has meaning while an engine built on it exists.
        inputBitmap = null;
    }

    public void calculateBounds() {
        // Leaves previewBounds unchanged when there is no usable bitmap or view.
        if (sourceBitmap != null && !sourceBitmap.isRecycled() && view != null) {
            // determine a minimum scale based on display dimensions
            final float w = view.getViewWidth();
            final float h = view.getViewHeight();
            // Fit-inside scale: a 1080x1920 view and a 3000x2000 bitmap give min(0.36, 0.96) =
            // 0.36, a 1080x720 image placed at x = 0, y = (1920 - 720) / 2 = 600.
            final float scale = Math.min(w / sourceBitmap.getWidth(),
                    h / sourceBitmap.getHeight());
            // size of the scaled bitmap
            final int dw = Math.round(sourceBitmap.getWidth() * scale);
            final int dh = Math.round(sourceBitmap.getHeight() * scale);
            // center the scaled bitmap in the view
            int x = (int) Math.max(0, (w - dw) / 2f);
            int y = (int) Math.max(0, (h - dh) / 2f);
            previewBounds.set(x, y, x + dw, y + dh);
        }
    }

    public void setRadius(float radius) {
        // Without an engine the value is kept as given and applied when createBlurEngine runs.
        this.radius = blurEngine != null ? blurEngine.setRadius(radius) : radius;
        renderPreview();
    }

    public void selectEffect(int id) {
        applyEffect(id, null);
    }

    public void setBitmap(Bitmap b) {
        // Order matters: the old engine is dropped, the result bitmap is sized to the new source,
        // bounds are recomputed, then a fresh engine is built over the source; b must be non-null.
        releaseBlurEngine();
        sourceBitmap = b;
        resultBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(),
                sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        calculateBounds();
        createBlurEngine();
        pushControls();
    }

    public void draw(Canvas c) {
        // Clipping keeps the component from drawing outside the centred preview rectangle.
        c.clipRect(previewBounds);
        component.draw(c, sourceBitmap);
    }

    @Override
    public void restoreState(final Bundle bundle) {
        super.restoreState(bundle);

        if (bundle != null) {
            if (view != null) {
                final View v = view.getView();
                // Bounds appear once setBitmap has run with a sized view; until then each pass
                // draws normally and the listener stays attached.
                v.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // wait until the preview bounds are known, then
                        // read the saved state once
                        boolean ready = hasPreviewBounds();
                        if (ready) {
                            readBundle(bundle);
                            v.getViewTreeObserver().removeOnPreDrawListener(this);
                        }
                        // Returning false cancels the pass in which the bundle was read, so
                        // drawing resumes on a later pass with the restored state.
                        return !ready;
                    }
                });
            } else {
                // Without a view there is no layout to wait for; applyEffect then returns early if
                // bounds are still empty.
                readBundle(bundle);
            }
        }
    }

    public void loadBackground(PhotoPath path) {
        // A call while a load is pending is dropped, not queued.
        if (!loading) {
            DimensionsCallback photo = ImageSessionManager.getInstance().getCurrentPhoto();
            // the current photo itself is used as background
            if (photo != null && PhotoPath.create(photo.getPath(), photo.getUri()).equals(path)) {
                // Rebuilds the engine over the source photo; clearing backgroundPath keeps
                // saveState and save from recording a separate background.
                releaseBlurEngine();
                createBlurEngine();
                updateComponent();
                renderPreview();
                backgroundPath = null;
            } else {
                RequestBuilder<Bitmap> request = Glide.with(view.getView()).asBitmap();
                if (path.getPath() != null) {
                    request = request.load(path.getPath());
                } else {
                    String uri = path.getUri();
                    // With neither a file path nor a URI there is nothing to load, and the loading
                    // flag stays false.
                    if (uri == null) {
                        return;
                    }
                    try {
                        request = request.load(Uri.parse(uri));
                    } catch (Exception e) {
                        Log.e(getClass().getSimpleName(), "", e);
                    }
                }
                backgroundPath = path;
                loading = true;

                view.showLoading();
                // Centre-cropped to the source dimensions so the blurred background matches
                // resultBitmap's size; getSize below never reports a size, so the load relies on
                // this override for its dimensions.
                request.apply(RequestOptions.centerCropTransform().diskCacheStrategy(DiskCacheStrategy.NONE)
                                .override(sourceBitmap.getWidth(), sourceBitmap.getHeight()))
                        .into(new BaseTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                // applyBitmap moves the engine onto the loaded bitmap and
                                // re-renders; clearing loading then lets the next loadBackground
                                // run.
                                applyBitmap(resource);
                                view.hideLoading();
                                loading = false;
                                pushControls();
                            }

                            @Override
                            public void getSize(SizeReadyCallback cb) {
                            }

                            @Override
                            public void removeCallback(SizeReadyCallback cb) {
                            }

                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                view.hideLoading();
                                super.onLoadFailed(errorDrawable);
                                // The engine stays as it was; clearing the flag allows another
                                // attempt.
                                loading = false;
                                pushControls();
                            }
                        });
            }
        }
    }

    public void setFlipX(boolean b) {
        component.setFlipX(b);
        view.refreshControls();
        pushControls();
    }

    public boolean handleTouch(MotionEvent e) {
        return component.onTouchEvent(e);
    }

    @Override
    public void saveState(Bundle bundle) {
        super.saveState(bundle);

        bundle.putFloat(KEY_RADIUS, radius);
        // Stores whatever id the component reports, and the background only when one other than
        // the current photo is active.
        bundle.putInt(KEY_EFFECT_ID, component.getId());
        if (backgroundPath != null) {
            bundle.putParcelable(KEY_BLUR_BG, backgroundPath);
        }
    }

    public void setFlipY(boolean b) {
        component.setFlipY(b);
        view.refreshControls();
        pushControls();
    }

    public boolean hasPreviewBounds() {
        // A freshly created Rect is all zeros, so this is false until calculateBounds succeeds.
        return previewBounds.width() > 0 && previewBounds.height() > 0;
    }

    public void refreshUi() {
        updateComponent();
        pushControls();
    }

    public void setEditing(boolean b) {
        component.setEditable(b);
    }

    public void onDetach() {
    }

    public PhotoPath getPhotoPath() {
        // Without a separate background it falls back to the session photo, and returns null when
        // there is none.
        if (backgroundPath == null) {
            DimensionsCallback photo = ImageSessionManager.getInstance().getPhoto(false);
            if (photo != null) {
                return PhotoPath.create(photo.getPath(), photo.getUri());
            }
        }
        return backgroundPath;
    }

    public void reapplyEffect() {
        final int id = getEffectId();
        // Ids below 0 are skipped; a null state from the component makes applyEffect fall back to
        // setSource by id.
        if (id > -1) {
            applyEffect(id, component.getStateIfPresent());
        }
    }

    public float getRadius() {
        // Syncs the field from the engine so saveState and save see the engine's current value.
        if (blurEngine != null) {
            radius = blurEngine.getRadius();
        }
        return radius;
    }

    /**
     * After this, sourceBitmap is null, so calculateBounds does nothing until setBitmap supplies a
     * new one.
     */
    public void release() {
        releaseBlurEngine();
        if (component != null) {
            component.release();
        }
        if (resultBitmap != null) {
            resultBitmap.recycle();
        }
        sourceBitmap = null;
    }

    public void reset() {
        // initViews replaces previewBounds and the matrix and attaches a new controller, so bounds
        // are empty again after reset.
        release();
        initViews();
    }

    public boolean isReady() {
        return component.hasElement();
    }

    public Bitmap getResultBitmap() {
        return resultBitmap;
    }

    public boolean isFlipX() {
        return component.isFlipX();
    }

    public boolean isFlipY() {
        return component.isFlipY();
    }

    public void save() {
        if (!component.hasElement()) {
            view.showPlaceholder();
            return;
        }

        final PipEffect state = component.getStateIfPresent();
        final ImageTransform transform = view.getPreviewCookies();
        // The transform is normalized by the preview's shorter side, the same side applyEffect
        // used for the component scale.
        transform.normalize(Math.min(previewBounds.width(), previewBounds.height()));
        // update state with latest effect changes
        // (blur radius only)
        state.setBlurRadius(getRadius());
        // update effect with currently selected photo
        // background
        state.setPhotoPath(backgroundPath);
        TypedObjectList objects = new TypedObjectList(state, transform);

        final OperationsManager operations = AppContext.getOperationsManager();

        // A non-zero extraOperationId queues an operation of type 0 carrying that id ahead of the
        // effect operation.
        if (extraOperationId != 0) {
            operations.addOperation(new Operation(0,
                    new int[]{extraOperationId}), null);
        }

        // The effect operation carries both the effect state and the view transform.
        operations.addOperation(new Operation(13, objects), null);

        // add watermark operation when enabled
        if (App.getSettings().getBoolean("DRAW_WATERMARK")) {
            operations.addOperation(new Operation(300, null), null);
        }
        // notify analytics
        AnalyticsLogger.logEffectApplied(state);
        // process the operations queue
        new OperationProcessor(new OperationProcessor.ProcessorListener() {
            @Override
            public void onStart() {
                view.showLoading();
            }

            @Override
            public void onBitmapReady(Bitmap b) {
                // The output is written through the presenter's context and reported to the view;
                // any failure goes to onError, and loading is hidden either way.
                try {
                    // save bitmap to file
                    final PhotoPath path = FileIOTools.save2file(context, b, null);
                    view.onImageSaved(path);
                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), null, e);
                    view.onError(e);
                } finally {
                    view.hideLoading();
                }
            }

            @Override
            public void onPixelsReady(int[] pixels) {
                // create a bitmap from the pixels with current image dimensions,
                // falling back to the session photo on OOM
                final DimensionsCallback cb = ImageSessionManager.getInstance().getPhoto(false);
                Bitmap result;
                try {
                    // Bitmap.createBitmap needs pixels to hold at least width × height values of
                    // the session photo.
                    result = Bitmap.createBitmap(pixels, cb.getWidth(), cb.getHeight(), Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError e) {
                    result = ImageSessionManager.getInstance().getPhoto(true).getBitmap();
                }

                try {
                    // save bitmap to file
                    final PhotoPath path = FileIOTools.save2file(AppContext.getContext(), result, null);
                    view.onImageSaved(path);
                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), null, e);
                    view.onError(e);
                } finally {
                    view.hideLoading();
                }
            }
        }).start();
    }

    public Rect getPreviewBounds() {
        return previewBounds;
    }

    public Bitmap getBitmap() {
        return sourceBitmap;
    }

    public int getEffectId() {
        return component.getId();
    }

    public boolean isGestureActive() {
        return component.isEditable();
    }
}
