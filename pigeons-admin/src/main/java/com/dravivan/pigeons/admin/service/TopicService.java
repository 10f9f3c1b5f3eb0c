package com.dravivan.pigeons.admin.service;

import com.dravivan.pigeons.admin.model.MqQueue;
import com.dravivan.pigeons.admin.model.MqTopic;
import com.dravivan.pigeons.domain.message.RocketMqInfo;

import java.util.List;

import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.remoting.exception.RemotingException;
import org.apache.rocketmq.tools.admin.DefaultMQAdminExt;

/**
 * rocket mq主题相关的操作
 */
public interface TopicService {

    /**
     * 获取给定集群信息内的所有主题列表
     */
    public List<MqTopic> getTopicList(DefaultMQAdminExt defaultMQAdminExt, RocketMqInfo rocketMqInfo);

    /**
     * 获取特定主题的当前状态
     */
    public Boolean getTopicState(DefaultMQAdminExt defaultMQAdminExt, RocketMqInfo rocketMqInfo, String topicName);

    /**
     * 获取特定主题的队列列表
     */
    public List<MqQueue> getTopicQueueList(DefaultMQAdminExt defaultMQAdminExt, RocketMqInfo rocketMqInfo, String topic);

    /**
     * 获取特定topic的详细信息, isWithOffsetInfo为true时同时获取消息队列的偏移量信息
     */
    public MqTopic getTopicDetail(DefaultMQAdminExt defaultMQAdminExt, String topic, boolean isWithOffsetInfo) throws RemotingException, MQClientException, InterruptedException, MQBrokerException;

}
