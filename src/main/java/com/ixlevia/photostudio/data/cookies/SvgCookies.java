/*
 * Holds the editable state of one sticker-type item: source image (resource id, file path or Uri),
 * position and offsets, scale, rotation, flips, color replacement, texture, border, glow, alpha
 * and a random UUID. The state can leave and re-enter the object along four paths, which cover
 * different field sets: an Android Parcel (writeToParcel and the Parcel constructor via CREATOR),
 * Java serialization with hooks that carry the Uri as text, JSON through toJson and fromJson, and
 * field copying through copyFrom and the copy constructor. The UUID set by the id constructors
 * travels along all four paths, so copies and restored instances keep the identity of their
 * source.
 */
package com.ixlevia.photostudio.data.cookies;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixlevia.photostudio.core.AppContext;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SvgCookies implements Parcelable, Serializable {
    /**
     * Changing this value makes ObjectInputStream reject streams written under the old value with
     * an InvalidClassException.
     */
    private static final long serialVersionUID = -92186203686566070L;

    private int id;
    private int resId;
    private float mX, mY;
    private float topOffset, leftOffset;
    private float mScaleX, mScaleY;
    private int replacedColor;
    private int newColor;
    private int textureId = -1;
    private float mAngle;
    private int borderColor;
    private int borderSize;
    private String filePath;
    private int alpha = 255;
    public boolean isRotateRight = false;
    public boolean isRotateLeft = false;
    public boolean isFlipHorizontal;
    public boolean isFlipVertical;
    /**
     * Both this initializer and the fromJson fallback use 1.
     */
    private float diff = 1;
    private int mGlowAlpha = -1;
    private float mGlowSize = -1;
    private int mGlowColor;
    /**
     * Carried by the Parcel and Java serialization paths only; toJson, fromJson and copyFrom do
     * not touch it.
     */
    private int xfermodeIndex = -1;

    /**
     * Uri is not Serializable: writeObject stores it as a string, as toJson does.
     */
    private transient Uri uri;

    public boolean isPng;
    public boolean isDecor;

    public boolean isColored;
    public boolean isReplaceColor;

    /**
     * Travels by Parcel as a Serializable and by Java serialization, but is left out of toJson,
     * fromJson and copyFrom, the same as xfermodeIndex.
     */
    private MaskAlgorithmCookie maskAlgorithmCookie;
    private UUID uniqueId;

    /**
     * Glow color starts equal to the new color, so a fresh colored item glows in that color until
     * setGlowColor changes it.
     */
    public SvgCookies(final int id, final int replacedColor, final int newColor) {
        this(id);
        this.replacedColor = replacedColor;
        this.newColor = newColor;
        mGlowColor = newColor;
    }

    /**
     * Scales start at 1 rather than Java's default 0, and each call produces a new random UUID.
     */
    public SvgCookies(final int id) {
        mScaleX = 1;
        mScaleY = 1;
        this.id = id;
        uniqueId = UUID.randomUUID();
    }

    /**
     * Zero tells Parcel that the flattened data holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or moving a
     * field on one side without the other makes every later read take the wrong bytes. Booleans
     * arrive as single bytes, where 1 means true.
     */
    public SvgCookies(final Parcel input) {
        topOffset = input.readFloat();
        leftOffset = input.readFloat();
        mScaleX = input.readFloat();
        mScaleY = input.readFloat();
        mAngle = input.readFloat();
        replacedColor = input.readInt();
        newColor = input.readInt();
        textureId = input.readInt();
        alpha = input.readInt();
        isRotateRight = input.readByte() == 1;
        isRotateLeft = input.readByte() == 1;
        isFlipHorizontal = input.readByte() == 1;
        isFlipVertical = input.readByte() == 1;
        borderColor = input.readInt();
        borderSize = input.readInt();
        filePath = input.readString();
        resId = input.readInt();
        id = input.readInt();
        mX = input.readFloat();
        mY = input.readFloat();
        mGlowAlpha = input.readInt();
        mGlowSize = input.readFloat();
        // The app class loader lets Parcel rebuild the Uri; a null written by writeToParcel comes
        // back as null.
        uri = input.readParcelable(AppContext.getContext().getClassLoader());
        mGlowColor = input.readInt();
        isPng = input.readByte() == 1;
        isDecor = input.readByte() == 1;
        diff = input.readFloat();
        maskAlgorithmCookie = (MaskAlgorithmCookie) input.readSerializable();
        xfermodeIndex = input.readInt();
        uniqueId = (UUID) input.readSerializable();
        isColored = input.readByte() == 1;
        isReplaceColor = input.readByte() == 1;
    }

    /**
     * The id is set here because copyFrom leaves it alone; the new object shares the source's
     * UUID, while maskAlgorithmCookie stays null and xfermodeIndex stays -1.
     */
    public SvgCookies(SvgCookies svgCookies) {
        id = svgCookies.getId();
        copyFrom(svgCookies);
    }

    /**
     * Write order must match the Parcel constructor field for field.
     */
    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeFloat(topOffset);
        out.writeFloat(leftOffset);
        out.writeFloat(mScaleX);
        out.writeFloat(mScaleY);
        out.writeFloat(mAngle);
        out.writeInt(replacedColor);
        out.writeInt(newColor);
        out.writeInt(textureId);
        out.writeInt(alpha);
        out.writeByte((byte) (isRotateRight ? 1 : 0));
        out.writeByte((byte) (isRotateLeft ? 1 : 0));
        out.writeByte((byte) (isFlipHorizontal ? 1 : 0));
        out.writeByte((byte) (isFlipVertical ? 1 : 0));
        out.writeInt(borderColor);
        out.writeInt(borderSize);
        out.writeString(filePath);
        out.writeInt(resId);
        out.writeInt(id);
        out.writeFloat(mX);
        out.writeFloat(mY);
        out.writeInt(mGlowAlpha);
        out.writeFloat(mGlowSize);
        out.writeParcelable(uri, flags);
        out.writeInt(mGlowColor);
        out.writeByte((byte) (isPng ? 1 : 0));
        out.writeByte((byte) (isDecor ? 1 : 0));
        out.writeFloat(diff);
        out.writeSerializable(maskAlgorithmCookie);
        out.writeInt(xfermodeIndex);
        out.writeSerializable(uniqueId);
        out.writeByte((byte) (isColored ? 1 : 0));
        out.writeByte((byte) (isReplaceColor ? 1 : 0));
    }

    /**
     * defaultWriteObject writes every non-transient field, then the Uri follows as its string or
     * null; readObject must read them back in the same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(uri != null ? uri.toString() : null);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String stringUri = (String) in.readObject();
        // A null string restores a null Uri, so an item without a Uri keeps none after a round
        // trip.
        uri = stringUri == null ? null : Uri.parse(stringUri);
    }

    /**
     * Parcel rebuilds instances through this creator, which delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<SvgCookies> CREATOR = new Parcelable.Creator<SvgCookies>() {
        public SvgCookies createFromParcel(final Parcel in) {
            return new SvgCookies(in);
        }

        public SvgCookies[] newArray(final int size) {
            return new SvgCookies[size];
        }
    };

    /**
     * Produces a flat object tagged with cookie_type "sticker", a key fromJson never reads. A null
     * uri or filePath is passed to put, which leaves that key out; fromJson then yields a null uri
     * and an empty filePath.
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("cookie_type", "sticker");
            object.put("topOffset", topOffset);
            object.put("leftOffset", leftOffset);
            object.put("mScaleX", mScaleX);
            object.put("mScaleY", mScaleY);
            object.put("mAngle", mAngle);
            object.put("replacedColor", replacedColor);
            object.put("newColor", newColor);
            object.put("textureId", textureId);
            object.put("alpha", alpha);
            object.put("isRotateRight", isRotateRight);
            object.put("isRotateLeft", isRotateLeft);
            object.put("isFlipHorizontal", isFlipHorizontal);
            object.put("isFlipVertical", isFlipVertical);
            object.put("borderColor", borderColor);
            object.put("borderSize", borderSize);
            object.put("filePath", filePath);
            object.put("resId", resId);
            object.put("id", id);
            object.put("mX", mX);
            object.put("mY", mY);
            object.put("mGlowAlpha", mGlowAlpha);
            object.put("mGlowSize", mGlowSize);
            // uri and uniqueId are stored as objects. fromJson reads both back as strings and
            // parses them.
            object.put("uri", uri);
            object.put("mGlowColor", mGlowColor);
            object.put("isPng", isPng);
            object.put("isDecor", isDecor);
            object.put("isColored", isColored);
            object.put("isReplaceColor", isReplaceColor);
            object.put("diff", diff);
            object.put("uniqueId", uniqueId);
        } catch (JSONException e) {
            // skip some values if any exception occurred
        }
        // If a float such as mAngle is NaN or infinite, put throws, and the returned object lacks
        // that key and every key after it.
        return object;
    }

    public void toggleFlipVertical() {
        isFlipVertical = !isFlipVertical;
    }

    public void setTopOffset(float topOffset) {
        this.topOffset = topOffset;
    }

    public void setNewColor(int newColor) {
        this.newColor = newColor;
    }

    /**
     * Sets both colors together, so a caller cannot leave one updated and the other stale.
     */
    public void setColors(int replacedColor, int newColor) {
        this.replacedColor = replacedColor;
        this.newColor = newColor;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    /**
     * Copies every field except id, maskAlgorithmCookie and xfermodeIndex. The UUID is copied as
     * well, so source and target share one identity, and the Uri reference is shared rather than
     * duplicated.
     */
    public void copyFrom(SvgCookies cookie) {
        topOffset = cookie.getTopOffset();
        leftOffset = cookie.getLeftOffset();
        mScaleX = cookie.getScaleX();
        mScaleY = cookie.getScaleY();
        mAngle = cookie.getAngle();
        replacedColor = cookie.getReplacedColor();
        newColor = cookie.getNewColor();
        textureId = cookie.getTextureId();
        alpha = cookie.getAlpha();
        // The rotate flags have no getters and are read as public fields.
        isRotateRight = cookie.isRotateRight;
        isRotateLeft = cookie.isRotateLeft;
        isFlipHorizontal = cookie.isFlipHorizontal();
        isFlipVertical = cookie.isFlipVertical();
        borderColor = cookie.getBorderColor();
        borderSize = cookie.getBorderSize();

        isPng = cookie.isPng;
        isDecor = cookie.isDecor;
        isColored = cookie.isColored;
        isReplaceColor = cookie.isReplaceColor;

        filePath = cookie.getFilePath();
        uri = cookie.getUri();
        resId = cookie.getResId();
        mX = cookie.getX();
        mY = cookie.getY();
        diff = cookie.getDiff();
        mGlowAlpha = cookie.getGlowAlpha();
        mGlowSize = cookie.getGlowSize();
        mGlowColor = cookie.getGlowColor();
        uniqueId = cookie.getUniqueId();
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Overwrites every field toJson writes, using fallbacks for missing keys: 0 for ints and other
     * floats, false for booleans, 1 for the scales and diff. For example, {"mAngle":45} gives
     * angle 45, scale 1, alpha 0, textureId 0, mGlowSize 0, a null uri and a null uniqueId. The
     * alpha and textureId results differ from the field initializers of 255 and -1.
     * maskAlgorithmCookie and xfermodeIndex keep whatever values they held before.
     */
    public void fromJson(JSONObject object) {
        topOffset = (float) object.optDouble("topOffset", 0);
        leftOffset = (float) object.optDouble("leftOffset", 0);
        mScaleX = (float) object.optDouble("mScaleX", 1);
        mScaleY = (float) object.optDouble("mScaleY", 1);
        mAngle = (float) object.optDouble("mAngle", 0);
        replacedColor = object.optInt("replacedColor");
        newColor = object.optInt("newColor");
        textureId = object.optInt("textureId");
        alpha = object.optInt("alpha");
        isRotateRight = object.optBoolean("isRotateRight");
        isRotateLeft = object.optBoolean("isRotateLeft");
        isFlipHorizontal = object.optBoolean("isFlipHorizontal");
        isFlipVertical = object.optBoolean("isFlipVertical");
        borderColor = object.optInt("borderColor");
        borderSize = object.optInt("borderSize");
        filePath = object.optString("filePath", "");
        resId = object.optInt("resId");
        id = object.optInt("id");
        mX = (float) object.optDouble("mX", 0);
        mY = (float) object.optDouble("mY", 0);
        mGlowAlpha = object.optInt("mGlowAlpha");
        // A missing key gives 0 here, not the -1 the field starts with.
        mGlowSize = (float)object.optDouble("mGlowSize",0);
        mGlowColor = object.optInt("mGlowColor");
        String stringUri = object.optString("uri");
        // optString yields "" for a missing key
        uri = stringUri == null || stringUri.isEmpty() ? null : Uri.parse(stringUri);
        isPng = object.optBoolean("isPng");
        isDecor = object.optBoolean("isDecor");
        isColored = object.optBoolean("isColored");
        isReplaceColor = object.optBoolean("isReplaceColor");
        diff = (float) object.optDouble("diff", 1);
        // toJson's UUID comes back as a string once the JSON has been written out as text.
        String stringId = object.optString("uniqueId");
        // A missing key leaves uniqueId null; a string that is not a UUID makes UUID.fromString
        // throw IllegalArgumentException out of this method.
        uniqueId = stringId.isEmpty() ? null : UUID.fromString(stringId);
    }

    /**
     * Does not chain to the id constructor, so no random UUID is made; scale, identity and all
     * other state come only from fromJson's reading and fallbacks.
     */
    public SvgCookies(JSONObject object) {
        fromJson(object);
    }

    public void setLeftOffset(float leftOffset) {
        this.leftOffset = leftOffset;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public void setBorder(int borderColor, int borderSize) {
        this.borderColor = borderColor;
        this.borderSize = borderSize;
    }

    public boolean isFlipVertical() {
        return isFlipVertical;
    }

    /**
     * Flipping twice restores the original orientation; the flag is saved as is by every path.
     */
    public void toggleFlipHorizontal() {
        isFlipHorizontal = !isFlipHorizontal;
    }

    public void setScaleX(float scaleX) {
        this.mScaleX = scaleX;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setScaleY(float scaleY) {
        this.mScaleY = scaleY;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public boolean isFlipHorizontal() {
        return isFlipHorizontal;
    }

    public float getTopOffset() {
        return topOffset;
    }

    /**
     * The sum is not wrapped into a range: 350 plus 20 gives 370, and later additions keep growing
     * it.
     */
    public void addAngle(float addAngle) {
        this.mAngle = mAngle + addAngle;
    }

    public void setGlowAlpha(int glowAlpha) {
        this.mGlowAlpha = glowAlpha;
    }

    public float getLeftOffset() {
        return leftOffset;
    }

    /**
     * Replaces the angle outright, unlike addAngle, which accumulates onto it.
     */
    public void setAngle(float angle) {
        this.mAngle = angle;
    }

    public void setGlowColor(int glowColor) {
        this.mGlowColor = glowColor;
    }

    public float getScaleX() {
        return mScaleX;
    }

    public void setX(float mX) {
        this.mX = mX;
    }

    public float getScaleY() {
        return mScaleY;
    }

    public void setY(float mY) {
        this.mY = mY;
    }

    public float getAngle() {
        return mAngle;
    }

    public void setDiff(float diff) {
        this.diff = diff;
    }

    public int getReplacedColor() {
        return replacedColor;
    }

    public void setGlowSize(float size) {
        this.mGlowSize = size;
    }

    public int getNewColor() {
        return newColor;
    }

    public String getFilePath() {
        return filePath;
    }

    public Uri getUri() {
        return uri;
    }

    public int getResId() {
        return resId;
    }

    public int getId() {
        return id;
    }

    /**
     * Can return null for an instance restored by fromJson from an object with no uniqueId key.
     */
    public UUID getUniqueId() {
        return uniqueId;
    }

    public int getTextureId() {
        return textureId;
    }

    public int getAlpha() {
        return alpha;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public int getBorderSize() {
        return borderSize;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public float getDiff() {
        return diff;
    }

    /**
     * Returns -1 until set on instances from the id constructors, but 0 after fromJson reads an
     * object lacking the key.
     */
    public int getGlowAlpha() {
        return mGlowAlpha;
    }

    public float getGlowSize() {
        return mGlowSize;
    }

    public int getGlowColor() {
        return mGlowColor;
    }
}
