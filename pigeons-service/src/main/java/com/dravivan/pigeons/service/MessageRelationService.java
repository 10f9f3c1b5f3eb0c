/*
 * Declares reads and writes of message delivery relations, keyed either by message id or by queue
 * message id, with one lookup that tries Redis before the database.
 */
package com.dravivan.pigeons.service;

import com.dravivan.pigeons.domain.message.MessageRelation;

import java.util.List;

/**
 * 消息的投递关系
 *
 */
public interface MessageRelationService {

	/**
	 * 根据最后一次发送获取msgId 对应的 messageRelation
	 * @param msgId
	 * @return
	 */
	MessageRelation getLastRelationByMsgId(String msgId);



	List<MessageRelation> getRelationListByMsgId(String msgId);

	int saveRelationToDB(MessageRelation messageRelation);

	int updateErrorReason(String mqMsgId, String reasonMsg);

	MessageRelation getRelationFromRedis(String mqMsgId);

	/**
	 * 根据mq消息id
	 * @param mqMsgId
	 * @return
	 */
	MessageRelation getRelationByMqMsgId(String mqMsgId);
}
