/*
 * Declares topic storage in the database and in a Redis set of known topic names, plus a combined
 * save that keeps the two in step.
 */
package com.dravivan.pigeons.service;

import com.dravivan.pigeons.domain.message.MessageTopic;

import java.util.List;

public interface MessageTopicService {

	int saveToDB(MessageTopic messageTopic);

	MessageTopic getByIdFromDB(String id);

	List<MessageTopic> getTopicAll();

	List<MessageTopic> getMonitorTopic();

	boolean saveTopicToRedis(String topicName);

	boolean topicExists(String topic);

	MessageTopic getByName(String topic);

	void saveRedisAndDB(MessageTopic messageTopic);
	
}
