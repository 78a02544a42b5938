/*
 * Extends the shared operation type so that type 300 reports the name "Watermark", while every
 * other type keeps the base class name. The only constructor passes 0 to the base.
 */
package com.ixlevia.pipcamera.data;

/**
 * Contains operation description
 */
public class Operation extends com.ixlevia.photostudio.data.Operation {
    private static final long serialVersionUID = 6665322506686192882L;

    protected Operation() {
        super(0);
    }

    @Override
    public String getName() {
        int type = getType();
        // watermark operation
        if (type == 300) {
            return "Watermark";
        }

        return super.getName();
    }
}
