package com.ixlevia.photostudio.backgroundbuilder;

/**
 * Kind of gradient a gradient texture is drawn with, one for each of the platform's gradient
 * shaders.
 */
public enum GradientEnum {
	LINEAR,
	RADIAL,
	SWEEP
}
