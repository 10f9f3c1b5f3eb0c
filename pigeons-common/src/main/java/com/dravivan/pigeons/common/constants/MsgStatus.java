/*
 * Integer send-status codes for a message: 0 initial, 1 sent successfully, 2 send failed.
 */
package com.dravivan.pigeons.common.constants;

public class MsgStatus {

    /**
     * 发送状态
     * 0-初始化
     */
    public static final int INIT = 0;

    /**
     * 1-发送成功
     */
    public static final int SUCCESS = 1;

    /**
     * 2-发送失败
     */
    public static final int FAIL = 2;

}
