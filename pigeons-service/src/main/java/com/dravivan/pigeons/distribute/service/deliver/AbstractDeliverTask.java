/*
 * Shared delivery step for the prototype-scoped delivery tasks. A subclass is handed a message
 * through setBasicMessage and then calls doDeliver. doDeliver looks up the DeliverService for the
 * message's deliver type and wraps the send in the handler pipe's before and after hooks. On
 * success it removes the message's Redis copy and may hand a callback message to the exchange
 * service. An exception from the send itself becomes an error result, and the subclass decides how
 * to record the outcome.
 */
package com.dravivan.pigeons.distribute.service.deliver;

import com.dravivan.framework.domain.DubboResult;
import com.dravivan.framework.domain.DubboResultBuilder;
import com.dravivan.framework.enums.DubboResultCodeEnums;
import com.dravivan.pigeons.common.enums.DeliverType;
import com.dravivan.pigeons.distribute.service.deliver.handler.DeliverHandlerPipe;
import com.dravivan.pigeons.domain.message.BasicMessage;
import com.dravivan.pigeons.exchange.service.MessageExchangeService;
import com.dravivan.pigeons.service.NotifyMessageService;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;

public class AbstractDeliverTask {
    private static Logger logger = LoggerFactory.getLogger(AbstractDeliverTask.class);

    /**
     * Message being delivered; it must be set through setBasicMessage before doDeliver runs, and
     * subclasses read it for their own bookkeeping.
     */
    protected BasicMessage basicMessage;

    @Resource
    protected NotifyMessageService notifyMessageService;

    @Resource
    protected MessageExchangeService messageExchangeService;
    
    @Resource
    private DeliverHandlerPipe deliverHandlerPipe;

    /**
     * 回调topic后缀
     */
    private static final String BACK_TOPIC_SUFFIX = "_back";

    @Resource
    protected RedisTemplate redisTemplate;

    public boolean stop;

    /**
     * Returns the delivery result so the subclass can record success or failure; handleType is
     * passed unchanged to the DeliverService.
     */
    protected DubboResult doDeliver(int handleType){
        DeliverService deliverService = MsgDeliverTask.getDeliverService(basicMessage.getDeliverType());
        DubboResult result = null;

        // The before hooks run outside the try block, so an exception from them propagates to the
        // caller instead of becoming an error result.
        deliverHandlerPipe.doBefore(basicMessage);
        try {
            result = deliverService.deliver(basicMessage,handleType);
            if (!result.isSuccess()){
                logger.error("投递消息失败,返回错误信息为:" + result.getMessage() + "; 投递的消息为:" + basicMessage);
            }
        } catch (Exception e) {
            // Any exception from the send is turned into an INTERNAL_ERROR result, so the after
            // hooks and the success check below still have a result to work with.
            result = DubboResultBuilder.error(DubboResultCodeEnums.INTERNAL_ERROR.value(),"投递消息异常");
            logger.error("投递消息失败;投递的消息是:" + basicMessage, e);
        }finally {
            // The after hooks run in finally, so they see the outcome whether the send returned or
            // threw.
            deliverHandlerPipe.doAfter(basicMessage, result);
        }
        if (result.isSuccess()) {
            // 删除redis缓存消息,ROCKET_MQ无需删除
            if (!DeliverType.ROCKET_MQ.equalsValue(basicMessage.getDeliverType())) {
                redisTemplate.delete(basicMessage.getId());
            }
            if (StringUtils.isNotBlank(basicMessage.getCallbackAddress())) {
                // A callback address containing "$$" is sent over Hessian RPC and any other
                // non-blank address over HTTP.
                DeliverType deliverType = basicMessage.getCallbackAddress().contains("$$") ? DeliverType.HESSIAN_RPC : DeliverType.HTTP;
                BasicMessage callbackMessage = new BasicMessage();
                callbackMessage.setDeliverType(deliverType.getValue());
                callbackMessage.setKeyword(basicMessage.getKeyword());
                callbackMessage.setRequestId(basicMessage.getRequestId());
                callbackMessage.setReceiverAddress(basicMessage.getCallbackAddress());
                // The delivery result's data becomes the callback payload, so when a callback
                // address is set the DeliverService has to return a byte array as its data.
                callbackMessage.setReceiverParam((byte[]) result.getData());
                // The callback topic is the original topic plus _back; for example, topic order
                // becomes order_back.
                callbackMessage.setTopic(basicMessage.getTopic() + BACK_TOPIC_SUFFIX);
                // The callback is handed to the exchange service instead of being delivered inline
                // by this task.
                messageExchangeService.exchange(callbackMessage);
            }
        }
        return result;
    }

    public void setBasicMessage(BasicMessage basicMessage) {
        this.basicMessage = basicMessage;
    }
}
