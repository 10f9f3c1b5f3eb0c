package com.dravivan.pigeons.dao;

import com.dravivan.pigeons.domain.message.RocketMqRelation;
import com.dravivan.pigeons.domain.message.query.RocketMqRelationQuery;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * mq-集群详情
 */
@Repository
public interface RocketMqRelationDao {
	/**
	 * 删除集群详情
	 * 
	 * @param id
	 * @return
	 */
	int deleteById(Long id);

	/**
	 * 新增集群详情
	 * 
	 * @param record
	 * @return
	 */
	int insert(RocketMqRelation record);

	/**
	 * 查询一个集群
	 * 
	 * @param record
	 * @return
	 */
	RocketMqRelation select(RocketMqRelation record);

	/**
	 * 更新集群
	 * 
	 * @param record
	 * @return
	 */
	int updateByPrimaryKey(RocketMqRelation record);

	/**
	 * 获得所有的集群
	 * 
	 * @return
	 */
	ArrayList<RocketMqRelation> selectAll();

	/**
	 * 获得一个topic对应的集群
	 * 
	 * @param topic
	 * @return
	 */
	List<RocketMqRelation> selectByTopic(String topic);

	/**
	 * 获得一个集群对应的信息
	 * 
	 * @param cluster
	 * @return
	 */
	List<RocketMqRelation> selectByCluster(String cluster);

	/**
	 * 获得一个集群和topic对应的信息
	 * 
	 * @param cluster
	 * @param topic
	 * @return
	 */
	List<RocketMqRelation> selectByClusterTopic(String cluster, String topic);

	/**
	 * 一致的数量，就是同一个topic，同互联网架构同一个集群分组，消费者和生产者相同
	 * 
	 * @param record
	 * @return
	 */
	int selectCount(RocketMqRelation record);

	/**
	 * 查询出集群数量
	 * 
	 * @return
	 */
	int getRelationCount();

	/**
	 * 按条件查询集群详情
	 * 
	 * @param rocketMqRelationQuery
	 * @return
	 */
	ArrayList<RocketMqRelation> getRelationByQuery(RocketMqRelationQuery rocketMqRelationQuery);
}
