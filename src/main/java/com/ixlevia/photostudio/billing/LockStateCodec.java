package com.ixlevia.photostudio.billing;

import android.content.Context;

import java.security.MessageDigest;

/**
 * Stored form of a pack's lock state: the state followed by a digest of the app, the SKU and the
 * state. A stored value decodes only under the SKU it was encoded with; anything else reads as
 * "locked".
 */
public class LockStateCodec {
    public static String encode(Context context, String state, String sku) {
        // Example: state "unlocked" is stored as "unlocked:" followed by 64 hex digits.
        return state + ":" + digest(context.getPackageName() + "/" + sku + "/" + state);
    }

    public static String decode(Context context, String stored, String sku) {
        // lastIndexOf is used because the state may itself contain ':', while the hex digest never
        // does.
        int split = stored != null ? stored.lastIndexOf(':') : -1;
        // split > 0 rejects an empty state.
        if (split > 0) {
            String state = stored.substring(0, split);
            // The whole string is compared, so any change to the state, the SKU or the package
            // name reads as locked.
            if (encode(context, state, sku).equals(stored)) {
                return state;
            }
        }
        return "locked";
    }

    private static String digest(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
