/*
 * Mutable pan-and-zoom state for an image, made Parcelable so it can be passed in bundles.
 * Translation switches between absolute and normalized units through normalize and denormalize,
 * which divide or multiply by a coefficient the caller supplies. The normalized flag makes each of
 * these act only once, so repeated calls do not compound. Scale is never changed by normalization.
 */
package com.ixlevia.pipcamera.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Information about translation and scale of the image
 */
public class ImageTransform implements Parcelable {
    private float translateX;
    private float translateY;
    /**
     * Starts at 1, so a new transform is the identity and isTransformed returns false for it.
     */
    private float scale = 1;
    private boolean normalized;

    public ImageTransform() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one side requires
     * changing the other.
     */
    protected ImageTransform(Parcel in) {
        translateX = in.readFloat();
        translateY = in.readFloat();
        scale = in.readFloat();
        normalized = in.readByte() != 0;
    }

    public ImageTransform(ImageTransform src) {
        this.translateX = src.translateX;
        this.translateY = src.translateY;
        this.scale = src.scale;
        this.normalized = src.normalized;
    }

    public float getTranslateX() {
        return translateX;
    }

    public void moveX(float dx) {
        translateX += dx;
    }

    public void setTranslation(float translateX, float translateY) {
        this.translateX = translateX;
        this.translateY = translateY;
    }

    public float getTranslateY() {
        return translateY;
    }

    public void moveY(float dy) {
        translateY += dy;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Example: translateX 200 with coeff 400 becomes 0.5. A second normalize(400) leaves it at 0.5
     * because the flag is already set.
     */
    public ImageTransform normalize(final float coeff) {
        if (!normalized) {
            normalized = true;
            translateX /= coeff;
            translateY /= coeff;
        }
        return this;
    }

    public boolean isNormalized() {
        return normalized;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ImageTransform copy() {
        return new ImageTransform(this);
    }

    /**
     * Undoes normalize when given the same coefficient: 0.5 * 400 gives 200 again. It does nothing
     * when the transform is not normalized.
     */
    public ImageTransform denormalize(final float coeff) {
        if (normalized) {
            normalized = false;
            translateX *= coeff;
            translateY *= coeff;
        }
        return this;
    }

    /**
     * Uses exact float comparison, so any nonzero offset, however small, counts as transformed.
     */
    public boolean isTransformed() {
        return scale != 1 || (translateX != 0) || (translateY != 0);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(translateX);
        dest.writeFloat(translateY);
        dest.writeFloat(scale);
        // The boolean is written as one byte, and the parcel constructor reads any nonzero byte as
        // true.
        dest.writeByte((byte) (normalized ? 1 : 0));
    }

    public static final Parcelable.Creator<ImageTransform> CREATOR = new Parcelable.Creator<ImageTransform>() {
        @Override
        public ImageTransform createFromParcel(Parcel source) {
            return new ImageTransform(source);
        }

        @Override
        public ImageTransform[] newArray(int size) {
            return new ImageTransform[size];
        }
    };
}
