package com.dravivan.framework.domain;

/**
 * Name of the platform (application) this process belongs to, given at startup as the system
 * property "platform", e.g. -Dplatform=order.
 */
public class PlatformConfig {

    /**
     * The property is read on every call, so a later System.setProperty change is seen.
     */
    private static final String PLATFORM_PROPERTY = "platform";

    /**
     * Returns null when the property is not set.
     */
    public static String getPlatform() {
        return System.getProperty(PLATFORM_PROPERTY);
    }

}
