/*
 * Declares creation, lookup by id and listing of all config groups.
 */
package com.dravivan.pigeons.service;

import com.dravivan.pigeons.domain.message.ConfigGroup;

import java.util.List;

public interface ConfigGroupService {

	Long insert(ConfigGroup configGroup);

	ConfigGroup getById(Long id);

	List<ConfigGroup> getList();
}
