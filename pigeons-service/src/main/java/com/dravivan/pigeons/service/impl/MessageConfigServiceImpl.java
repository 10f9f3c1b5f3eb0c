/*
 * Stores and queries message configs through MessageConfigDao, with two additions of its own:
 * every insert is stamped valid, and getConfig narrows a query to valid configs of one group and
 * key and picks one.
 */
package com.dravivan.pigeons.service.impl;

import com.dravivan.pigeons.common.constants.ConfigStatus;
import com.dravivan.pigeons.dao.MessageConfigDao;
import com.dravivan.pigeons.domain.message.MessageConfig;
import com.dravivan.pigeons.domain.message.MessageConfigQuery;
import com.dravivan.pigeons.service.MessageConfigService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("messageConfigService")
public class MessageConfigServiceImpl implements MessageConfigService {

	@Resource
	private MessageConfigDao messageConfigDao;

	@Override
	public Long insert(MessageConfig messageConfig) {
		// Overwrites whatever status the caller set, so new configs always start valid.
		messageConfig.setStatus(ConfigStatus.VALID);

		return messageConfigDao.insert(messageConfig);
	}

	@Override
	public MessageConfig getById(Long id) {
		return messageConfigDao.getById(id);
	}

	@Override
	public List<MessageConfig> getListByQuery(MessageConfigQuery query) {
		return messageConfigDao.getListByQuery(query);
	}

	@Override
	public int getCountByQuery(MessageConfigQuery query) {
		return messageConfigDao.getCountByQuery(query);
	}

	@Override
	public MessageConfig getConfig(String groupName, String configKey) {
		MessageConfigQuery query = new MessageConfigQuery();
		query.setStatus(ConfigStatus.VALID);
		query.setConfigKey(configKey);
		query.setGroupName(groupName);

		List<MessageConfig> configs = messageConfigDao.getListByQuery(query);

		// When several valid configs match, the first in the DAO's order wins; no match gives null
		// rather than an exception.
		if (!CollectionUtils.isEmpty(configs)) {
			return configs.get(0);
		}

		return null;
	}
}
