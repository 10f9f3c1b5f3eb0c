/*
 * A serializable summary of one topic for display: its cluster and broker, group and queue lists,
 * group and queue counts, total and today's message counts, retry count, state and TPS. Some
 * fields can be set here and others only read, and the counts are held apart from the lists they
 * describe.
 */
package com.dravivan.pigeons.admin.model;

import java.io.Serializable;
import java.util.List;

/**
 * 主题信息类, 封装特定主题要暴露的信息
 */
public class MqTopic implements Serializable {
    /**
     * id
     */
    private int id;
    /**
     * 所属集群id
     */
    private int clusterId;
    /**
     * 所属集群名称
     */
    private String clusterName;
    /**
     * 所属broker id
     */
    private int brokerId;
    /**
     * 主题名称
     */
    private String name;
    /**
     * 主题所在的broker名称列表
     */
    private List<String> brokerNameList;
    /**
     * 消费该主题的消费group列表
     */
    private List<MqConsumerGroup> consumerGroupList;
    /**
     * 生产该主题的生产group列表
     */
    private List<MqProducerGroup> producerGroupList;
    /**
     * 主题的队列列表
     */
    private List<MqQueue> queueList;
    /**
     * 消费group数量
     */
    private int comsumerNumber;
    /**
     * 生产group数量
     */
    private int producerNumber;
    /**
     * 队列数量
     */
    private int queueNumber;
    /**
     * 总共收取的消息量
     */
    private long sumInMsgNum;
    /**
     * 总共派发的消息量
     */
    private long sumOutMsgNum;
    /**
     * 今日收取的消息量
     */
    private long sumInMsgNumToday;
    /**
     * 今日派发的消息量
     */
    private long sumOutMsgNumToday;
    /**
     * 重试消息量
     */
    private long sumRetryMsgNum;
    /**
     * 主题状态
     */
    private int stats;
    /**
     * 收消息的tps
     */
    private double inTps;
    /**
     * 发消息的tps
     */
    private double outTps;

    /**
     * id, clusterId and brokerId have getters but no setters, so nothing in this class assigns
     * them; they stay 0 unless set through field access such as reflection.
     */
    public int getId() {
        return id;
    }

    public int getClusterId() {
        return clusterId;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public int getBrokerId() {
        return brokerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getBrokerNameList() {
        return brokerNameList;
    }

    public void setBrokerNameList(List<String> brokerNameList) {
        this.brokerNameList = brokerNameList;
    }

    /**
     * The setter stores the caller's list reference, which this getter returns unchanged.
     */
    public List<MqConsumerGroup> getConsumerGroupList() {
        return consumerGroupList;
    }

    public void setConsumerGroupList(List<MqConsumerGroup> consumerGroupList) {
        this.consumerGroupList = consumerGroupList;
    }

    /**
     * Unlike consumerGroupList and brokerNameList, producerGroupList and queueList have no setter,
     * so they read null unless assigned through field access.
     */
    public List<MqProducerGroup> getProducerGroupList() {
        return producerGroupList;
    }

    public List<MqQueue> getQueueList() {
        return queueList;
    }

    /**
     * comsumerNumber, producerNumber and queueNumber are set separately from the lists, so
     * comsumerNumber can differ from consumerGroupList.size().
     */
    public int getComsumerNumber() {
        return comsumerNumber;
    }

    public void setComsumerNumber(int comsumerNumber) {
        this.comsumerNumber = comsumerNumber;
    }

    public int getProducerNumber() {
        return producerNumber;
    }

    public void setProducerNumber(int producerNumber) {
        this.producerNumber = producerNumber;
    }

    public int getQueueNumber() {
        return queueNumber;
    }

    public void setQueueNumber(int queueNumber) {
        this.queueNumber = queueNumber;
    }

    /**
     * sumInMsgNum, sumOutMsgNum and sumRetryMsgNum are read-only here, while today's counts have
     * setters.
     */
    public long getSumInMsgNum() {
        return sumInMsgNum;
    }

    public long getSumOutMsgNum() {
        return sumOutMsgNum;
    }

    public long getSumInMsgNumToday() {
        return sumInMsgNumToday;
    }

    public void setSumInMsgNumToday(long sumInMsgNumToday) {
        this.sumInMsgNumToday = sumInMsgNumToday;
    }

    public long getSumOutMsgNumToday() {
        return sumOutMsgNumToday;
    }

    public void setSumOutMsgNumToday(long sumOutMsgNumToday) {
        this.sumOutMsgNumToday = sumOutMsgNumToday;
    }

    public long getSumRetryMsgNum() {
        return sumRetryMsgNum;
    }

    /**
     * An int with no setter and no documented codes, so it reads 0 unless set through field
     * access.
     */
    public int getStats() {
        return stats;
    }

    /**
     * inTps and outTps are plain doubles that are stored as set, with no rounding in this class.
     */
    public double getInTps() {
        return inTps;
    }

    public void setInTps(double inTps) {
        this.inTps = inTps;
    }

    public double getOutTps() {
        return outTps;
    }

    public void setOutTps(double outTps) {
        this.outTps = outTps;
    }
}
