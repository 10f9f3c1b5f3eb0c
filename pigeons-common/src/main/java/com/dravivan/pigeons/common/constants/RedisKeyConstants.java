/*
 * Shared Redis key names and key prefixes for the messaging system. They cover the full and
 * unassigned topic sets, queue storage, the sets of successfully sent and compensation messages,
 * RocketMQ producer and consumer entries, and relation keys that link producers to their topic
 * codes, producers to consumers, and messages to their sends.
 */
package com.dravivan.pigeons.common.constants;

public class RedisKeyConstants {

    /*********************************REDIS相关常量数据*********************************/
    /**
     * 消费端存储队列TOPIC的redis的键
     */
    public static final String TOPICS_KEY = "msg_topic_set";

    /**
     * 消费端存储剩余队列TOPIC（未分配给消费端）的redis键
     */
    public static final String REMAIN_TOPIC_KEY = "msg_remain_topic_set";

    /**
     * 队列存储键前缀
     */
    public static final String QUEUE_KEY_PREFIX = "msg_queue";

    /**
     * 生产端发送成功消息存储的redis
     */
    public static final String SUCCESS_MSG_SET_KEY = "success_msg_set";

    /**
     * 补偿消息存储的redis键
     */
    public static final String COMPENSATE_MSG_SET_KEY = "compensate_set";

    /**
     * 非rocketMq发送的stream信息队列
     */
    public static final String MSG_OTHER_QUEUE_KEY_SET_PREFIX = "msg_other_queue_set";

    /**
     * rocketMq发送的stream信息队列
     */
    public static final String MSG_ROCKET_QUEUE_KEY_SET_PREFIX = "msg_rocket_queue_set";

    /**
     * rocketMq的生产端
     */
    public static final String ROCKET_MQ_PRODUCER_KEY_PREFIX = "rmProducer";


    /**
     * rocketMq的消费端
     */
    public static final String ROCKET_MQ_CONSUMER_KEY_PREFIX = "rmConsumer";

    /**
     * 生产端关系(生产端和生产端发送TOPICCODE)
     */
    public static final String RM_RELATION_PRODUCER_KEY_PREFIX = "relation_producer";

    /**
     * 消费端关系(生产端和消费端的关系)
     */
    public static final String RM_RELATION_CONSUMER_KEY_PREFIX = "relation_consumer";

    /**
     * 消息发送关系
     */
    public static final String MSG_RELATION_SEND_KEY_PREFIX = "msg_relation_send";

}
