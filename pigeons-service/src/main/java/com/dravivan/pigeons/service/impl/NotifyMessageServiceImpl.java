/*
 * Stores notify messages in the database and runs their Redis side: a body keyed by its id, FIFO
 * queues of ids, a set of known topics, a set of topics still to deliver and a set of sent ids.
 * saveMessageToRedis writes the body, queue entry and topics in one callback, and popMsg takes the
 * oldest id from a queue and loads its body. Database reads, counts and status updates pass
 * straight to NotifyMessageDao.
 */
package com.dravivan.pigeons.service.impl;

import com.dravivan.framework.page.PageInfo;
import com.dravivan.pigeons.common.enums.DeliverType;
import com.dravivan.pigeons.dao.NotifyMessageDao;
import com.dravivan.pigeons.domain.message.BasicMessage;
import com.dravivan.pigeons.domain.message.NotifyMessage;
import com.dravivan.pigeons.domain.message.NotifyMessageQuery;
import com.dravivan.pigeons.service.NotifyMessageService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.stereotype.Service;

@Service("notifyMessageService")
public class NotifyMessageServiceImpl implements NotifyMessageService {

	@Resource
	private NotifyMessageDao notifyMessageDao;
	@Resource
	private RedisTemplate<String,Serializable> redisTemplate;
    private Logger logger = LoggerFactory.getLogger(NotifyMessageServiceImpl.class);
	@Override
	public int saveToDB(NotifyMessage notifyMessage) {
		return notifyMessageDao.insert(notifyMessage);
	}

	@Override
	public void inQueue(String queueId,BasicMessage basicMessage) {
		// Pushes only the id onto the right end; outQueue pops from the left, so ids leave in
		// arrival order.
		redisTemplate.opsForList().rightPush(queueId, basicMessage.getId());
	}

	@Override
	public String outQueue(String queueId){
		return (String) redisTemplate.opsForList().leftPop(queueId);
	}

	@Override
	public boolean saveMessageToRedis(final String queueId,final BasicMessage basicMessage) {

		// The last false turns pipelining off, so each sIsMember answer is available before the
		// next step.
		return redisTemplate.execute(new RedisCallback<Boolean>() {
			@Override
			public Boolean doInRedis(RedisConnection redisConnection) throws DataAccessException {
				RedisSerializer keySerializer = redisTemplate.getKeySerializer();
				RedisSerializer valueSerializer = redisTemplate.getValueSerializer();
				//存消息，id是键，value是消息
				byte[] msgIdKey = keySerializer.serialize(basicMessage.getId());
				byte[] message = valueSerializer.serialize(basicMessage);
				// setNX leaves an existing body with the same id untouched, but expire still
				// resets its life to 30 hours, which is 108000 seconds.
				redisConnection.setNX(msgIdKey,message);
				redisConnection.expire(msgIdKey,TimeUnit.HOURS.toSeconds(30));
				//存消息队列，只存入id
				byte[] queueKey = keySerializer.serialize(queueId);
				byte[] queueValue = valueSerializer.serialize(basicMessage.getId());
				// The id is queued even when setNX kept an older body, so saving one id twice puts
				// it in the queue twice.
				redisConnection.rPush(queueKey,queueValue);
				//非RocketMq投递的消息，把topic加入待投递topic集合
				byte[] remainTopicKey = keySerializer.serialize("msg_remain_topic_set");
				byte[] topicValue = valueSerializer.serialize(basicMessage.getTopic());
				Boolean existsRemainTopic = redisConnection.sIsMember(remainTopicKey, topicValue);
				existsRemainTopic= existsRemainTopic==null?false:existsRemainTopic;
				// A topic is marked as waiting for delivery only when the deliver type is not
				// ROCKET_MQ; a null answer from sIsMember counts as absent.
				if(!existsRemainTopic && !DeliverType.ROCKET_MQ.equalsValue(basicMessage.getDeliverType())){
					redisConnection.sAdd(remainTopicKey,topicValue);
				}
				//向topic 集合添加topic
				byte[] topicKey = keySerializer.serialize("msg_topic_set");
				Boolean existsTopic = redisConnection.sIsMember(topicKey,topicValue);
				existsTopic = existsTopic==null?false:existsTopic;
				if(!existsTopic){
					redisConnection.sAdd(topicKey,topicValue);
				}

				// True when the topic was already known before this call, false when it was just
				// added.
				return existsTopic;
			}
		},false,false);
	}

	@Override
	public NotifyMessage getByIdFromDB(String msgId) {
		return notifyMessageDao.getById(msgId);
	}

	@Override
	public BasicMessage getByIdFromRedis(String msgId) {
		// Reads the same id key that saveMessageToRedis writes; after the 30-hour expiry this
		// gives null.
		return (BasicMessage) redisTemplate.opsForValue().get(msgId);
	}

	@Override
	public ArrayList<NotifyMessage> getListByQuery(NotifyMessageQuery query) {
		return notifyMessageDao.getListByQuery(query);
	}

	@Override
	public PageInfo getPageByQuery(NotifyMessageQuery query) {
		ArrayList<NotifyMessage> notifyMessages = notifyMessageDao.getListByQuery(query);
		// The list and the count run as two separate queries built from the same query object.
		int count = notifyMessageDao.getCountByQuery(query);
		return new PageInfo(notifyMessages,count,query.getPageIndex(),query.getPageSize());
	}

	@Override
	public int getCountByQuery(NotifyMessageQuery query) {
		return notifyMessageDao.getCountByQuery(query);
	}


	/**
	 * 把发送成功的消息id存到一个集合中
	 * @param basicMessage
	 */
	@Override
	public void successToRedis(BasicMessage basicMessage) {
		redisTemplate.opsForSet().add("success_msg_set",basicMessage.getId());
	}

	@Override
	public int updateForFail(String msgId, int handleType) {
		return notifyMessageDao.updateForFail(msgId, handleType);
	}

	@Override
	public List<NotifyMessage> getMsgListBySchedule(NotifyMessageQuery query) {
		return notifyMessageDao.getMsgListBySchedule(query);
	}

	@Override
	public int updateForSuccess(Collection<String> ids, int handleType) {
		// Skips the DAO for a null or empty collection and reports 0 rows.
		if(ids==null || ids.isEmpty()){
			return 0;
		}
		return notifyMessageDao.updateForSuccess(ids,handleType);
	}

	@Override
	public BasicMessage popMsg(final String key) {

		return redisTemplate.execute(new RedisCallback<BasicMessage>() {
			@Override
			public BasicMessage doInRedis(RedisConnection redisConnection) throws DataAccessException {
				RedisSerializer keySerializer = redisTemplate.getKeySerializer();
				RedisSerializer valueSerializer = redisTemplate.getValueSerializer();
				byte[] queueKey = keySerializer.serialize(key);
				// Pops from the left to match the right pushes, so the oldest id comes out first;
				// an empty or missing queue gives null.
				byte[] msgIdValue = redisConnection.lPop(queueKey);
				if(msgIdValue!=null){
					//id出来了，看对应id的消息是否过期
					String msgId = (String) valueSerializer.deserialize(msgIdValue);
					byte[] msg = redisConnection.get(keySerializer.serialize(msgId));
					BasicMessage basicMessage;
					// An expired or never-stored body still yields a message carrying just the id,
					// so callers cannot count on its other fields being set.
					if(msg==null){
						basicMessage = new BasicMessage();
						basicMessage.setId(msgId);
					}else{
						basicMessage = (BasicMessage) valueSerializer.deserialize(msg);
					}
					return basicMessage;
				}
				return null;
			}
		},false,false);
	}

	@Override
	public int updateMqMsgError(String msgId, String errorReason) {
		return notifyMessageDao.updateMqMsgError(msgId, errorReason);
	}
}
