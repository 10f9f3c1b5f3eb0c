/*
 * Declares the data-access contract for topic history records, each addressed by an Integer
 * primary key, with insert, lookup, delete and update calls that return counts.
 */
package com.dravivan.pigeons.dao;

import com.dravivan.pigeons.domain.message.RocketMqTopicHistory;

import org.springframework.stereotype.Repository;

/**
 * mq-topic历史记录
 */
@Repository
public interface RocketMqTopicHistoryDao {
    int deleteByPrimaryKey(Integer id);

    int insert(RocketMqTopicHistory record);

    int insertSelective(RocketMqTopicHistory record);

    /**
     * Reads back one history record by the same Integer key that deleteByPrimaryKey takes.
     */
    RocketMqTopicHistory selectByPrimaryKey(Integer id);

    int updateByPrimaryKeySelective(RocketMqTopicHistory record);

    int updateByPrimaryKeyWithBLOBs(RocketMqTopicHistory record);

    int updateByPrimaryKey(RocketMqTopicHistory record);
}
