package com.ixlevia.pipcamera.helpers;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

import com.annimon.stream.IntPair;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;

import java.util.List;

public final class CameraHelper {

    /**
     * Returns the applied rotation. Back camera: orientation 90 at ROTATION_90 gives 0. Front:
     * orientation 270 at ROTATION_0 gives 270, mirrored to 90.
     */
    public static int setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        int degrees;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case	Surface.ROTATION_0: degrees = 0;	break;
            case	Surface.ROTATION_90: degrees = 90;	break;
            case	Surface.ROTATION_180: degrees = 180;	break;
            case	Surface.ROTATION_270: degrees = 270;	break;
            default:	degrees = 0;	break;
        }

        int	result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else {
            // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }

        camera.setDisplayOrientation(result);
        return result;
    }

    private static int compareByValue(IntPair<Double> a, IntPair<Double> b) {
        return a.getSecond().compareTo(b.getSecond());
    }

    /**
     * @return the landscape preview size closest to the requested size among the suitable ones,
     * or the last suitable size if there is no landscape one
     */
    public static Camera.Size getOptimalPreviewSize(Camera camera, int width, int height) {
        List<Camera.Size> supportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
        // filter by THE SAME aspect ratio as the current window has
        final List<Camera.Size> suitablePreviewSizes = filterSizesByAspect(supportedPreviewSizes, width, height);

        // filter by landscape, then calculate distance and take the closest
        Optional<IntPair<Double>> found =
                Stream.of(suitablePreviewSizes) // get all sizes as stream
                .filter((Camera.Size size) -> isLandscape(size)) // filter by landscape
                .map((Camera.Size size) -> sizeDistance(width, height, size)) // distance to the requested size
                .indexed()
                .min(CameraHelper::compareByValue); // min by distance, or let it be the last one

        return suitablePreviewSizes.get(
                found.isPresent() ? found.get().getFirst() : suitablePreviewSizes.size() - 1);
    }

    /**
     * Euclidean distance between the requested size and the candidate size in pixels.
     */
    private static Double sizeDistance(int width, int height, Camera.Size size) {
        return Math.sqrt(Math.pow((double)size.width - width, 2) + Math.pow((double)size.height - height, 2));
    }

    /**
     * Tries exact aspect matches first, then any wide size. If neither exists, it returns the
     * input list unchanged.
     */
    public static List<Camera.Size> filterSizesByAspect(List<Camera.Size> sizes, int width, int height) {
        float srcAspect = (float) width / height;
        // filter by THE SAME aspect ratio as the current window has
        List<Camera.Size> sameAspectSizes = Stream.of(sizes).filter((Camera.Size ps) -> matchesAspectRatio(srcAspect, ps)).toList();

        if (sameAspectSizes.isEmpty()) {
            // filter by the any wide aspect
            sameAspectSizes = Stream.of(sizes)
                                            .filter((Camera.Size ps) -> isWideSize(ps))
                                            .toList();
        }

        return sameAspectSizes.isEmpty() ? sizes : sameAspectSizes;
    }

    /**
     * @return whether more than one camera is available,
     * from {@see Camera.getNumberOfCameras}
     */
    public static boolean hasMultipleCameras() {
        return Camera.getNumberOfCameras() > 1;
    }

    private static boolean matchesAspectRatio(float srcAspect, Camera.Size ps) {
        // Square sizes never match. The ratio is compared as exact float equality.
        return !(ps.width == ps.height) && Float.compare(srcAspect, (float) ps.width / ps.height) == 0;
    }

    private static boolean isLandscape(Camera.Size size) {
        return size.width > size.height;
    }

    private static boolean isWideSize(Camera.Size size) {
        return size.width > size.height;
    }
}
