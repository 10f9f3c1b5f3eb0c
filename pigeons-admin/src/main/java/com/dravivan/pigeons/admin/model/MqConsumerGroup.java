/*
 * A serializable summary of one consumer group: connection count, client version, consume type and
 * model, per-queue progress, total backlog and TPS. All values are set from outside. Nothing in
 * the class derives diffTotal from the progress list or checks that type and model agree with
 * count.
 */
package com.dravivan.pigeons.admin.model;

import java.io.Serializable;
import java.util.List;

/**
 * 消费者group信息类, 封装消费群的连接情况及消费进度
 */
public class MqConsumerGroup implements Serializable {
    /**
     * 消费group名称
     */
    private String name;
    /**
     * 所属集群名称
     */
    private String clusterName;
    /**
     * 所属broker名称
     */
    private String brokerName;
    /**
     * 客户端最低版本
     */
    private String version;
    /**
     * 在线的消费者连接数
     */
    private int count;
    /**
     * 消费方式: PULL 或 PUSH, 没有连接时为空
     */
    private String type;
    /**
     * 消息模式(集群/广播), 仅PUSH方式有值
     */
    private String model;
    /**
     * 各队列的消费进度
     */
    private List<MqConsumerProgress> mqConsumerProgressList;
    /**
     * 所有队列的消息堆积总量
     */
    private int diffTotal;
    /**
     * 消费tps
     */
    private double tps;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getBrokerName() {
        return brokerName;
    }

    public void setBrokerName(String brokerName) {
        this.brokerName = brokerName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * An int defaulting to 0; per the field comments, type stays null when there are no
     * connections.
     */
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Documented as filled only for PUSH consumers, so it can be null even when type is set.
     */
    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * The setter stores the caller's list reference and this getter returns that same list, so
     * changes made through either are shared.
     */
    public List<MqConsumerProgress> getMqConsumerProgressList() {
        return mqConsumerProgressList;
    }

    public void setMqConsumerProgressList(List<MqConsumerProgress> mqConsumerProgressList) {
        this.mqConsumerProgressList = mqConsumerProgressList;
    }

    /**
     * An int, narrower than the long diff of each MqConsumerProgress entry, so whoever sums those
     * entries has to narrow the total.
     */
    public int getDiffTotal() {
        return diffTotal;
    }

    public void setDiffTotal(int diffTotal) {
        this.diffTotal = diffTotal;
    }

    /**
     * A double that defaults to 0.0 when it is not set.
     */
    public double getTps() {
        return tps;
    }

    public void setTps(double tps) {
        this.tps = tps;
    }
}
