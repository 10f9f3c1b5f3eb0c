package com.dravivan.pigeons.admin.service;

import com.dravivan.pigeons.admin.model.MqBroker;
import com.dravivan.pigeons.admin.model.MqCluster;
import com.dravivan.pigeons.domain.message.RocketMqInfo;
import com.dravivan.pigeons.domain.message.RocketMqRelation;

import java.util.List;

import org.apache.rocketmq.tools.admin.DefaultMQAdminExt;

/**
 * Rocket mq集群相关的操作函数
 */
public interface ClusterService {
    /**
     * 获取所有集群的信息
     */
    public List<MqCluster> getClusterList(DefaultMQAdminExt admin, List<RocketMqInfo> list);

    /**
     * 获取某个集群的详细信息
     * @param admin     rocket mq的客户端handler
     * @param rocketMqInfo      集群的databean, 封装的是节点的信息
     */
    public MqCluster getCluster(DefaultMQAdminExt admin, RocketMqInfo rocketMqInfo);

    /**
     * 根据rocketMqInfo获取特定node状态
     */
    public MqCluster getClusterState(RocketMqInfo rocketMqInfo);

    /**
     * 获取某个集群的所有broker列表
     * @param admin     rocket mq的客户端handler
     * @param rocketMqInfo      集群的databean，封装的是节点的信息
     */
    public List<MqBroker> getBrokerList(DefaultMQAdminExt admin, RocketMqInfo rocketMqInfo);

    /**
     * 根据rocketmq的客户端和broker信息检查broker的状态
     * @param mqBroker  broker的基本信息
     */
    public MqBroker getBrokerState(DefaultMQAdminExt admin, RocketMqInfo info, MqBroker mqBroker);

    /**
     * 根据rocketMqInfo获取特定node的所有代理地址及其状态
     */
    public List<MqBroker> getBrokerListState(DefaultMQAdminExt admin, RocketMqInfo rocketMqInfo);

    /**
     * 检查集群节点的consumerGroup和topic的关系
     */
    public List<RocketMqRelation> examineRelationState(DefaultMQAdminExt defaultMQAdminExt, RocketMqInfo rocketMqInfo, List<RocketMqRelation> list);
}
