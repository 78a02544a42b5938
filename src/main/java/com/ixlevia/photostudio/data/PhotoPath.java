/*
 * A value pairing a picture's file path with its content-uri string, either of which may be null.
 * Equality and hashing compare both fields, with null matching only null, so instances can serve
 * as map keys. Instances travel through a Parcel or Java serialization.
 */
package com.ixlevia.photostudio.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;

/**
 * Names a picture by its file path and/or its content uri (as a string); either may be null.
 */
public class PhotoPath implements Parcelable, Serializable {
    private static final long serialVersionUID = 1L;

    private final String path;
    private final String uri;

    /**
     * Private, so instances come only from create or from CREATOR.
     */
    private PhotoPath(String path, String uri) {
        this.path = path;
        this.uri = uri;
    }

    public static PhotoPath create(String path, String uri) {
        return new PhotoPath(path, uri);
    }

    public String getPath() {
        return path;
    }

    public String getUri() {
        return uri;
    }

    /**
     * Null and "" both count as missing, so create(null, "") is empty.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(path) && TextUtils.isEmpty(uri);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PhotoPath)) return false;
        PhotoPath other = (PhotoPath) o;
        return TextUtils.equals(path, other.path) && TextUtils.equals(uri, other.uri);
    }

    @Override
    public int hashCode() {
        // A null field hashes as 0, which keeps the hash consistent with equals.
        return 31 * (path != null ? path.hashCode() : 0) + (uri != null ? uri.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "PhotoPath{" + path + ", " + uri + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Path is written before uri; createFromParcel reads them back in this order.
        dest.writeString(path);
        dest.writeString(uri);
    }

    public static final Parcelable.Creator<PhotoPath> CREATOR = new Parcelable.Creator<PhotoPath>() {
        @Override
        public PhotoPath createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readString supplies the path.
            return new PhotoPath(in.readString(), in.readString());
        }

        @Override
        public PhotoPath[] newArray(int size) {
            return new PhotoPath[size];
        }
    };
}
