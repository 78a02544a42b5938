package com.ixlevia.photostudio.data.cookies;

import java.io.Serializable;

/**
 * The mask state an SvgCookies carries through a Parcel; nothing reads members of it.
 */
public class MaskAlgorithmCookie implements Serializable {
}
