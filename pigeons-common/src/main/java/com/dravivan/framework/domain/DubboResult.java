package com.dravivan.framework.domain;

import com.dravivan.framework.enums.DubboResultCodeEnums;

import java.io.Serializable;

/**
 * Result of a remote or web call: a status code, a message and the returned data.
 * It is sent over Hessian and Dubbo, so it must stay serializable.
 */
public class DubboResult<T> implements Serializable {

    /**
     * A fixed serialVersionUID keeps Java-serialized results readable across builds while the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private int code;

    private String message;

    private T data;

    public DubboResult(int code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    /**
     * True only for the SUCCESS code; every other code counts as a failure.
     */
    public boolean isSuccess() {
        // A code with no matching enum entry, or a null message or data alongside SUCCESS, does
        // not change this result.
        return code == DubboResultCodeEnums.SUCCESS.value();
    }

}
