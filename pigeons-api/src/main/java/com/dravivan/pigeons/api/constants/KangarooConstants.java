package com.dravivan.pigeons.api.constants;

/**
 * 消息系统专用的常量
 *
 */
public class KangarooConstants {

    /**
     * rocket mq body中携带的requestId字段的名称
     */
    public static final String ROCKET_REQUEST_ID_NAME = "requestId";

    /**
     * 消息生产端client标识
     */
    public static final String PRODUCER_CLIENT = "PRODUCER";

    /***
     * 消息消费端client标识
     */
    public static final String CONSUMER_CLIENT = "CONSUMER";

    /**
     * zk 身份
     */
    public static final String PLATFORM_NAME = "PLATFORM";
    
    /**
     * 业务系统名称
     */
    public static final String SYSTEM_NAME = "SYSTEMNAME";

}
