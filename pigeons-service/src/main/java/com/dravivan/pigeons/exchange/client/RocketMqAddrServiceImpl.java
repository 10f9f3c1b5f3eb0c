/*
 * Registers a connecting RocketMQ client and answers with the stored address of the RocketMQ
 * instance it names. getRmNamesrvAddr rejects unknown instances and unsupported client types, and
 * records the client by group, type and instance name when it is new. For consumers only, it also
 * makes sure the requested topic has routing data and a consumer-group relation, using getQueueNum
 * to pick the queue count for a topic it creates. Producers skip the topic steps and get the
 * address straight away.
 */
package com.dravivan.pigeons.exchange.client;

import com.dravivan.framework.domain.DubboResult;
import com.dravivan.framework.domain.DubboResultBuilder;
import com.dravivan.framework.enums.DubboResultCodeEnums;
import com.dravivan.pigeons.api.rocketmq.RocketMqAddrService;
import com.dravivan.pigeons.api.rocketmq.RocketMqClientDto;
import com.dravivan.pigeons.common.enums.ClientType;
import com.dravivan.pigeons.common.enums.LogicType;
import com.dravivan.pigeons.domain.message.RocketMqClient;
import com.dravivan.pigeons.domain.message.RocketMqInfo;
import com.dravivan.pigeons.domain.message.RocketMqRelation;
import com.dravivan.pigeons.service.RocketMqClientService;
import com.dravivan.pigeons.service.RocketMqInfoService;
import com.dravivan.pigeons.service.RocketMqRelationService;
import com.dravivan.pigeons.service.rocketmq.RocketMqFactory;

import javax.annotation.Resource;

import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.protocol.route.TopicRouteData;
import org.apache.rocketmq.tools.admin.DefaultMQAdminExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 处理生产者端以及消费者端的连接
 *
 */
@Service(value = "rocketMqAddrService")
public class RocketMqAddrServiceImpl implements RocketMqAddrService {

    @Resource
    private RocketMqRelationService rocketMqRelationService;

    @Resource
    private RocketMqInfoService rocketMqInfoService;
    @Resource
    private RocketMqClientService rocketMqClientService;
    @Resource
    private RocketMqFactory rocketMqFactory;
    private static Logger logger = LoggerFactory.getLogger(RocketMqAddrServiceImpl.class);


    @Override
    public DubboResult<String> getRmNamesrvAddr(RocketMqClientDto rocketMqClientDto) {
        logger.info("客户端连接消息系统，客户端信息为：" + rocketMqClientDto);
        // 1. 根据rocketMqName 获取当前系统中的rocketMq服务器
        RocketMqInfo rocketMqInfo = rocketMqInfoService.getRocketMqInfo(rocketMqClientDto.getRocketMqName());
        // The instance is checked before the client type, so an unknown name combined with a bad
        // type answers SOURCE_NOT_FOUND.
        if (rocketMqInfo == null) {
            return DubboResultBuilder.error(DubboResultCodeEnums.SOURCE_NOT_FOUND.value(), "没有找到对应的RocketMq信息");
        }
        //2. 判断当前客户端类型，是否能识别
        if (!ClientType.isSupportedType(rocketMqClientDto.getClientType())) {
            return DubboResultBuilder.error(DubboResultCodeEnums.PARAM_ERROR.value(), "没有对应的客户端类型");
        }
        //3. 判断当前客户端信息是否保存
        RocketMqClient rocketMqClient = new RocketMqClient();
        rocketMqClient.setClientGroup(rocketMqClientDto.getClientGroup());
        rocketMqClient.setClientType(rocketMqClientDto.getClientType());
        rocketMqClient.setRocketName(rocketMqClientDto.getRocketMqName());
        // Existence is matched on client group, client type and the requested instance name.
        boolean clientExists = rocketMqClientService.checkExists(rocketMqClient);
        //保存，不存在，则直接进行添加
        if (!clientExists) {
            rocketMqClient.setClientGroup(rocketMqClientDto.getClientGroup());
            rocketMqClient.setClientType(rocketMqClientDto.getClientType());
            // New clients are stored as not deleted, with the instance's own name and its numeric
            // id converted to a string.
            rocketMqClient.setIsDel(LogicType.FALSE.getCode());
            rocketMqClient.setRocketName(rocketMqInfo.getName());
            rocketMqClient.setRocketId(String.valueOf(rocketMqInfo.getId()));
            rocketMqClientService.addClient(rocketMqClient);
        }

        // Only consumers reach the topic steps. Every other supported type returns the address
        // right after registration.
        if (ClientType.CONSUMER.equalsValue(rocketMqClientDto.getClientType())) {
            //4. 判断当前topic的路由信息是否存在
            DefaultMQAdminExt defaultMQAdminExt = rocketMqFactory.getMqAdmin(rocketMqClientDto.getRocketMqName());
            TopicRouteData topicRouteData = null;
            try {
                // Any failure here, not only a missing topic, is logged without its cause and
                // treated as missing routing, which leads to a create attempt.
                topicRouteData = defaultMQAdminExt.examineTopicRouteInfo(rocketMqClientDto.getTopic());
            } catch (Throwable t) {
                //topic未找到，这里需要创建当前的topic信息, 首先创建topic的结构，其次创建关系即可。
                logger.error("校验topic=" + rocketMqClientDto.getTopic() + " topic 路由信息不存在");
            }
            //topic数据为空，则创建新的topic
            if (topicRouteData == null || topicRouteData.getQueueDatas() == null) {
                try {
                    // Routing data that has no queue data is treated as absent as well, so it also
                    // leads to topic creation.
                    Integer queueNum = getQueueNum(rocketMqClientDto);
                    // "TBW102" is passed as the template key for the new topic. A creation failure
                    // answers an error, and no relation is saved.
                    defaultMQAdminExt.createTopic("TBW102", rocketMqClientDto.getTopic(), queueNum);
                } catch (MQClientException e) {
                    // Only MQClientException is caught here. Other failures from createTopic, and
                    // failures from the service calls elsewhere, propagate out of the method,
                    // since it has no outer catch.
                    e.printStackTrace();
                    return DubboResultBuilder.error(DubboResultCodeEnums.INTERNAL_ERROR.value(), "创建topic失败");
                }
            }
            //判断当前客户端和topic是否存在关联关系，不存在则建立
            RocketMqRelation rocketMqRelation = new RocketMqRelation();
            rocketMqRelation.setConsumerGroup(rocketMqClientDto.getClientGroup());
            rocketMqRelation.setRocketMqId(rocketMqInfo.getId());
            rocketMqRelation.setRocketMqName(rocketMqInfo.getName());
            rocketMqRelation.setTopic(rocketMqClientDto.getTopic());
            // The consumer relation is matched on consumer group, instance id and name, and topic,
            // and it is created only when missing.
            boolean relationExists = rocketMqRelationService.checkExists(rocketMqRelation);
            if (!relationExists) {
                rocketMqRelationService.relateProducerAndConsumer(rocketMqRelation);
            }
        }
        // The answer carries the address field of the instance record.
        return DubboResultBuilder.success(rocketMqInfo.getAddress());
    }

    /**
     * 获取需要创建的队列数，未指定或不大于0时默认为4
     */
    private Integer getQueueNum(RocketMqClientDto rocketMqClientDto) {
        // For example, a requested count of null, 0 or -3 gives 4, while 8 is used as it is.
        Integer queueNum = rocketMqClientDto.getQueueNum();
        if (queueNum == null || queueNum <= 0) {
            queueNum = 4;
        }
        return queueNum;
    }
}
