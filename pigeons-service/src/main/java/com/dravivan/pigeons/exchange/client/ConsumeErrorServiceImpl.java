/*
 * Turns a consumer's report of a failed consumption into a BasicMessage and hands it to
 * MessageExchangeService.exchange. consumeError first blocks repeat reports of the same RocketMQ
 * message id with a short-lived Redis key. It then maps a retry-queue topic back to the real topic
 * through the stored consumer-group relation, and fetches the original message from RocketMQ by
 * topic and id. The fetched body, topic, keys and tags are merged with the reporter's group, IP,
 * retry flag and error reason, and every failure is answered with an error result instead of an
 * exception.
 */
package com.dravivan.pigeons.exchange.client;

import com.dravivan.framework.domain.DubboResult;
import com.dravivan.framework.domain.DubboResultBuilder;
import com.dravivan.framework.enums.DubboResultCodeEnums;
import com.dravivan.pigeons.api.consumer.ConsumeErrorDto;
import com.dravivan.pigeons.api.consumer.ConsumeErrorService;
import com.dravivan.pigeons.common.enums.ClientType;
import com.dravivan.pigeons.common.enums.DeliverType;
import com.dravivan.pigeons.domain.message.BasicMessage;
import com.dravivan.pigeons.domain.message.RocketMqRelation;
import com.dravivan.pigeons.domain.message.query.RocketMqRelationQuery;
import com.dravivan.pigeons.exchange.service.MessageExchangeService;
import com.dravivan.pigeons.service.RocketMqRelationService;
import com.dravivan.pigeons.service.rocketmq.RocketMqMessageService;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 处理消费异常消息的报告
 *
 */
@Service(value = "consumeErrorService")
public class ConsumeErrorServiceImpl implements ConsumeErrorService {

    private static Logger logger = LoggerFactory.getLogger(ConsumeErrorServiceImpl.class);

    @Resource
    private MessageExchangeService messageExchangeService;
    @Resource
    private RocketMqMessageService rocketMqMessageService;
    @Resource
    private RedisTemplate redisTemplate;
    @Resource
    private RocketMqRelationService rocketMqRelationService;

    @Override
    public DubboResult<String> consumeError(ConsumeErrorDto consumeErrorDto) {
        logger.info("客户端消费异常消息：" + consumeErrorDto.toString());
        try {
            BasicMessage basicMessage = new BasicMessage();
            //消息来源，消费者端上报的异常消息
            basicMessage.setClientType(ClientType.CONSUMER.getName());
            basicMessage.setRequestId(consumeErrorDto.getRequestId());
            //设置redis，mqmsgId防重，防止再次重复消息
            boolean mqMsgIdNotExists = redisTemplate.opsForValue().setIfAbsent(consumeErrorDto.getMqMsgId(), 1);
            // The 30-second expiry is set on every call, duplicates included, so each repeat
            // within 30 seconds is rejected and keeps the key alive; once it lapses, the same id
            // is accepted again. The key is not removed when a later step fails, so a retry inside
            // that window is also refused as a duplicate.
            redisTemplate.expire(consumeErrorDto.getMqMsgId(), 30, TimeUnit.SECONDS);
            if (!mqMsgIdNotExists) {
                return DubboResultBuilder.error(DubboResultCodeEnums.PARAM_ERROR.value(), "这是一个重复的请求");
            }
            //判断当前消息类型，是否为重试队列，如果是，则需要实时更新当前topic的内容，避免消息查询不到的情况
            if (consumeErrorDto.getTopic().contains("%RETRY%")) {
                String consumerGroup = consumeErrorDto.getGroupName();
                RocketMqRelationQuery relationQuery = new RocketMqRelationQuery();
                relationQuery.setConsumerGroup(consumerGroup);
                relationQuery.setRocketMqName(consumeErrorDto.getRocketMqName());
                // The lookup uses only the consumer group and instance name. If several relations
                // match, the first one's topic is used; if none match, the retry topic is kept and
                // the RocketMQ lookup below runs against it.
                List<RocketMqRelation> relations = rocketMqRelationService.getRelationByQuery(relationQuery);
                if (!CollectionUtils.isEmpty(relations)) {
                    // This overwrites the DTO's topic, so the lookup and the log lines below both
                    // see the resolved topic.
                    consumeErrorDto.setTopic(relations.get(0).getTopic());
                }
            }
            //根据topic和mqMsgId查询RocketMq中的消息
            Message rocketMessage = rocketMqMessageService.getRocketMessage(consumeErrorDto.getRocketMqName(),
                    consumeErrorDto.getTopic(), consumeErrorDto.getMqMsgId());
            // A message that cannot be found ends the call with an error, and nothing is
            // exchanged.
            if (rocketMessage == null) {
                logger.error("没有从RocketMq中查询到消息，topic={}, mqMessageId={}", consumeErrorDto.getTopic(), consumeErrorDto.getMqMsgId());
                return DubboResultBuilder.error("没有查询到消息");
            }
            logger.info("错误消费的消息查询到消息：topic={}, mqMsgId={}, msgKey={}", consumeErrorDto.getTopic(), consumeErrorDto.getMqMsgId(), rocketMessage.getKeys());

            basicMessage.setReceiverParam(rocketMessage.getBody());
            // The topic comes from the fetched message, not from the DTO.
            basicMessage.setTopic(rocketMessage.getTopic());
            basicMessage.setKeyword(rocketMessage.getKeys());
            basicMessage.setDeliverType(DeliverType.ROCKET_MQ.getValue());
            // Tags that are empty, or the literal text "null" in any letter case, are left unset
            // on the message.
            if (StringUtils.isNotEmpty(rocketMessage.getTags()) && !"null".equalsIgnoreCase(rocketMessage.getTags())) {
                basicMessage.setTags(rocketMessage.getTags());
            }
            basicMessage.setGroupName(consumeErrorDto.getGroupName());
            basicMessage.setClientIp(consumeErrorDto.getClientIp());
            // The RocketMQ instance name is carried as the receiver address, to go with the
            // deliver type ROCKET_MQ set above.
            basicMessage.setReceiverAddress(consumeErrorDto.getRocketMqName());
            basicMessage.setRetry(consumeErrorDto.isRetry());
            basicMessage.setMqMsgId(consumeErrorDto.getMqMsgId());
            basicMessage.setErrorReason(consumeErrorDto.getErrorReason());
            basicMessage.setSourcePlatform(consumeErrorDto.getMsgSourcePlatform());
            return messageExchangeService.exchange(basicMessage);
        } catch (Exception e) {
            // Any exception, including one thrown by exchange, is logged with the mqMsgId and
            // turned into a generic error result.
            logger.error("接收消息异常 mqMsgId=" + consumeErrorDto.getMqMsgId(), e);
            return DubboResultBuilder.error("接收消息异常");
        }
    }
}
