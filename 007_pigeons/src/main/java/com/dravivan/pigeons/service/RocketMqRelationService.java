package com.dravivan.pigeons.service;

import com.dravivan.framework.domain.DubboResult;
import com.dravivan.pigeons.domain.message.RocketMqRelation;
import com.dravivan.pigeons.domain.message.query.RocketMqRelationQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * RocketMq对消息的消费和生产
 *
 */
public interface RocketMqRelationService {


	/**
	 * 校验rocketMq的关系是否已经存在
	 * @param rocketMqRelation
	 * @return
	 */
	boolean checkExists(RocketMqRelation rocketMqRelation);

	/**
	 * Returns ArrayList rather than List, as getRelationByQuery does.
	 */
	ArrayList<RocketMqRelation> getRelationAll();

	List<RocketMqRelation> getRelationByTopic(String topic);

	List<RocketMqRelation> getRelationByCluster(String topic);

	/**
	 * Filters on both cluster and topic together.
	 */
	List<RocketMqRelation> getRelationByClusterTopic(String cluster,
													 String topic);


	/**
	 * Add and delete report through DubboResult, while update returns an int count.
	 */
	DubboResult addRocketMqRelation(RocketMqRelation rocketMqRelation);

	DubboResult deleteRocketMqRelation(RocketMqRelation rocketMqRelation);

	int updateRocketMqRelation(RocketMqRelation rocketMqRelation);

	/**
	 * 把rocketMq的cluster,producer,consumer关联到一起
	 * @param rocketMqRelationTemp
	 */
	void relateProducerAndConsumer(RocketMqRelation rocketMqRelationTemp);

	/**
	 * Counts every relation, with no filter.
	 */
	int getRelationCount();

	/**
	 * Filters with a RocketMqRelationQuery, unlike the single-field lookups above.
	 */
	ArrayList<RocketMqRelation> getRelationByQuery(RocketMqRelationQuery rocketMqRelationQuery);
}
