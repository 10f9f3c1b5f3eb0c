/*
 * Sends messages through a RocketMQ producer that is started in the background after the Spring
 * context refreshes, falling back to the remote ProducerService when a send throws.
 * onApplicationEvent schedules init on a timer; init asks RocketMqAddrService for the name server
 * address, reuses or creates a DefaultMQProducer per producer group in a static map shared by all
 * instances, starts it, sets isStarted and wakes waiting senders. sendMessage first blocks in
 * validateProducerClientStatus until start succeeds, fails or times out, then reports each new
 * topic asynchronously and sends.
 */
package com.dravivan.pigeons.api.producer.rocketmq;

import com.alibaba.fastjson.JSONObject;
import com.dravivan.framework.domain.DubboResult;
import com.dravivan.framework.domain.DubboResultBuilder;
import com.dravivan.framework.domain.PlatformConfig;
import com.dravivan.framework.enums.DubboResultCodeEnums;
import com.dravivan.framework.util.RequestIdUtils;
import com.dravivan.pigeons.api.constants.DeliverTypeConstants;
import com.dravivan.pigeons.api.constants.KangarooConstants;
import com.dravivan.pigeons.api.exception.KangarooProducerException;
import com.dravivan.pigeons.api.producer.MessageDto;
import com.dravivan.pigeons.api.producer.ProducerService;
import com.dravivan.pigeons.api.rocketmq.RocketMqAddrService;
import com.dravivan.pigeons.api.rocketmq.RocketMqClientDto;
import com.dravivan.pigeons.api.utils.InetUtils;
import com.dravivan.pigeons.api.utils.JsonSerializeUtil;
import com.dravivan.pigeons.api.utils.StopWatch;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentMap;

import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.util.StringUtils;

/**
 * Rocket协议 生产端
 */
public class RocketProducerClient implements ApplicationListener<ContextRefreshedEvent>, DisposableBean {

    private final Logger logger = LoggerFactory.getLogger(RocketProducerClient.class);

    /**
     * rocketMqEname
     */
    private String rocketMqName;

    private String mqProducerGroup;

    /**
     * Used for both the fallback send and topic reporting, so it must be set before the first
     * send.
     */
    private ProducerService producerService;

    /**
     * Called by init on the timer thread, so it must be set before the context refresh.
     */
    private RocketMqAddrService rocketMqAddrService;

    /**
     * Assigned by init, either a new producer or the one already in PRODUCERS for the same group,
     * so several clients with one group share one producer.
     */
    private DefaultMQProducer defaultMQProducer;
    // 标识该producer client是否已经被初始化成功
    private volatile boolean isStarted = false;
    // 标识该producer client 初始化是否有错误，避免多次启动
    private volatile boolean startError = false;

    /**
     * Topics already reported in this JVM across all instances and groups, so a topic is reported
     * once even when several groups send to it.
     */
    private static final Set<String> TOPICS = Sets.newConcurrentHashSet();
    /**
     * One producer per producer group for the whole JVM; entries are added in init and removed
     * only when start fails.
     */
    private static final ConcurrentMap<String, DefaultMQProducer> PRODUCERS = Maps.newConcurrentMap();
    String localIp = InetUtils.getLocalHostIp();

    /**
     * 初始化生产者
     *
     * @throws InterruptedException
     */
    private void init() throws MQClientException, InterruptedException {
        // 获取mqname 对应的ns地址
        RocketMqClientDto rocketMqClientDto = new RocketMqClientDto();
        // The request names this client by IP, group, mq name and producer type so the address
        // service can resolve the name server address for it.
        rocketMqClientDto.setClientIp(localIp);
        rocketMqClientDto.setClientGroup(mqProducerGroup);
        rocketMqClientDto.setRocketMqName(rocketMqName);
        rocketMqClientDto.setClientType(KangarooConstants.PRODUCER_CLIENT);
        // Asks the address service for the name server address for this mq name and producer
        // group; on failure it throws, so the timer marks a start error and retries.
        DubboResult<String> result = rocketMqAddrService.getRmNamesrvAddr(rocketMqClientDto);
        // A failed lookup throws, which the timer treats as a start failure and retries.
        if (!result.isSuccess()) {
            logger.error("获取 rocketMq：" + rocketMqName + " nameServer 地址失败，message=" + result.getMessage());
            throw new KangarooProducerException("获取 rocketMq：" + rocketMqName + " nameServer 地址失败，message=" + result.getMessage());
        }
        String namesrvAddr = result.getData();

        // An empty group or address is rejected before any producer exists, so nothing is put in
        // PRODUCERS.
        if (StringUtils.isEmpty(mqProducerGroup) || StringUtils.isEmpty(namesrvAddr)) {
            logger.error("mqProducerGroup or namesrvAddr parameters is null");
            throw new KangarooProducerException("mqProducerGroup or namesrvAddr parameters is null");
        }

        logger.info("DefaultMQProducer " + mqProducerGroup + " initialize!");
        logger.info("mqProducerGroup:" + mqProducerGroup);
        logger.info("namesrvAddr:" + namesrvAddr);

        // 防止spring中的单例producer client被多次创建
        if (PRODUCERS.containsKey(mqProducerGroup)) {
            // Reuse path: this client does not start the producer again but still marks itself
            // started and wakes waiting senders.
            defaultMQProducer = PRODUCERS.get(mqProducerGroup);
            logger.info(mqProducerGroup + " 的Producer已经被创建，直接返回，建议检查配置是否重复");
            isStarted = true;
            synchronized (this) {
                this.notifyAll();
            }
            return;
        }
        defaultMQProducer = new DefaultMQProducer(mqProducerGroup);
        // putIfAbsent settles a race with another client of the same group between the containsKey
        // check and here; the loser drops its unstarted producer and reuses the winner's.
        if (PRODUCERS.putIfAbsent(mqProducerGroup, defaultMQProducer) != null) {
            defaultMQProducer = PRODUCERS.get(mqProducerGroup);
            logger.info(mqProducerGroup + " 的Producer已经被创建，直接返回，建议检查配置是否重复");
            isStarted = true;
            synchronized (this) {
                this.notifyAll();
            }
            return;
        }
        // 设置真实的 rocketmqname
        defaultMQProducer.setUnitName(rocketMqName + "_" + mqProducerGroup);
        // The unit name set above joins mq name and group with an underscore, e.g. orders and pg1
        // give orders_pg1.
        defaultMQProducer.setNamesrvAddr(namesrvAddr);
        // 关闭vip通道
        defaultMQProducer.setVipChannelEnabled(false);
        // 启动失败时，将抛出异常
        try {
            defaultMQProducer.start();
        } catch (MQClientException | RuntimeException e) {
            // 启动失败的 producer 不留在 PRODUCERS 中，重试时重新创建
            PRODUCERS.remove(mqProducerGroup, defaultMQProducer);
            // Rethrown so the timer logs it and retries; with the map entry gone, the next init
            // builds a fresh producer.
            throw e;
        }

        // Senders stay blocked for these 500 ms, until notifyAll below; the wait must be inside
        // synchronized(this) to pair with validateProducerClientStatus.
        Thread.sleep(500);
        isStarted = true;
        synchronized (this) {
            this.notifyAll();
        }
        logger.info("DefaultMQProducer start success!");
    }

    /**
     * Returns an error if start failed, a parameter error for null input, success after SEND_OK or
     * a null result, success carrying the SendStatus for any other status, and the fallback
     * service's result when send throws.
     */
    public DubboResult sendMessage(RocketMessageDto msgDto) {
        /**
         *1. 首先判断生产者是否正常，如果出现异常，则短暂等待 返回原因
         */
        DubboResult result = validateProducerClientStatus();
        if (!result.isSuccess()) {
            return result;
        }

        // Checked after status validation, so even a null message may first wait out the start
        // timeout.
        if (msgDto == null) {
            logger.error("msgDto不能为null。");
            return DubboResultBuilder.error(DubboResultCodeEnums.PARAM_ERROR.value(), "msgDto不能为null。");
        }

        // Reported before sending, so a topic is registered even if the send then fails.
        saveTopic(msgDto.getTopic());

        StopWatch stopWatch = new StopWatch();
        try {
            logger.info("开始发送消息，消息为：{}, 业务key为:{} topic为:{}, tags为:{}",
                    JSONObject.toJSONString(msgDto.getData()), msgDto.getKey(), msgDto.getTopic(), msgDto.getTags());

            SendResult sendResult = defaultMQProducer.send(msgDto.getMessage());

            if (sendResult == null || sendResult.getSendStatus() == SendStatus.SEND_OK) {
                return DubboResultBuilder.success(null);
            }

            logger.error("发送消息状态有错:" + JSONObject.toJSONString(sendResult));
            // A non-OK status such as a flush or slave timeout still counts as success; the status
            // is returned as data for the caller to inspect.
            return DubboResultBuilder.success(sendResult.getSendStatus());
        } catch (Exception e) {
            // Exceptions thrown by the fallback call itself propagate to the caller, after the
            // finally block logs the elapsed time.
            logger.error("通过Rocket发送消息失败,将消息保存至消息中心。", e);
            return saveToMessageCenter(msgDto);
        } finally {
            logger.info("rocketmq mq 发送消息结束， 时间为：{}ms", stopWatch.elapsedTime());
        }
    }

    /**
     * The fallback MessageDto carries JSON-serialized data rather than Hessian, uses the mq name
     * as receiver address, and adds a new request id, platform and client IP.
     */
    private DubboResult saveToMessageCenter(RocketMessageDto msgDto) {
        MessageDto messageDto = new MessageDto();
        String requestId = RequestIdUtils.generateNextRequestId();
        messageDto.setReceiverParam(JsonSerializeUtil.serialize(msgDto.getData()));
        messageDto.setReceiverAddress(rocketMqName);
        messageDto.setSourcePlatform(PlatformConfig.getPlatform());
        messageDto.setDeliverType(DeliverTypeConstants.ROCKET_MQ);
        messageDto.setKeyword(msgDto.getKey());
        messageDto.setTopic(msgDto.getTopic());
        messageDto.setTags(msgDto.getTags());
        messageDto.setRequestId(requestId);
        messageDto.setClientIp(localIp);
        return producerService.sendMessage(messageDto);
    }

    private void saveTopic(final String topic) {
        // 首次出现的topic异步保存到消息中心
        if (TOPICS.contains(topic)) {
            return;
        }
        // add returns false when another thread added the topic after the contains check, so at
        // most one thread reports each topic; the topic stays in the set even if reporting fails.
        if (!TOPICS.add(topic)) {
            return;
        }
        // Reporting runs on its own thread so the send is not delayed by the remote call, and its
        // failures never reach sendMessage.
        new Thread(new Runnable() {
            @Override
            public void run() {
                RocketProducerTopicDto producerTopicDto = new RocketProducerTopicDto();
                producerTopicDto.setProducerGroup(mqProducerGroup);
                producerTopicDto.setRocketMqName(rocketMqName);
                producerTopicDto.setTopic(topic);
                producerService.saveTopic(producerTopicDto);
            }
        }).start();
    }

    /**
     * Blocks until started, up to 20 waits of 2000 ms (about 40 s), and notifyAll from init can
     * end a wait early; it returns an error at once if startError is set and success otherwise.
     */
    private DubboResult validateProducerClientStatus() {
        if (!isStarted) {
            try {
                synchronized (this) {
                    int invokeTime = 20;
                    while (!isStarted && invokeTime > 0) {
                        invokeTime--;
                        // startError stays true while the timer retries, so waiting callers get
                        // the failure result at once instead of waiting for a retry.
                        if (startError) {
                            return DubboResultBuilder.error(DubboResultCodeEnums.INTERNAL_ERROR.value(), "rocketMqProducer启动失败，请检查日志");
                        }
                        this.wait(2000);
                    }
                }
            } catch (InterruptedException e) {
                logger.error("发送消息等待初始化错误", e);
                // An interrupt is turned into an unchecked exception, ending the send with no
                // result.
                throw new RuntimeException(e);
            }
        }
        if (startError) {
            logger.error("rocketMqProducer启动失败，请检查启动日志是否有异常。");
            return DubboResultBuilder.error(DubboResultCodeEnums.INTERNAL_ERROR.value(), "rocketMqProducer启动失败，请检查日志");
        }
        return DubboResultBuilder.success();
    }

    @Override
    public void destroy() {
        try {
            // Shuts down the held producer even when it was reused from PRODUCERS and leaves the
            // map entry in place; errors are logged and swallowed.
            if (defaultMQProducer != null) {
                defaultMQProducer.shutdown();
            }
        } catch (Throwable t) {
            logger.error("RocketMq 关闭异常", t);
        }
    }

    public void setMqProducerGroup(String mqProducerGroup) {
        this.mqProducerGroup = mqProducerGroup;
    }

    public void setRocketMqName(String rocketMqName) {
        this.rocketMqName = rocketMqName;
    }

    public void setProducerService(ProducerService producerService) {
        this.producerService = producerService;
    }

    public void setRocketMqAddrService(RocketMqAddrService rocketMqAddrService) {
        this.rocketMqAddrService = rocketMqAddrService;
    }

    /**
     * 初始化Rocketmq消息队列
     *
     * @param contextRefreshedEvent
     */
    @Override
    public void onApplicationEvent(ContextRefreshedEvent contextRefreshedEvent) {
        // Each ContextRefreshedEvent gets its own timer and init attempt; PRODUCERS keeps a
        // repeated init from creating a second producer for the group.
        Timer timer = new Timer();

        // 启动producerClient
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The first attempt runs 2000 ms after the event; on failure startError is raised,
                // then up to five retries 3 s apart run on this same timer thread, stopping at the
                // first success.
                try {
                    RocketProducerClient.this.init();
                } catch (Exception e) {
                    logger.error("defaultMqProducer启动失败", e);
                    startError = true;
                    //如果初始化错误，5次重试
                    for (int i = 0; i < 5 && !isStarted; i++) {
                        reInit(i);
                    }
                    if (startError) {
                        logger.error("5次重新启动producerClient:" + mqProducerGroup + "仍然失败");
                    }
                } finally {
                    // Cancelling after the single run lets the timer's thread end.
                    timer.cancel();
                }
            }

            // A successful retry clears startError; a failed one only logs, so after five failures
            // the client stays in the failed state.
            private void reInit(int i) {
                try {
                    Thread.sleep(3000);
                    init();
                    startError = false;
                    logger.info("重新启动producerClient" + mqProducerGroup + ", 重新启动成功");
                } catch (Exception e1) {
                    logger.error(mqProducerGroup + "第" + (i + 1) + "次重新启动失败", e1);
                }
            }
        }, 2000);
    }
}
