/*
 * Describes one picture-in-picture effect: its image layers, an optional bundled mask and an SVG
 * outline, plus placement (position, scale, flips, blur) and user-drawn strokes. create builds the
 * layers from the type. Types 3000 to 3006 use bundled drawables and masks. Any other type is
 * looked up in the effect registry to find its pack, and that pack's files are read from its
 * folder in the app data directory. The effect is Parcelable, but strokes are not written, so a
 * restored effect starts with no strokes.
 */
package com.ixlevia.pipcamera.data;

import android.graphics.Path;
import android.graphics.PorterDuff;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.ContentPack;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.pipcamera.core.App;
import com.ixlevia.pipcamera.helpers.EffectRegistry;
import com.ixlevia.pipcamera_ce.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

/**
 * Holds effect description information
 */
public class PipEffect implements Parcelable {
    /**
     * Layers are added base first, then the SCREEN overlay when there is one. The index getters
     * address them in that order.
     */
    private Vector<PipLayer> layers = new Vector<>();
    /**
     * Filled only through addPath and never parceled.
     */
    private Vector<PipStroke> paths = new Vector<>();

    private boolean flipY;
    private boolean flipX;
    private boolean selected;

    private int type;
    /**
     * -1 means no bundled mask, and hasMask requires a value above 0. Pack-based effects keep -1.
     */
    private int maskRes = -1;

    private float posX;
    private float posY;
    private float scale = 1f;
    private float svgWidth;
    private float svgHeight;
    private float blurRadius;

    private PhotoPath photoPath;
    /**
     * Set only for pack-based effects. Bundled types leave it null.
     */
    private String vectorPath;

    private PipEffect(int type) {
        this.type = type;
    }

    /**
     * Reads in writeToParcel's order. Strokes are not written, so paths starts empty. The typed
     * list is wrapped in a new Vector.
     */
    protected PipEffect(Parcel in) {
        flipY = in.readByte() != 0;
        flipX = in.readByte() != 0;
        selected = in.readByte() != 0;
        type = in.readInt();
        maskRes = in.readInt();
        posX = in.readFloat();
        posY = in.readFloat();
        scale = in.readFloat();
        svgWidth = in.readFloat();
        svgHeight = in.readFloat();
        vectorPath = in.readString();
        paths = new Vector<>();
        layers = new Vector<>(in.createTypedArrayList(PipLayer.CREATOR));
        blurRadius = in.readFloat();
        photoPath = in.readParcelable(PhotoPath.class.getClassLoader());
    }

    public static PipEffect create(int type) {
        PipEffect effect = new PipEffect(type);
        setupLayers(effect);

        return effect;
    }

    private static void setupLayers(PipEffect effect) {
        int type = effect.getType();
        boolean built = true;
        // Types 3000 to 3002 get one layer with blend mode -1. Types 3003 to 3006 also get a
        // SCREEN overlay. Every bundled type sets its mask resource.
        switch (type) {
            case 3000:
                effect.layers.addElement(new PipLayer(-1,
                        R.drawable.pip_font_3000));
                effect.maskRes = R.raw.pip_mask_3000;
                break;
            case 3001:
                effect.layers.addElement(new PipLayer(-1,
                        R.drawable.pip_font_3001));
                effect.maskRes = R.raw.pip_mask_3001;
                break;
            case 3002:
                effect.layers.addElement(new PipLayer(-1,
                        R.drawable.pip_font_3002));
                effect.maskRes = R.raw.pip_mask_3002;
                break;

            // screen
            case 3003:
                effect.layers.addElement(new PipLayer(-1,
                        R.drawable.pip_font_3003_1));
                effect.layers.addElement(new PipLayer(
                        PorterDuff.Mode.SCREEN.ordinal(),
                        R.drawable.pip_font_3003_2));
                effect.maskRes = R.raw.pip_mask_3003;
                break;
            case 3004:
                effect.layers.addElement(new PipLayer(-1,
                        R.drawable.pip_font_3004_1));
                effect.layers.addElement(new PipLayer(
                        PorterDuff.Mode.SCREEN.ordinal(),
                        R.drawable.pip_font_3004_2));
                effect.maskRes = R.raw.pip_mask_3004;
                break;
            case 3005:
                effect.layers.addElement(new PipLayer(-1,
                        R.drawable.pip_font_3005_1));
                effect.layers.addElement(new PipLayer(
                        PorterDuff.Mode.SCREEN.ordinal(),
                        R.drawable.pip_font_3005_2));
                effect.maskRes = R.raw.pip_mask_3005;
                break;
            case 3006:
                effect.layers.addElement(new PipLayer(-1,
                        R.drawable.pip_font_3006_1));
                effect.layers.addElement(new PipLayer(
                        PorterDuff.Mode.SCREEN.ordinal(),
                        R.drawable.pip_font_3006_2));
                effect.maskRes = R.raw.pip_mask_3006;
                break;
            default:
                built = false;
        }

        // Types not bundled are resolved through the registry to a pack id, and the pack's
        // registry entry gives the folder name.
        if (!built) {
            int packId = EffectRegistry.getInstance().findPackId(type);
            ContentPack pack = AppContext.getPackRegistry()
                    .getPack(packId);

            String path;
            // Any exception while building the folder path returns early, leaving the effect with
            // no layers and no vector path.
            try {
                path = FileIOTools.getDataDir(App.getInstance()) + File.separator
                        + pack.getName() + File.separator;
            } catch (Exception ignored) {
                return;
            }

            // The pack start types are 6 apart (3007, 3013, 3019, 3025, 3031, 3037), and file
            // numbers start at 1. Example: type 3015 in pack 20003 gives index 2 and file 3, and 3
            // is in {2, 3, 4, 5, 6}, so it gets two layers. A pack id not listed here adds
            // nothing.
            if (packId == 20002) {
                int indexInPack = type - 3007;
                addPackLayers(effect, path, indexInPack + 1, new int[]{0});
            } else if (packId == 20003) {
                int indexInPack = type - 3013;
                addPackLayers(effect, path, indexInPack + 1,
                        new int[]{2, 3, 4, 5, 6});
            } else if (packId == 20004) {
                int indexInPack = type - 3019;
                addPackLayers(effect, path, indexInPack + 1,
                        new int[]{2, 3, 4, 5});
            } else if (packId == 20005) {
                int indexInPack = type - 3025;
                addPackLayers(effect, path, indexInPack + 1,
                        new int[]{1, 2, 3, 6});
            } else if (packId == 20006) {
                int indexInPack = type - 3031;
                addPackLayers(effect, path, indexInPack + 1,
                        new int[]{1, 2, 3, 4, 5});
            } else if (packId == 20007) {
                int indexInPack = type - 3037;
                addPackLayers(effect, path, indexInPack + 1,
                        new int[]{1, 3, 5, 6});
            }
        }
    }

    /**
     * Indices in twoLayerIds get a PNG base and a JPG SCREEN overlay; others get a single PNG. Every
     * type sets an SVG vector path. Names are zero-padded to two digits, so index 3 gives
     * "03-min.png".
     */
    private static void addPackLayers(final PipEffect effect,
                                      final String basePath,
                                      final int fileIndex, final int[] twoLayerIds) {
        // Example: fileIndex 3 in the list adds "03_1-min.png" as the base, "03_2-min.jpg" as the
        // SCREEN overlay and "03.svg" as the vector path.
        if (containsValue(twoLayerIds, fileIndex)) {
            String pngName = String.format(Locale.US, "%02d_1-min.png",
                    fileIndex);
            String svgName = String.format(Locale.US, "%02d.svg", fileIndex);
            effect.layers.addElement(new PipLayer(-1, basePath + pngName));
            effect.vectorPath = basePath + svgName;

            pngName = String.format(Locale.US, "%02d_2-min.jpg", fileIndex);
            effect.layers.addElement(new PipLayer(
                    PorterDuff.Mode.SCREEN.ordinal(), basePath + pngName));
        } else {
            String pngName = String.format(Locale.US, "%02d-min.png", fileIndex);
            String svgName = String.format(Locale.US, "%02d.svg", fileIndex);
            effect.layers.addElement(new PipLayer(-1, basePath + pngName));
            effect.vectorPath = basePath + svgName;
        }
    }

    /**
     * Linear scan that returns true on the first equal element and false for an empty array.
     */
    private static boolean containsValue(final int[] array, final int value) {
        for (int v : array) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    public Vector<PipStroke> getPaths() {
        return paths;
    }

    public void setSvgWidth(float svgWidth) {
        this.svgWidth = svgWidth;
    }

    public void setPhotoPath(PhotoPath photoPath) {
        this.photoPath = photoPath;
    }

    public void addPath(PipStroke path) {
        // A null stroke is dropped without error.
        if (path != null) {
            paths.add(path);
        }
    }

    public void setFlipY(boolean flipY) {
        this.flipY = flipY;
    }

    public float getSvgWidth() {
        return svgWidth;
    }

    public int getLayerBlendMode(int layerIndex) {
        // elementAt throws for any index outside 0 to getLayerCount() - 1. The same applies to the
        // other per-layer getters.
        return layers.elementAt(layerIndex).blendMode;
    }

    public void setSvgHeight(float svgHeight) {
        this.svgHeight = svgHeight;
    }

    public void setFlipX(boolean flipX) {
        this.flipX = flipX;
    }

    public float getSvgHeight() {
        return svgHeight;
    }

    public int getLayerResId(int layerIndex) {
        // Returns 0 for file-based layers, whose image comes from getLayerPath instead.
        return layers.elementAt(layerIndex).resId;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setPosX(float posX) {
        this.posX = posX;
    }

    public int getMaskRes() {
        return maskRes;
    }

    public void setPosY(float posY) {
        this.posY = posY;
    }

    public String getLayerPath(int layerIndex) {
        // Returns null for bundled layers, which use getLayerResId instead.
        return layers.elementAt(layerIndex).path;
    }

    public String getVectorPath() {
        return vectorPath;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setBlurRadius(float blurRadius) {
        this.blurRadius = blurRadius;
    }

    public float getPosX() {
        return posX;
    }

    public float getPosY() {
        return posY;
    }

    public float getScale() {
        return scale;
    }

    public int getType() {
        return type;
    }

    public int getLayerCount() {
        return layers.size();
    }

    public float getBlurRadius() {
        return blurRadius;
    }

    /**
     * Builds a new Vector on each call, so changing the result does not alter the effect's layers.
     */
    public Vector<Integer> getLayerResIds() {
        Vector<Integer> resIds = new Vector<>();
        for (PipLayer layer : layers) {
            resIds.add(layer.resId);
        }
        return resIds;
    }

    public Vector<String> getLayerPaths() {
        Vector<String> paths = new Vector<>();
        for (PipLayer layer : layers) {
            paths.add(layer.path);
        }
        return paths;
    }

    public boolean hasMask() {
        // True only for bundled types. The default of -1 and pack-based effects give false.
        return maskRes > 0;
    }

    public boolean isFlipY() {
        return flipY;
    }

    public boolean isFlipX() {
        return flipX;
    }

    public boolean isSelected() {
        return selected;
    }

    public PhotoPath getPhotoPath() {
        return photoPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (flipY ? 1 : 0));
        dest.writeByte((byte) (flipX ? 1 : 0));
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeInt(type);
        dest.writeInt(maskRes);
        dest.writeFloat(posX);
        dest.writeFloat(posY);
        dest.writeFloat(scale);
        dest.writeFloat(svgWidth);
        dest.writeFloat(svgHeight);
        dest.writeString(vectorPath);
        // Layers are written as a typed list of PipLayer, which the parcel constructor reads with
        // PipLayer.CREATOR.
        dest.writeTypedList(new ArrayList<>(layers));
        dest.writeFloat(blurRadius);
        dest.writeParcelable(photoPath, flags);
    }

    public static final Parcelable.Creator<PipEffect> CREATOR = new Parcelable.Creator<PipEffect>() {
        @Override
        public PipEffect createFromParcel(Parcel in) {
            return new PipEffect(in);
        }

        @Override
        public PipEffect[] newArray(int size) {
            return new PipEffect[size];
        }
    };

    /**
     * One user-drawn stroke with public fields. It is not Parcelable, which is why strokes are
     * dropped when the effect is parceled.
     */
    public static class PipStroke {
        public Path path;
        public float width;
        public float height;
        public float radius;
        public float alpha;

        public PipStroke(Path path, float width, float height, float radius,
                         float alpha) {
            this.path = path;
            this.width = width;
            this.height = height;
            this.radius = radius;
            this.alpha = alpha;
        }
    }

    /**
     * One image layer. blendMode is a PorterDuff.Mode ordinal, or -1 for a normal layer. Each
     * constructor sets either a drawable resId or a file path; the other field stays 0 or null.
     */
    public static class PipLayer implements Parcelable {
        private int blendMode;
        private int resId;
        private String path;

        PipLayer(int blendMode, int resId) {
            this.blendMode = blendMode;
            this.resId = resId;
            this.path = null;
        }

        PipLayer(int blendMode, String path) {
            this.blendMode = blendMode;
            this.path = path;
            this.resId = 0;
        }

        /**
         * Reads blendMode, resId and path in the order writeToParcel writes them.
         */
        protected PipLayer(Parcel in) {
            blendMode = in.readInt();
            resId = in.readInt();
            path = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(blendMode);
            dest.writeInt(resId);
            dest.writeString(path);
        }

        public static final Creator<PipLayer> CREATOR = new Creator<PipLayer>() {
            @Override
            public PipLayer createFromParcel(Parcel in) {
                return new PipLayer(in);
            }

            @Override
            public PipLayer[] newArray(int size) {
                return new PipLayer[size];
            }
        };
    }
}
