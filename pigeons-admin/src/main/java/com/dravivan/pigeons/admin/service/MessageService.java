package com.dravivan.pigeons.admin.service;

import com.dravivan.pigeons.admin.model.MqMessage;
import com.dravivan.pigeons.domain.message.RocketMqInfo;

import java.util.ArrayList;

import org.apache.rocketmq.tools.admin.DefaultMQAdminExt;

/**
 * 消息相关的操作
 */
public interface MessageService {
    /**
     * 根据msgId检索特定的消息
     */
    public MqMessage queryMsgById(DefaultMQAdminExt defaultMQAdminExt, RocketMqInfo rocketMqInfo, String msgId);

    /**
     * 根据offset查询消息:在页面翻页查看消息
     */
    public ArrayList<MqMessage> queryMsgByOffset(DefaultMQAdminExt defaultMQAdminExt, RocketMqInfo rocketMqInfo, String topicName, int msgOffset);

    /**
     * 根据message key查询消息列表
     */
    public ArrayList<MqMessage> queryMsgByKey(DefaultMQAdminExt defaultMQAdminExt, RocketMqInfo rocketMqInfo, String topicName, String key);

    /**
     * 根据消息时间戳区间检索消息
     */
    public ArrayList<MqMessage> queryMsgByTimeStamp(DefaultMQAdminExt admin, RocketMqInfo rocketMqInfo, String topic, long begin, long end);
}
