/*
 * Carries one message from a producer to the message center as a serializable bean, holding
 * routing data (topic, tags, deliver type, receiver and callback addresses), tracing data (request
 * id, keyword, group, client ip, source platform) and the receiver parameters as bytes that are
 * already serialized. In the Hessian path the tests decode those bytes with HessianSerializeUtils.
 * Every field is set and read through a plain getter and setter with no checks, so any field may
 * be null. toString lists every field except the parameter bytes.
 */
package com.dravivan.pigeons.api.producer;

import com.google.common.base.MoreObjects;

import java.io.Serializable;

/**
 * 生产端发送给消息中心的消息
 */
public class MessageDto implements Serializable {

    /**
     * 请求id
     */
    private String requestId;

    /**
     * 订阅类型
     */
    private String topic;

    /**
     * rocket消息的标签
     */
    private String tags;

    /**
     * 投递方式，见DeliverTypeConstants
     */
    private Integer deliverType;

    /**
     * 接收地址，rocket方式时为RocketMq名称
     */
    private String receiverAddress;

    /**
     * 序列化后的接收参数
     */
    private byte[] receiverParam;

    /**
     * 反馈接口路径
     */
    private String callbackAddress;

    /**
     * 关键字
     */
    private String keyword;

    /**
     * 生产者group
     */
    private String groupName;

    /**
     * 生产端ip
     */
    private String clientIp;

    /**
     * 消息来源平台
     */
    private String sourcePlatform;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    /**
     * deliverType is a boxed Integer and may be null, so compare it with equals, or unbox it only
     * after a null check; the tests compare it against
     * Integer.valueOf(DeliverTypeConstants.ROCKET_MQ).
     */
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
     * Returns the stored array itself, not a copy, so a caller that writes into it changes this
     * message's parameters.
     */
    public byte[] getReceiverParam() {
        return receiverParam;
    }

    /**
     * Keeps the caller's array by reference, so later writes to that array by the caller show up
     * in this message.
     */
    public void setReceiverParam(byte[] receiverParam) {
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

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public String getSourcePlatform() {
        return sourcePlatform;
    }

    public void setSourcePlatform(String sourcePlatform) {
        this.sourcePlatform = sourcePlatform;
    }

    /**
     * 消息中心收到消息时打印整个对象，参数字节不打印
     */
    @Override
    public String toString() {
        // Guava's helper renders as MessageDto{requestId=r1, topic=orders, ...} and prints null
        // fields as null; receiverParam is never added, so the log line stays short whatever the
        // payload size.
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("topic", topic)
                .add("tags", tags)
                .add("deliverType", deliverType)
                .add("receiverAddress", receiverAddress)
                .add("callbackAddress", callbackAddress)
                .add("keyword", keyword)
                .add("groupName", groupName)
                .add("clientIp", clientIp)
                .add("sourcePlatform", sourcePlatform)
                .toString();
    }
}
