/*
 * Declares adding, deleting, listing and existence checks for RocketMQ client records, listable in
 * full or filtered by queue name, consumer or producer.
 */
package com.dravivan.pigeons.service;

import com.dravivan.pigeons.domain.message.RocketMqClient;

import java.util.List;

public interface RocketMqClientService {

	int addClient(RocketMqClient rocketMqClient);

	List<RocketMqClient> getClientAll();

	List<RocketMqClient> getClientByMqName(String mqName);

	List<RocketMqClient> getClientByConsumer(String consumer);

	List<RocketMqClient> getClientByProducer(String producer);

	int deleteClient(RocketMqClient rocketMqClient);

	boolean checkExists(RocketMqClient rocketMqClient);

}
