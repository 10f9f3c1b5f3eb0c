/*
 * Manages RocketMQ client records by passing each call to RocketMqClientDao; only checkExists adds
 * logic of its own, turning a row count into a yes or no.
 */
package com.dravivan.pigeons.service.impl;

import com.dravivan.pigeons.dao.RocketMqClientDao;
import com.dravivan.pigeons.domain.message.RocketMqClient;
import com.dravivan.pigeons.service.RocketMqClientService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class RocketMqClientServiceImpl implements RocketMqClientService {
	
	@Resource 
	RocketMqClientDao rocketMqClientDao;

	@Override
	public int addClient(RocketMqClient rocketMqClient) {
		return rocketMqClientDao.insert(rocketMqClient);
	}

	@Override
	public List<RocketMqClient> getClientAll() {
		return rocketMqClientDao.selectAll();
	}

	@Override
	public List<RocketMqClient> getClientByMqName(String mqName) {
		return rocketMqClientDao.selectByMqName(mqName);
	}

	@Override
	public List<RocketMqClient> getClientByConsumer(String consumer) {
		return rocketMqClientDao.selectByConsumer(consumer);
	}

	@Override
	public List<RocketMqClient> getClientByProducer(String producer) {
		return rocketMqClientDao.selectByProducer(producer);
	}

	@Override
	public int deleteClient(RocketMqClient rocketMqClient) {
		return rocketMqClientDao.delete(rocketMqClient);
	}

	@Override
	public boolean checkExists(RocketMqClient client) {
		// Counts rows matching the client as given; any count above zero, duplicates included,
		// means it exists.
		int count = rocketMqClientDao.selectCount(client);
		return count>0;
	}

}
