/*
 * Holds the before and after delivery hooks and runs them around each send in doDeliver. The hook
 * collections are filled from the Spring context when a context refresh event arrives. Until then,
 * or if no beans of a hook type exist, that collection stays null and the matching step does
 * nothing. Hooks run in the iteration order of the bean map returned for their type.
 */
package com.dravivan.pigeons.distribute.service.deliver.handler;

import com.dravivan.framework.domain.DubboResult;
import com.dravivan.pigeons.common.util.SpringContextUtil;
import com.dravivan.pigeons.domain.message.BasicMessage;

import java.util.Collection;
import java.util.Map;

import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * @Description: 投递前后的处理
 *
 */
@Component
public class DeliverHandlerPipe implements ApplicationListener<ContextRefreshedEvent> {

    /**
     * Stays null until init finds at least one DeliverAfterHandler bean.
     */
    private Collection<DeliverAfterHandler> afterHandlers;

    private Collection<DeliverBeforeHandler> beforeHandlers;

    /**
     * 投递之前的处理
     *
     * @param basicMessage 投递消息
     */
    public void doBefore(BasicMessage basicMessage) {
        // The null check covers both the time before the first refresh and the case where no
        // before hooks exist.
        if (beforeHandlers != null) {
            for (DeliverBeforeHandler deliverBeforeHandler : beforeHandlers) {
                deliverBeforeHandler.execute(basicMessage);
            }
        }
    }

    /**
     * 投递之后的处理
     *
     * @param basicMessage 投递的消息
     * @param deliverResult deliver处理结果
     */
    public void doAfter(BasicMessage basicMessage, DubboResult deliverResult) {
        if(afterHandlers != null) {
            for (DeliverAfterHandler afterHandler : afterHandlers) {
                // An exception from a hook stops the remaining hooks and propagates out of
                // doDeliver's finally block.
                afterHandler.execute(basicMessage, deliverResult);
            }
        }
    }

    /**
     * Runs once the context is refreshed; until then no handlers run.
     */
    public void init(){
        // 获取所有投递处理器---投递前
        Map<String, DeliverBeforeHandler> beforeHandlerMap = SpringContextUtil.getBeansOfType(DeliverBeforeHandler.class);
        // An empty map leaves the field null instead of assigning an empty collection; the null
        // checks in doBefore and doAfter handle that.
        if (!CollectionUtils.isEmpty(beforeHandlerMap)) {
            this.beforeHandlers = beforeHandlerMap.values();
        }
        // 获取所有投递处理器---投递后
        Map<String, DeliverAfterHandler> afterHandlerMap = SpringContextUtil.getBeansOfType(DeliverAfterHandler.class);
        if (!CollectionUtils.isEmpty(afterHandlerMap)) {
            this.afterHandlers = afterHandlerMap.values();
        }
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // Each refresh event reloads both hook collections, replacing any found earlier.
        init();
    }

}
