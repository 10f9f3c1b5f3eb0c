package com.dravivan.pigeons.dao;

import com.dravivan.pigeons.domain.message.MessageTopic;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * 消息管理-Mq缓存的topic表
 */
@Repository
public interface MessageTopicDao {
	/**
	 * 保存缓存的topic
	 * 
	 * @param record
	 * @return
	 */
	int insert(MessageTopic record);

	/**
	 * 根据id获得topic
	 * 
	 * @param id
	 * @return
	 */
	MessageTopic getById(String id);

	/**
	 * 判断topic是不是存在
	 * 
	 * @param topicCode
	 * @return
	 */
	int existsTopic(String topicCode);

	/**
	 * 获得所有缓存的topic
	 * 
	 * @return
	 */
	List<MessageTopic> selectAll();
	

	/**
	 * Looks up one cached topic by name; a single-row result type means duplicate names make
	 * MyBatis fail the call, and no match returns null.
	 */
	MessageTopic getByName(String name);
	
	/**
	 * 获得所有需要监控下发失败的topic
	 * 
	 * @return
	 */
	List<MessageTopic> getMonitorTopic();
}
