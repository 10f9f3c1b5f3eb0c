package com.dravivan.pigeons.dao;

import com.dravivan.pigeons.domain.message.ConfigGroup;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * 配置分组
 */
@Repository
public interface ConfigGroupDao {
	
	/**
	 * 新增分组
	 * @param configGroup
	 * @return
	 */
	Long insert(ConfigGroup configGroup);
	
	/**
	 * 获取单个实体
	 * @param configGroupId
	 * @return
	 */
	ConfigGroup getById(Long configGroupId);
	
	/**
	 * 查询所有分组
	 * @return
	 */
	List<ConfigGroup> getList();
}
