/*
 * A serializable summary of one producer group: its name, cluster, broker, online connection count
 * and state code. Plain getters and setters with no validation.
 */
package com.dravivan.pigeons.admin.model;

import java.io.Serializable;

/**
 * 生产者group信息类, 封装生产群的连接情况
 */
public class MqProducerGroup implements Serializable {
    /**
     * 生产group名称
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
     * 在线的生产者连接数
     */
    private int count;
    /**
     * 状态: 0 有在线连接, 1 无连接
     */
    private int state;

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

    /**
     * An int defaulting to 0.
     */
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Per the field comment, 0 means there are live connections and 1 means none, but nothing
     * keeps this in step with count. A group with count 0 still reads state 0 unless state is set
     * to 1.
     */
    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
