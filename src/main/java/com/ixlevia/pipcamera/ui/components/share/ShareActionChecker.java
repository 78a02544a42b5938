/*
 * Decides whether a given share action should be offered to the user.
 */
package com.ixlevia.pipcamera.ui.components.share;

public interface ShareActionChecker {
    boolean isActionAvailable(SocialView.SocialAction action);
}
