/*
 * Declares management of the records that tie a RocketMQ cluster to the topics it produces and
 * consumes: existence checks, listing by topic, by cluster or by both, a count, a query, and add,
 * update and delete.
 */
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

	ArrayList<RocketMqRelation> getRelationAll();

	List<RocketMqRelation> getRelationByTopic(String topic);

	List<RocketMqRelation> getRelationByCluster(String rocketName);

	/**
	 * Filters by cluster name and topic together, where the two single-argument lookups above
	 * filter by one each.
	 */
	List<RocketMqRelation> getRelationByClusterTopic(String cluster,
													 String topic);


	DubboResult addRocketMqRelation(RocketMqRelation rocketMqRelation);

	DubboResult deleteRocketMqRelation(RocketMqRelation rocketMqRelation);

	int updateRocketMqRelation(RocketMqRelation rocketMqRelation);

	/**
	 * 把rocketMq的cluster,producer,consumer关联到一起
	 * @param rocketMqRelation
	 */
	void relateProducerAndConsumer(RocketMqRelation rocketMqRelation);

	int getRelationCount();

	ArrayList<RocketMqRelation> getRelationByQuery(RocketMqRelationQuery rocketMqRelationQuery);
}
