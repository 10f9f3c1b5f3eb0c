/*
 * Validates an incoming message, copies it into a new record in INIT status, and stores it by one
 * of two paths chosen by delivery type. RocketMQ messages go through saveMessageToDB via the
 * Spring proxy. That method either inserts a new record or, when Redis holds a relation for the
 * same MQ message id, reuses the older record and raises the retry level. The level picks the next
 * resend time, and retried or producer-side messages are queued in Redis by receiver address and
 * level. Every other type gets a fresh id, is saved to the database, pushed onto a per-topic Redis
 * queue and announced to the listener.
 */
package com.dravivan.pigeons.exchange.service.impl;

import com.dravivan.framework.domain.DubboResult;
import com.dravivan.framework.domain.DubboResultBuilder;
import com.dravivan.framework.enums.DubboResultCodeEnums;
import com.dravivan.framework.util.UUIDUtils;
import com.dravivan.pigeons.common.constants.MsgStatus;
import com.dravivan.pigeons.common.enums.ClientType;
import com.dravivan.pigeons.common.enums.DeliverType;
import com.dravivan.pigeons.common.enums.HandleType;
import com.dravivan.pigeons.domain.message.BasicMessage;
import com.dravivan.pigeons.domain.message.MessageRelation;
import com.dravivan.pigeons.domain.message.MessageTopic;
import com.dravivan.pigeons.domain.message.NotifyMessage;
import com.dravivan.pigeons.exchange.service.MessageExchangeService;
import com.dravivan.pigeons.service.MessageRelationService;
import com.dravivan.pigeons.service.MessageRetryTimeService;
import com.dravivan.pigeons.service.MessageTopicService;
import com.dravivan.pigeons.service.NotifyMessageService;
import com.dravivan.pigeons.service.listener.KangarooMessageListener;
import com.google.common.base.Joiner;

import java.util.Date;

import javax.annotation.Resource;
import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.AopContext;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class MessageExchangeServiceImpl implements MessageExchangeService {

	private static Logger logger = LoggerFactory.getLogger(MessageExchangeService.class);

	@Resource
	private NotifyMessageService notifyMessageService;
	@Resource
	private MessageTopicService messageTopicService;
	@Resource
	private KangarooMessageListener kangarooMessageListener;
	@Resource
	private MessageRelationService messageRelationService;
	@Resource
	private MessageRetryTimeService messageRetryTimeService;
	@Resource
	private RedisTemplate redisTemplate;

	/**
	 * Lazily cached Spring proxy of this bean; calling through it makes the transactional
	 * annotation on saveMessageToDB apply, which a direct self-call would skip.
	 */
	private volatile MessageExchangeServiceImpl proxy;

	/**
	 * 保存消息
	 */
	@Override
	public DubboResult exchange(BasicMessage basicMessage) {
		long startTime = System.currentTimeMillis();
		// 参数校验
		String errorMsg = null;
		// Checks do not stop at the first failure: each later failing check overwrites errorMsg,
		// so only the last one found is reported, e.g. a missing topic plus a null receiverParam
		// yields just "ReceiverParam is null".
		if (StringUtils.isEmpty(basicMessage.getTopic())) {
			errorMsg = "topic is null";
		}
		if (StringUtils.isEmpty(basicMessage.getReceiverAddress())) {
			errorMsg = "ReceiverAddress is null";
		}
		if (null == basicMessage.getDeliverType()) {
			errorMsg = "deliverType is null";
		}
		// Hessian RPC addresses must contain "$$" and HTTP ones "http"; a null address skips this
		// as it was flagged above, and other delivery types get no format check.
		if (DeliverType.HESSIAN_RPC.equalsValue(basicMessage.getDeliverType())) {
			if (basicMessage.getReceiverAddress() != null && !basicMessage.getReceiverAddress().contains("$$")) {
				errorMsg = "ReceiverAddress is not correct";
			}
		} else if (DeliverType.HTTP.equalsValue(basicMessage.getDeliverType())) {
			if (basicMessage.getReceiverAddress() != null && !basicMessage.getReceiverAddress().contains("http")) {
				errorMsg = "ReceiverAddress is not correct";
			}
		}
		if (basicMessage.getReceiverParam() == null) {
			errorMsg = "ReceiverParam is null";
		}

		if (errorMsg != null) {
			return DubboResultBuilder.error(DubboResultCodeEnums.PARAM_ERROR.value(), errorMsg);
		}
		final NotifyMessage notifyMessage = new NotifyMessage();	
		notifyMessage.setStatus(MsgStatus.INIT); // 消息状态
		notifyMessage.setSourcePlatform(basicMessage.getSourcePlatform());
		// One timestamp feeds creation, update and last-send times, so a new record starts with
		// all three equal.
		long timestamp = System.currentTimeMillis();
		notifyMessage.setCreateAt(timestamp); // 消息创建时间
		notifyMessage.setUpdateAt(timestamp);

		notifyMessage.setRequestId(basicMessage.getRequestId());
		notifyMessage.setSendNum(0);
		notifyMessage.setLastSendAt(timestamp);

		notifyMessage.setDeliverType(basicMessage.getDeliverType());
		notifyMessage.setKeyword(basicMessage.getKeyword());
		notifyMessage.setCallbackAddress(basicMessage.getCallbackAddress());
		notifyMessage.setReceiverAddress(basicMessage.getReceiverAddress());
		notifyMessage.setReceiverParam(basicMessage.getReceiverParam());
		notifyMessage.setTopic(basicMessage.getTopic());
		notifyMessage.setClientIp(basicMessage.getClientIp());
		// Reasons over 450 characters keep only their first 450, e.g. 600 characters become 0 to
		// 449; an empty reason leaves the field unset.
		if (StringUtils.isNotEmpty(basicMessage.getErrorReason())) {
			String errorReason = basicMessage.getErrorReason();
			if(basicMessage.getErrorReason().length() > 450){
				errorReason = errorReason.substring(0,450);
			}
			notifyMessage.setErrorReason(errorReason);
		}
		notifyMessage.setGroupName(basicMessage.getGroupName());
		notifyMessage.setClientType(basicMessage.getClientType());
		notifyMessage.setMqMsgId(basicMessage.getMqMsgId());
		notifyMessage.setTags(basicMessage.getTags());
		notifyMessage.setRetry(basicMessage.getRetry());
		if (DeliverType.ROCKET_MQ.equalsValue(notifyMessage.getDeliverType())) {
			saveRocketTypeMessage(notifyMessage);
		} else {
			saveNormalTypeMessage(notifyMessage);
		}

		// Only stores slower than 100 ms are logged. For a repeated RocketMQ message the returned
		// id is the older stored id, not a new one.
		long spendTime = System.currentTimeMillis() - startTime;
		if (spendTime > 100) {
			logger.info("msgId={}, 存储消息花费时间:{}", notifyMessage.getId(), spendTime);
		}
		return DubboResultBuilder.success(notifyMessage.getId());
	}

	/**
	 * 保存MQ类型的消息
	 */
	private void saveRocketTypeMessage(final NotifyMessage notifyMessage) {

		// Level is 2 for a first message, or the relation's order sequence plus one for a repeat.
		int level = getProxy().saveMessageToDB(notifyMessage);
		// 需要保存到重发队列中
		if (needSaveToQueue(notifyMessage)) {
			// 计算重试的时间点，当达到最多重试次数时，则不再需要重试
			Date queueTime = messageRetryTimeService.getDeliverTime(level);
			// A null resend time means the schedule has no slot for this level, so nothing is
			// queued.
			if (queueTime != null) {
				logger.info("消息需要重发：msgKey={}, mqMsgId={}, 下次重发时间为={}", notifyMessage.getKeyword(), notifyMessage.getMqMsgId(),
						queueTime);
				long timeMillis = queueTime.getTime();
				// 存储消息索引到 Redis 中, 以时间作为分值
				String queueSetKey = Joiner.on("_").join("msg_rocket_queue_set", notifyMessage.getReceiverAddress(), level);
				redisTemplate.opsForZSet().add(queueSetKey, timeMillis, timeMillis);
				// 存储消息到 redis 中
				String queueId = Joiner.on("_").join("msg_queue", notifyMessage.getReceiverAddress(), level, timeMillis);
				logger.info("存储消息的重发队列， queueSetKey={}, queueId={}", queueSetKey, queueId);
				notifyMessageService.saveMessageToRedis(queueId, notifyMessage);
			} else {
				logger.info("消息不再重发，msgKey={}, mqMsgId={}，level={}", notifyMessage.getKeyword(), notifyMessage.getMqMsgId(), level);
			}
		}
	}

	/**
	 * 保存消息到DB中
	 */
	@Transactional
	public int saveMessageToDB(NotifyMessage notifyMessage) {
		boolean isFirstTime = false;
		// Default for a first message: one above the order sequence 1 given to a new relation,
		// matching the repeat rule below.
		int level = 2;
		String dbMsgId = null;
		// WAIT marks messages that will be queued for resend, NO_NEED the rest; the value is
		// copied into any new relation.
		if (needSaveToQueue(notifyMessage)) {
			notifyMessage.setHandleType(HandleType.WAIT.getValue());
		} else {
			notifyMessage.setHandleType(HandleType.NO_NEED.getValue());
		}

		// 通过 uuid 作为新增
		String msgId = UUIDUtils.uuidWithoutSeparator();

		// 根据 mq_msg_id 来判断是否是第一次来的消息，如果为 null 直接算第一次
		if (StringUtils.isEmpty(notifyMessage.getMqMsgId())) {
			isFirstTime = true;
		} else {
			// 是否第一次的重试消息，根据 mqMsgId 去关系表查询
			MessageRelation messageRelation = messageRelationService.getRelationFromRedis(notifyMessage.getMqMsgId());
			// No cached relation means the MQ message id counts as new, and a relation with order
			// sequence 1 pointing at the fresh id is written.
			if (messageRelation == null) {
				// 已经不存在了，则该消息属于第一次消息
				isFirstTime = true;
				// 不存在关系表，则新增关系表
				MessageRelation newRelation = new MessageRelation();
				newRelation.setErrorReason(notifyMessage.getErrorReason());
				newRelation.setMqMsgId(notifyMessage.getMqMsgId());
				// 使用新生成的消息id
				newRelation.setMsgId(msgId);
				newRelation.setHandleType(notifyMessage.getHandleType());
				newRelation.setOrderSeq(1);
				newRelation.setCreateAt(new Date());
				messageRelationService.saveRelationToDB(newRelation);
				// 如果已经存在记录了，则更新其数据
			} else {
				// Repeat example: order sequence 3 gives level 4. The record keeps its old id so
				// the update below hits the existing row, and that id is removed from the Redis
				// set compensate_set.
				level = messageRelation.getOrderSeq() + 1;
				// 根据 msgId 更新消息的数据
				dbMsgId = messageRelation.getMsgId();
				// id 设置为老的id
				notifyMessage.setId(dbMsgId);
				// 更新 relation 表的错误理由
				messageRelationService.updateErrorReason(messageRelation.getMqMsgId(), notifyMessage.getErrorReason());
				// 对于存在此类delay类型的消息，则认为消息已经重发成功，删除补偿记录
				redisTemplate.opsForSet().remove("compensate_set", dbMsgId);
			}
		}
		// At most one of insert or update runs; a relation holding an empty message id gets
		// neither.
		if (isFirstTime) {
			//新增的消息，更改消息id
			notifyMessage.setId(msgId);
			notifyMessageService.saveToDB(notifyMessage);
		} else if (StringUtils.isNotEmpty(dbMsgId)) {
			notifyMessageService.updateMqMsgError(dbMsgId, notifyMessage.getErrorReason());
		}
		return level;
	}

	/**
	 * 判断消息是否需要存储到队例中
	 */
	private boolean needSaveToQueue(NotifyMessage notifyMessage) {
		// A null retry counts as false.
		return (ClientType.PRODUCER.equalsValue(notifyMessage.getClientType()))
				|| ((notifyMessage.getRetry() != null) && (notifyMessage.getRetry()));
	}

	/**
	 * 保存normal类型的消息
	 */
	private void saveNormalTypeMessage(final NotifyMessage notifyMessage) {
		try {
			long saveDbStart = System.currentTimeMillis();
			notifyMessage.setId(UUIDUtils.uuidWithoutSeparator());
			// 存储数据到DB中
			notifyMessageService.saveToDB(notifyMessage);

			logger.info("save DB time====" + (System.currentTimeMillis() - saveDbStart));
			long saveRedisStart = System.currentTimeMillis();
			// 存储数据到Redis中
			String queueId = Joiner.on("_").join("msg_queue", "1", notifyMessage.getTopic());
			boolean existsTopicInRedis = notifyMessageService.saveMessageToRedis(queueId, notifyMessage);

			logger.info("saveToRedis time====" + (System.currentTimeMillis() - saveRedisStart));
			// 当Redis中不存在queueId时，将消息的topic保存到DB中
			if (!existsTopicInRedis) {
				MessageTopic messageTopic = new MessageTopic();
				messageTopic.setName(notifyMessage.getTopic());
				messageTopicService.saveToDB(messageTopic);
			}
			// The listener is woken only after both stores succeed; any failure is logged and
			// rethrown to exchange.
			kangarooMessageListener.newMessage();
		} catch (Exception e) {
			logger.error("保存message 到 redis或保存消息topic失败", e);
			throw e;
		}
	}

	/**
	 * 获取代理
	 */
	private MessageExchangeServiceImpl getProxy() {
		// Needs Spring's proxy exposure enabled; concurrent first calls may each look it up, and
		// the volatile field publishes the reference.
		if (proxy == null) {
			proxy = (MessageExchangeServiceImpl) AopContext.currentProxy();
		}
		return proxy;
	}
}
