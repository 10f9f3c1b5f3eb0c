package com.dravivan.pigeons.domain.message;

import java.io.Serializable;
import java.util.Date;

/**
 * 消息明细关系
 */
public class MessageRelation implements Serializable {

    /**
     * Id of the stored message; every send of the same message shares it.
     */
    private String msgId;

    /**
     * Id the broker gave to this one send.
     */
    private String mqMsgId;

    /**
     * Position of this send in the message's chain: 1 for the first, each resend adds 1.
     */
    private int orderSeq;

    /**
     * One of the HandleType values.
     */
    private int handleType;

    private String errorReason;

    /**
     * A Date, unlike the epoch-millisecond Long times on NotifyMessage.
     */
    private Date createAt;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getMqMsgId() {
        return mqMsgId;
    }

    public void setMqMsgId(String mqMsgId) {
        this.mqMsgId = mqMsgId;
    }

    /**
     * An int, so an unset sequence reads 0, a value no send has since the first is 1.
     */
    public int getOrderSeq() {
        return orderSeq;
    }

    public void setOrderSeq(int orderSeq) {
        this.orderSeq = orderSeq;
    }

    public int getHandleType() {
        return handleType;
    }

    public void setHandleType(int handleType) {
        this.handleType = handleType;
    }

    public String getErrorReason() {
        return errorReason;
    }

    public void setErrorReason(String errorReason) {
        this.errorReason = errorReason;
    }

    public Date getCreateAt() {
        return createAt;
    }

    public void setCreateAt(Date createAt) {
        this.createAt = createAt;
    }
}
