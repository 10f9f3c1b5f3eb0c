package com.dravivan.pigeons.dao;

import com.dravivan.pigeons.domain.message.MessageRelation;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

/**
 * 消息管理-消息关联信息
 */
@Repository
public interface MessageRelationDao {

	/**
	 * 保存消息和mq关联信息
	 * 
	 * @param messageRelation
	 * @return
	 */
	int save(MessageRelation messageRelation);

	/**
	 * 更新失败原因
	 * 
	 * @param mqMsgId
	 * @param errorReason
	 * @return
	 */
	int updateErrorReason(@Param("mqMsgId") String mqMsgId, @Param("errorReason") String errorReason);

	/**
	 * 通过mq消息id获得关联信息
	 * 
	 * @param mqMsgId
	 * @return
	 */
	MessageRelation getRelationByMqMsgId(String mqMsgId);

	/**
	 * 获得消息关联的mq信息
	 * 
	 * @param msgId
	 * @return
	 */
	MessageRelation getLastRelationByMsgId(String msgId);
	
	/**
	 * Returns every relation stored for the message, unlike getLastRelationByMsgId which returns a
	 * single one; an unknown msgId yields an empty list rather than null under MyBatis list
	 * mapping.
	 */
	List<MessageRelation> getRelationListByMsgId(String msgId);
}
