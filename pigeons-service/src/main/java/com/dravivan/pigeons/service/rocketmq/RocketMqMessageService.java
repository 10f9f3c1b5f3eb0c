/*
 * Fetches a stored message from a named RocketMQ cluster through the admin client that
 * RocketMqFactory holds for that name, either by topic and message id or by message id alone. Any
 * failure is logged and turned into a null return, including the factory throwing before its init
 * has run, so callers only have to check for null.
 */
package com.dravivan.pigeons.service.rocketmq;

import javax.annotation.Resource;

import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.tools.admin.DefaultMQAdminExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class RocketMqMessageService {

    private static Logger logger = LoggerFactory.getLogger(RocketMqMessageService.class);

    @Resource
    private RocketMqFactory rocketMqFactory;

    /**
	 * 通过topic和msgId获取消息的内容
	 */
	public Message getRocketMessage(String rocketMqName, String topic, String mqMsgId) {
		try {
			DefaultMQAdminExt defaultMQAdminExt = rocketMqFactory.getMqAdmin(rocketMqName);
			logger.info("查询RocketMessage, topic=" + topic + ";msgId=" + mqMsgId);
			// A null admin means the name is unknown or its admin client failed to start.
			if (defaultMQAdminExt != null) {
				return defaultMQAdminExt.viewMessage(topic, mqMsgId);
			} else {
				logger.error("没有取得DefaultMQAdminExt，rocketMqName=" + rocketMqName);
			}
		} catch (Throwable e) {
			logger.error("查询消息失败，topic=" + topic + "; messageId=" + mqMsgId, e);
		}
		return null;
	}

    /**
	 * 根据msgId获取消息的内容
	 * 
	 */
	public Message getRocketMessage(String rocketMqName, String mqMsgId) {
		try {
			DefaultMQAdminExt defaultMQAdminExt = rocketMqFactory.getMqAdmin(rocketMqName);
			logger.info("查询RocketMessage, msgId={}", mqMsgId);
			if (defaultMQAdminExt != null) {
				return defaultMQAdminExt.viewMessage(mqMsgId);
			} else {
				logger.error("没有取得DefaultMQAdminExt，rocketMqName=" + rocketMqName);
			}
		} catch (Throwable e) {
			logger.error("查询消息失败， messageId=" + mqMsgId, e);
		}
		return null;
	}
}
