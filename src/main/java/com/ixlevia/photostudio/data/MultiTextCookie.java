/*
 * Holds a list of text cookies together with the index of the selected one, and passes it between
 * components as a Parcelable or Serializable value. The history is transient and is not written to
 * the parcel, so it is lost on either round trip and must be supplied again with setHistory.
 */
package com.ixlevia.photostudio.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;

public class MultiTextCookie implements Parcelable, Serializable {

    private static final long serialVersionUID = 1230931110877123577L;

    private transient Vector<MultiTextCookie> history;
    private final List<TextCookie> mTextCookieList;
    private int selectedIndex = 0;

    /**
     * Reads fields in the same order writeToParcel writes them: the list first, then the selected
     * index.
     */
    protected MultiTextCookie(Parcel in) {
        mTextCookieList = in.createTypedArrayList(TextCookie.CREATOR);
        selectedIndex = in.readInt();
    }

    public static final Creator<MultiTextCookie> CREATOR = new Creator<MultiTextCookie>() {
        @Override
        public MultiTextCookie createFromParcel(Parcel in) {
            return new MultiTextCookie(in);
        }

        @Override
        public MultiTextCookie[] newArray(int size) {
            return new MultiTextCookie[size];
        }
    };

    public MultiTextCookie(List<TextCookie> textCookieList, int selectedIndex) {
        mTextCookieList = textCookieList;
        this.selectedIndex = selectedIndex;
    }

    public List<TextCookie> getTextCookies() {
        return  mTextCookieList;
    }

    public void setHistory(Vector<MultiTextCookie> history) {
        this.history = history;
    }

    /**
     * Throws if the selected index lies outside the list, for example when the list is empty.
     */
    public TextCookie getSelectedCookie() {
        return mTextCookieList.get(selectedIndex);
    }

    /**
     * True only when every cookie's text is empty; an empty list also gives true.
     */
    public boolean hasEmptyText() {
        for (TextCookie cookie : mTextCookieList) {
            if (!cookie.getText().isEmpty()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns a copy of the history without its last entry, so three stored states yield the first
     * two; a null history is first replaced by an empty vector and an empty copy is returned.
     */
    public Vector<MultiTextCookie> getHistory() {
        if (history == null) {
            history = new Vector<>();
            return new Vector<>();
        }

        if (!history.isEmpty()) {
            return new Vector<>(history.subList(0, history.size() - 1));
        }

        return new Vector<>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public JSONArray toJsonArray() {
        JSONArray jsonArray = new JSONArray();
        for (TextCookie cookie: mTextCookieList) {
            jsonArray.put(cookie.toJsonObject());
        }

        return jsonArray;
    }

    /**
     * Compares only the cookie lists, element by element in order; the selected index and the
     * history take no part.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof MultiTextCookie) {
            if (mTextCookieList.size() != ((MultiTextCookie) o).mTextCookieList.size()) {
                return false;
            } else {
                for (int i = 0; i < mTextCookieList.size(); i++) {
                    if (!mTextCookieList.get(i).equals(((MultiTextCookie) o).mTextCookieList.get(i))) {
                        return false;
                    }
                }
            }

            return true;
        }
        return false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mTextCookieList);
        dest.writeInt(selectedIndex);
    }
}
