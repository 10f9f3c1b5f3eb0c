package com.dravivan.pigeons.admin.service;

import com.dravivan.pigeons.admin.model.MqConsumerGroup;
import com.dravivan.pigeons.domain.message.RocketMqInfo;

import org.apache.rocketmq.common.protocol.body.ConsumerConnection;
import org.apache.rocketmq.common.protocol.body.ProducerConnection;
import org.apache.rocketmq.tools.admin.DefaultMQAdminExt;

/**
 * 有关于group的操作: 暴露给前台的监控功能
 */
public interface GroupService {
    /**
     * 给定某个consumer group获取消费进度
     */
    public MqConsumerGroup getConsumerProgress(DefaultMQAdminExt defaultMQAdminExt, RocketMqInfo rocketMqInfo, String consumerGroup);

    /**
     * 给定rocketmq的客户端，节点数据库存储信息，给定的producerGroup获取和他相关的生产者连接信息
     */
    public ProducerConnection examineProducerConnectionInfo(DefaultMQAdminExt defaultMQAdminExt, RocketMqInfo rocketMqInfo, String producerGroup, String topicName);

    /**
     * 给定rocketmq的客户端，节点数据库存储信息，给定的consumerGroup获取和他相关的消费者连接信息
     */
    public ConsumerConnection examineConsumerConnectionInfo(DefaultMQAdminExt defaultMQAdminExt, RocketMqInfo rocketMqInfo, String consumerGroup);
}
