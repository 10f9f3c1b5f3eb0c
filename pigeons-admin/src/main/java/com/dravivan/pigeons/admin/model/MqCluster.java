/*
 * Holds the information one cluster exposes as a serializable bean: its identity and name-server
 * address, its broker, topic, consumer-group and producer-group lists with the consumer-topic
 * relations, cumulative and today's message counts, today's in and out TPS, and a health state.
 * Most accessors read or write their field directly. The three count getters instead take the size
 * of the matching list. toString renders every stored field through Guava's MoreObjects helper.
 */
package com.dravivan.pigeons.admin.model;

import com.dravivan.pigeons.domain.message.RocketMqRelation;
import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.List;

import org.springframework.util.CollectionUtils;

/***
 * 集群信息类, 封装特定的节点集群要暴露的信息
 */
public class MqCluster implements Serializable {
    /**
     * id
     */
    private int id;
    /**
     * 集群名称
     */
    private String name;
    /**
     * brokerName: 后端部署broker时的名称
     */
    private String brokerName;
    /**
     * nameserver地址
     */
    private String nameServerAddress;
    /**
     * 集群描述
     */
    private String description;
    /**
     * broker集群的HA模式
     */
    private String structure;
    /**
     * 集群相关的代理列表
     */
    private List<MqBroker> brokerList;
    /**
     * 集群相关的主题列表
     */
    private List<MqTopic> topicList;
    /**
     * 集群的消费者列表
     */
    private List<MqConsumerGroup> consumerGroupList;
    /**
     * 集群的生产者列表
     */
    private List<MqProducerGroup> producerGroupList;
    /**
     * 集群的consumerGroup和topic的关系列表
     */
    private List<RocketMqRelation> relations;
    /**
     * 与集群相关的topic数量
     */
    private int topicNumber;
    /**
     * 与集群相关的消费者group数量
     */
    private int consumerNumber;
    /**
     * 与集群相关的生产者group数量
     */
    private int producerNumber;
    /**
     * 集群总共收取的消息量
     */
    private Long sumInMsgNum;
    /**
     * 集群总共的派发消息量
     */
    private Long sumOutMsgNum;
    /**
     * 集群总共的重试消息量
     */
    private Long sumRetryMsgNum;

    /**
     * 集群今日收取的消息量
     */
    private Long sumInMsgNumToday;
    /**
     * 集群今日派发的消息量
     */
    private Long sumOutMsgNumToday;
    /**
     * 集群今日的重试消息量
     */
    private Long sumRetryMsgNumToday;
    /**
     * 今日的tps：集群今日收消息的tps
     */
    private double todayInTps;
    /**
     * 今日的tps：集群今日发消息的tps
     */
    private double todayOutTps;

    /**
     * 节点健康状态
     */
    private int state;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameServerAddress() {
        return nameServerAddress;
    }

    public void setNameServerAddress(String nameServerAddress) {
        this.nameServerAddress = nameServerAddress;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStructure() {
        return structure;
    }

    public void setStructure(String structure) {
        this.structure = structure;
    }

    /**
     * Returns the stored list itself, not a copy. Elements a caller adds or removes therefore
     * change what getTopicNumber reports.
     */
    public List<MqTopic> getTopicList() {
        return topicList;
    }

    public void setTopicList(List<MqTopic> topicList) {
        this.topicList = topicList;
    }

    public List<MqConsumerGroup> getConsumerGroupList() {
        return consumerGroupList;
    }

    public void setConsumerGroupList(List<MqConsumerGroup> consumerGroupList) {
        this.consumerGroupList = consumerGroupList;
    }

    public List<MqProducerGroup> getProducerGroupList() {
        return producerGroupList;
    }

    public void setProducerGroupList(List<MqProducerGroup> producerGroupList) {
        this.producerGroupList = producerGroupList;
    }

    /**
     * The message counters are boxed Long. One that was never set comes back as null, not 0, so a
     * caller that unboxes it must check for null first.
     */
    public Long getSumRetryMsgNumToday() {
        return sumRetryMsgNumToday;
    }

    public void setSumRetryMsgNumToday(Long sumRetryMsgNumToday) {
        this.sumRetryMsgNumToday = sumRetryMsgNumToday;
    }

    public List<MqBroker> getBrokerList() {
        return brokerList;
    }

    public void setBrokerList(List<MqBroker> brokerList) {
        this.brokerList = brokerList;
    }

    /**
     * Derived from topicList rather than read from the topicNumber field. CollectionUtils.isEmpty
     * treats null and empty alike, so both give 0 instead of throwing. For example, a list of
     * three topics gives 3.
     */
    public int getTopicNumber() {
        if (!CollectionUtils.isEmpty(this.topicList)) {
            return this.topicList.size();
        }
        return 0;
    }

    /**
     * Follows the same rule as getTopicNumber, applied to consumerGroupList: a null or empty list
     * gives 0, otherwise the list size.
     */
    public int getConsumerNumber() {
        if (!CollectionUtils.isEmpty(this.consumerGroupList)) {
            return this.consumerGroupList.size();
        }
        return 0;
    }

    /**
     * Primitive int, so a cluster whose state was never set reads as 0.
     */
    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Counts producerGroupList the same way: 0 for a null or empty list, otherwise its size.
     */
    public int getProducerNumber() {
        if (!CollectionUtils.isEmpty(this.producerGroupList)) {
            return this.producerGroupList.size();
        }
        return 0;
    }

    /**
     * The stored value is read only by toString. getTopicNumber ignores it and always reports the
     * size of topicList.
     */
    public void setTopicNumber(int topicNumber) {
        this.topicNumber = topicNumber;
    }

    /**
     * Like setTopicNumber, this value reaches only toString. getConsumerNumber counts
     * consumerGroupList instead.
     */
    public void setConsumerNumber(int consumerNumber) {
        this.consumerNumber = consumerNumber;
    }

    /**
     * Stored for toString alone. getProducerNumber derives its result from producerGroupList.
     */
    public void setProducerNumber(int producerNumber) {
        this.producerNumber = producerNumber;
    }

    public Long getSumInMsgNumToday() {
        return sumInMsgNumToday;
    }

    public void setSumInMsgNumToday(Long sumInMsgNumToday) {
        this.sumInMsgNumToday = sumInMsgNumToday;
    }

    public Long getSumOutMsgNumToday() {
        return sumOutMsgNumToday;
    }

    public void setSumOutMsgNumToday(Long sumOutMsgNumToday) {
        this.sumOutMsgNumToday = sumOutMsgNumToday;
    }

    /**
     * Primitive double, so an unset TPS reads as 0.0, unlike the Long counters, which read as
     * null.
     */
    public double getTodayInTps() {
        return todayInTps;
    }

    public void setTodayInTps(double todayInTps) {
        this.todayInTps = todayInTps;
    }

    public double getTodayOutTps() {
        return todayOutTps;
    }

    public void setTodayOutTps(double todayOutTps) {
        this.todayOutTps = todayOutTps;
    }

    public Long getSumInMsgNum() {
        return sumInMsgNum;
    }

    public void setSumInMsgNum(Long sumInMsgNum) {
        this.sumInMsgNum = sumInMsgNum;
    }

    public Long getSumOutMsgNum() {
        return sumOutMsgNum;
    }

    public void setSumOutMsgNum(Long sumOutMsgNum) {
        this.sumOutMsgNum = sumOutMsgNum;
    }

    public Long getSumRetryMsgNum() {
        return sumRetryMsgNum;
    }

    public void setSumRetryMsgNum(Long sumRetryMsgNum) {
        this.sumRetryMsgNum = sumRetryMsgNum;
    }

    public String getBrokerName() {
        return brokerName;
    }

    public void setBrokerName(String brokerName) {
        this.brokerName = brokerName;
    }

    public List<RocketMqRelation> getRelations() {
        return relations;
    }

    public void setRelations(List<RocketMqRelation> relations) {
        this.relations = relations;
    }

    @Override
    public String toString() {
        // Prints the stored count fields rather than the derived getters. After setTopicList with
        // two topics and no setTopicNumber call, the output shows topicNumber=0 while
        // getTopicNumber returns 2. The full lists are included too, so output length grows with
        // each element's own toString.
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("name", name)
                .add("brokerName", brokerName)
                .add("nameServerAddress", nameServerAddress)
                .add("description", description)
                .add("structure", structure)
                .add("brokerList", brokerList)
                .add("topicList", topicList)
                .add("consumerGroupList", consumerGroupList)
                .add("producerGroupList", producerGroupList)
                .add("relations", relations)
                .add("topicNumber", topicNumber)
                .add("consumerNumber", consumerNumber)
                .add("producerNumber", producerNumber)
                .add("sumInMsgNum", sumInMsgNum)
                .add("sumOutMsgNum", sumOutMsgNum)
                .add("sumRetryMsgNum", sumRetryMsgNum)
                .add("sumInMsgNumToday", sumInMsgNumToday)
                .add("sumOutMsgNumToday", sumOutMsgNumToday)
                .add("sumRetryMsgNumToday", sumRetryMsgNumToday)
                .add("todayInTps", todayInTps)
                .add("todayOutTps", todayOutTps)
                .add("state", state)
                .toString();
    }
}
