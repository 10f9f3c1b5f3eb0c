package com.dravivan.pigeons.domain.message;

import java.io.Serializable;

/**
 * mq客户端，一个连接到某个RocketMq集群的生产者或消费者组
 * <p>
 * Also used as the match filter for counting existing clients, so fields left null are not
 * matched on.
 */
public class RocketMqClient implements Serializable {

    private String clientGroup;

    /**
     * A ClientType name: PRODUCER or CONSUMER.
     */
    private String clientType;

    private String rocketName;

    /**
     * Id of the RocketMqInfo record, kept as text.
     */
    private String rocketId;

    /**
     * LogicType code: 1 deleted, 0 not deleted.
     */
    private Integer isDel;

    public String getClientGroup() {
        return clientGroup;
    }

    public void setClientGroup(String clientGroup) {
        this.clientGroup = clientGroup;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public String getRocketName() {
        return rocketName;
    }

    public void setRocketName(String rocketName) {
        this.rocketName = rocketName;
    }

    public String getRocketId() {
        return rocketId;
    }

    /**
     * Text, while RocketMqInfo.id is an Integer, so linking the two needs a conversion, e.g. 7 to
     * "7".
     */
    public void setRocketId(String rocketId) {
        this.rocketId = rocketId;
    }

    /**
     * An Integer rather than an int, so a filter record can leave it null and match both deleted
     * and kept clients.
     */
    public Integer getIsDel() {
        return isDel;
    }

    public void setIsDel(Integer isDel) {
        this.isDel = isDel;
    }
}
