/*
 * Adds a recordTime to the topic model, for charting topic snapshots stored over time, and renders
 * the inherited topic values together with that time.
 */
package com.dravivan.pigeons.admin.model;

/**
 * 主题的视图类：包含demo展示功能的一些参数
 */
public class MqTopicVO extends MqTopic {
    /**
     * 记录信息落库时的时间：主要用来做demo中的图，方便查看
     */
    private Long recordTime;

    /**
     * Boxed Long, so it is null until setRecordTime is called, and the null is printed as is by
     * toString.
     */
    public Long getRecordTime() {
        return recordTime;
    }

    public void setRecordTime(Long recordTime) {
        this.recordTime = recordTime;
    }

    @Override
    public String toString() {
        // Begins with the parent's label, MqTopic, and appends recordTime last. Every other value
        // is read through an inherited getter, so any counts those getters compute are printed as
        // computed, not as raw fields.
        return "MqTopic{" +
                "id=" + this.getId() +
                ", clusterId=" + this.getClusterId() +
                ", clusterName='" + this.getClusterName() + '\'' +
                ", brokerId=" + this.getBrokerId() +
                ", name='" + super.getName() + '\'' +
                ", brokerNameList='" + super.getBrokerNameList() + '\'' +
                ", consumerGroupList=" + super.getConsumerGroupList() +
                ", producerGroupList=" + super.getProducerGroupList() +
                ", queueList=" + super.getQueueList() +
                ", comsumerNumber=" + super.getComsumerNumber() +
                ", producerNumber=" + super.getProducerNumber() +
                ", queueNumber=" + super.getQueueNumber() +
                ", sumInMsgNum=" + super.getSumInMsgNum() +
                ", sumOutMsgNum=" + super.getSumOutMsgNum() +
                ", sumInMsgNumToday=" + super.getSumInMsgNumToday() +
                ", sumOutMsgNumToday=" + super.getSumOutMsgNumToday() +
                ", sumRetryMsgNum=" + super.getSumRetryMsgNum() +
                ", stats=" + super.getStats() +
                ", inTps=" + super.getInTps() +
                ", outTps=" + super.getOutTps() +
                ", recordTime=" + recordTime +
                '}';
    }
}
