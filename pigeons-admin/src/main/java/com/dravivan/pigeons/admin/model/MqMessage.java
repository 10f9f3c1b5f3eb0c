/*
 * A serializable view of one message read from a broker: ids, topic and queue position, the body
 * as text, where and when it was born, where it is stored, and its properties as one string.
 * Getters and setters only, with no validation or conversion.
 */
package com.dravivan.pigeons.admin.model;

import java.io.Serializable;

/**
 * 消息类, 封装从broker查询到的一条消息
 */
public class MqMessage implements Serializable {
    /**
     * 消息id
     */
    private String msgId;
    /**
     * 消息key
     */
    private String msgKey;
    /**
     * 主题名称
     */
    private String topicName;
    /**
     * 队列id
     */
    private int queueId;
    /**
     * 消息在队列中的偏移量
     */
    private long msgOffset;
    /**
     * 消息体字符串
     */
    private String msgBodyStr;
    /**
     * 消息产生时间戳
     */
    private long msgBornTimestamp;
    /**
     * 消息产生的主机
     */
    private String msgBornHost;
    /**
     * 消息存储的主机
     */
    private String msgStoreHost;
    /**
     * 消息属性
     */
    private String properties;

    /**
     * The broker's message id, which is separate from msgKey, the key a producer can set.
     */
    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getMsgKey() {
        return msgKey;
    }

    public void setMsgKey(String msgKey) {
        this.msgKey = msgKey;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    /**
     * Together with topicName and msgOffset, this locates the message within its queue.
     */
    public int getQueueId() {
        return queueId;
    }

    public void setQueueId(int queueId) {
        this.queueId = queueId;
    }

    public long getMsgOffset() {
        return msgOffset;
    }

    public void setMsgOffset(long msgOffset) {
        this.msgOffset = msgOffset;
    }

    /**
     * The body is kept as text; turning the raw bytes into this string is left to whoever fills
     * the object.
     */
    public String getMsgBodyStr() {
        return msgBodyStr;
    }

    public void setMsgBodyStr(String msgBodyStr) {
        this.msgBodyStr = msgBodyStr;
    }

    /**
     * A long with 0 as its default; this class does not convert it to a date.
     */
    public long getMsgBornTimestamp() {
        return msgBornTimestamp;
    }

    public void setMsgBornTimestamp(long msgBornTimestamp) {
        this.msgBornTimestamp = msgBornTimestamp;
    }

    public String getMsgBornHost() {
        return msgBornHost;
    }

    public void setMsgBornHost(String msgBornHost) {
        this.msgBornHost = msgBornHost;
    }

    /**
     * Stored as a plain string, in the same way as msgBornHost.
     */
    public String getMsgStoreHost() {
        return msgStoreHost;
    }

    public void setMsgStoreHost(String msgStoreHost) {
        this.msgStoreHost = msgStoreHost;
    }

    /**
     * All properties are held as one string rather than as a map, so a reader has to parse them to
     * look up a single property.
     */
    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }
}
