/*
 * A serializable record of one queue under a topic: its broker, queue id, min and max offsets and
 * last update time. Plain getters and setters with no checks.
 */
package com.dravivan.pigeons.admin.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 队列信息类, 封装主题下某个队列的偏移量情况
 */
public class MqQueue implements Serializable {
    /**
     * 所属broker名称
     */
    private String brokerName;
    /**
     * 队列id
     */
    private int queueId;
    /**
     * 最小偏移量
     */
    private long minOffset;
    /**
     * 最大偏移量
     */
    private long maxOffset;
    /**
     * 最后更新时间
     */
    private Date lastUpdateTime;

    public String getBrokerName() {
        return brokerName;
    }

    public void setBrokerName(String brokerName) {
        this.brokerName = brokerName;
    }

    public int getQueueId() {
        return queueId;
    }

    public void setQueueId(int queueId) {
        this.queueId = queueId;
    }

    /**
     * There is no check that minOffset stays at or below maxOffset; both are stored as given.
     */
    public long getMinOffset() {
        return minOffset;
    }

    public void setMinOffset(long minOffset) {
        this.minOffset = minOffset;
    }

    /**
     * With minOffset 0 and maxOffset 50, the queue's range spans 50 offsets; no count is derived
     * here.
     */
    public long getMaxOffset() {
        return maxOffset;
    }

    public void setMaxOffset(long maxOffset) {
        this.maxOffset = maxOffset;
    }

    /**
     * The setter stores the caller's Date reference and this getter returns it, so a change to
     * that Date is seen through this object.
     */
    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
}
