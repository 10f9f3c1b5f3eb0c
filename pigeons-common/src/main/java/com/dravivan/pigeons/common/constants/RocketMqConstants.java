/*
 * Holds a prefix string for RocketMQ producer retry group names.
 */
package com.dravivan.pigeons.common.constants;

public class RocketMqConstants {

    /**
     * rocketMq生产者重试分组前缀
     */
    private static final String PRODUCER_RETRY_GROUP_PREFIX = "RETRY_PRODUCER_";

}
