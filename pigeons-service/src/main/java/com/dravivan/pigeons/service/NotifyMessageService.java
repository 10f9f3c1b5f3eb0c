/*
 * Declares the life of a notify message: saving it to the database and to Redis, moving its id
 * through Redis queues, reading it back, and marking it sent or failed. In the shown
 * implementation queues hold only ids, so saveMessageToRedis must store the body before popMsg can
 * return more than the id.
 */
package com.dravivan.pigeons.service;

import com.dravivan.framework.page.PageInfo;
import com.dravivan.pigeons.domain.message.BasicMessage;
import com.dravivan.pigeons.domain.message.NotifyMessage;
import com.dravivan.pigeons.domain.message.NotifyMessageQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public interface NotifyMessageService {
	/**
	 * 保存消息到数据库
	 * @param notifyMessage
	 */
	int saveToDB(NotifyMessage notifyMessage);

	/**
	 * 进入队列
	 * @param queueId
	 * @param basicMessage
	 */
	void inQueue(String queueId, BasicMessage basicMessage);

	/**
	 * 出队
	 * @param queueId
	 */
	String outQueue(String queueId);

	/**
	 * 把消息保存到redis
	 * @param queueId
	 * @param basicMessage
	 */
	boolean saveMessageToRedis(String queueId, BasicMessage basicMessage);

	NotifyMessage getByIdFromDB(String msgId);

	BasicMessage getByIdFromRedis(String msgId);

	int getCountByQuery(NotifyMessageQuery query);

	void successToRedis(BasicMessage basicMessage);

	int updateForFail(String msgId, int handleType);

	ArrayList<NotifyMessage> getListByQuery(NotifyMessageQuery query);

	PageInfo getPageByQuery(NotifyMessageQuery query);
	
	List<NotifyMessage> getMsgListBySchedule(NotifyMessageQuery query);

	/**
	 * In the shown implementation a null or empty id collection returns 0 without touching the
	 * database.
	 */
	int updateForSuccess(Collection<String> ids, int handleType);

	BasicMessage popMsg(String key);

	int updateMqMsgError(String msgId, String errorReason);
}
