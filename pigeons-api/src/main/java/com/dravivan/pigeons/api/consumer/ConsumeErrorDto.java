/*
 * The report a consumer sends to the center when consuming a message fails. It names the client,
 * the reason, the RocketMQ message id and topic, whether to retry, the RocketMQ name, the group,
 * the request id and the source platform. All fields are plain properties, and toString prints
 * every one of them for logging.
 */
package com.dravivan.pigeons.api.consumer;

import com.google.common.base.MoreObjects;

import java.io.Serializable;

/**
 * 消息消费失败后，消费端上报给消息中心的异常信息
 */
public class ConsumeErrorDto implements Serializable {

    /**
     * 消费端ip
     */
    private String clientIp;

    /**
     * 失败原因
     */
    private String errorReason;

    /**
     * RocketMq中的消息id
     */
    private String mqMsgId;

    /**
     * 消息所在topic，重试队列时为%RETRY%开头的topic
     */
    private String topic;

    /**
     * 是否需要自动重试
     */
    private boolean retry;

    /**
     * RocketMq名称
     */
    private String rocketMqName;

    /**
     * 消费者group
     */
    private String groupName;

    /**
     * 消息携带的requestId
     */
    private String requestId;

    /**
     * 消息来源平台
     */
    private String msgSourcePlatform;

    /**
     * Filled by the reporting consumer; this class does not look up the address itself.
     */
    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public String getErrorReason() {
        return errorReason;
    }

    public void setErrorReason(String errorReason) {
        this.errorReason = errorReason;
    }

    public String getMqMsgId() {
        return mqMsgId;
    }

    public void setMqMsgId(String mqMsgId) {
        this.mqMsgId = mqMsgId;
    }

    /**
     * For a message taken from a retry queue this is the %RETRY%-prefixed topic, not the topic the
     * message was first sent to.
     */
    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    /**
     * A boolean that defaults to false, so a report that never sets it asks for no automatic
     * retry.
     */
    public boolean isRetry() {
        return retry;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    /**
     * Together with groupName, this identifies the consumer whose consumption failed.
     */
    public String getRocketMqName() {
        return rocketMqName;
    }

    public void setRocketMqName(String rocketMqName) {
        this.rocketMqName = rocketMqName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Carried over from the failed message so the report can be matched to its request.
     */
    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getMsgSourcePlatform() {
        return msgSourcePlatform;
    }

    public void setMsgSourcePlatform(String msgSourcePlatform) {
        this.msgSourcePlatform = msgSourcePlatform;
    }

    /**
     * 消息中心收到上报时打印整个对象
     */
    @Override
    public String toString() {
        // Guava's toStringHelper prints all nine fields in declaration order and writes null
        // fields as "null", because omitNullValues is not used.
        return MoreObjects.toStringHelper(this)
                .add("clientIp", clientIp)
                .add("errorReason", errorReason)
                .add("mqMsgId", mqMsgId)
                .add("topic", topic)
                .add("retry", retry)
                .add("rocketMqName", rocketMqName)
                .add("groupName", groupName)
                .add("requestId", requestId)
                .add("msgSourcePlatform", msgSourcePlatform)
                .toString();
    }
}
