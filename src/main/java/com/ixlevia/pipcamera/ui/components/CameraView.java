/*
 * Shows a live camera preview in which preview frames are passed to a blur engine, and the
 * resulting bitmaps are drawn through a matrix into a rectangle of the chosen aspect ratio, with a
 * sticker effect controller drawn on top. The SurfaceHolder callbacks open the camera and rebuild
 * its parameters, buffers and matrices whenever the surface changes. onPreviewFrame fills the
 * frame bitmap and invalidates, and onDraw paints it with pinch zoom, a thirds grid and an
 * optional watermark. Touches go to the effect controller first and otherwise drive zoom and pan.
 * A capture either saves a copy of the processed preview frame or autofocuses and decodes a full
 * photo, and both paths hand the effect state and zoom to a shared save cache.
 */
package com.ixlevia.pipcamera.ui.components;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.ixlevia.photostudio.utils.settings.SettingsStore;
import com.ixlevia.pipcamera.callbacks.CameraEventListener;
import com.ixlevia.pipcamera.callbacks.SimpleListener;
import com.ixlevia.pipcamera.callbacks.StatusListener;
import com.ixlevia.pipcamera.core.App;
import com.ixlevia.pipcamera.data.ImageTransform;
import com.ixlevia.pipcamera.data.PipEffect;
import com.ixlevia.pipcamera.data.TouchPoints;
import com.ixlevia.pipcamera.filters.BlurEngineFactory;
import com.ixlevia.pipcamera.filters.RenderScriptBlur;
import com.ixlevia.pipcamera.helpers.BitmapLoader;
import com.ixlevia.pipcamera.helpers.CameraHelper;
import com.ixlevia.pipcamera.helpers.DeviceFeatures;
import com.ixlevia.pipcamera.helpers.EffectRegistry;
import com.ixlevia.pipcamera.helpers.GeometryUtils;
import com.ixlevia.pipcamera.helpers.PhotoResultCache;
import com.ixlevia.pipcamera.helpers.SoundPlayer;
import com.ixlevia.pipcamera.helpers.WatermarkDrawer;
import com.ixlevia.pipcamera.logging.AnalyticsLogger;
import com.ixlevia.pipcamera_ce.R;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The view is its own picture, preview-frame and surface callback, so camera results and surface
 * lifecycle events all arrive in the methods of this class.
 */
public class CameraView extends SurfaceView
        implements Camera.PictureCallback, Camera.PreviewCallback, SurfaceHolder.Callback {
    /**
     * Each of the three listeners is taken from the context in init and stays null when the
     * context does not implement that interface.
     */
    private CameraEventListener cameraListener;
    private StatusListener captureListener;
    private SimpleListener simpleListener;

    /**
     * Both bitmaps are ARGB_8888 at previewSize width by height and are recreated together in
     * prepareBuffers. The blur engine is built around filterBitmap, which onDraw paints through
     * previewMatrix, while blurFromYuv writes into frameBitmap, which goes to the effect
     * controller and to capture.
     */
    private Bitmap filterBitmap;
    private Bitmap frameBitmap;

    /**
     * Null between releaseBuffers and prepareBuffers; onPreviewFrame skips frames while it is
     * null.
     */
    private RenderScriptBlur frameProcessor;
    private SoundPlayer soundPlayer;

    private SurfaceHolder holder;
    private Camera camera;
    /**
     * Degrees returned by CameraHelper when the camera opens; used to rotate previewMatrix and
     * passed on with each save request.
     */
    private int cameraOrientation;

    private Paint paint;
    /**
     * Attached in init and again in setPipEffect if it is null; it receives touches first and
     * draws the effect over the preview.
     */
    private StickerController pipController;

    /**
     * previewMatrix maps preview-buffer pixels to view coordinates. displayMatrix is a copy of it,
     * shifted up by the toolbar for some ratios, and is handed to the effect controller.
     * zoomMatrix is scratch space for clampToBounds.
     */
    private Matrix previewMatrix;
    private Matrix zoomMatrix;
    private Matrix displayMatrix;

    /**
     * previewRect is the visible preview area in view coordinates, and the clip for onDraw.
     * mappedPreviewRect is scratch space for where the buffer lands after mapping.
     */
    private RectF previewRect, viewRect, mappedPreviewRect;
    private RectF overlayRect;

    /**
     * The camera size chosen in setUpPreviewSize. updateMatrices treats its width as the side that
     * runs along the view height. previewScale is the fit scale computed from it.
     */
    private Camera.Size previewSize;
    private float previewScale;

    private boolean touchOutside = false;

    /**
     * cameraReady becomes true only at the end of a successful restartPreview and gates
     * takePicture. previewFrameReady becomes true once a frame has been processed and gates
     * drawing.
     */
    private boolean cameraReady, previewFrameReady;
    private boolean frontFacing;
    private boolean switching, overlayShown;

    /**
     * Pixel size of the toolbar dimension; square ratios, and 4:3 on tall screens, place
     * previewRect this far below the top.
     */
    private int toolbarSize;
    private int pipEffectId;

    /**
     * Each id is persisted under LATEST_RATIO, and ratio is width over height. RATIO_PSEUDO_SQUARE
     * keeps a 4:3 ratio but is laid out in a square previewRect; setUpPreviewSize uses it when the
     * camera offers no exactly square size.
     */
    public enum PreferPreviewSize {
        RATIO_4_3(1, 4, 3, R.drawable.ic_ratio_4_3),
        RATIO_16_9(2, 16, 9, R.drawable.ic_ratio_16_9),
        RATIO_SQUARE(3, 1, 1, R.drawable.ic_ratio_1_1),
        RATIO_PSEUDO_SQUARE(4, 4, 3, R.drawable.ic_ratio_1_1);

        final int id;

        public final float ratio;
        public final int drawable;

        PreferPreviewSize(int id, int widthRatio, int heightRatio, int drawable) {
            this.id = id;
            this.ratio = widthRatio / ((float) heightRatio);
            this.drawable = drawable;
        }

        /**
         * updateMatrices passes height over width. A 1920x1080 screen gives 1.78 and is not
         * narrow, while 1280x800 gives 1.6 and is.
         */
        public static boolean isNarrowAspect(float ratio) {
            return ratio <= 1.66f;
        }

        /**
         * Returns null when no constant has the given id.
         */
        public static PreferPreviewSize fromId(int id) {
            for (PreferPreviewSize s : PreferPreviewSize.values())
                if (s.id == id)
                    return s;

            return null;
        }

        /**
         * Height is baseWidth / 1.5, and width is that height times the ratio, each truncated. For
         * baseWidth 1080, h = 720, so 4:3 gives 960x720, 16:9 gives 1280x720 and square gives
         * 720x720.
         */
        public Pair<Integer, Integer> previewSizeFor(int baseWidth) {
            final int h = (int) ((float) baseWidth / 1.5f);
            final int w = (int) (h * ratio);

            return Pair.create(w, h);
        }

        /**
         * Cycles 4:3, 16:9, square, pseudo-square, then back to 4:3.
         */
        public PreferPreviewSize nextRatio() {
            switch (this) {
                case RATIO_4_3:
                    return RATIO_16_9;
                case RATIO_16_9:
                    return RATIO_SQUARE;
                case RATIO_SQUARE:
                    return RATIO_PSEUDO_SQUARE;
                case RATIO_PSEUDO_SQUARE:
                    return RATIO_4_3;
                default:
                    return RATIO_4_3;
            }
        }
    }

    /**
     * The ordinal is persisted under FOCUS_MODE; OFF has no camera focus string, so setFocusMode
     * never applies it.
     */
    enum FocusMode { OFF, CONTINUOUS, AUTO, MACRO }

    /**
     * The ordinal is persisted per camera facing, under FLASH_MODE for the front camera and
     * FLASH_MODE_BACK for the back camera.
     */
    public enum FlashMode {
        OFF, ON, AUTO;
    }

    // user control flags and values
    private boolean gridEnabled;
    private boolean drawWatermark;
    /**
     * Current ratio. It can be replaced behind the caller's back: low-resolution screens force
     * 4:3, and a square request falls back to pseudo-square.
     */
    private PreferPreviewSize previewRatio;

    private int strokeWidth;
    /**
     * Built and sized by prepareWatermark from the view width; onDraw draws them only when
     * drawWatermark is set and the bitmap exists.
     */
    private TextPaint watermarkPaint;
    private Bitmap watermarkBitmap;
    private Rect watermarkBounds;
    private static final String WATERMARK_TEXT = "PIP Christmas Camera";

    /**
     * User zoom with a scale held in [1, 2] by onTouchEvent, plus a pan translation. onDraw
     * applies it around the previewRect centre, and saveCapturedBitmap sends a normalized copy.
     */
    private ImageTransform zoomState;
    private RectF zoomRect;
    /**
     * Effect state kept across a restore or a camera switch. updateMatrices(true) reapplies it
     * instead of creating a fresh effect, and setPipEffect clears it.
     */
    private PipEffect savedCookies;

    private boolean pinching, pendingTouchDown;
    /**
     * True from the moment setPreviewRatio stops the preview until applyParameters restarts it; it
     * blocks re-entry, frame processing and drawing.
     */
    private boolean ratioChanging;

    /**
     * Holds the last single-pointer position for panning, and the pointer pair whose getDistance
     * is the baseline for pinch scaling.
     */
    private TouchPoints gestureTracker = new TouchPoints();

    /**
     * Single-thread scheduler used only for the five-second autofocus timeout; it is shut down
     * when the view is detached.
     */
    private ScheduledExecutorService executor;

    /**
     * True when the screen has at most 640*480 pixels. For example, 800x480 is 384000 pixels,
     * above 307200, so it is not low.
     */
    private boolean lowResolution;
    /**
     * NaN means no radius has been set yet, so a newly built engine keeps its own default.
     */
    private float blurRadius = Float.NaN;
    /**
     * Read from CURRENT_FILTER and passed to BlurEngineFactory whenever prepareBuffers builds an
     * engine.
     */
    private int filterId;

    /**
     * All three constructors end in init, so the fields and listeners are set up however the view
     * is inflated.
     */
    @SuppressWarnings("unused")
    public CameraView(Context context) {
        super(context);
        init();
    }

    @SuppressWarnings("unused")
    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressWarnings("unused")
    public CameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Reconfigures the camera in a fixed order: the preview size must be chosen before the picture
     * size, the matrices and the buffers, which all read previewSize. All parameters go into one
     * Parameters object, which is applied just before the preview restarts. Any exception is
     * logged and reported through onCameraError, and in that case cameraReady stays false.
     */
    private void restartPreview(int width, int height) {
        try {
            // Cleared first so that a failure partway through leaves both drawing and capture
            // gated off.
            cameraReady = previewFrameReady = false;
            if (camera == null)
                return;

            // The callback is removed before stopping so that no frame is processed into buffers
            // that are about to be replaced.
            camera.setPreviewCallback(null);
            camera.stopPreview();

            Camera.Parameters cameraParams = camera.getParameters();
            setUpPreviewSize(cameraParams);
            setUpPreviewFormat(cameraParams);

            setUpPictureSize(cameraParams);
            setUpFlashMode(cameraParams);
            setUpFocusMode(cameraParams);

            // Must run after setUpPreviewSize because it reads the new previewSize and a possibly
            // replaced previewRatio.
            updateMatrices(true);

            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Buffers match the new preview size before the frame callback is registered again
            // below.
            prepareBuffers();

            camera.setParameters(cameraParams);

            camera.setPreviewCallback(this);
            camera.startPreview();
            if (cameraListener != null) {
                // Posted, so the listener hears of readiness only after this reconfiguration has
                // finished.
                getHandler().post(this::notifyCameraReady);
            }

            cameraReady = true;
            postInvalidate();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(getClass().getSimpleName(), null, e);
            if (cameraListener != null) {
                cameraListener.onCameraError(e.getMessage());
            }
        }
    }

    private void notifyCameraReady() {
        cameraListener.onCameraReady();
    }

    /**
     * On low-resolution screens this always asks for 640x480 and resets the ratio to 4:3, whatever
     * the user chose.
     */
    private Pair<Integer, Integer> getDesiredPreviewSize() {
        Pair<Integer, Integer> desiredSize;
        if (lowResolution) {
            desiredSize = Pair.create(640, 480);
            previewRatio = PreferPreviewSize.RATIO_4_3;
        } else {
            desiredSize = previewRatio.previewSizeFor(getWidth());
        }

        return desiredSize;
    }

    /**
     * Asks CameraHelper for the supported size closest to the desired one. If square was requested
     * and the result is not exactly 1:1, the ratio becomes pseudo-square; for example, asking for
     * 720x720 and receiving 960x720 gives 1.333. The resulting ratio id is stored and reported to
     * the listener.
     */
    private void setUpPreviewSize(Camera.Parameters cameraParams) {
        final Pair<Integer, Integer> desiredPreview = getDesiredPreviewSize();

        previewSize = CameraHelper.getOptimalPreviewSize(camera, desiredPreview.first, desiredPreview.second);
        final float previewRatioActual = previewSize.width / (float) previewSize.height;
        if (previewRatio == PreferPreviewSize.RATIO_SQUARE && Float.compare(previewRatioActual, previewRatio.ratio) != 0) {
            previewRatio = PreferPreviewSize.RATIO_PSEUDO_SQUARE;
        }

        cameraParams.setPreviewSize(previewSize.width, previewSize.height);
        App.getSettings().setInt("LATEST_RATIO", previewRatio.id);
        if (cameraListener != null) {
            cameraListener.onPreviewSizePreferred(previewRatio);
        }
    }

    /**
     * Picks NV21 when the camera lists it; otherwise the camera's current preview format is left
     * unchanged.
     */
    private void setUpPreviewFormat(Camera.Parameters cameraParams) {
        final List<Integer> previewFormats = cameraParams.getSupportedPreviewFormats();
        if (previewFormats != null) {
            if (!previewFormats.isEmpty()) {
                for (int format : previewFormats) {
                    if (format == ImageFormat.NV21) {
                        cameraParams.setPreviewFormat(ImageFormat.NV21);
                        break;
                    }
                }
            }
        }
    }

    /**
     * First pass: the largest-area size that is at least as wide as the preview and has exactly
     * the preview's aspect ratio. With a 1280x720 preview and sizes 1920x1080, 3840x2160 and
     * 4000x3000, it picks 3840x2160. If nothing matches, the second pass takes the widest size
     * offered.
     */
    private void setUpPictureSize(Camera.Parameters cameraParams) {
        final List<Camera.Size> pictureSizes = cameraParams.getSupportedPictureSizes();
        if (pictureSizes != null) {
            if (!pictureSizes.isEmpty()) {
                int pictureWidth = 0;
                int pictureHeight = 0;
                int areaMax = Integer.MIN_VALUE;
                float previewSizeRatio = previewSize.width / (float) previewSize.height;
                for (Camera.Size size : pictureSizes) {
                    if (previewSize.width <= size.width) {
                        float imageRatio = size.width / (float) size.height;
                        if (Float.compare(previewSizeRatio, imageRatio) == 0) {
                            int area = size.width * size.height;
                            if (area > areaMax) {
                                pictureWidth = size.width;
                                pictureHeight = size.height;
                                areaMax = area;
                            }
                        }
                    }
                }

                // After the first pass, the width and height are either both zero or both set.
                if (pictureWidth == 0 || pictureHeight == 0) {
                    for (Camera.Size size : pictureSizes) {
                        if (size.width > pictureWidth) {
                            pictureWidth = size.width;
                            pictureHeight = size.height;
                        }
                    }
                }
                cameraParams.setPictureSize(pictureWidth, pictureHeight);
            }
        }
    }

    /**
     * Acts only when the camera offers more than one flash mode. A stored ordinal outside the
     * range of the supported list's size is reset to OFF and written back; for example, ordinal 2
     * against a two-entry list becomes 0. The ordinal is then mapped to the matching camera
     * constant.
     */
    private void setUpFlashMode(Camera.Parameters cameraParams) {
        String key;
        if (frontFacing) {
            key = "FLASH_MODE";
        } else {
            key = "FLASH_MODE_BACK";
        }
        int flashModeOrdinal = App.getSettings().getInt(key);

        if (hasFlashModes()) {
            String supportedFlashMode = null;
            List<String> supportedFlashModes = cameraParams.getSupportedFlashModes();

            if (flashModeOrdinal < 0 || flashModeOrdinal >= supportedFlashModes.size()) {
                flashModeOrdinal = FlashMode.OFF.ordinal();
                App.getSettings().setString(key, String.valueOf(flashModeOrdinal));
            }

            for (FlashMode mode : FlashMode.values()) {
                if (flashModeOrdinal == mode.ordinal()) {
                    switch (mode) {
                        case ON:
                            supportedFlashMode = Camera.Parameters.FLASH_MODE_ON;
                            break;
                        case AUTO:
                            supportedFlashMode = Camera.Parameters.FLASH_MODE_AUTO;
                            break;
                        default:
                            supportedFlashMode = Camera.Parameters.FLASH_MODE_OFF;
                    }
                    break;
                }
            }

            if (supportedFlashMode != null) {
                cameraParams.setFlashMode(supportedFlashMode);
            }
        }
    }

    /**
     * For the back camera, the stored ordinal is used, with CONTINUOUS when none is stored, and
     * setFocusMode applies and persists it through its own Parameters fetch. For the front camera,
     * the supported list is scanned, and the later of continuous-picture and auto in that list
     * wins. An ordinal of 4 or more matches no mode and leaves desired at OFF.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setUpFocusMode(Camera.Parameters cameraParams) {
        List<String> focuses = cameraParams.getSupportedFocusModes();
        if (focuses != null) {
            if (!focuses.isEmpty()) {
                FocusMode desired = FocusMode.OFF;
                if (!frontFacing) {
                    int focusModeOrdinal = App.getSettings().getInt("FOCUS_MODE");
                    if (focusModeOrdinal < 0) {
                        focusModeOrdinal = FocusMode.CONTINUOUS.ordinal();
                    }

                    for (FocusMode mode : FocusMode.values()) {
                        if (focusModeOrdinal == mode.ordinal()) {
                            setFocusMode(mode);
                            desired = mode;
                            break;
                        }
                    }
                } else {
                    for (String focusMode : focuses) {
                        if (focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                            desired = FocusMode.CONTINUOUS;
                        } else if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            desired = FocusMode.AUTO;
                        }
                    }
                }

                // The movement callback is registered only for auto or continuous focus, and only
                // on API levels that have it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                        (desired == FocusMode.AUTO || desired == FocusMode.CONTINUOUS)) {
                    camera.setAutoFocusMoveCallback(CameraView::onAutoFocusMoving);
                }
            }
        }
    }

    /**
     * Builds the matrix that rotates, mirrors, scales and positions the preview buffer inside
     * previewRect for the current ratio, then derives displayMatrix and updates the effect bounds.
     * It does nothing until the view has a width and a previewSize exists.
     */
    private void updateMatrices(boolean updateState) {
        final int w = getWidth();
        final float h = getHeight();
        // h is a float so the ratio is not truncated by integer division.
        final float viewRatio = h / w;
        final boolean narrow = PreferPreviewSize.isNarrowAspect(viewRatio);
        if (w != 0 && previewSize != null) {
            // The buffer is landscape while the view is portrait, so the view width is matched
            // against the buffer height. For a 1080x1920 view and a 1280x720 buffer, both scales
            // are 1.5.
            final float scaleX = w / (float) previewSize.height;
            final float scaleY = h / (float) previewSize.width;
            previewScale = Math.min(scaleX, scaleY);
            if (previewMatrix == null) {
                previewMatrix = new Matrix();
            } else {
                previewMatrix.reset();
            }

            if (frontFacing) {
                // Front frames are mirrored horizontally about the buffer centre before rotation.
                previewMatrix.preScale(-1, 1, previewSize.width >> 1, previewSize.height >> 1);
            }

            previewMatrix.postRotate(cameraOrientation, previewSize.height >> 1, previewSize.height >> 1);
            previewMatrix.postScale(previewScale, previewScale);
            mappedPreviewRect.set(0, 0, previewSize.width, previewSize.height);
            previewMatrix.mapRect(mappedPreviewRect);

            // If the rotated and fitted width misses the view width by more than 1 px, the matrix
            // scales up to the larger of the two scales so the width is filled.
            if (Math.abs(mappedPreviewRect.width() - getWidth()) > 1.f) {
                final float scale = Math.max(scaleX, scaleY) / previewScale;
                previewMatrix.postScale(scale, scale);
                mappedPreviewRect.set(0, 0, previewSize.width, previewSize.height);
                previewMatrix.mapRect(mappedPreviewRect);
            }

            // Shifts the mapped buffer so that its top edge sits at y = 0 before the
            // ratio-specific placement.
            if (Float.compare(mappedPreviewRect.top, 0) != 0) {
                previewMatrix.postTranslate(0, -mappedPreviewRect.top);
            }

            mappedPreviewRect.set(0, 0, previewSize.width, previewSize.height);
            previewMatrix.mapRect(mappedPreviewRect);

            final float ratio = previewRatio.ratio;
            switch (previewRatio) {
                case RATIO_4_3: {
                    // For example, w = 1080 at 4:3 gives a previewRect 1440 px tall, starting
                    // under the toolbar unless the screen is narrow.
                    final float top = narrow ? 0 : toolbarSize;
                    previewMatrix.postTranslate(0, top);
                    previewRect.set(0, top, w, w * ratio + top);
                    break;
                }
                case RATIO_16_9:
                    previewRect.set(0, 0, w, previewSize.width * previewScale);
                    break;
                // RATIO_SQUARE also moves the matrix down by the toolbar, then falls through to
                // share the square previewRect with pseudo-square.
                case RATIO_SQUARE:
                    previewMatrix.postTranslate(0, toolbarSize);
                case RATIO_PSEUDO_SQUARE:
                    previewRect.set(0, toolbarSize, w, w + toolbarSize);
                    break;
            }

            // The mapped buffer is moved vertically so that its centre lands on previewRect's
            // centre, measured without the top offset except for pseudo-square; shifts under 1 px
            // are skipped.
            final float actualPreviewTop = mappedPreviewRect.centerY();
            final float desiredPreviewTop = previewRect.centerY() -
                    (previewRect.top > 0 && previewRatio != PreferPreviewSize.RATIO_PSEUDO_SQUARE ? previewRect.top : 0);

            if (Math.abs(actualPreviewTop - desiredPreviewTop) >= 1) {
                previewMatrix.postTranslate(0, desiredPreviewTop - actualPreviewTop);
            }

            if (displayMatrix == null) {
                displayMatrix = new Matrix(previewMatrix);
            } else {
                displayMatrix.reset();
                displayMatrix.set(previewMatrix);
            }

            // displayMatrix is shifted up by toolbarSize in exactly the cases where previewRect
            // starts at toolbarSize, matching the offset given to the controller.
            if (!narrow && previewRatio == PreferPreviewSize.RATIO_4_3 ||
                    previewRatio == PreferPreviewSize.RATIO_SQUARE || previewRatio == PreferPreviewSize.RATIO_PSEUDO_SQUARE) {
                displayMatrix.postTranslate(0, -toolbarSize);
            }

            // setPipEffect calls this method with false; passing true from there would call
            // setPipEffect again without end.
            if (updateState) {
                if (savedCookies == null) {
                    setPipEffect(pipEffectId);
                } else {
                    applyPipEffect(savedCookies);
                }
            }

            // Controller bounds are previewRect truncated to whole pixels.
            pipController.setBounds(new Rect((int) previewRect.left, (int) previewRect.top,
                    (int) previewRect.right, (int) previewRect.bottom));
        }
    }

    public void resetPipEffect() {
        setPipEffect(EffectRegistry.randomEffectId());
    }

    /**
     * Clears savedCookies so that later matrix updates create this effect fresh. displayMatrix
     * must already have been built by updateMatrices when the controller's source is set.
     */
    public void setPipEffect(int effectId) {
        savedCookies = null;
        pipEffectId = effectId;
        System.out.println("::::ID: "+pipEffectId);
        if (previewRect == null) {
            previewRect = new RectF();
            updateMatrices(false);
        }

        if (pipController == null) {
            pipController = StickerController.attach(this);
        }

        pipController.setSource(effectId, (int) previewRect.width(), (int) previewRect.height(), displayMatrix);
        pipController.setOffset(previewRect.left, previewRect.top);
    }

    public int getPIPEffect() {
        return pipEffectId;
    }

    public void releaseSoundPlayer() {
        if (soundPlayer != null) {
            soundPlayer.release();
            soundPlayer = null;
        }
    }

    /**
     * Any existing player is released first. With CAMERA_SILENT set, the player stays null, so
     * takePicture plays nothing.
     */
    public void initSoundPlayer() {
        if (soundPlayer != null) {
            soundPlayer.release();
            soundPlayer = null;
        }

        SettingsStore cache = App.getSettings();
        if (!cache.getBoolean("CAMERA_SILENT")) {
            soundPlayer = new SoundPlayer();
        }
    }

    /**
     * Both toggles use pipController without a null check; init always attaches one.
     */
    public void toggleHorizontalFlip() {
        pipController.setFlipX(!pipController.isFlipX());
        notifyFlipChanged();
    }

    public void toggleVerticalFlip() {
        pipController.setFlipY(!pipController.isFlipY());
        notifyFlipChanged();
    }

    /**
     * Reports the controller's current flip flags; refreshEffect uses this to resend them.
     */
    private void notifyFlipChanged() {
        if (pipController != null && cameraListener != null) {
            cameraListener.onFlipStateChanged(pipController.isFlipX(), pipController.isFlipY());
        }
    }

    public void refreshEffect() {
        notifyFlipChanged();
    }

    /**
     * shutdownNow also cancels a pending autofocus timeout.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        pipController.release();
        executor.shutdownNow();
    }

    /**
     * Always paints black first. Nothing more is drawn until a frame has been processed, and
     * nothing while a ratio change is in progress.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

        if (previewSize == null || !previewFrameReady || ratioChanging)
            return;

        // Everything after this, including zoom, grid and watermark, is clipped to the visible
        // preview area.
        canvas.clipRect(previewRect);

        if (previewMatrix != null && filterBitmap != null) {
            canvas.save();

            // The pan is applied first, then the zoom scale about the previewRect centre, matching
            // how clampToBounds models the zoomed rectangle.
            canvas.translate(zoomState.getTranslateX(), zoomState.getTranslateY());
            canvas.scale(zoomState.getScale(), zoomState.getScale(), previewRect.centerX(), previewRect.centerY());

            canvas.drawBitmap(filterBitmap, previewMatrix, null);
            canvas.restore();

            pipController.draw(canvas, frameBitmap);
        }

        if (gridEnabled) {
            final float w = previewRect.width();
            final float h = previewRect.height();
            final float wThird = w / 3;
            final float hThird = h / 3;
            // White at alpha 119 out of 255.
            paint.setColor(119 << 24 | 255 << 16 | 255 <<8 | 255);
            paint.setStyle(Paint.Style.STROKE);

            canvas.save();
            canvas.translate(previewRect.left, previewRect.top);
            // Each stroked rectangle draws two grid lines. Its other two sides lie strokeWidth
            // outside previewRect and are removed by the clip, leaving only the thirds lines.
            canvas.drawRect(wThird, 0 - strokeWidth, wThird + wThird , h + strokeWidth, paint);
            canvas.drawRect(0 - strokeWidth, hThird, w + strokeWidth, hThird + hThird, paint);
            canvas.restore();
        }

        if (drawWatermark && watermarkBitmap != null) {
            // If previewRect is larger than the view in a dimension, the watermark area in that
            // dimension is limited to what remains visible from previewRect's edge.
            int watermarkWidth  = previewRect.width() > getWidth()
                    ? getWidth() - (int) previewRect.left
                    : (int) previewRect.width();
            int watermarkHeight = previewRect.height() > getHeight()
                    ? getHeight() - (int) previewRect.top
                    : (int) previewRect.height();
            WatermarkDrawer.drawWatermark(canvas, watermarkBitmap, WATERMARK_TEXT, watermarkPaint, watermarkBounds,
                    (int) previewRect.left, (int) previewRect.top, watermarkWidth, watermarkHeight);
        }
    }

    /**
     * Returns true only when the requested ratio is what ends up in use; for example, a square
     * request on a camera without a 1:1 size becomes pseudo-square and returns false. With no
     * camera, only the field changes. Re-entry is refused until applyParameters clears
     * ratioChanging.
     */
    public boolean setPreviewRatio(PreferPreviewSize ratio) {
        boolean changed = false;
        if (previewRatio != ratio && !ratioChanging) {
            previewRatio = ratio;
            if (camera != null) {
                ratioChanging = true;
                final Camera.Parameters cameraParams = camera.getParameters();
                camera.setPreviewCallback(null);
                camera.stopPreview();
                // false keeps the watermark bitmap, because the surface remains.
                releaseBuffers(false);
                setUpPreviewSize(cameraParams);
                setUpPictureSize(cameraParams);

                updateMatrices(true);
                prepareBuffers();
                // The effect is set to id 0 and then back to the saved id, so the controller
                // receives a different source before the original one is set again at the new
                // size.
                final int id = pipController.getId();
                setPipEffect(0);
                setPipEffect(id);

                // The new parameters are applied and the preview restarted 100 ms later on the UI
                // queue.
                postDelayed(() -> applyParameters(cameraParams), 100L);
            }
            // Re-clamps the pan so the zoomed image still covers the new previewRect.
            clampToBounds();

            // the preview size setup may have replaced the requested ratio
            if (ratio == previewRatio) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // Null JPEG data is reported as a failed capture; otherwise the overlay is shown and the
        // decoded photo is saved with the current effect state.
        if (data != null) {
            if (captureListener != null) {
                captureListener.onPictureReady();
            }

            showOverlay();
            final PipEffect currentState = getPIPEffectCookies();

            final Bitmap capturedBmp = BitmapFactory.decodeByteArray(data, 0, data.length);

            // The blur radius is stored in the effect's blurRadius in preview pixels. It is scaled
            // by the ratio of the shorter edges, so a 720 px preview edge and a 2160 px photo edge
            // multiply it by 3.
            final int camBmpMinEdge = Math.min(frameBitmap.getHeight(), frameBitmap.getWidth());
            final int takenBmpMinEdge = Math.min(capturedBmp.getHeight(), capturedBmp.getWidth());
            final float ratio = takenBmpMinEdge / (float) camBmpMinEdge;
            // scale the value to the size of the captured picture
            currentState.setBlurRadius(currentState.getBlurRadius() * ratio);

            saveCapturedBitmap(capturedBmp, currentState);
        } else  {
            if (captureListener != null) {
                captureListener.onCaptureFailed("data is null");
            }
        }
    }

    /**
     * Runs 200 ms after showOverlay through postDelayed.
     */
    private void hideOverlay() {
        overlayShown = false;
        invalidate();
    }

    private void showOverlay() {
        if (overlayRect == null) {
            overlayRect = new RectF(viewRect);
        } else {
            overlayRect.set(viewRect);
        }

        overlayShown = true;
        postDelayed(this::hideOverlay, 200L);
        invalidate();
    }

    /**
     * The key includes elapsedRealtime, so each capture gets a new key. The zoom is copied and
     * normalized against the shorter preview edge, and the square flag covers both square ratios.
     * The cache is cleared before this save starts.
     */
    private void saveCapturedBitmap(Bitmap bmp, PipEffect state) {
        final PhotoResultCache cache = App.getInstance().getPhotoResultCache();
        final String key = "key.save.final.pic." + SystemClock.elapsedRealtime();
        final ImageTransform transform = zoomState.copy().normalize(Math.min(previewRect.width(), previewRect.height()));
        final PhotoResultCache.SaveRequest request = new PhotoResultCache.SaveRequest(key, bmp, transform, state,
                cameraOrientation, frontFacing,
                previewRatio == PreferPreviewSize.RATIO_PSEUDO_SQUARE || previewRatio == PreferPreviewSize.RATIO_SQUARE);
        AnalyticsLogger.logEffectApplied(state);
        cache.clearAll();
        cache.startSave(request);
        captureListener.onSaveStarted(key);
    }

    /**
     * The processed flag is set before processing and reset if it throws, so onDraw stops drawing
     * after a failed frame.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (frameProcessor != null && !ratioChanging) {
            try {
                previewFrameReady = true;
                frameProcessor.blurFromYuv(data, frameBitmap);
                invalidate();
            } catch (Exception e) {
                Log.e("RATIO_TAG", "exception on processing");
                Log.e(getClass().getSimpleName(), "exception on processing", e);
                previewFrameReady = false;
            }
        }
    }

    /**
     * A saved effect state takes precedence, and its type becomes the effect id; otherwise only
     * the bare id is restored. Exceptions from the superclass restore are logged rather than
     * thrown.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state != null) {
            if (state instanceof PipSavedState) {
                PipSavedState pipState = (PipSavedState) state;
                final PipEffect cs = pipState.savedCookies;
                if (cs != null) {
                    pipEffectId = cs.getType();
                    savedCookies = cs;
                } else {
                    pipEffectId = pipState.pipEffectId;
                }
            }
        }

        try {
            super.onRestoreInstanceState(state);
        } catch (Exception e) {
            AnalyticsLogger.logException(getClass().getSimpleName(), e);
        }
    }

    /**
     * The effect id is always written; the state is written only when the controller has one.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        PipSavedState state = new PipSavedState(super.onSaveInstanceState());
        state.savedCookies = pipController != null ? pipController.getStateIfPresent() : null;
        state.pipEffectId = pipEffectId;
        return state;
    }

    /**
     * A gesture that starts outside previewRect is ignored until ACTION_UP. Inside, the effect
     * controller gets the event first. Otherwise the event drives pinch zoom or pan and is
     * consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            float x = event.getX(0);
            float y = event.getY(0);
            touchOutside = x < previewRect.left || x > previewRect.right || y < previewRect.top || y > previewRect.bottom;

        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            touchOutside = false;
        }

        if (touchOutside)
            return false;

        boolean consumed = pipController.onTouchEvent(event);

        if (!consumed) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Once a second finger is down, pinching starts, with its baseline taken from
                    // this event.
                    if (event.getPointerCount() > 1) {
                        pinching = true;
                        gestureTracker.setEndPoint(event);
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    pinching = false;
                    // After a finger lifts, the next move re-anchors the pan start point so the
                    // remaining finger does not cause a jump.
                    pendingTouchDown = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (pinching && event.getPointerCount() == 2) {
                        float x1 = event.getX(0);
                        float y1 = event.getY(0);
                        float x2 = event.getX(1);
                        float y2 = event.getY(1);
                        double distCurrent = GeometryUtils.distance(x1 - x2, y1 - y2);
                        double distPrevious = gestureTracker.getDistance();
                        float scale = (float)(distCurrent / distPrevious);
                        // Half of the relative change is added to the current scale. For example,
                        // scale 1.2 with fingers going from 200 to 300 px apart gives 1.2 + 0.25 =
                        // 1.45, which is then held in [1, 2].
                        scale = zoomState.getScale() + (scale - 1) / 2.0f;//adjusts the scale to seem more natural
                        if (scale < 1) {
                            scale = 1;
                        } else if (scale > 2) {
                            scale = 2;
                        }
                        zoomState.setScale(scale);
                        clampToBounds();
                        // Both points are reset from this event, so the next move measures against
                        // this move's distance rather than the gesture's start.
                        gestureTracker.setStartPoint(event);
                        gestureTracker.setEndPoint(event);
                    } else {
                        float x = event.getX(0);
                        float y = event.getY(0);

                        if (pendingTouchDown) {
                            gestureTracker.setStartPoint(x, y);
                            pendingTouchDown = false;
                        }

                        // At scale 1 any pan is dropped; otherwise the finger's movement since the
                        // last point is added and then clamped.
                        if (zoomState.getScale() == 1) {
                            zoomState.setTranslation(0, 0);
                        } else {
                            final float deltaX = x - gestureTracker.startX;
                            final float deltaY = y - gestureTracker.startY;

                            zoomState.moveX(deltaX);
                            zoomState.moveY(deltaY);
                            clampToBounds();
                        }

                        gestureTracker.setStartPoint(x, y);
                    }
                    break;
                // ACTION_DOWN resets the anchor and falls through to the empty default.
                case MotionEvent.ACTION_DOWN:
                    pendingTouchDown = false;
                    gestureTracker.setStartPoint(event);
                default:
            }

            consumed = true;
        }

        return consumed;
    }

    /**
     * Maps previewRect through the zoom scale and then the pan, and moves the pan back just enough
     * to close any gap on an edge. For example, with previewRect x from 0 to 1080, scale 2 gives x
     * from -540 to 1620; a pan of 600 gives 60 to 2160, so xDiff = -60 and the pan becomes 540.
     */
    private void clampToBounds() {
        // Check that position is within bounds
        zoomRect.set(previewRect);
        zoomMatrix.reset();
        zoomMatrix.setScale(zoomState.getScale(), zoomState.getScale(), previewRect.centerX(), previewRect.centerY());
        zoomMatrix.mapRect(zoomRect);

        zoomMatrix.setTranslate(zoomState.getTranslateX(), zoomState.getTranslateY());
        zoomMatrix.mapRect(zoomRect);

        float xDiff = 0;
        float yDiff = 0;
        if (zoomRect.left > previewRect.left) {
            xDiff = previewRect.left - zoomRect.left;

        } else if (zoomRect.right < previewRect.right) {

            xDiff = previewRect.right - zoomRect.right;
        }
        if (zoomRect.top > previewRect.top) {
            yDiff = previewRect.top - zoomRect.top;

        } else if (zoomRect.bottom < previewRect.bottom) {
            yDiff = previewRect.bottom - zoomRect.bottom;
        }
        // Move boundaries so that they fill as much of the preview rectangle as possible.
        zoomState.moveX(xDiff);
        zoomState.moveY(yDiff);
    }

    /**
     * Reads the listeners, the last ratio, filter and effect ids from the context and settings,
     * attaches the effect controller, and creates the scratch objects and the scheduler. The ratio
     * comes from the stored id, defaulting to 4:3's id when none is stored.
     */
    private void init() {
        if (getContext() instanceof CameraEventListener) {
            cameraListener = (CameraEventListener) getContext();
        }

        if (getContext() instanceof StatusListener) {
            captureListener = (StatusListener) getContext();
        }

        if (getContext() instanceof SimpleListener) {
            simpleListener = (SimpleListener) getContext();
        }

        SettingsStore cache = App.getSettings();
        previewRatio = PreferPreviewSize.fromId(cache.getInt("LATEST_RATIO", PreferPreviewSize.RATIO_4_3.id));

        filterId = cache.getInt("CURRENT_FILTER", 0);

        toolbarSize = getResources().getDimensionPixelSize(R.dimen.toolbar_size);
        pipEffectId = cache.getInt("LATEST_PIP", EffectRegistry.randomEffectId());

        pipController = StickerController.attach(this);

        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // SurfaceView does not draw by default; without this call, onDraw would never run.
        setWillNotDraw(false);

        executor = Executors.newSingleThreadScheduledExecutor();

        zoomState = new ImageTransform();
        zoomRect = new RectF();
        mappedPreviewRect = new RectF();
        zoomMatrix = new Matrix();
        previewRect = new RectF();
        viewRect = new RectF();
        paint = new Paint();
        strokeWidth = 1;
        paint.setStrokeWidth(strokeWidth);

        if (!isInEditMode()) {
            // Outside edit mode, the context must be an Activity, because the display is taken
            // from its window manager.
            final Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            lowResolution = metrics.heightPixels * metrics.widthPixels <= 640 * 480;
        }

        setAlpha(0);

        // Uses a software layer when the device does not support hardware rendering.
        if (!DeviceFeatures.supportsHardwareRendering()) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Receives the auto-focus movement events registered in setUpFocusMode and takes no action on
     * them.
     */
    private static void onAutoFocusMoving(boolean start, Camera camera) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // resume may already have opened the camera, so this opens it only when none is open.
        if (camera == null) {
            openCameraDevice();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        restartPreview(width, height);
        prepareWatermark();
    }

    /**
     * Releases the camera and all buffers, including the watermark, and removes the holder
     * callback that openCameraDevice adds again.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        cameraReady = false;
        releaseCamera();
        holder.removeCallback(this);
        releaseBuffers(true);
    }

    /**
     * A stored index at or beyond the camera count falls back to 0. frontFacing is read before
     * opening because the orientation and mirroring depend on it. If opening fails, the error is
     * reported and camera stays null.
     */
    private void openCameraDevice() {
        if (Camera.getNumberOfCameras() == 0) {
            if (cameraListener != null) {
                cameraListener.onCameraError("no camera");
            }
            return;
        }

        frontFacing = false;
        int cameraIndex = App.getSettings().getInt("CAMERA_INDEX");
        if (Camera.getNumberOfCameras() <= cameraIndex)
            cameraIndex = 0;

        try {
            holder.addCallback(this);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraIndex, info);
            frontFacing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            camera = Camera.open(cameraIndex);
            if (camera != null) {
                cameraOrientation = CameraHelper.setCameraDisplayOrientation((Activity) getContext(), cameraIndex, camera);
            }
        } catch (Exception e) {
            // the camera stays unopened, as when there is none
            if (cameraListener != null) {
                cameraListener.onCameraError(e.getMessage());
            }
        }
    }

    /**
     * Saves the current effect state so that updateMatrices(true) restores it on the next camera.
     */
    public void switchCamera(final Runnable postRunnable) {
        if (simpleListener != null) {
            simpleListener.onPrimaryAction();
        }

        switching = true;
        invalidate();
        savedCookies = pipController.getStateIfPresent();
        // The camera is cycled on the UI thread, which draws and touches the same state. The
        // runnable runs when the switch is done, and the overlay state is cleared 450 ms later.
        post(() -> cycleCameraAndRun(postRunnable));
    }

    /**
     * Advances the stored index with wrap-around; with two cameras, index 1 becomes 0. resume
     * reopens the camera and restarts the preview only when the view has a size.
     */
    private void cycleCameraAndRun(final Runnable postRunnable) {
        // switch camera here
        int numberOfCameras = Camera.getNumberOfCameras();
        int cameraIndex = App.getSettings().getInt("CAMERA_INDEX") + 1;
        if (cameraIndex >= numberOfCameras)
            cameraIndex = 0;

        App.getSettings().setInt("CAMERA_INDEX", cameraIndex);

        releaseCamera();
        resume();

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> runIfNotNull(postRunnable));
        handler.postDelayed(this::finishSwitch, 450L);
    }

    /**
     * Ends the switch that switchCamera started and notifies the secondary action.
     */
    private void finishSwitch() {
        if (simpleListener != null) {
            simpleListener.onSecondaryAction();
        }

        switching = false;
        postInvalidate();
    }

    private static void runIfNotNull(Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Drops the frame engine and bitmaps. The watermark bitmap is dropped only when last is true,
     * which is the case when the surface is destroyed.
     */
    private void releaseBuffers(boolean last) {
        if (frameProcessor != null) {
            frameProcessor.release();
            frameProcessor = null;
        }

        if (frameBitmap != null) {
            frameBitmap.recycle();
            frameBitmap = null;
        }

        if (filterBitmap != null) {
            filterBitmap.recycle();
            filterBitmap = null;
        }

        if (last && watermarkBitmap != null) {
            watermarkBitmap.recycle();
            watermarkBitmap = null;
        }
    }

    /**
     * Rebuilds only when filterBitmap is missing or its size differs from previewSize, so restarts
     * at the same size keep the engine. A previously set blur radius is applied to the new engine.
     */
    private void prepareBuffers() {
        if (filterBitmap == null ||
                filterBitmap.getWidth() != previewSize.width ||
                filterBitmap.getHeight() != previewSize.height
                ) {

            if (frameBitmap != null) {
                frameBitmap.recycle();
            }

            if (filterBitmap != null) {
                filterBitmap.recycle(); }

            if (frameProcessor != null) {
                frameProcessor.release();
            }

            frameBitmap = Bitmap.createBitmap(previewSize.width, previewSize.height, Bitmap.Config.ARGB_8888);
            filterBitmap = Bitmap.createBitmap(previewSize.width, previewSize.height, Bitmap.Config.ARGB_8888);

            frameProcessor = BlurEngineFactory.createEngine(filterId, null, filterBitmap, getContext());
            if (!Float.isNaN(blurRadius)) {
                frameProcessor.setRadius(blurRadius);
            }
        }
    }

    public float getBlurRadius() {
        // Falls back to 18.75 when no engine exists.
        return frameProcessor != null ? frameProcessor.getRadius() : 18.75f;
    }

    public int getFilterId() {
        return filterId;
    }

    /**
     * Only stores the id; the engine picks it up the next time prepareBuffers builds one.
     */
    public void setFilterId(int filterId) {
        if (filterId != this.filterId) {
            this.filterId = filterId;
        }
    }

    /**
     * Camera errors during release are logged, and camera is set to null either way.
     */
    public void releaseCamera() {
        if (camera == null) {
            return;
        }

        try {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
        } catch (RuntimeException e) {
            AnalyticsLogger.logException("PipCamera", e);
            AnalyticsLogger.logEventWithParams("PipCamera",
                    Collections.singletonMap("exception:closeCamera", e.toString()));
        }

        camera = null;
    }

    /**
     * Runs 100 ms after setPreviewRatio and ends the ratio change in every case.
     */
    private void applyParameters(final Camera.Parameters parameters) {
        // The camera may have been released meanwhile; the change still ends.
        if (camera == null) {
            ratioChanging = false;
            return;
        }
        camera.setParameters(parameters);

        camera.setPreviewCallback(this);
        camera.startPreview();
        ratioChanging = false;
    }

    /**
     * writeToParcel writes the effect id and then the effect state, and the Parcel constructor
     * reads them back in that same order.
     */
    private static class PipSavedState extends BaseSavedState {
        PipEffect savedCookies;
        int pipEffectId;

        PipSavedState(Parcel in) {
            super(in);
            pipEffectId = in.readInt();
            savedCookies= in.readParcelable(PipEffect.class.getClassLoader());
        }

        PipSavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(pipEffectId);
            out.writeParcelable(savedCookies,flags);
        }

        public static final Parcelable.Creator<PipSavedState> CREATOR = new Parcelable.Creator<PipSavedState>() {
            public PipSavedState createFromParcel(Parcel in) {
                return readFromParcel(in);
            }

            public PipSavedState readFromParcel(Parcel in) {
                return new PipSavedState(in);
            }

            @Override
            public PipSavedState[] newArray(int size) {
                return new PipSavedState[size];
            }
        };
    }

    /**
     * OFF maps to a null focus string, which the supported list never contains, so it is stored as
     * OFF without changing the camera. An unsupported mode is also stored as OFF. Requires an open
     * camera.
     */
    public void setFocusMode(FocusMode mode) {
        String focusMode = null;
        switch (mode) {
            case MACRO:
                focusMode = Camera.Parameters.FOCUS_MODE_MACRO;
                break;
            case AUTO:
                focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
                break;
            case CONTINUOUS:
                focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
                break;
        }

        Camera.Parameters cameraParams = camera.getParameters();
        List<String> focuses = cameraParams.getSupportedFocusModes();
        if (focuses != null && focuses.contains(focusMode)) {
            cameraParams.setFocusMode(focusMode);
            camera.setParameters(cameraParams);
        } else {
            mode = FocusMode.OFF;
        }
        App.getSettings().setString("FOCUS_MODE", String.valueOf(mode.ordinal()));
    }

    /**
     * The value is kept so that an engine rebuilt later by prepareBuffers gets the same radius.
     */
    public void setBlurRadius(float r) {
        if (frameProcessor != null) {
            frameProcessor.setRadius(r);
        }
        blurRadius = r;
    }

    /**
     * More than one mode is required; a camera that lists only "off" counts as having no flash.
     */
    public boolean hasFlashModes() {
        boolean hasFlash = false;
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            List<String> flashModes = params.getSupportedFlashModes();
            hasFlash = flashModes != null && flashModes.size() > 1;
        }
        return hasFlash;
    }

    /**
     * Stops the preview and saves a copy of the processed preview frame with the current effect
     * state, instead of taking a camera photo.
     */
    private void capture() {
        if (captureListener != null) {
            captureListener.onPictureReady();
        }

        camera.setPreviewCallback(null);
        camera.stopPreview();
        PipEffect state = getPIPEffectCookies();
        // a copy: the save task recycles its bitmap while onDraw still draws frameBitmap
        saveCapturedBitmap(frameBitmap.copy(Bitmap.Config.ARGB_8888, false), state);
    }

    /**
     * Requires an existing frame engine; the engine's current radius is stored in the effect
     * state.
     */
    private PipEffect getPIPEffectCookies() {
        PipEffect state = pipController.getState();
        state.setBlurRadius(frameProcessor.getRadius());
        return state;
    }

    /**
     * Does nothing until the preview is ready. Sound errors are logged and do not stop the
     * capture. Without SAVE_ORIGINAL, the processed preview frame is saved; with it, a full photo
     * is taken.
     */
    public void takePicture() {
        if (cameraReady && camera != null) {
            if (captureListener != null) {
                captureListener.onCaptureStarted();
            }

            if (soundPlayer != null) {
                try {
                    soundPlayer.play(0);
                } catch (Exception e) {
                    AnalyticsLogger.logException(getClass().getSimpleName(), e);
                }
            }
            if (!App.getSettings().getBoolean("SAVE_ORIGINAL")) {
                capture();
            } else {
                startFocusAndCapture();
            }
        }
    }

    /**
     * For auto, macro and continuous focus, autofocus races a five-second timeout. Whichever path
     * first succeeds in cancelling the timeout future goes on to take the picture, so it is taken
     * once; if autoFocus throws, the same check applies. Other focus modes take the picture at
     * once.
     */
    private void startFocusAndCapture() {
        Camera.Parameters cameraParams = camera.getParameters();
        String focusMode = cameraParams.getFocusMode();


        if ("auto".equals(focusMode) || "macro".equals(focusMode) || "continuous-picture".equals(focusMode)) {
            Future<Boolean> cancel = executor.schedule(() -> postTakePicture(focusMode), 5L, TimeUnit.SECONDS);
            try {
                camera.autoFocus((success, camera) -> onAutoFocusResult(cancel, focusMode, success, camera));
            } catch (RuntimeException e) {
                if (cancel.cancel(false)) {
                    capturePicture(focusMode);
                }
            }
        } else {
            camera.takePicture(null, null, this);
        }
    }

    /**
     * Runs on the scheduler thread, so it posts the capture to the view's queue; the result is
     * whether the post was queued.
     */
    private Boolean postTakePicture(final String focusMode) {
        return post(() -> doTakePicture(focusMode));
    }

    private void onAutoFocusResult(Future<Boolean> cancel, String focusMode, boolean success, Camera camera) {
        // continue taking if timeout hasn't expired
        if (cancel.cancel(false)) {
            capturePicture(focusMode);
        }
    }

    private void doTakePicture(String focusMode) {
        capturePicture(focusMode);
    }

    /**
     * A missing camera is reported as a failed capture. For macro and continuous focus, autofocus
     * is cancelled before the picture is taken.
     */
    private void capturePicture(String focusMode) {
        if (camera == null) {
            if(captureListener != null) {
                captureListener.onCaptureFailed("camera is null");
            }
            return;
        } else if (Camera.Parameters.FOCUS_MODE_MACRO.equals(focusMode) ||
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(focusMode)) {
            camera.cancelAutoFocus();
        }

        camera.takePicture(null, null, this);
    }

    /**
     * The effect id is taken from the restored state, and the state is applied at the current
     * previewRect size with displayMatrix.
     */
    private void applyPipEffect(PipEffect pipEffect) {
        pipEffectId = pipEffect.getType();
        pipController.setState(pipEffect, (int )previewRect.width(), (int )previewRect.height(), displayMatrix);
        pipController.setOffset(previewRect.left, previewRect.top);

        System.out.println("::::ID: "+pipEffectId);
    }

    public boolean isWideRatio() {
        return PreferPreviewSize.RATIO_16_9 == previewRatio;
    }

    public boolean isSquareRatio() {
        return PreferPreviewSize.RATIO_SQUARE == previewRatio || PreferPreviewSize.RATIO_PSEUDO_SQUARE == previewRatio;
    }

    /**
     * Text size is the view width / 28 and the margin is the text size / 20; a 1080 px width gives
     * 38 px and 1 px. The icon is decoded at the text-bounds height plus four margins, and is
     * rebuilt only when missing or when the text size changes.
     */
    private void prepareWatermark() {
        final int watermarkTextSize = getWidth() / 28;
        final int watermarkTextMargin = watermarkTextSize / 20;
        if (watermarkBounds == null) {
            watermarkBounds = new Rect();
        }
        if (watermarkPaint == null) {
            watermarkPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.FILTER_BITMAP_FLAG);
        }

        if (watermarkBitmap == null || Float.compare(watermarkPaint.getTextSize(), watermarkTextSize) != 0) {
            watermarkPaint.setTextSize(watermarkTextSize);
            watermarkPaint.getTextBounds(WATERMARK_TEXT, 0, WATERMARK_TEXT.length(), watermarkBounds);

            if (watermarkBitmap != null) {
                watermarkBitmap.recycle();
            }

            watermarkBitmap = BitmapLoader.decodeScaled(null, R.drawable.watermark_icon,
                    watermarkBounds.height() + 4 * watermarkTextMargin, null);
        }
    }

    /**
     * Reloads the watermark and grid flags on every call. The camera is opened and the preview
     * restarted only when none is open and the view has a non-zero size; exceptions from that are
     * ignored.
     */
    public void resume() {
        SettingsStore cache = App.getSettings();
        drawWatermark = cache.getBoolean("DRAW_WATERMARK");
        gridEnabled = cache.getBoolean("IS_GRID_ENABLED");
        if (camera == null && getWidth() != 0 && getHeight() != 0) {
            try {
                openCameraDevice();
                restartPreview(getWidth(), getHeight());
            } catch (Exception ignore) {

            }
        }
    }
}
