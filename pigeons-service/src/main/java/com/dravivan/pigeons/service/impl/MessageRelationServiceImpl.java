/*
 * Reads and writes delivery relations through MessageRelationDao, and reads a relation cached in
 * Redis under a fixed prefix plus the queue message id. Every method except getRelationFromRedis
 * is a straight DAO call.
 */
package com.dravivan.pigeons.service.impl;

import com.dravivan.pigeons.dao.MessageRelationDao;
import com.dravivan.pigeons.domain.message.MessageRelation;
import com.dravivan.pigeons.service.MessageRelationService;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class MessageRelationServiceImpl implements MessageRelationService {
	
	@Resource
	private MessageRelationDao messageRelationDao;
	@Resource
	private RedisTemplate redisTemplate;
	private Logger logger = LoggerFactory.getLogger(MessageRelationServiceImpl.class);
	@Override
	public MessageRelation getLastRelationByMsgId(String msgId) {
		return messageRelationDao.getLastRelationByMsgId(msgId);
	}

	@Override
	public List<MessageRelation> getRelationListByMsgId(String msgId){
		return messageRelationDao.getRelationListByMsgId(msgId);
	}

	@Override
	public int saveRelationToDB(MessageRelation messageRelation) {
		return messageRelationDao.save(messageRelation);
	}

	@Override
	public int updateErrorReason(String mqMsgId, String errorReason) {

		return messageRelationDao.updateErrorReason(mqMsgId, errorReason);
	}

	@Override
	public MessageRelation getRelationFromRedis(String mqMsgId) {
		MessageRelation messageRelation=null;
		try {
			// The key is the prefix msg_relation_send joined to the id; a missing key gives null,
			// which is returned as is with no database lookup.
			messageRelation = (MessageRelation) redisTemplate.opsForValue().get("msg_relation_send"+mqMsgId);
		}catch (Exception e){
			logger.error("从redis中获取MessageRelation失败，mqMsgId="+mqMsgId,e);
			// Any exception from the read or the cast, but not a plain miss, falls back to the
			// database through getLastRelationByMsgId, given the same id.
			messageRelation = getLastRelationByMsgId(mqMsgId);
		}
		logger.info("从redis中获取MessageRelation  mqMsgId="+mqMsgId+"数据为:"+messageRelation);
		return messageRelation;
	}

	@Override
	public MessageRelation getRelationByMqMsgId(String mqMsgId) {
		return messageRelationDao.getRelationByMqMsgId(mqMsgId);
	}
}
