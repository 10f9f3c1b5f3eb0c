/*
 * Stored message state layered on BasicMessage. Status, timestamps, send count and handle type are
 * boxed, so null means the value was never set. The getters and setters do no checks or
 * conversions.
 */
package com.dravivan.pigeons.domain.message;

import java.util.List;

/**
 * 存储的消息，在基本消息上加上状态、发送记录和处理方式
 */
public class NotifyMessage extends BasicMessage {

    /**
     * 消息状态，0 when first stored.
     */
    private Integer status;

    /**
     * Times are epoch milliseconds.
     */
    private Long createAt;

    private Long updateAt;

    /**
     * Boxed, so a null sendNum must be handled before any arithmetic, because unboxing null throws
     * NullPointerException.
     */
    private Integer sendNum;

    private Long lastSendAt;

    /**
     * One of the HandleType values.
     */
    private Integer handleType;

    /**
     * Delivery relations of this message; filled only for the detail view, never stored with it.
     */
    private List<MessageRelation> messageRelations;

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Long getCreateAt() {
        return createAt;
    }

    public void setCreateAt(Long createAt) {
        this.createAt = createAt;
    }

    public Long getUpdateAt() {
        return updateAt;
    }

    public void setUpdateAt(Long updateAt) {
        this.updateAt = updateAt;
    }

    public Integer getSendNum() {
        return sendNum;
    }

    public void setSendNum(Integer sendNum) {
        this.sendNum = sendNum;
    }

    public Long getLastSendAt() {
        return lastSendAt;
    }

    public void setLastSendAt(Long lastSendAt) {
        this.lastSendAt = lastSendAt;
    }

    public Integer getHandleType() {
        return handleType;
    }

    public void setHandleType(Integer handleType) {
        this.handleType = handleType;
    }

    public List<MessageRelation> getMessageRelations() {
        return messageRelations;
    }

    /**
     * The list is kept as given and not copied, so later changes the caller makes to it show
     * through the getter.
     */
    public void setMessageRelations(List<MessageRelation> messageRelations) {
        this.messageRelations = messageRelations;
    }
}
