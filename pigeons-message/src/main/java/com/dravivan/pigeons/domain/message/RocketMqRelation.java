/*
 * Holds one relation row tying a topic to its consumer and producer groups and to a RocketMQ
 * instance by id and name, with integer state and monitor flags. It has only plain accessors and
 * no logic, so every value is whatever the caller sets.
 */
package com.dravivan.pigeons.domain.message;

import java.io.Serializable;

/**
 * mq关联关系
 */
public class RocketMqRelation implements Serializable {

    /**
     * The boxed ids can be null until set, for example on a new row not yet given one.
     */
    private Integer id;

    private String consumerGroup;

    private String producerGroup;

    private String topic;

    private Integer rocketMqId;

    private String rocketMqName;

    /**
     * The state and monitor fields are primitive ints, so an unset field reads as 0, never null;
     * what each value means is decided outside this class.
     */
    private int topicState;

    private int consumerState;

    private int producerState;

    private int monitor;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getConsumerGroup() {
        return consumerGroup;
    }

    public void setConsumerGroup(String consumerGroup) {
        this.consumerGroup = consumerGroup;
    }

    public String getProducerGroup() {
        return producerGroup;
    }

    public void setProducerGroup(String producerGroup) {
        this.producerGroup = producerGroup;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public Integer getRocketMqId() {
        return rocketMqId;
    }

    public void setRocketMqId(Integer rocketMqId) {
        this.rocketMqId = rocketMqId;
    }

    public String getRocketMqName() {
        return rocketMqName;
    }

    public void setRocketMqName(String rocketMqName) {
        this.rocketMqName = rocketMqName;
    }

    public int getTopicState() {
        return topicState;
    }

    public void setTopicState(int topicState) {
        this.topicState = topicState;
    }

    public int getConsumerState() {
        return consumerState;
    }

    public void setConsumerState(int consumerState) {
        this.consumerState = consumerState;
    }

    public int getProducerState() {
        return producerState;
    }

    public void setProducerState(int producerState) {
        this.producerState = producerState;
    }

    public int getMonitor() {
        return monitor;
    }

    public void setMonitor(int monitor) {
        this.monitor = monitor;
    }
}
