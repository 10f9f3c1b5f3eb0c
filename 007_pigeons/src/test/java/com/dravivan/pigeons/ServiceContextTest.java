package com.dravivan.pigeons;

import com.dravivan.pigeons.domain.message.RocketMqInfo;
import com.dravivan.pigeons.service.RocketMqInfoService;
import com.dravivan.pigeons.service.rocketmq.RocketMqFactory;

import java.util.UUID;

import javax.annotation.Resource;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The service layer's Spring XML against the servers that servers/start.sh runs, with the local
 * RocketMQ registered as the cluster {@link #CLUSTER}.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:pigeons-service.xml")
public abstract class ServiceContextTest {

    protected static final String CLUSTER = "rocketMqBaseCluster";

    protected static final String NAMESRV = "127.0.0.1:9876";

    @Resource
    protected RocketMqInfoService rocketMqInfoService;

    @Resource
    protected RocketMqFactory rocketMqFactory;

    @Before
    public void registerCluster() throws InterruptedException {
        for (int i = 0; i < 100 && !rocketMqFactory.isInit(); i++) {
            Thread.sleep(100);
        }
        if (rocketMqInfoService.getRocketMqInfo(CLUSTER) == null) {
            RocketMqInfo rocketMqInfo = new RocketMqInfo();
            rocketMqInfo.setName(CLUSTER);
            rocketMqInfo.setAddress(NAMESRV);
            rocketMqInfo.setDescription("the local RocketMQ");
            rocketMqInfoService.insertRocketMqInfo(rocketMqInfo);
        }
        if (rocketMqFactory.getMqAdmin(CLUSTER) == null) {
            rocketMqFactory.addRocketMq(rocketMqInfoService.getRocketMqInfo(CLUSTER));
        }
    }

    protected static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }
}
