package com.dravivan.framework.domain;

import com.dravivan.framework.enums.DubboResultCodeEnums;

/**
 * Creates success and error results.
 */
public class DubboResultBuilder {

    private static final String SUCCESS_MESSAGE = "success";

    /**
     * A success result without data.
     */
    public static <T> DubboResult<T> success() {
        return success(null);
    }

    public static <T> DubboResult<T> success(T data) {
        return new DubboResult<T>(DubboResultCodeEnums.SUCCESS.value(), SUCCESS_MESSAGE, data);
    }

    /**
     * Error results never carry data, and the code is passed through as given, without being
     * checked against DubboResultCodeEnums.
     */
    public static <T> DubboResult<T> error(int code, String message) {
        return new DubboResult<T>(code, message, null);
    }

    /**
     * An error result with the INTERNAL_ERROR code.
     */
    public static <T> DubboResult<T> error(String message) {
        return error(DubboResultCodeEnums.INTERNAL_ERROR.value(), message);
    }

}
