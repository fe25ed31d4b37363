/*
 * Device support levels, each with the HD and SD decoder counts that qualify for it.
 */
package com.norlato.pt.ui.utils;

public enum DeviceSupportLevel {
	FULL (4, 4),
	HD_LIMITED (3,3),
	SD_ONLY (2,3),
	NOT_SUPPORTED (0,0),
	UNKNOWN (-1,-1);

	private final int requiredHdCodecCount;
	private final int requiredSdCodecCount;

	DeviceSupportLevel(int hdCodecCount, int sdCodecCount){
		requiredHdCodecCount = hdCodecCount;
		requiredSdCodecCount = sdCodecCount;
	}

	/**
	 * Levels are tested from the top and the first match wins: HD counts decide FULL (4+) and
	 * HD_LIMITED (3), and SD counts decide the rest. For example, (2, 3) gives SD_ONLY, (2, 0)
	 * gives NOT_SUPPORTED, and (2, -1) stays UNKNOWN.
	 */
	public static DeviceSupportLevel forCodecCounts(int hdCodecCount, int sdCodecCount){
		DeviceSupportLevel supportLevel = UNKNOWN;

		if(hdCodecCount >= FULL.requiredHdCodecCount){
			supportLevel = FULL;
		}
		else if(hdCodecCount >= HD_LIMITED.requiredHdCodecCount){
			supportLevel = HD_LIMITED;
		}
		else if(sdCodecCount >= SD_ONLY.requiredSdCodecCount){
			supportLevel = SD_ONLY;
		}
		else if(sdCodecCount >= NOT_SUPPORTED.requiredSdCodecCount){
			supportLevel = NOT_SUPPORTED;
		}

		return supportLevel;
	}
}
