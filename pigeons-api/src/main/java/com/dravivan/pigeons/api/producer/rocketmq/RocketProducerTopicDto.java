/*
 * Records which producer group published to which topic on which RocketMQ cluster. It is a
 * serializable bean that is handed to ProducerService.saveTopic, which RecordingProducerService
 * collects in its topics list. Its fields are unchecked and may be null.
 */
package com.dravivan.pigeons.api.producer.rocketmq;

import java.io.Serializable;

/**
 * 生产者group与topic的对应关系，上报给消息中心保存
 */
public class RocketProducerTopicDto implements Serializable {

    /**
     * 生产者group
     */
    private String producerGroup;

    /**
     * RocketMq名称
     */
    private String rocketMqName;

    /**
     * topic名称
     */
    private String topic;

    public String getProducerGroup() {
        return producerGroup;
    }

    public void setProducerGroup(String producerGroup) {
        this.producerGroup = producerGroup;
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
}
