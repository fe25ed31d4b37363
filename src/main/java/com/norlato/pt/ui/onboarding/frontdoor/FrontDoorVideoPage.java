/*
 * Lists the onboarding pages in declaration order, each pairing a title string resource with a
 * video URI in the app's assets.
 */
package com.norlato.pt.ui.onboarding.frontdoor;

import com.norlato.pt.R;

/**
 * Enum for the videos in the first use experience, along with each video URI.
 */
enum FrontDoorVideoPage {
    PAGE_1(R.string.onboarding_video_page_1, "asset:///asset_onboarding_video_1.mp4"),
    PAGE_2(R.string.onboarding_video_page_2, "asset:///asset_onboarding_video_2.mp4"),
    PAGE_3(R.string.onboarding_video_page_3, "asset:///asset_onboarding_video_3.mp4"),
    PAGE_5(R.string.onboarding_video_page_5, "asset:///asset_onboarding_video_5.mp4"),
    /**
     * Title 0 marks a page with no caption; the fragment sets text only when the title is
     * positive.
     */
    PAGE_6(0, "asset:///asset_onboarding_video_6.mp4");

    private final int title;
    private final String video;

    FrontDoorVideoPage(int title, String video) {
        this.title = title;
        this.video = video;
    }

    public int getTitle() {
        return title;
    }

    public String getVideo() {
        return video;
    }
}
