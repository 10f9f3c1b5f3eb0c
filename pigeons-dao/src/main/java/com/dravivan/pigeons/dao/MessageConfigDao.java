package com.dravivan.pigeons.dao;

import com.dravivan.pigeons.domain.message.MessageConfig;
import com.dravivan.pigeons.domain.message.MessageConfigQuery;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * 消息配置
 */
@Repository
public interface MessageConfigDao {
	/**
	 * 新增消息配置
	 * @param messageConfig
	 * @return
	 */
	Long insert(MessageConfig messageConfig);

	/**
	 * 获取单个实体
	 * @param configId
	 * @return
	 */
	MessageConfig getById(Long configId);
	/**
	 * 多条件查询列表
	 * @param messageConfigQuery
	 * @return
	 */
	List<MessageConfig> getListByQuery(MessageConfigQuery messageConfigQuery);
	
	/**
	 * 多条件查询数量
	 * @param messageConfigQuery
	 * @return
	 */
	int getCountByQuery(MessageConfigQuery messageConfigQuery);

}
