/*
 * Holds the fixed fields of an HTTP send request, bound by Spring from request parameters with
 * matching names; the controller copies each into the message it stores.
 */
package com.dravivan.pigeons.exchange.web;

public class MessageParam {
    private String topic;
    private String receiverAddress;
    private String callbackAddress;
    /**
     * Boxed so an absent parameter stays null, which the exchange service rejects as "deliverType
     * is null".
     */
    private Integer deliverType;
    private String keyword;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getReceiverAddress() {
        return receiverAddress;
    }

    public void setReceiverAddress(String receiverAddress) {
        this.receiverAddress = receiverAddress;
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
}
