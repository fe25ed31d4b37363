/*
 * Measures how many test videos the device can decode at once and maps that count to a
 * DeviceSupportLevel. start runs an HD MediaCodecTest, and its listener reads the level from the
 * HD count while the SD count is still -1. That listener reports FULL or HD_LIMITED directly, or
 * else starts an SD test whose listener reports the final level. Each finished test is released
 * before its result is used, and the result goes to analytics and then to the LevelListener. stop
 * releases whichever test is running and resets both counts, so a later start measures afresh.
 */
package com.norlato.pt.ui.utils;

import android.net.Uri;
import android.view.ViewGroup;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.core.logging.Logger;

import java.util.Collections;
import java.util.Map;

/**
 * Checks how many video players the device can run at the same time.
 *
 * Once constructed and {@link #start()} method is used will do a check according to following logic:
 * <br />Try to create 4 players for HD content
 * <br />&nbsp;&nbsp;If at least 3 of them are ready then return result
 * <br />&nbsp;&nbsp;Else try to create 4 players for SD content
 * <br />&nbsp;&nbsp;&nbsp;&nbsp;Return result
 */
public final class DeviceSupportCheck {


    /**
     * -1 means not yet measured; DeviceSupportLevel treats it as below every threshold.
     */
    private int hdCodecCount = -1;
    private int sdCodecCount = -1;


    private MediaCodecTest hdTest;
    private MediaCodecTest sdTest;

    private MediaCodecTest.CountListener hdCompletionListener = new MediaCodecTest.CountListener(){

        @Override
        public void onCountReady(int decodersAvailable) {
            Logger.log("DeviceSupportCheck", "hdCheckCompletionListener.onCheckComplete: %s", decodersAvailable);

            hdTest.release();
            hdTest = null;

	        hdCodecCount = decodersAvailable;

	        DeviceSupportLevel supportLevel = DeviceSupportLevel.forCodecCounts(hdCodecCount, sdCodecCount);

	        // With an HD count of 4 this gives FULL, and with 3 it gives HD_LIMITED; with 2 and
	        // the SD count still -1 it gives UNKNOWN, which falls through to the SD test.
	        if(supportLevel == DeviceSupportLevel.FULL){
		        // The SD test is skipped, so the SD count takes the HD count.
		        sdCodecCount = decodersAvailable;
		        notifyResult(supportLevel);
	        }
	        else if (supportLevel == DeviceSupportLevel.HD_LIMITED){
		        sdCodecCount = decodersAvailable;
		        notifyResult(supportLevel);
	        }
	        else{
		        sdTest = new MediaCodecTest(container, Uri.parse("asset:///sd_test.mp4"), sdCompletionListener);
		        sdTest.start();
	        }
        }
    };

    private MediaCodecTest.CountListener sdCompletionListener = new MediaCodecTest.CountListener(){

        @Override
        public void onCountReady(int decodersAvailable) {
            Logger.log("DeviceSupportCheck", "sdCheckCompletionListener.onCheckComplete: %s", decodersAvailable);

            sdTest.release();
            sdTest = null;

	        sdCodecCount = decodersAvailable;

	        // The HD count is below 3 here, so only the SD count decides: 3 or more gives SD_ONLY,
	        // and 0 to 2 gives NOT_SUPPORTED.
	        DeviceSupportLevel supportLevel = DeviceSupportLevel.forCodecCounts(hdCodecCount, sdCodecCount);

	        notifyResult(supportLevel);
        }
    };

    private final ViewGroup container;
    private LevelListener listener;

    public DeviceSupportCheck(ViewGroup container, LevelListener listener){
        this.container = container;
        this.listener = listener;
    }

    public void start(){
        Logger.log("DeviceSupportCheck", "onResume");
        // Tests add their players to container and clear all of its views on release.
        hdTest = new MediaCodecTest(container, Uri.parse("asset:///hd_test.mp4"), hdCompletionListener);
        hdTest.start();
    }

    public void stop(){
        Logger.log("DeviceSupportCheck", "onPause");

	    if(hdTest != null){
		    hdTest.release();
		    hdTest = null;
	    }

        if(sdTest != null){
            sdTest.release();
	        sdTest = null;
        }

	    hdCodecCount = -1;
	    sdCodecCount = -1;
    }

    private void notifyResult(DeviceSupportLevel supportLevel){
        Logger.log("DeviceSupportCheck", "onDeviceCheckComplete %s", supportLevel);

        trackResult(supportLevel);

        if(listener != null){
            listener.onLevelDetermined(supportLevel);
        }
    }

	private void trackResult(DeviceSupportLevel supportLevel){
		Map<String, String> eventData = Collections.singletonMap("deviceSupportLevel", supportLevel.toString());
		AnalyticsManager.getInstance().track("Splash Screen - Device Test Complete", eventData);

		AnalyticsManager.getInstance().track("hdCodecCount", Collections.singletonMap("result", String.valueOf(hdCodecCount)));

		// The SD count is reported only for levels that needed the SD test.
		if(supportLevel != DeviceSupportLevel.FULL
				&& supportLevel != DeviceSupportLevel.HD_LIMITED) {
			AnalyticsManager.getInstance().track("sdCodecCount", Collections.singletonMap("result", String.valueOf(sdCodecCount)));
		}
	}

    public interface LevelListener {
	    void onLevelDetermined(DeviceSupportLevel level);
    }
}
