package com.ixlevia.pipcamera.preview.ads;

import com.ixlevia.photostudio.utils.view.LayoutHelper;

/**
 * The banner delegate App hands to RecyclerViewHelper. This build has no ads SDK, so it keeps
 * LayoutHelper's hooks, which add nothing to the layouts.
 */
public class AdBannerProvider extends LayoutHelper {
}
