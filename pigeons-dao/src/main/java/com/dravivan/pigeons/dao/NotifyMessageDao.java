package com.dravivan.pigeons.dao;

import com.dravivan.pigeons.domain.message.NotifyMessage;
import com.dravivan.pigeons.domain.message.NotifyMessageQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

/**
 * 消息管理
 */
@Repository
public interface NotifyMessageDao {

	/**
	 * 获取单个消息
	 * 
	 * @param id
	 * @return
	 */
	NotifyMessage getById(String id);

	/**
	 * 多条件查询消息列表
	 * 
	 * @param notifyMessageQuery
	 * @return
	 */
	ArrayList<NotifyMessage> getListByQuery(NotifyMessageQuery notifyMessageQuery);

	/**
	 * 多条件查询消息数量
	 * 
	 * @param notifyMessageQuery
	 * @return
	 */
	int getCountByQuery(NotifyMessageQuery notifyMessageQuery);

	/**
	 * 更新消息下发状态为失败
	 * 
	 * @param id
	 * @param handleType
	 * @return
	 */
	int updateForFail(@Param("id") String id, @Param("handleType") int handleType);

	/**
	 * 获取需要执行的消息
	 * 
	 * @param notifyMessageQuery
	 * @return
	 */
	List<NotifyMessage> getMsgListBySchedule(NotifyMessageQuery notifyMessageQuery);

	/**
	 * 更新消息下发状态为成功
	 * 
	 * @param ids
	 * @param handleType
	 * @return
	 */
	int updateForSuccess(@Param("ids") Collection<String> ids, @Param("handleType") int handleType);

	/**
	 * 新增消息
	 * 
	 * @param record
	 * @return
	 */
	int insert(NotifyMessage record);

	/**
	 * 更新mq发送消息失败
	 * 
	 * @param msgId
	 * @param errorReason
	 * @return
	 */
	int updateMqMsgError(@Param("msgId") String msgId, @Param("errorReason") String errorReason);
}
