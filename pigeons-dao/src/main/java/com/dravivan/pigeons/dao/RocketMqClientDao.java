package com.dravivan.pigeons.dao;

import com.dravivan.pigeons.domain.message.RocketMqClient;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * mq-客户端配置表
 */
@Repository
public interface RocketMqClientDao {
	/**
	 * 新增消息队列客户端
	 * 
	 * @param record
	 * @return
	 */
	int insert(RocketMqClient record);

	/**
	 * Selective variant of insert: by the usual MyBatis generator convention only non-null fields
	 * are written, so omitted columns keep their table defaults instead of being set to null.
	 */
	int insertSelective(RocketMqClient record);

	/**
	 * 获得所有客户端
	 * 
	 * @return
	 */
	List<RocketMqClient> selectAll();

	/**
	 * 根据mq名称获得客户端
	 * 
	 * @param mqName
	 * @return
	 */
	List<RocketMqClient> selectByMqName(String mqName);

	/**
	 * 获得所有的消费者是相同应用
	 * 
	 * @param applicationName
	 * @return
	 */
	List<RocketMqClient> selectByConsumer(String applicationName);

	/**
	 * 获得所有的生产者是相同应用
	 * 
	 * @param applicationName
	 * @return
	 */
	List<RocketMqClient> selectByProducer(String applicationName);

	/**
	 * 删除对象
	 * 
	 * @param record
	 * @return
	 */
	int delete(RocketMqClient record);

	/**
	 * 一致的客服端数量，就是同一个mq上的生产者和消费者同一个应用
	 * 
	 * @param record
	 * @return
	 */
	int selectCount(RocketMqClient record);
}
