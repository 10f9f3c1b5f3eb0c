package com.dravivan.framework.exception;

/**
 * Business failure carrying a result code and a message that can be handed back to the caller.
 */
public class DubboBusinessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int code;

    private final String businessMessage;

    public DubboBusinessException(int code, String businessMessage) {
        // The same text is also the exception message, so logs and stack traces show what the
        // caller is given.
        super(businessMessage);
        this.code = code;
        this.businessMessage = businessMessage;
    }

    public int getCode() {
        return code;
    }

    public String getBusinessMessage() {
        return businessMessage;
    }

}
