package com.dravivan.pigeons.api.constants;

/**
 * 消息投递方式
 *
 */
public class DeliverTypeConstants {

    /**
     * http protocol
     */
    public static final int HTTP = 1;

    /**
     * hessian rpc call
     */
    public static final int HESSIAN_RPC = 2;

    /**
     * rocket mq consume
     */
    public static final int ROCKET_MQ = 3;

}
