/*
 * Callback from a page fragment to its host, carrying the FrontDoorVideoPage whose video finished.
 */
package com.norlato.pt.ui.onboarding.frontdoor;

/**
 * Told by a FrontDoorVideoFragment when the video of the visible page has played to its end.
 */
interface PageCompleteListener {
    void onPageComplete(FrontDoorVideoPage page);
}
