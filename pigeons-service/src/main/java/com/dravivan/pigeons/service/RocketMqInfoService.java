/*
 * Declares reading, listing, inserting, updating and deleting RocketMQ cluster records; update,
 * insert and delete answer with a DubboResult, while addRocketMq returns a Long.
 */
package com.dravivan.pigeons.service;

import com.dravivan.framework.domain.DubboResult;
import com.dravivan.pigeons.domain.message.RocketMqInfo;

import java.util.List;

public interface RocketMqInfoService {

	List<RocketMqInfo> getRocketMqList();

	RocketMqInfo getRocketMqInfo(String name);

	DubboResult updateRocketMqInfo(RocketMqInfo rocketMqInfo);

	DubboResult insertRocketMqInfo(RocketMqInfo rocketMqInfo);

	DubboResult deleteRocketMqInfo(String clusterName);

	RocketMqInfo getByName(String rocketMqName);

	Long addRocketMq(RocketMqInfo rocketMqInfo);

}
