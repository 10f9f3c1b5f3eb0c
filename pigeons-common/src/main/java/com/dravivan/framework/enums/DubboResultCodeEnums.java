package com.dravivan.framework.enums;

/**
 * Result codes, following the HTTP status numbers.
 */
public enum DubboResultCodeEnums {

    SUCCESS(200),
    PARAM_ERROR(400),
    SOURCE_NOT_FOUND(404),
    INTERNAL_ERROR(500);

    private final int value;

    DubboResultCodeEnums(int value) {
        this.value = value;
    }

    /**
     * The number placed in a result's code, e.g. 200 for SUCCESS.
     */
    public int value() {
        return value;
    }

}
