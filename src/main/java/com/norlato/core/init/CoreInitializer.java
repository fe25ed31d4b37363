/*
 * Non-instantiable holder of the core module's start-up step, which hands the instance returned by
 * CoreApplication.getInstance() to DeviceInfo.initialize.
 */
package com.norlato.core.init;

import com.norlato.core.CoreApplication;
import com.norlato.core.utils.DeviceInfo;

/**
 * Sets up the core module. Called once from the application's onCreate.
 */
public final class CoreInitializer
{
    /**
     * Private constructor to prevent creation of an instance.
     */
    private CoreInitializer()
    {
    }

    public static void initialize()
    {
        DeviceInfo.initialize( CoreApplication.getInstance() );
    }
}
