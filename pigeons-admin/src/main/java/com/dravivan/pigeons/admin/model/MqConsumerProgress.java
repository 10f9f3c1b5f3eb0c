/*
 * A serializable record of one consumer group's position on one queue: topic, broker, queue id,
 * the broker's max offset, the consumed offset, the backlog and the last consume time. All values
 * are set independently from outside.
 */
package com.dravivan.pigeons.admin.model;

import java.io.Serializable;

/**
 * 消费进度类, 封装消费群在某个队列上的消费情况
 */
public class MqConsumerProgress implements Serializable {
    /**
     * 主题名称
     */
    private String topicName;
    /**
     * broker名称
     */
    private String brokerName;
    /**
     * 队列id
     */
    private int queueId;
    /**
     * broker上的最大偏移量
     */
    private long brokerOffset;
    /**
     * 消费者已消费到的偏移量
     */
    private long consumerOffset;
    /**
     * 堆积量: brokerOffset - consumerOffset
     */
    private long diff;
    /**
     * 最后消费时间, 格式 yyyy-MM-dd HH:mm:ss
     */
    private String lastTime;

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public String getBrokerName() {
        return brokerName;
    }

    public void setBrokerName(String brokerName) {
        this.brokerName = brokerName;
    }

    public int getQueueId() {
        return queueId;
    }

    public void setQueueId(int queueId) {
        this.queueId = queueId;
    }

    /**
     * Together with consumerOffset, this offset determines the backlog that diff is meant to hold.
     */
    public long getBrokerOffset() {
        return brokerOffset;
    }

    public void setBrokerOffset(long brokerOffset) {
        this.brokerOffset = brokerOffset;
    }

    public long getConsumerOffset() {
        return consumerOffset;
    }

    public void setConsumerOffset(long consumerOffset) {
        this.consumerOffset = consumerOffset;
    }

    /**
     * diff is stored, not computed: changing either offset does not update it. For example,
     * brokerOffset 120 and consumerOffset 100 should be paired with diff 20 by whoever fills this
     * object.
     */
    public long getDiff() {
        return diff;
    }

    public void setDiff(long diff) {
        this.diff = diff;
    }

    /**
     * Kept as a preformatted string, so it cannot be compared as a time without parsing it first.
     */
    public String getLastTime() {
        return lastTime;
    }

    public void setLastTime(String lastTime) {
        this.lastTime = lastTime;
    }
}
