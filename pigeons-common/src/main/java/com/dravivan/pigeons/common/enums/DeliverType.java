/*
 * Message delivery channels: HTTP, Hessian RPC or RocketMQ, coded as integers 1 to 3.
 */
package com.dravivan.pigeons.common.enums;

public enum DeliverType {

    HTTP(1),
    HESSIAN_RPC(2),
    ROCKET_MQ(3);

    private final int value;

    DeliverType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Null-safe check of an integer code; null never matches.
     */
    public boolean equalsValue(Integer type){

        if (type != null){
            return this.getValue() == type;
        }

        return false;
    }

}
