/*
 * Integer flags marking a configuration record as invalid (0) or valid (1).
 */
package com.dravivan.pigeons.common.constants;

public class ConfigStatus {

    public static final int INVALID = 0;

    public static final int VALID = 1;

}
