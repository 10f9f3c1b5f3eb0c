/*
 * Carries the producer-side input for HessianProducerClient.sendMessage, which copies each field
 * into a MessageDto, Hessian-serializing receiverParam and passing the rest as is. It is a plain
 * mutable bean with no validation, so null fields go straight through.
 */
package com.dravivan.pigeons.api.producer.hessian;

import java.io.Serializable;

/**
 * 生产端 发送消息需要的参数
 */
public class SenderMessageDto {
    /**
     * 订阅类型
     */
    private String topic;

    /**
     * 发送类型
     */
    private Integer deliverType;

    /**
     * 接收实际注册的url或id
     */
    private String receiverAddress;

    /**
     * 接收业务参数
     */
    private Serializable receiverParam;

    /**
     * 反馈接口路径
     */
    private String callbackAddress;

    /**
     * 替代请求参数，做关键字使用
     */
    private String keyword;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public Integer getDeliverType() {
        return deliverType;
    }

    public void setDeliverType(Integer deliverType) {
        this.deliverType = deliverType;
    }

    public String getReceiverAddress() {
        return receiverAddress;
    }

    public void setReceiverAddress(String receiverAddress) {
        this.receiverAddress = receiverAddress;
    }

    /**
     * Must hold a Hessian-serializable object graph, since the client serializes it before
     * sending.
     */
    public Serializable getReceiverParam() {
        return receiverParam;
    }

    public void setReceiverParam(Serializable receiverParam) {
        this.receiverParam = receiverParam;
    }

    public String getCallbackAddress() {
        return callbackAddress;
    }

    public void setCallbackAddress(String callbackAddress) {
        this.callbackAddress = callbackAddress;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
}
