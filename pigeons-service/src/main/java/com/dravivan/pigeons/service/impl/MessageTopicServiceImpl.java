/*
 * Keeps topic names in two places, the topics table and the Redis set msg_topic_set, the same key
 * name that NotifyMessageServiceImpl.saveMessageToRedis writes to. saveRedisAndDB checks the set,
 * adds the name, writes the row, and takes the name back out when the write returned 0 and no row
 * exists.
 */
package com.dravivan.pigeons.service.impl;

import com.dravivan.pigeons.dao.MessageTopicDao;
import com.dravivan.pigeons.domain.message.MessageTopic;
import com.dravivan.pigeons.service.MessageTopicService;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service("messageTopicService")
public class MessageTopicServiceImpl implements MessageTopicService {
	private static final Logger LOGGER = LoggerFactory.getLogger(MessageTopicServiceImpl.class);
	@Resource 
	private MessageTopicDao messageTopicDao;
	@Resource
	private RedisTemplate redisTemplate;
	@Override
	public int saveToDB(MessageTopic messageTopic) {
		// Inserts only when no row with the name exists; an existing name and a failed insert both
		// give 0, and the failure is logged rather than thrown.
		if(messageTopicDao.existsTopic(messageTopic.getName())==0) {
			try {
				return messageTopicDao.insert(messageTopic);
			}catch (Throwable t){
				LOGGER.error("保存topic失败，topic="+messageTopic.getName(),t);
				return 0;
			}
		}
		return 0;
	}
	
	@Override
	public MessageTopic getByIdFromDB(String id) {
		return messageTopicDao.getById(id);
	}

	@Override
	public List<MessageTopic> getTopicAll() {
		return messageTopicDao.selectAll();
	}

	@Override
	public List<MessageTopic> getMonitorTopic() {
		return messageTopicDao.getMonitorTopic();
	}

	@Override
	public boolean saveTopicToRedis(String topicName) {
		// True only when the name was newly added, because the set add counts new members.
		return redisTemplate.opsForSet().add("msg_topic_set", topicName)>0;
	}

	@Override
	public boolean topicExists(String topic) {
		Boolean exists = redisTemplate.opsForSet().isMember("msg_topic_set", topic);
		// A null answer counts as present, so callers skip saving rather than adding the name
		// again.
		return exists==null || exists;
	}

	@Override
	public MessageTopic getByName(String topic) {
		return messageTopicDao.getByName(topic);
	}

	@Override
	public void saveRedisAndDB(MessageTopic messageTopic) {
		String topicName = messageTopic.getName();
		//先查redis再查数据库
		if(!topicExists(topicName)){
			saveTopicToRedis(topicName);
			// a name the database did not take leaves Redis again, so a later call retries it
			if (saveToDB(messageTopic) == 0 && messageTopicDao.existsTopic(topicName) == 0) {
				redisTemplate.opsForSet().remove("msg_topic_set", topicName);
			}
		}
	}

}
