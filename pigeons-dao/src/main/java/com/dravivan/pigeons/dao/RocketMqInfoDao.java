package com.dravivan.pigeons.dao;

import com.dravivan.pigeons.domain.message.RocketMqInfo;

import java.util.List;

/**
 * mq-mq配置表
 */
public interface RocketMqInfoDao {
	/**
	 * 新增配置集群
	 * 
	 * @param rocketMqCluster
	 * @return
	 */
	Long insert(RocketMqInfo rocketMqCluster);

	/**
	 * 根据名称获取集群实体
	 * 
	 * @param clusterName
	 * @return
	 */
	RocketMqInfo getByName(String clusterName);

	/**
	 * 获取所有的集群信息
	 * 
	 * @return
	 */
	List<RocketMqInfo> getAll();

	/**
	 * 更新mqcluster的必要信息
	 * 
	 * @param mqCluster
	 * @return
	 */
	Long updateRocketMq(RocketMqInfo mqCluster);

	/**
	 * 根据名称删除mqcluster
	 * 
	 * @param mqName
	 * @return
	 */
	Long deleteByName(String mqName);
}
