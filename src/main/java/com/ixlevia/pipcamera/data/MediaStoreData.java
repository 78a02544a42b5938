/*
 * Immutable record of one media-store image row: its row id, content URI, MIME type, taken and
 * modified timestamps, and orientation. It implements Parcelable so it can travel in intents and
 * bundles. The URI is written as its string form and parsed back when read, and all other fields
 * are written in one fixed order that both sides share.
 */
package com.ixlevia.pipcamera.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Container for image metadata from the media store
 */
public class MediaStoreData implements Parcelable {

    public final Uri uri;

    public final String mimeType;
    public final long dateModified;
    public final long dateTaken;
    public final int orientation;
    public final long rowId;

    public MediaStoreData(long rowId, Uri uri, String mimeType, long dateTaken, long dateModified, int orientation) {
        this.rowId = rowId;
        this.uri = uri;
        this.dateModified = dateModified;
        this.mimeType = mimeType;
        this.orientation = orientation;
        this.dateTaken = dateTaken;
    }

    /**
     * Reads rowId, uri, mimeType, dateTaken, dateModified and orientation, which is the order
     * writeToParcel uses. Both methods must change together.
     */
    MediaStoreData(Parcel in) {
        this.rowId = in.readLong();
        this.uri = Uri.parse(in.readString());
        this.mimeType = in.readString();
        this.dateTaken = in.readLong();
        this.dateModified = in.readLong();
        this.orientation = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "MediaStoreData{" +
                "rowId=" + rowId +
                ", uri=" + uri +
                ", mimeType='" + mimeType + '\'' +
                ", dateModified=" + dateModified +
                ", orientation=" + orientation +
                ", dateTaken=" + dateTaken +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(rowId);
        // Calls uri.toString(), so uri must be non-null whenever the object is written to a
        // parcel.
        dest.writeString(uri.toString());
        dest.writeString(mimeType);
        dest.writeLong(dateTaken);
        dest.writeLong(dateModified);
        dest.writeInt(orientation);
    }

    public static final Parcelable.Creator<MediaStoreData> CREATOR = new Creator<MediaStoreData>() {
        @Override
        public MediaStoreData createFromParcel(Parcel source) {
            return new MediaStoreData(source);
        }

        @Override
        public MediaStoreData[] newArray(int size) {
            return new MediaStoreData[size];
        }
    };
}
