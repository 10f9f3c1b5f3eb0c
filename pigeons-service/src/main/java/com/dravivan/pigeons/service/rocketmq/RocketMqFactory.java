/*
 * Builds and holds RocketMQ clients, one producer, one admin client and one pull consumer per
 * configured cluster, each kept in a static map keyed by the cluster's name. After the Spring
 * context refreshes, a timer thread calls init, which loads every RocketMqInfo from
 * RocketMqInfoService and passes each to addRocketMq. Only after that does the init flag let
 * getMqProducer and getMqAdmin return clients. updateRocketMq, removeRocketMq and destroy later
 * rebuild, drop or shut down the clients of a name, all through shutdownRocketMqClient. The static
 * maps are shared by every instance of the class.
 */
package com.dravivan.pigeons.service.rocketmq;

import com.dravivan.pigeons.api.exception.KangarooException;
import com.dravivan.pigeons.domain.message.RocketMqInfo;
import com.dravivan.pigeons.service.RocketMqInfoService;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Resource;

import org.apache.rocketmq.client.consumer.DefaultMQPullConsumer;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.tools.admin.DefaultMQAdminExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Service;

/**
 * 工厂类，用于创建 rocketMq 的生产者和消费者
 *
 */
@Service
public class RocketMqFactory implements ApplicationListener<ContextRefreshedEvent>, DisposableBean {

    private static Logger logger = LoggerFactory.getLogger(RocketMqFactory.class);

    /**
     * 保存生产者;key 为 rocketMq的名字
     */
    private static final Map<String, DefaultMQProducer> PRODUCER_POOL = Maps.newHashMap();

    /**
     * 保存管理器;key 为 rocketMq的名字
     */
    private static final Map<String, DefaultMQAdminExt> ADMIN_POOL = Maps.newHashMap();

    /**
     * rocketMQBean的缓存;key 为 rocketMq的名字
     */
    private static final Map<String, RocketMqInfo> ROCKET_MQ_POOL = Maps.newHashMap();

    /**
     * 保存消费者;key 为 rocketMq的名字
     */
    private static final Map<String, DefaultMQPullConsumer> CONSUMER_POOL = Maps.newHashMap();

    @Resource
    private RocketMqInfoService rocketMqInfoService;

    /**
     * 用于标识是否初始化
     */
    private volatile boolean isInit = false;

    /**
     * 初始化rocketMQ客户端
     *
     * @throws MQClientException MQClientException
     */
    public synchronized void init() throws MQClientException {
        // 获取所有的RocketMQList;
        List<RocketMqInfo> rocketMqInfoList = rocketMqInfoService.getRocketMqList();

        // With an empty list the loop does nothing, yet the flag is still set, so every getter
        // then returns null rather than throwing.
        for (RocketMqInfo rocketMqInfo : rocketMqInfoList) {
            // 加入到用于发送消息的 DefaultMQProducer 中;
            this.addRocketMq(rocketMqInfo);
        }

        // The flag is set only after every cluster has been passed to addRocketMq. addRocketMq
        // logs and swallows its own failures, so a cluster whose clients failed to start still
        // leaves the flag true and simply has no pool entry. The field is volatile, so request
        // threads calling the getters see this write made on the timer thread.
        this.isInit = true;
        logger.info("rocketMq producer and admin start success!");
    }

    /**
     * 判断rocketMq缓存是否初始化
     *
     * @return boolean
     */
    public boolean isInit() {
        return this.isInit;
    }

    /**
     * 根据rocketMq的Name，获取用于发送消息的 DefaultMQProducer
     *
     * @param rocketMqName mqName
     * @return DefaultMQProducer
     */
    public DefaultMQProducer getMqProducer(String rocketMqName) {
        // Before init finishes this throws. After it, an unknown name or a producer that failed to
        // start gives null rather than an exception.
        if (isInit) {
            return PRODUCER_POOL.get(rocketMqName);
        }
        throw new KangarooException("producerPool not init");
    }

    /**
     * 根据rocketMq的Name，获取用于管理rocketMQ的 DefaultMQAdminExt
     *
     * @param rocketMqName mqName
     * @return DefaultMQAdminExt
     */
    public DefaultMQAdminExt getMqAdmin(String rocketMqName) {
        // Same rule as getMqProducer: it throws before init, and gives null for a name with no
        // started admin client.
        if (isInit) {
            return ADMIN_POOL.get(rocketMqName);
        }
        throw new KangarooException("ADMIN_POOL not init");
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // 初始话 rocketMQ的缓存线程
        Timer timer = new Timer();
        // Init runs on a Timer thread 500 ms after refresh instead of on the event thread; until
        // it finishes, getMqProducer and getMqAdmin throw. The task cancels its Timer when it
        // ends, so its thread does not stay alive.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // 初始化rocketMq
                    RocketMqFactory.this.init();
                } catch (MQClientException e) {
                    // If init throws, isInit stays false and the getters keep throwing; nothing
                    // schedules another attempt.
                    logger.error("RocketMqFactory 启动时，RocketMQClient 异常", e);
                } finally {
                    timer.cancel();
                }
            }
        }, 500L);
    }

    /**
     * 增加一个新的Rocketmq
     * @param rocketMqInfo
     */
    public void addRocketMq(RocketMqInfo rocketMqInfo) {
        // Each of the three clients below is built in its own try block, so a logged failure of
        // one does not stop the others; the failed client just gets no pool entry. The info is
        // cached first, so destroy will still visit this name.
        String rocketMqName = rocketMqInfo.getName();
        String namesrvAddr = rocketMqInfo.getAddress();
        // 缓存
        ROCKET_MQ_POOL.put(rocketMqName, rocketMqInfo);

        //客户端生产者
        try {
            // Group names are the cluster name plus a fixed suffix. For example, the name orders
            // gives ordersRetryGroup here, then ordersAdminGroup and orderspullConsumerGroup
            // below. The same string is also used as the client's unit name.
            String producerGroup = rocketMqName + "RetryGroup";
            DefaultMQProducer defaultMQProducer = new DefaultMQProducer(producerGroup);
            logger.info("DefaultMQProducer " + producerGroup + " initialize!");
            logger.info("producerGroup:" + producerGroup);
            logger.info("mNamesrvAddr:" + namesrvAddr);
            // The VIP channel is turned off so the client uses the broker's regular port.
            defaultMQProducer.setVipChannelEnabled(false);
            defaultMQProducer.setNamesrvAddr(namesrvAddr);
            defaultMQProducer.setUnitName(producerGroup);
            // start runs before the put, so this pool only receives producers that started without
            // an exception.
            defaultMQProducer.start();
            // 存入到缓存中
            PRODUCER_POOL.put(rocketMqName, defaultMQProducer);
        } catch (Throwable t) {
            logger.error("初始化 defaultMQProducer 失败， rocketMqName=" + rocketMqName, t);
        }

        //客户端管理者
        try {
            DefaultMQAdminExt defaultMQAdminExt = new DefaultMQAdminExt();
            String adminGroupName = rocketMqName + "AdminGroup";
            defaultMQAdminExt.setNamesrvAddr(namesrvAddr);
            defaultMQAdminExt.setAdminExtGroup(adminGroupName);
            defaultMQAdminExt.setUnitName(adminGroupName);
            defaultMQAdminExt.setVipChannelEnabled(false);
            defaultMQAdminExt.start();
            // 存入到缓存中
            ADMIN_POOL.put(rocketMqName, defaultMQAdminExt);
        } catch (Throwable t) {
            logger.error("初始化 defaultMQAdminExt 失败， rocketMqName=" + rocketMqName, t);
        }

        //客户端消费者
        try {
            DefaultMQPullConsumer defaultMQPullConsumer = new DefaultMQPullConsumer();
            String pullConsumerName = rocketMqName + "pullConsumerGroup";
            defaultMQPullConsumer.setConsumerGroup(pullConsumerName);
            defaultMQPullConsumer.setNamesrvAddr(namesrvAddr);
            defaultMQPullConsumer.setUnitName(pullConsumerName);
            defaultMQPullConsumer.setVipChannelEnabled(false);
            defaultMQPullConsumer.start();
            // 存入到缓存中
            CONSUMER_POOL.put(rocketMqName, defaultMQPullConsumer);
        } catch (Throwable t) {
            logger.error("初始化 defaultPullConsumer 失败， rocketMqName=" + rocketMqName, t);
        }
    }

    /**
     * 修改 rocketMq信息
     * @param rocketMqInfo
     */
    public void updateRocketMq(RocketMqInfo rocketMqInfo) {
        // Replaces the cached info. Only when the address differs from the cached one does it shut
        // down the old clients and start new ones with the same group names as addRocketMq; an
        // unchanged address leaves the running clients alone.
        String rocketMqName = rocketMqInfo.getName();
        RocketMqInfo oldRocketMqInfo = ROCKET_MQ_POOL.get(rocketMqName);
        // 覆盖原来的信息
        ROCKET_MQ_POOL.put(rocketMqName, rocketMqInfo);
        // If the name was never cached, the old info is null and the comparison throws. The catch
        // logs it and no clients are started, though the new info stays cached. Clients are
        // started one after another, so if one fails, the later ones are not built, and the pool
        // entries from the failing one onward still hold the old, already shut-down clients.
        try {
            //判断更新的地址是否发生改变
            if (!rocketMqInfo.getAddress().equals(oldRocketMqInfo.getAddress())) {
                //关闭原来的客户端
                shutdownRocketMqClient(rocketMqName);

                String producerGroup = rocketMqName + "RetryGroup";
                DefaultMQProducer newProducer = new DefaultMQProducer(producerGroup);
                newProducer.setVipChannelEnabled(false);
                newProducer.setNamesrvAddr(rocketMqInfo.getAddress());
                newProducer.setUnitName(producerGroup);
                newProducer.start();
                PRODUCER_POOL.put(rocketMqName, newProducer);

                String adminGroup = rocketMqName + "AdminGroup";
                DefaultMQAdminExt newMQAdminExt = new DefaultMQAdminExt();
                newMQAdminExt.setNamesrvAddr(rocketMqInfo.getAddress());
                newMQAdminExt.setAdminExtGroup(adminGroup);
                newMQAdminExt.setUnitName(adminGroup);
                newMQAdminExt.setVipChannelEnabled(false);
                newMQAdminExt.start();
                ADMIN_POOL.put(rocketMqName, newMQAdminExt);

                DefaultMQPullConsumer defaultMQPullConsumer = new DefaultMQPullConsumer();
                String pullConsumerName = rocketMqName + "pullConsumerGroup";
                defaultMQPullConsumer.setConsumerGroup(pullConsumerName);
                defaultMQPullConsumer.setNamesrvAddr(rocketMqInfo.getAddress());
                defaultMQPullConsumer.setUnitName(pullConsumerName);
                defaultMQPullConsumer.setVipChannelEnabled(false);
                defaultMQPullConsumer.start();
                // 存入到缓存中
                CONSUMER_POOL.put(rocketMqName, defaultMQPullConsumer);
            }
        } catch (Throwable throwable) {
            logger.error("更新rocketMq信息，启动rocketMq客户端失败", throwable);
        }
    }

    /**
     * 根据rocketMqName关闭RocketMq的客户端;
     *
     * @param rocketMqName 名称
     */
    public void shutdownRocketMqClient(String rocketMqName) {
        // One try covers all three shutdowns, so an exception from one skips those after it.
        // Entries stay in the pools: removeRocketMq drops them, while updateRocketMq overwrites
        // them.
        try {
            DefaultMQProducer producer = PRODUCER_POOL.get(rocketMqName);
            if (producer != null) {
                producer.shutdown();
            }

            DefaultMQAdminExt adminExt = ADMIN_POOL.get(rocketMqName);
            if (adminExt != null) {
                adminExt.shutdown();
            }

            DefaultMQPullConsumer consumer = CONSUMER_POOL.get(rocketMqName);
            if (consumer != null) {
                consumer.shutdown();
            }

        } catch (Exception e) {
            logger.error("关闭rocketMqClient 失败;rocketMqName=" + rocketMqName, e);
        }
    }

    /**
     * 根据rocketMqName获取RocketMq的消费者;
     *
     * @param rocketMqName 名称
     * @return DefaultMQPullConsumer
     */
    public DefaultMQPullConsumer getMQConsumer(String rocketMqName) {
        // Unlike getMqProducer and getMqAdmin, this ignores the init flag, so before init it
        // returns null instead of throwing.
        return CONSUMER_POOL.get(rocketMqName);
    }

    /**
     * Spring calls this when it destroys the bean, and it shuts down the clients of every name in
     * the info cache. A failure for one name is logged inside shutdownRocketMqClient and does not
     * stop the loop.
     */
    @Override
    public void destroy() throws Exception {
        // 优雅下线;
        for (Map.Entry<String, RocketMqInfo> rocketMqInfoEntry : ROCKET_MQ_POOL.entrySet()) {
            // 前面是rocketMQ的名称
            this.shutdownRocketMqClient(rocketMqInfoEntry.getKey());
        }
    }

    /**
     * 删除rocketMq
     *
     * @param rocketMqName rocketMq名字
     */
    public void removeRocketMq(String rocketMqName) {
        // 关闭rocketMQ客户端
        this.shutdownRocketMqClient(rocketMqName);
        // 缓存中删除
        PRODUCER_POOL.remove(rocketMqName);
        ADMIN_POOL.remove(rocketMqName);
        CONSUMER_POOL.remove(rocketMqName);
    }
}
