package com.dravivan.framework.util;

import java.util.UUID;

/**
 * UUID.toString gives lowercase hex, so the result is lowercase.
 */
public class UUIDUtils {

    /**
     * A random UUID as 32 hex characters, without the '-' separators.
     */
    public static String uuidWithoutSeparator() {
        return UUID.randomUUID().toString().replace("-", "");
    }

}
