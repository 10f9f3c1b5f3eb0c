/*
 * Resends RocketMQ messages and records each resend as a MessageRelation. The relation links the
 * first message id to the new broker id, with an order number one higher than the last. One path
 * rebuilds the message from a BasicMessage and sends it through the producer named by its receiver
 * address. The other fetches stored messages by broker id through RocketMqMessageService and sends
 * them again to the same named cluster. Both paths end in generateNewRelation, which writes the
 * relation to Redis for two minutes and to the database.
 */
package com.dravivan.pigeons.service.rocketmq;

import com.alibaba.fastjson.JSONObject;
import com.dravivan.framework.domain.DubboResult;
import com.dravivan.framework.domain.DubboResultBuilder;
import com.dravivan.framework.enums.DubboResultCodeEnums;
import com.dravivan.pigeons.api.exception.KangarooException;
import com.dravivan.pigeons.common.enums.HandleType;
import com.dravivan.pigeons.domain.message.BasicMessage;
import com.dravivan.pigeons.domain.message.MessageRelation;
import com.dravivan.pigeons.service.MessageRelationService;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class RocketMqRetryProducer {

    private static Logger logger = LoggerFactory.getLogger(RocketMqRetryProducer.class);

    @Resource
    private RocketMqFactory rocketMqFactory;

    @Resource
    private RocketMqMessageService rocketMqMessageService;

    @Resource
    private MessageRelationService messageRelationService;

    @Resource
    private RedisTemplate redisTemplate;

    /**
     * 发送消息
     *
     * @param basicMessage 消息内容
     * @return 新消息的offsetMsgId
     */
    public DubboResult<String> retrySendMessage(BasicMessage basicMessage, int handleType) {
        try {
            // The body is decoded with the platform's default charset just for this log line.
            logger.info("开始发送消息，msgKey为: {}, 消息为：{}, topic为:{}, tags为:{}",
                    basicMessage.getKeyword(),
                    new String(basicMessage.getReceiverParam()),
                    basicMessage.getTopic(),
                    basicMessage.getTags());

            // 先从对应自己的关系处取得数据
            MessageRelation messageRelation = null;
            // The relation is looked up before sending: by the message's own id when present,
            // otherwise by its broker id. With neither, no relation is used.
            if (!StringUtils.isEmpty(basicMessage.getId())) {
                messageRelation = this.messageRelationService.getLastRelationByMsgId(basicMessage.getId());
            } else if (!StringUtils.isEmpty(basicMessage.getMqMsgId())) {
                messageRelation = this.messageRelationService.getRelationByMqMsgId(basicMessage.getMqMsgId());
            }

            // 发送消息
            SendResult sendResult = this.rocketMqFactory
                    .getMqProducer(basicMessage.getReceiverAddress())
                    .send(getRocketMessage(basicMessage));

            logger.info("消息重新发送， msgKey为: {}", basicMessage.getKeyword());

            // A status other than SEND_OK is only logged; the relation is still saved and the id
            // returned. A null producer for the receiver address, or a send error, reaches the
            // catch and is rethrown as KangarooException.
            if (sendResult != null && sendResult.getSendStatus() != SendStatus.SEND_OK) {
                logger.error("发送消息状态有错:" + JSONObject.toJSONString(sendResult));
            }

            // The chain continues from the last relation: a last orderSeq of 3 gives 4 and keeps
            // that relation's msgId. With no relation, the new entry starts at 1 under the
            // message's own id.
            int orderSeq = 1;
            String msgId = basicMessage.getId();
            if (messageRelation != null) {
                orderSeq = messageRelation.getOrderSeq() + 1;
                msgId = messageRelation.getMsgId();
            }
            // 使用新生成的offsetId
            String newMqMsgId = sendResult.getOffsetMsgId();

            // 生成新的消息关系;
            generateNewRelation(msgId, orderSeq, newMqMsgId, handleType);

            return DubboResultBuilder.success(sendResult.getOffsetMsgId());
        } catch (Exception e) {
            throw new KangarooException(e);
        }
    }

    /**
     * 将消息的关系保存到缓存和数据库中
     *
     * @param messageRelation
     */
    private void saveMessageRelation(MessageRelation messageRelation) {
        // 保存缓存
        String redisKey = "msg_relation_send" + messageRelation.getMqMsgId();
        // The key joins the prefix and broker id with no separator, so ABC gives
        // msg_relation_sendABC. The value is written first and then given its two-minute expiry by
        // a separate call; the database row is the lasting copy.
        this.redisTemplate.opsForValue().set(redisKey, messageRelation);
        this.redisTemplate.expire(redisKey, 2, TimeUnit.MINUTES);
        // 保存到DB中
        this.messageRelationService.saveRelationToDB(messageRelation);
    }

    /**
     * 生成新的消息关系并保存
     */
    private void generateNewRelation(String msgId, int orderSeq, String newMqMsgId, int handleType) {
        logger.info("存入新的messageRelation msgId={}，newMqMsgId={}", msgId, newMqMsgId);
        MessageRelation newRelation = new MessageRelation();
        newRelation.setMqMsgId(newMqMsgId);
        newRelation.setMsgId(msgId);
        newRelation.setOrderSeq(orderSeq);
        // handleType comes unchanged from the caller; the batch path passes HandleType.MANUAL.
        newRelation.setHandleType(handleType);
        newRelation.setCreateAt(new Date());

        this.saveMessageRelation(newRelation);
    }

    /**
     * 重新发送消息
     *
     * @param rocketMqName
     * @param mqMsgIds
     * @return ArrayList
     */
    public DubboResult<ArrayList<String>> retrySendMessage(String rocketMqName, List<String> mqMsgIds) {

        // An empty id list or a blank cluster name returns PARAM_ERROR before anything is sent.
        if (CollectionUtils.isEmpty(mqMsgIds) || StringUtils.isEmpty(rocketMqName)) {
            return DubboResultBuilder.error(DubboResultCodeEnums.PARAM_ERROR.value(), "参数均不能为空");
        }

        // 存储发送失败的消息
        List<String> errorMsgIds = Lists.newArrayList();
        // 存储发送成功的消息
        ArrayList<String> retryMsgIds = Lists.newArrayList();

        // Each id is handled on its own. A message not found, a send error or any other throwable
        // adds the id to errorMsgIds, and the loop moves on.
        for (String mqMsgId : mqMsgIds) {
            try {
                Message message = this.rocketMqMessageService.getRocketMessage(rocketMqName, mqMsgId);

                if (message != null) {

                    logger.info("从RocketMq中获取消息重发：msgKey={}, mqMsgId={}", message.getKeys(), mqMsgId);

                    // 发送消息
                    SendResult sendResult = this.rocketMqFactory
                            .getMqProducer(rocketMqName)
                            .send(message);

                    // A bad send status is only logged; the resend still counts as done and its
                    // new id is kept.
                    if (sendResult != null && sendResult.getSendStatus() != SendStatus.SEND_OK) {
                        logger.error("发送消息状态有错:" + JSONObject.toJSONString(sendResult));
                    }
                    //保存
                    MessageRelation messageRelation = messageRelationService.getRelationByMqMsgId(mqMsgId);

                    if (messageRelation != null) {
                        // The original msgId is added to the Redis set compensate_set before the
                        // new relation is saved. With no relation for the broker id, neither
                        // happens, but the resend still counts as a success.
                        this.redisTemplate.opsForSet().add("compensate_set", messageRelation.getMsgId());
                        String msgId = messageRelation.getMsgId();
                        int orderSeq = messageRelation.getOrderSeq() + 1;

                        this.generateNewRelation(msgId, orderSeq, sendResult.getOffsetMsgId(), HandleType.MANUAL.getValue());
                    }

                    retryMsgIds.add(sendResult.getOffsetMsgId());
                } else {
                    errorMsgIds.add(mqMsgId);
                }
            } catch (Throwable t) {
                logger.error("发送消息失败， rocketMqName=" + rocketMqName + "; msgId=" + mqMsgId, t);
                errorMsgIds.add(mqMsgId);
            }
        }

        // 处理结果
        if (errorMsgIds.size() > 0) {
            // If any id failed, the whole call returns INTERNAL_ERROR listing the failed ids. The
            // new ids of the messages that were resent are dropped, although those sends and
            // relations already took effect.
            return DubboResultBuilder.error(DubboResultCodeEnums.INTERNAL_ERROR.value(), "发送失败消息mqMsgId为：" + errorMsgIds);
        }

        // On success the result data is the new ids of the resent messages.
        return DubboResultBuilder.success(retryMsgIds);
    }

    /**
     * 获取message(重新发送时获取)
     * @param basicMessage
     * @return
     */
    public Message getRocketMessage(BasicMessage basicMessage) {
        // Copies keys, topic, tags and body from the BasicMessage and adds its request id and
        // source platform as the user properties requestId and PLATFORM.
        Message message = new Message();
        message.setKeys(basicMessage.getKeyword());
        message.setTags(basicMessage.getTags());
        message.setTopic(basicMessage.getTopic());
        message.setTags(basicMessage.getTags());
        message.setBody(basicMessage.getReceiverParam());
        message.putUserProperty("requestId", basicMessage.getRequestId());
        message.putUserProperty("PLATFORM", basicMessage.getSourcePlatform());

        return message;
    }
}
