/*
 * Builds a RocketMQ push consumer for one consumer group after the Spring context is refreshed,
 * and hands each delivered message to a configured processor. Startup runs on a Timer thread:
 * start builds a listener and passes it to init, which fetches the name server address from
 * rocketMqAddrService and registers at most one consumer per group in a static map shared by every
 * instance. For each message, processMsg finds the processor's generic argument type, deserializes
 * the body into it and calls process. A non-blank result that is not treated as success, or any
 * exception, is reported to consumeErrorService. The batch is still acknowledged. All setters must
 * be called before the refresh event fires.
 */
package com.dravivan.pigeons.api.consumer.rocketmq;

import com.alibaba.fastjson.JSONObject;
import com.dravivan.framework.domain.DubboResult;
import com.dravivan.framework.domain.PlatformConfig;
import com.dravivan.framework.enums.RequestTypeEnums;
import com.dravivan.framework.log.ActionLoggerImpl;
import com.dravivan.framework.log.TraceLogger;
import com.dravivan.framework.util.RemoteAddressUtil;
import com.dravivan.framework.util.RequestIdUtils;
import com.dravivan.pigeons.api.constants.KangarooConstants;
import com.dravivan.pigeons.api.consumer.ConsumeErrorDto;
import com.dravivan.pigeons.api.consumer.ConsumeErrorService;
import com.dravivan.pigeons.api.exception.KangarooConsumerException;
import com.dravivan.pigeons.api.rocketmq.RocketMqAddrService;
import com.dravivan.pigeons.api.rocketmq.RocketMqClientDto;
import com.dravivan.pigeons.api.utils.InetUtils;
import com.dravivan.pigeons.api.utils.JsonSerializeUtil;
import com.dravivan.pigeons.api.utils.StopWatch;
import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.aop.SpringProxy;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * rocket consumer 客户端 创建consumer，统一处理消费结果。
 *
 */
public class RocketConsumerClient implements ApplicationListener<ContextRefreshedEvent>, DisposableBean {
    
    private final Logger logger = LoggerFactory.getLogger(RocketConsumerClient.class);
    
    /**
     * The consumer this instance uses; when the group was already registered it is the one held in
     * consumers, possibly created by another instance.
     */
    private DefaultMQPushConsumer defaultMQPushConsumer;
    /**
     * 同一个group下的consumber 订阅的topic必须一致，否则就会出现 进入重试队列。
     */
    private String mqConsumerGroup;
    /**
     * 订阅的topic名称
     */
    private String topic;

    /**
     * Sent in the address lookup, used in the consumer unit name and copied into error records.
     */
    private String rocketMqName;
    
    private RocketMqAddrService rocketMqAddrService;

    /**
     * Receives failed messages; when null, init returns without creating a consumer.
     */
    private ConsumeErrorService consumeErrorService;

    /**
     * Its declared RocketMsgProcessor type argument decides the class each message body is
     * deserialized into.
     */
    private RocketMsgProcessor processor;
    
    /**
     * Static, so it is keyed by group name across every instance in the JVM; the first instance to
     * register a group owns its consumer.
     */
    private static ConcurrentMap<String, DefaultMQPushConsumer> consumers = Maps.newConcurrentMap();
    
    /**
     * 本地ip
     */
    String localIp = InetUtils.getLocalHostIp();
    
    /**
     * Matched against MessageModel.getModeCN; an empty or unknown value falls back to CLUSTERING.
     */
    private String messageModel;

    /**
     * 标签
     */
    private String tag;
    
    /**
     * A null or non-positive value is replaced by 1 in init.
     */
    private Integer batchMaxSize;
    
    /**
     * Applied only when non-null; otherwise the library default stays.
     */
    private Integer consumeThreadMax;
    
    private Integer consumeThreadMin;

    /**
     * 队列数量
     */
    private Integer queueNum;

    /**
     * Throws on a failed address lookup, missing parameters or a failed start, so the retry loop
     * in onApplicationEvent runs again. It returns normally on a duplicate group or a missing
     * consumeErrorService, which the retry loop counts as success.
     */
    private void init(MessageListenerConcurrently msgListener) throws InterruptedException, MQClientException {

        //配置mq地址从注册中心拉取
        RocketMqClientDto clientDto = new RocketMqClientDto();
        // The client details identify this consumer to the address service, which returns the name
        // server address.
        clientDto.setClientIp(localIp);
        clientDto.setClientGroup(mqConsumerGroup);
        clientDto.setRocketMqName(rocketMqName);
        clientDto.setTopic(topic);
        clientDto.setClientType(KangarooConstants.CONSUMER_CLIENT);
        clientDto.setQueueNum(queueNum);
        // Without a name server address nothing is created and init throws, so the retry loop in
        // onApplicationEvent tries again.
        DubboResult<String> namesrvAddrResult = rocketMqAddrService.getRmNamesrvAddr(clientDto);
        if (!namesrvAddrResult.isSuccess()) {
            logger.error("获取 rocketMq nameServer 地址失败，message=" + namesrvAddrResult.getMessage());
            throw new KangarooConsumerException("获取 rocketMq nameServer 地址失败，message=" + namesrvAddrResult.getMessage());
        }
        String namesrvAddr = namesrvAddrResult.getData();

        // Normalised before validation, so even a run that later fails leaves the field at least
        // 1.
        if (batchMaxSize == null || batchMaxSize < 1) {
            batchMaxSize = 1;
        }

        // Checked only after the lookup, so the address service is called even when the group or
        // topic is empty.
        if (StringUtils.isEmpty(mqConsumerGroup) || StringUtils.isEmpty(namesrvAddr) || StringUtils.isEmpty(topic)) {
            logger.error("缺少初始化参数不能为空。。。。。。");
            throw new KangarooConsumerException("缺少初始化参数不能为空");
        }
        logger.info("DefaultMQPushConsumer " + mqConsumerGroup + " initialize!");
        logger.info("mqConsumerGroup:" + mqConsumerGroup);
        logger.info("namesrvAddr:" + namesrvAddr);
        logger.info("topic:" + topic);
        logger.info("tag:" + tag);
        logger.info("messageModel:" + getMessageModelByCN(messageModel));

        // Fast path for a second client of the same group; it reuses that consumer and skips every
        // setting below, including this instance's listener.
        if (consumers.containsKey(mqConsumerGroup)) {
            logger.info(mqConsumerGroup + "的 consumer 已经创建，直接返回，建议检查配置是否重复");
            this.defaultMQPushConsumer = consumers.get(mqConsumerGroup);
            return;
        }
        
        // Returns without throwing, so start succeeds and defaultMQPushConsumer stays null; only a
        // missing consumeErrorService reaches here, because start already rejects a null
        // processor.
        if (this.processor == null || consumeErrorService == null) {
            logger.error("消息的客户端没有配置processor或者consumeErrorService");
            return;
        }
        
        this.defaultMQPushConsumer = new DefaultMQPushConsumer(mqConsumerGroup);
        // containsKey and put are not atomic; each instance starts on its own Timer thread, so
        // putIfAbsent decides the winner when two register the same group at once.
        if (consumers.putIfAbsent(mqConsumerGroup, defaultMQPushConsumer) != null) {
            logger.info(mqConsumerGroup + "的 consumer 已经创建，直接返回，建议检查配置是否重复");
            this.defaultMQPushConsumer = consumers.get(mqConsumerGroup);
            return;
        }
        defaultMQPushConsumer.setNamesrvAddr(namesrvAddr);	//name server地址
        // Written back to the field, so getTag returns "*" after init when no tag was set.
        if (StringUtils.isEmpty(tag)) {
            tag = "*";
        }

        try {
            defaultMQPushConsumer.subscribe(topic, tag);//订阅的主题，以及过滤标签（*表示所有标签）
            // Applies when the group has no stored offset; such a group starts from the newest
            // messages rather than the backlog.
            defaultMQPushConsumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_LAST_OFFSET);
            if (StringUtils.isEmpty(messageModel)) {
                defaultMQPushConsumer.setMessageModel(MessageModel.CLUSTERING);
            } else {
                defaultMQPushConsumer.setMessageModel(getMessageModelByCN(messageModel));
            }
            defaultMQPushConsumer.setConsumeMessageBatchMaxSize(batchMaxSize);
            defaultMQPushConsumer.setVipChannelEnabled(false);
            // For example, rocketMqName "main" and group "orders" give the unit name
            // "main_orders".
            defaultMQPushConsumer.setUnitName(rocketMqName + "_" + mqConsumerGroup);
            // Registered before start, because the listener must be in place before delivery
            // begins.
            defaultMQPushConsumer.registerMessageListener(msgListener);
            if (consumeThreadMax != null) {
                defaultMQPushConsumer.setConsumeThreadMax(consumeThreadMax);
            }
            if (consumeThreadMin != null) {
                defaultMQPushConsumer.setConsumeThreadMin(consumeThreadMin);
            }
            defaultMQPushConsumer.start();//Consumer对象在使用之前必须要调用start初始化
        } catch (MQClientException | RuntimeException e) {
            // 启动失败的 consumer 不留在 consumers 中，重试时重新创建
            consumers.remove(mqConsumerGroup, defaultMQPushConsumer);
            // Rethrown after the map entry is removed, so a retry does not hit the duplicate-group
            // return with a dead consumer.
            throw e;
        }
        logger.info("DefaultMQPushConsumer: " + mqConsumerGroup + " start success!");
    }


    /**
     * Rejects a null processor before any lookup. Each retry calls this again, building a new
     * listener and repeating the address lookup.
     */
    public void start() throws MQClientException, InterruptedException {
        
        if (this.processor == null) {
            throw new KangarooConsumerException("没有处理消息的processor");
        }
        
        this.init(new MessageListenerConcurrently() {

            @Override
            public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> messageExtList, //消息
                                                            ConsumeConcurrentlyContext consumeConcurrentlyContext) { //消息上下文
                // An empty batch is acknowledged without doing any work.
                if (CollectionUtils.isEmpty(messageExtList)) {
                    return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                }
                // Each message is handled on its own, and exceptions are caught per message, so
                // one failure does not stop the rest of the batch.
                for (MessageExt messageExt : messageExtList) {

                    consumeMessage(messageExt);
                }
                // Always success, so RocketMQ does not redeliver; a failure is kept only through
                // dealConsumeResult, with retry set to true for exceptions and false for rejected
                // results.
                return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
            }


            // Sets up the trace and action log, runs the processor, sorts the result and always
            // clears the per-message context in finally.
            private void consumeMessage (MessageExt messageExt) {
                String msgKey = messageExt.getKeys();
                boolean retry = false;
                String errorReason = "";
                // 1》初始化 trace
                TraceLogger.get().initialize();
                ActionLoggerImpl actionLogger = initActionLogger(messageExt, PlatformConfig.getPlatform());
                StopWatch stopWatch = new StopWatch();
                logger.info("======= begin request processing =======");
                try {
                    //2》处理消息
                    errorReason = processMsg(messageExt, actionLogger);
                    logger.info("=======" + errorReason + "=======");
                    // A blank result means success and nothing is reported. Text containing "成功"
                    // or "success" is only logged. On topic SmsAndPushMsgTopic, text mentioning
                    // "模板" is only logged. Any other text is reported with retry false.
                    if (StringUtils.isNotBlank(errorReason)) {
                        if (errorReason.contains("成功") || errorReason.contains("success")) {
                            logger.info("如果消息处理成功，topic={}, msgKey={}，方法不需要返回处理结果, 处理结果为={}", topic, msgKey, errorReason);
                        } else if ("SmsAndPushMsgTopic".equalsIgnoreCase(topic) && (errorReason.contains("模板"))) {
                            logger.info("消息处理失败，topic={}, msgKey={}, errorReason={}", topic, msgKey, errorReason);
                        } else {
                            dealConsumeResult(messageExt, errorReason, retry);
                        }
                    }
                } catch (Exception e) {
                    logger.info(mqConsumerGroup + "消费者消费消息失败, msgKey=" + msgKey + ", 错误message=" + e.getMessage(), e);
                    // Gives a reason such as "IllegalStateException:bad state" for the error
                    // record.
                    errorReason = e.getClass().getSimpleName() + ":" + e.getMessage();
                    retry = true;
                    dealConsumeResult(messageExt, errorReason, retry);
                } finally {
                    logger.info("消息处理完毕，处理结果={}，耗时={}ms.", errorReason, stopWatch.elapsedTime());
                    logger.info("======= finish request processing =======\r\n");
                    // Elapsed time is stored before save so the saved action log carries it.
                    actionLogger.currentActionLog().setElapsedTime(stopWatch.elapsedTime());
                    // Trace and request id are cleared so the next message handled on this consume
                    // thread does not inherit them.
                    TraceLogger.get().cleanup(true);
                    RequestIdUtils.removeRequestId();
                    actionLogger.save();
                }
            }

        });
    }

    /**
     * Returns the processor's result string; a processor with no resolvable type argument makes it
     * throw, which the caller reports with retry true.
     */
    private <M> String processMsg(MessageExt msg, ActionLoggerImpl actionLogger) throws ClassNotFoundException {
        Class originClazz = processor.getClass();
        // A CGLIB proxy's superclass is the real class. For a JDK dynamic proxy the superclass is
        // Proxy, so the class name is taken from toString, which must look like
        // "com.example.OrderProcessor@1a2b", giving "com.example.OrderProcessor".
        if (processor instanceof SpringProxy) {
            originClazz = processor.getClass().getSuperclass();
            if (originClazz.equals(Proxy.class)) {
                String processorProxyName = processor.toString();
                String originClazzName = processorProxyName.split("@")[0];
                originClazz = Class.forName(originClazzName);
            }
        }

        // Only interfaces declared directly on the class are checked; a processor that gets
        // RocketMsgProcessor from a superclass finds none and throws.
        Type[] types = originClazz.getGenericInterfaces();

        Class<M> clazz = null;
        for (Type type : types) {
            if (type instanceof ParameterizedType && ((ParameterizedType)type).getRawType().equals(RocketMsgProcessor.class)) {
                // For example, a class implementing RocketMsgProcessor<OrderMsg> yields OrderMsg
                // as the target type.
                clazz = (Class<M>) ((ParameterizedType)type).getActualTypeArguments()[0];
                break;
            }
        }
        if (clazz != null) {
            // The class's simple name is recorded as the action in both the action log and the
            // MDC.
            String action = ClassUtils.getSimpleName(originClazz);
            actionLogger.currentActionLog().setAction(action);
            MDC.put("ACTION", action);
            //字节数组转换成对象
            M messageData = JsonSerializeUtil.deserialize(msg.getBody(), clazz);
            // The deserialized object is re-serialized with fastjson, so the log and request
            // content show the parsed form, not the raw bytes.
            String messageContent = JSONObject.toJSONString(messageData);

            logger.info("处理消息，处理该消息的类为={}，topic={}, msgKey={}, 消息={}", processor.getClass().getName(), topic, msg.getKeys(), messageContent);
            actionLogger.currentActionLog().setRequestContent(messageContent);
            String result = processor.process(messageData);
            if (StringUtils.isNotBlank(result)) {
                logger.error("消息消费结果:{}", result);
            }
            return result;
        } else {
            throw new KangarooConsumerException("json要转换的class为空， 父类的泛型types为" + types.toString());
        }
    }

    /**
     * Without consumeErrorService the failure is only logged. Only the two reflection exceptions
     * are caught here; anything thrown by consumeError reaches the caller.
     */
    private void dealConsumeResult(MessageExt messageExt, String errorReason, boolean retry) {
        if (this.consumeErrorService == null) {
            logger.info("consumeErrorService为空将不能把错误消息发送到消息系统，请在spring配置文件中配置consumerErrorService");
            return;
        }
        try {
            logger.info("将错误的消息写入数据库，是否自动重试={}", retry);
            // 把消息存入数据库
            ConsumeErrorDto consumeErrorDto = new ConsumeErrorDto();
            consumeErrorDto.setClientIp(localIp);
            consumeErrorDto.setErrorReason(errorReason);
            // msgId is read through reflection from the private field declared on MessageExt.
            Field msgIdField = MessageExt.class.getDeclaredField("msgId");
            msgIdField.setAccessible(true);
            String msgId = (String) msgIdField.get(messageExt);
            consumeErrorDto.setMqMsgId(msgId);
            consumeErrorDto.setTopic(messageExt.getTopic());
            consumeErrorDto.setRetry(retry);
            consumeErrorDto.setRocketMqName(this.rocketMqName);
            consumeErrorDto.setGroupName(this.mqConsumerGroup);
            // Request id and source platform come from the message properties, tying the error
            // record to the producing request.
            consumeErrorDto.setRequestId(messageExt.getProperty(KangarooConstants.ROCKET_REQUEST_ID_NAME));
            consumeErrorDto.setMsgSourcePlatform(messageExt.getProperty(KangarooConstants.PLATFORM_NAME));
            consumeErrorService.consumeError(consumeErrorDto);
        } catch (NoSuchFieldException e) {
            logger.error("通过dubbo发送异常消息到消息系统失败", e);
        } catch (IllegalAccessException e) {
            logger.error("通过dubbo发送异常消息到消息系统失败", e);
        }
    }

    /**
     * Uses the message's request id property, or generates one when it is blank, and sets it in
     * the MDC, RequestIdUtils and the action log; consumeMessage's finally removes it from
     * RequestIdUtils.
     */
    private ActionLoggerImpl initActionLogger(MessageExt msg, String platform) {
        ActionLoggerImpl actionLogger = ActionLoggerImpl.get();
        actionLogger.initialize();
        String sourcePlatform = msg.getProperty(KangarooConstants.PLATFORM_NAME);
        actionLogger.currentActionLog().setSourcePlatform(sourcePlatform);
        actionLogger.currentActionLog().setCurrentPlatform(platform);
        String requestId = msg.getProperty(KangarooConstants.ROCKET_REQUEST_ID_NAME);
        if(StringUtils.isBlank(requestId)){
            requestId = RequestIdUtils.generateDefaultRequestId();
        }
        MDC.put("REQUEST_ID", requestId);
        logger.info("requestId={}", requestId);
        RequestIdUtils.setRequestId(requestId);
        actionLogger.currentActionLog().setRequestId(requestId);
        // The born host is the producer's address, recorded as the client IP.
        actionLogger.currentActionLog().setClientIP(msg.getBornHostString());
        actionLogger.currentActionLog().setServerIP(new RemoteAddressUtil().getServerIP());
        actionLogger.currentActionLog().setRequestType(RequestTypeEnums.MQ);
        return actionLogger;
    }

    private DefaultMQPushConsumer getDefaultMQPushConsumer() {
        return this.defaultMQPushConsumer;
    }
    
    /**
     * Startup runs off the event thread after 500 ms. Each refresh event schedules another start;
     * for a group already in consumers it returns early in init.
     */
    @Override
    public void onApplicationEvent(ContextRefreshedEvent contextRefreshedEvent) {
        // Each event gets its own Timer, cancelled in finally after the single run, so its thread
        // ends once startup settles.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // 如果启动过程中出现了异常，就重新启动5次
                    start();
                } catch (Throwable e) {
                    logger.error(mqConsumerGroup + "消息系统客户端启动异常", e);

                    // 尝试重新启动5次
                    boolean startError = true;
                    // Up to five retries, 3 seconds apart, stopping at the first success; the
                    // worst case is six attempts over about 15.5 seconds.
                    for (int i = 0; i < 5 && startError; i++) {

                        startError = restartFailed(startError, i);
                    }

                    if (startError) {
                        logger.error("5次重新启动consumerClient:" + mqConsumerGroup + "仍然失败");
                    }
                } finally {
                    timer.cancel();
                }
            }

            // Returns false after a successful restart; on failure it logs the attempt number (i +
            // 1) and returns the flag unchanged.
            private boolean restartFailed (boolean startError, int i) {
                try {
                    Thread.sleep(3000);
                    start();
                    startError = false;
                    logger.info("重新启动consumerClient" + mqConsumerGroup + ", 重新启动成功");
                } catch (Exception e1) {
                    logger.error(mqConsumerGroup + " consumerClient 第" + (i + 1) + "次重新启动失败", e1);
                }
                return startError;
            }
        }, 500);
    }
    
    /**
     * Shuts down whatever consumer this instance holds, which may be one shared through consumers;
     * the map entry is not removed. Failures are logged, not rethrown.
     */
    @Override
    public void destroy() {
        try {
            if (defaultMQPushConsumer != null) {
                defaultMQPushConsumer.shutdown();
            }
        } catch (Throwable t) {
            logger.error("RConsumer defaultMQPushConsumer " + mqConsumerGroup + " destroy exception!", t);
        }
        logger.info("RConsumer defaultMQPushConsumer " + mqConsumerGroup + " destroy success");
    }


    public String getTag() {
        return tag;
    }
    
    public void setMqConsumerGroup(String mqConsumerGroup) {
        this.mqConsumerGroup = mqConsumerGroup;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * The int overload always stores a value; the Integer overload below also accepts null, which
     * init turns into 1.
     */
    public void setBatchMaxSize(int batchMaxSize) {
        this.batchMaxSize = batchMaxSize;
    }

    public void setConsumeThreadMax(Integer consumeThreadMax) {
        this.consumeThreadMax = consumeThreadMax;
    }

    public void setConsumeThreadMin(Integer consumeThreadMin) {
        this.consumeThreadMin = consumeThreadMin;
    }

    public void setMessageModel (String messageModel) {
        this.messageModel = messageModel;
    }

    public void setRocketMqName(String rocketMqName) {
        this.rocketMqName = rocketMqName;
    }

    public void setRocketMqAddrService(RocketMqAddrService rocketMqAddrService) {
        this.rocketMqAddrService = rocketMqAddrService;
    }
    
    public void setConsumeErrorService(ConsumeErrorService consumeErrorService) {
        this.consumeErrorService = consumeErrorService;
    }

    public void setQueueNum(Integer queueNum) {
        this.queueNum = queueNum;
    }

    public void setBatchMaxSize(Integer batchMaxSize) {
        this.batchMaxSize = batchMaxSize;
    }
    
    public void setProcessor(RocketMsgProcessor processor) {
        this.processor = processor;
    }

    /**
     * Compares each constant's getModeCN with the given text; a null or unmatched value returns
     * CLUSTERING, and so does the log line in init.
     */
    private MessageModel getMessageModelByCN(String modeCN) {
        MessageModel[] messageModels = MessageModel.values();
        for (MessageModel messageModel : messageModels) {
            if (messageModel.getModeCN().equals(modeCN)) {
                return messageModel;
            }
        }
        return MessageModel.CLUSTERING;
    }
}
