/*
 * A serializable holder for one broker node's cluster, name, address, role, version, today's
 * in/out TPS and health. It has only plain getters and setters and does no validation, so role and
 * state accept any int.
 */
package com.dravivan.pigeons.admin.model;

import java.io.Serializable;

/**
 * 代理(broker)信息类, 封装某个broker节点的地址、角色及运行状态
 */
public class MqBroker implements Serializable {
    /**
     * 所属集群id
     */
    private int clusterId;
    /**
     * 所属集群名称
     */
    private String clusterName;
    /**
     * broker名称
     */
    private String name;
    /**
     * broker地址(ip:port)
     */
    private String brokerAddress;
    /**
     * broker角色: 0 master, 1 slave
     */
    private int brokerRole;
    /**
     * broker版本
     */
    private String version;
    /**
     * 收消息的tps
     */
    private double todayInTps;
    /**
     * 发消息的tps
     */
    private double todayOutTps;
    /**
     * 健康状态: 0 正常, 1 异常
     */
    private int state;

    /**
     * Defaults to 0 when it is never set.
     */
    public int getClusterId() {
        return clusterId;
    }

    public void setClusterId(int clusterId) {
        this.clusterId = clusterId;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBrokerAddress() {
        return brokerAddress;
    }

    public void setBrokerAddress(String brokerAddress) {
        this.brokerAddress = brokerAddress;
    }

    /**
     * The field comment documents only 0 (master) and 1 (slave); other values are stored without
     * any check.
     */
    public int getBrokerRole() {
        return brokerRole;
    }

    public void setBrokerRole(int brokerRole) {
        this.brokerRole = brokerRole;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * A double that defaults to 0.0, so a broker with no sample set reads as zero throughput.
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

    /**
     * The int default 0 is the documented "normal" code, so a broker whose state was never set
     * reads as healthy.
     */
    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
