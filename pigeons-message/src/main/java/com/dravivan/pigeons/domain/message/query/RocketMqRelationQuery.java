/*
 * Carries optional filter values, a consumer group and a RocketMQ name, on top of the paging
 * settings it inherits from PageQuery. It has no logic beyond accessors and a toString for
 * logging.
 */
package com.dravivan.pigeons.domain.message.query;

import com.dravivan.framework.page.PageQuery;

/**
 * mq关系查询条件
 */
public class RocketMqRelationQuery extends PageQuery {

    private String consumerGroup;

    private String rocketMqName;

    public String getConsumerGroup() {
        return consumerGroup;
    }

    public void setConsumerGroup(String consumerGroup) {
        this.consumerGroup = consumerGroup;
    }

    public String getRocketMqName() {
        return rocketMqName;
    }

    public void setRocketMqName(String rocketMqName) {
        this.rocketMqName = rocketMqName;
    }

    @Override
    public String toString() {
        // Unset filters print as the text null inside quotes, for example
        // RocketMqRelationQuery{consumerGroup='null', rocketMqName='mq1'}; no paging values are
        // printed.
        final StringBuffer sb = new StringBuffer("RocketMqRelationQuery{");
        sb.append("consumerGroup='").append(consumerGroup).append('\'');
        sb.append(", rocketMqName='").append(rocketMqName).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
