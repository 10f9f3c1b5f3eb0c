/*
 * Delivers a list of messages by hand. It submits one compensate task per message to the shared
 * schedule-and-manual pool, then waits for every result in submission order. It returns success
 * only when no task failed; otherwise it returns INTERNAL_ERROR with the failure texts joined.
 */
package com.dravivan.pigeons.distribute.service;

import com.dravivan.framework.domain.DubboResult;
import com.dravivan.framework.domain.DubboResultBuilder;
import com.dravivan.framework.enums.DubboResultCodeEnums;
import com.dravivan.pigeons.common.util.SpringContextUtil;
import com.dravivan.pigeons.distribute.service.concurrent.MsgExecutorServiceFactory;
import com.dravivan.pigeons.distribute.service.deliver.MsgCompensateTask;
import com.dravivan.pigeons.domain.message.NotifyMessage;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ManualDeliverMessageService {

    private static Logger logger = LoggerFactory.getLogger(ManualDeliverMessageService.class);


    @Resource
    private MsgExecutorServiceFactory msgExecutorServiceFactory;

    public DubboResult deliverMessage(List<NotifyMessage> messageList) {
        // All tasks are submitted before any result is awaited, so the messages are delivered
        // concurrently and the method takes about as long as the slowest task.
        List<Future<DubboResult>> futureList = Lists.newArrayList();
        for (NotifyMessage notifyMessage : messageList) {
            ThreadPoolExecutor threadPoolExecutor =
                    msgExecutorServiceFactory.getScheduleAndManualDistributeExecutor();
            MsgCompensateTask msgCompensateTask =
                    SpringContextUtil.getBean("msgCompensateTask", MsgCompensateTask.class);
            logger.info("补偿发送的消息为:" + notifyMessage);
            // The task is given its message before submit, since it runs on a pool thread as soon
            // as one is free.
            msgCompensateTask.setBasicMessage(notifyMessage);
            Future<DubboResult> resultFuture = threadPoolExecutor.submit(msgCompensateTask);
            futureList.add(resultFuture);
        }
        StringBuilder errorMessageBuilder = new StringBuilder();
        for (Future<DubboResult> resultFuture : futureList) {
            try {
                // This blocks until each task finishes. A task that throws is logged and adds its
                // error to the text, so it also ends in a failure.
                DubboResult result = resultFuture.get();
                if (!result.isSuccess()) {
                    errorMessageBuilder.append(result.getMessage() + ";");
                }
            } catch (Exception e) {
                logger.error("通过查询条件分发消息失败", e);
                errorMessageBuilder.append(e.getMessage() + ";");
            }
        }
        // A success result is returned only when no task reported a failure or threw. Otherwise
        // the failure messages are joined with ";".
        if (errorMessageBuilder.length() == 0) {
            // An empty input list also ends here, because no error text was appended.
            return DubboResultBuilder.success(null);
        }
        return DubboResultBuilder.error(DubboResultCodeEnums.INTERNAL_ERROR.value(), errorMessageBuilder.toString());
    }

}
