/*
 * Declares storing, reading and querying of message configs, including a lookup of one config by
 * group name and key; the shown implementation forces every inserted config to the valid status.
 */
package com.dravivan.pigeons.service;

import com.dravivan.pigeons.domain.message.MessageConfig;
import com.dravivan.pigeons.domain.message.MessageConfigQuery;

import java.util.List;

public interface MessageConfigService {

	Long insert(MessageConfig messageConfig);

	MessageConfig getById(Long id);

	List<MessageConfig> getListByQuery(MessageConfigQuery query);

	int getCountByQuery(MessageConfigQuery query);

	/**
	 * 根据组去配置名称
	 * @param groupName
	 * @param configKey
	 * @return
	 */
	MessageConfig getConfig(String groupName, String configKey);

}
