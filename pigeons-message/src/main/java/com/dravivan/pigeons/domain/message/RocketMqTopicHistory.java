/*
 * Holds one snapshot of traffic for a topic in a cluster: running in and out message totals, in
 * and out message counts, in and out rates and the time the record was taken. Fields are set one
 * by one through setters, and toString lists them all through Guava's MoreObjects for logging.
 */
package com.dravivan.pigeons.domain.message;

import com.google.common.base.MoreObjects;

import java.io.Serializable;

public class RocketMqTopicHistory implements Serializable {
    /**
     * The ids and counters are primitive ints, so unset ones read as 0 and large totals are
     * limited to the int range.
     */
    private int id;

    private int clusterId;

    private int topicId;

    private int inMessageTotal;

    private int outMessageTotal;

    private int inMessage;

    private int outMessage;

    /**
     * Rates are doubles, so they may carry fractions, such as 12.5 messages per second.
     */
    private double inTps;

    private double outTps;
    /**
     * 记录时间
     */
    private Long recordTimestamp;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getClusterId() {
        return clusterId;
    }

    public void setClusterId(int clusterId) {
        this.clusterId = clusterId;
    }

    public int getTopicId() {
        return topicId;
    }

    public void setTopicId(int topicId) {
        this.topicId = topicId;
    }

    public int getInMessageTotal() {
        return inMessageTotal;
    }

    public void setInMessageTotal(int inMessageTotal) {
        this.inMessageTotal = inMessageTotal;
    }

    public int getOutMessageTotal() {
        return outMessageTotal;
    }

    public void setOutMessageTotal(int outMessageTotal) {
        this.outMessageTotal = outMessageTotal;
    }

    public int getInMessage() {
        return inMessage;
    }

    public void setInMessage(int inMessage) {
        this.inMessage = inMessage;
    }

    public int getOutMessage() {
        return outMessage;
    }

    public void setOutMessage(int outMessage) {
        this.outMessage = outMessage;
    }

    public double getInTps() {
        return inTps;
    }

    public void setInTps(double inTps) {
        this.inTps = inTps;
    }

    public double getOutTps() {
        return outTps;
    }

    /**
     * recordTimestamp is the only boxed field, so it may be null while every other field has a
     * default; its unit is not fixed here.
     */
    public Long getRecordTimestamp() {
        return recordTimestamp;
    }

    public void setRecordTimestamp(Long recordTimestamp) {
        this.recordTimestamp = recordTimestamp;
    }

    /**
     * This setter sits apart from its getter but works the same as the others, so the order of the
     * methods has no effect.
     */
    public void setOutTps(double outTps) {
        this.outTps = outTps;
    }

    /**
     * Every field is printed, including the nullable timestamp, which prints as null when unset.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("clusterId", clusterId)
                .add("topicId", topicId)
                .add("inMessageTotal", inMessageTotal)
                .add("outMessageTotal", outMessageTotal)
                .add("inMessage", inMessage)
                .add("outMessage", outMessage)
                .add("inTps", inTps)
                .add("outTps", outTps)
                .add("recordTimestamp", recordTimestamp)
                .toString();
    }
}
