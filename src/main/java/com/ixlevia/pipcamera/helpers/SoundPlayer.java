package com.ixlevia.pipcamera.helpers;

import android.media.MediaActionSound;

/**
 * Plays the system camera sounds (play(0) is the shutter click).
 */
public class SoundPlayer extends MediaActionSound {
}
