/*
 * Receives messages and topic registrations from producer clients. sendMessage copies the request
 * field by field into a BasicMessage marked as coming from a producer, and returns whatever
 * MessageExchangeService.exchange answers. saveTopic makes sure two records exist for a producer
 * topic: the producer-group relation on the named RocketMQ instance, and the topic entry itself.
 * Each record is created only when its existence check fails. Both methods turn any failure into
 * an error result rather than throwing.
 */
package com.dravivan.pigeons.exchange.client;

import com.dravivan.framework.domain.DubboResult;
import com.dravivan.framework.domain.DubboResultBuilder;
import com.dravivan.pigeons.api.producer.MessageDto;
import com.dravivan.pigeons.api.producer.ProducerService;
import com.dravivan.pigeons.api.producer.rocketmq.RocketProducerTopicDto;
import com.dravivan.pigeons.common.enums.ClientType;
import com.dravivan.pigeons.domain.message.BasicMessage;
import com.dravivan.pigeons.domain.message.MessageTopic;
import com.dravivan.pigeons.domain.message.RocketMqInfo;
import com.dravivan.pigeons.domain.message.RocketMqRelation;
import com.dravivan.pigeons.exchange.service.MessageExchangeService;
import com.dravivan.pigeons.service.MessageTopicService;
import com.dravivan.pigeons.service.RocketMqInfoService;
import com.dravivan.pigeons.service.RocketMqRelationService;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 处理客户端发送的消息
 *
 */
@Service(value = "producerService")
public class ProducerServiceImpl implements ProducerService {

    private static Logger logger = LoggerFactory.getLogger(ProducerServiceImpl.class);

    @Resource
    private MessageExchangeService messageExchangeService;
    @Resource
    private RocketMqRelationService rocketMqRelationService;
    @Resource
    private RocketMqInfoService rocketMqInfoService;
    @Resource
    private MessageTopicService messageTopicService;

    @Override
    public DubboResult sendMessage(MessageDto sendMessageRequest) {
        logger.info(sendMessageRequest.toString());
        try {
            BasicMessage basicMessage = new BasicMessage();
            //设置消息类型
            basicMessage.setClientType(ClientType.PRODUCER.getName());
            // No field is checked or defaulted here before it is copied.
            basicMessage.setRequestId(sendMessageRequest.getRequestId());
            basicMessage.setReceiverAddress(sendMessageRequest.getReceiverAddress());
            basicMessage.setReceiverParam(sendMessageRequest.getReceiverParam());
            basicMessage.setCallbackAddress(sendMessageRequest.getCallbackAddress());
            basicMessage.setTopic(sendMessageRequest.getTopic());
            basicMessage.setKeyword(sendMessageRequest.getKeyword());
            // The deliver type comes from the request, unlike the consumer error path, which
            // always sets ROCKET_MQ.
            basicMessage.setDeliverType(sendMessageRequest.getDeliverType());
            basicMessage.setTags(sendMessageRequest.getTags());
            basicMessage.setGroupName(sendMessageRequest.getGroupName());
            basicMessage.setClientIp(sendMessageRequest.getClientIp());
            basicMessage.setSourcePlatform(sendMessageRequest.getSourcePlatform());
            // The exchange result is returned unchanged, so its success or error code is what the
            // producer sees.
            return messageExchangeService.exchange(basicMessage);
        } catch (Exception e) {
            // Exceptions from building the message and from exchange both end here and are
            // answered with a generic error.
            logger.error("保存发送失败消息到消息系统出错", e);
            return DubboResultBuilder.error("接收消息异常");
        }
    }

    @Override
    public DubboResult<String> saveTopic(RocketProducerTopicDto topicDto) {
        try {
            // If the instance name is unknown, the id read on the next lines throws. The catch
            // logs it and answers a failure.
            RocketMqInfo rocketMqInfo = rocketMqInfoService.getRocketMqInfo(topicDto.getRocketMqName());
            RocketMqRelation rocketMqRelation = new RocketMqRelation();
            rocketMqRelation.setProducerGroup(topicDto.getProducerGroup());
            rocketMqRelation.setTopic(topicDto.getTopic());
            rocketMqRelation.setRocketMqId(rocketMqInfo.getId());
            rocketMqRelation.setRocketMqName(topicDto.getRocketMqName());
            // The relation is matched on producer group, topic, and instance id and name, and it
            // is created only when that check finds nothing.
            boolean exists = rocketMqRelationService.checkExists(rocketMqRelation);
            //数据库中不存在，则先创建关联关系
            if (!exists) {
                rocketMqRelationService.relateProducerAndConsumer(rocketMqRelation);
            }
            //判断当前topic是否存在，如不存在，则进行新增
            if (!messageTopicService.topicExists(topicDto.getTopic())) {
                MessageTopic messageTopic = new MessageTopic();
                messageTopic.setName(topicDto.getTopic());
                messageTopicService.saveRedisAndDB(messageTopic);
            }
        } catch (Throwable t) {
            // Catching Throwable means errors as well as exceptions become a failure result. The
            // DTO's string form is included in the log.
            logger.error("保存topic失败， topic=" + topicDto, t);
            return DubboResultBuilder.error("保存topic失败");
        }
        // Success carries no data and is reached only when both checks, and any creations they
        // triggered, completed.
        return DubboResultBuilder.success();
    }
}
