/*
 * Holds app-wide constants: the build type, the API credential byte arrays passed into ApiConfig
 * at startup, and an array of URL scheme strings.
 */
package com.norlato.pt;

import com.norlato.BuildType;

/**
 * Constants used by the PT App
 */
public final class AppConstants {

    public static final BuildType BUILD_TYPE = BuildType.RELEASE;

    public static final byte[] API_KEY = {};
    public static final byte[] API_SECRET = {};

    public static final String[] URL_SCHEMES = new String[]{"norlato", "fitstartg"};
}
