package com.dravivan.pigeons.api.rocketmq;

import java.io.Serializable;

/**
 * 获取nameServer地址时上报的客户端信息
 */
public class RocketMqClientDto implements Serializable {

    /**
     * 客户端ip
     */
    private String clientIp;

    /**
     * 生产者或消费者group
     */
    private String clientGroup;

    /**
     * RocketMq名称
     */
    private String rocketMqName;

    /**
     * 订阅的topic，仅消费端
     */
    private String topic;

    /**
     * 客户端类型：PRODUCER/CONSUMER
     */
    private String clientType;

    /**
     * topic不存在时创建的队列数，仅消费端
     */
    private Integer queueNum;

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public String getClientGroup() {
        return clientGroup;
    }

    public void setClientGroup(String clientGroup) {
        this.clientGroup = clientGroup;
    }

    public String getRocketMqName() {
        return rocketMqName;
    }

    public void setRocketMqName(String rocketMqName) {
        this.rocketMqName = rocketMqName;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    /**
     * clientType is a free String, and nothing in this class restricts it to PRODUCER or CONSUMER.
     */
    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    /**
     * queueNum is boxed, so it stays null for producers and for consumers that never set it; unbox
     * it only after a null check.
     */
    public Integer getQueueNum() {
        return queueNum;
    }

    public void setQueueNum(Integer queueNum) {
        this.queueNum = queueNum;
    }
}
