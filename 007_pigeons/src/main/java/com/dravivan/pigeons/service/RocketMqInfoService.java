package com.dravivan.pigeons.service;

import com.dravivan.framework.domain.DubboResult;
import com.dravivan.pigeons.domain.message.RocketMqInfo;

import java.util.List;

/**
 * Update, insert and delete report their outcome as a DubboResult. addRocketMq returns a Long.
 */
public interface RocketMqInfoService {

	List<RocketMqInfo> getRocketMqList();

	RocketMqInfo getRocketMqInfo(String name);

	DubboResult updateRocketMqInfo(RocketMqInfo rocketMqInfo);

	DubboResult insertRocketMqInfo(RocketMqInfo rocketMqInfo);

	/**
	 * Takes a String, not a RocketMqInfo.
	 */
	DubboResult deleteRocketMqInfo(String rocketMqInfo);

	RocketMqInfo getByName(String rocketMqName);

	Long addRocketMq(RocketMqInfo rocketMqInfo);

}
