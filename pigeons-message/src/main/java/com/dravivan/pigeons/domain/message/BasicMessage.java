/*
 * Holds one serializable message record with its ids, routing addresses, delivery type, client
 * details, retry flag and raw payload bytes, all set through plain setters. setReceiverParam also
 * stores a UTF-8 decoded copy of the payload in receiverParamStr, which has no setter of its own,
 * so the two stay in step only while the bytes are set that way. toString builds a log summary
 * that re-decodes and trims the payload only when the delivery type equals ROCKET_MQ.
 */
package com.dravivan.pigeons.domain.message;

import com.dravivan.pigeons.common.enums.DeliverType;
import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;

import java.io.Serializable;

/**
 * 消息微服务的基本消息，包含mq消息和其他deliverType的消息
 */
public class BasicMessage implements Serializable {

    private String id;

    private String mqMsgId;

    private String requestId;

    private String topic;

    private String receiverAddress;

    /**
     * Raw payload bytes; the getter hands back this same array, so changes made by a caller to it
     * are not reflected in receiverParamStr.
     */
    private byte[] receiverParam;

    private String callbackAddress;

    /**
     * Kept as a boxed Integer, so it may be null; toString compares it with DeliverType.ROCKET_MQ
     * to decide how to show the payload.
     */
    private Integer deliverType;

    private String keyword;

    private String tags;

    private String errorReason;

    private String clientType;

    private String clientIp;

    private String groupName;

    private Boolean retry;

    /**
     * Filled only as a side effect of setReceiverParam, so it stays null if the payload bytes are
     * never set.
     */
    private String receiverParamStr;

    //消息来源平台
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

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getReceiverAddress() {
        return receiverAddress;
    }

    public void setReceiverAddress(String receiverAddress) {
        this.receiverAddress = receiverAddress;
    }

    public byte[] getReceiverParam() {
        return receiverParam;
    }

    public void setReceiverParam(byte[] receiverParam) {
        // The string is decoded before either field is assigned, so if decoding throws (as the
        // String constructor does for a null array), both fields keep their earlier values.
        this.receiverParamStr = new String(receiverParam, Charsets.UTF_8);
        this.receiverParam = receiverParam;
    }


    public String getCallbackAddress() {
        return callbackAddress;
    }

    public void setCallbackAddress(String callbackAddress) {
        this.callbackAddress = callbackAddress;
    }

    public Integer getDeliverType() {
        return deliverType;
    }

    public void setDeliverType(Integer deliverType) {
        this.deliverType = deliverType;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getMqMsgId() {
        return mqMsgId;
    }

    public void setMqMsgId(String mqMsgId) {
        this.mqMsgId = mqMsgId;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getErrorReason() {
        return errorReason;
    }

    public void setErrorReason(String errorReason) {
        this.errorReason = errorReason;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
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

    public Boolean getRetry() {
        return retry;
    }

    public void setRetry(Boolean retry) {
        this.retry = retry;
    }

    /**
     * Returns the full decoded payload, unlike toString, which may cut it short.
     */
    public String getReceiverParamStr() {
        return receiverParamStr;
    }

    public String getSourcePlatform() {
        return sourcePlatform;
    }

    public void setSourcePlatform(String sourcePlatform) {
        this.sourcePlatform = sourcePlatform;
    }

    @Override
    public String toString() {

        // This local shadows the field, so toString decodes the current bytes again instead of
        // reading the stored string.
        String receiverParamStr = null;
        // If receiverParam is null under ROCKET_MQ, decoding throws, the catch swallows it, and
        // the payload prints as null while the other fields still print.
        try {
            if(DeliverType.ROCKET_MQ.equalsValue(deliverType)){
                receiverParamStr = new String(receiverParam, Charsets.UTF_8);
                // Keeps log lines bounded; for example, a 450-character payload prints as its
                // first 300 characters plus "...", 303 characters in all.
                if(receiverParamStr.length() > 300){
                    receiverParamStr = receiverParamStr.substring(0, 300) + "...";
                }
            } else {
                // Payloads of any other delivery type, including a null type, are never decoded
                // and show this fixed label instead.
                receiverParamStr = "字节码数据";
            }

        }catch (Exception e){
            //格式转换失败，不影响其他参数打印
        }

        // The payload is listed last and uses the trimmed local value, not the stored field.
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("mqMsgId", mqMsgId)
                .add("requestId", requestId)
                .add("topic", topic)
                .add("receiverAddress", receiverAddress)
                .add("callbackAddress", callbackAddress)
                .add("deliverType", deliverType)
                .add("keyword", keyword)
                .add("tags", tags)
                .add("errorReason", errorReason)
                .add("clientType", clientType)
                .add("clientIp", clientIp)
                .add("groupName", groupName)
                .add("sourcePlatform", sourcePlatform)
                .add("retry", retry)
                .add("receiverParam", receiverParamStr)
                .toString();
    }
}
