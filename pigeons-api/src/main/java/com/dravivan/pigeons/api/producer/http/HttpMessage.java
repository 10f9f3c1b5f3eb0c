/*
 * Carries a message that a producer posts to the message center as JSON, the HTTP counterpart of
 * MessageDto. It holds receiver parameters as a String-to-String map instead of serialized bytes
 * and has no request id, tags, group, client ip or platform fields. It is a plain mutable bean
 * with unchecked getters and setters.
 */
package com.dravivan.pigeons.api.producer.http;

import java.util.HashMap;

/**
 * 通过HTTP POST(JSON)发送给消息中心的消息
 */
public class HttpMessage {

    /**
     * 订阅类型
     */
    private String topic;

    /**
     * 投递方式，见DeliverTypeConstants
     */
    private Integer deliverType;

    /**
     * 接收地址
     */
    private String receiverAddress;

    /**
     * 接收参数，HTTP投递时作为表单参数发送给接收地址
     */
    private HashMap<String, String> receiverParam;

    /**
     * 反馈接口路径
     */
    private String callbackAddress;

    /**
     * 关键字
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
     * Returns the map itself, not a copy, so changes made by the caller alter this message.
     */
    public HashMap<String, String> getReceiverParam() {
        return receiverParam;
    }

    /**
     * The parameter is declared as HashMap, not Map, so any other Map implementation must be
     * copied into a HashMap first.
     */
    public void setReceiverParam(HashMap<String, String> receiverParam) {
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
