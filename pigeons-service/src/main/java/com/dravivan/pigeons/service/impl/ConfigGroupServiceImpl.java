/*
 * Implements config group storage by passing each call straight to ConfigGroupDao, with no checks,
 * caching or defaults, so any null or empty result is whatever the DAO returns.
 */
package com.dravivan.pigeons.service.impl;

import com.dravivan.pigeons.dao.ConfigGroupDao;
import com.dravivan.pigeons.domain.message.ConfigGroup;
import com.dravivan.pigeons.service.ConfigGroupService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service("configGroupService")
public class ConfigGroupServiceImpl implements ConfigGroupService {

	/**
	 * Injected by Spring; it is the only collaborator.
	 */
	@Resource
	private ConfigGroupDao configGroupDao;

	@Override
	public Long insert(ConfigGroup configGroup) {
		return configGroupDao.insert(configGroup);
	}

	@Override
	public ConfigGroup getById(Long id) {
		return configGroupDao.getById(id);
	}

	@Override
	public List<ConfigGroup> getList() {
		return configGroupDao.getList();
	}}
