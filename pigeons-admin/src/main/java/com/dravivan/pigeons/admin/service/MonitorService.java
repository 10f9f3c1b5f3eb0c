package com.dravivan.pigeons.admin.service;

import com.dravivan.pigeons.admin.model.MqTopicVO;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 运维监控功能的实现逻辑
 */
public interface MonitorService {

    /**
     * 监控主题消息、吞吐率、tps
     */
    public void monitorTopicMessageData();

    /**
     * 从redis中获取当前特定主题的记录信息
     */
    public ArrayList<MqTopicVO> getTopicRedis(MqTopicVO mqTopic);

    /**
     * 从redis中获取当前特定主题的状态信息
     */
    public HashMap<String, Object> getTopicStateRedis(MqTopicVO mqTopic);

    /**
     * 以list的方式，存储主题信息
     */
    public boolean saveTopicToRedis(MqTopicVO mqTopic);

    /**
     * 存储主题的状态信息
     */
    public boolean saveTopicStateToRedis(MqTopicVO mqTopic);
}
