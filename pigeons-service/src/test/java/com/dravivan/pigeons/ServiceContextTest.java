package com.dravivan.pigeons;

import com.dravivan.framework.domain.DubboResult;
import com.dravivan.pigeons.api.consumer.ConsumeErrorDto;
import com.dravivan.pigeons.api.consumer.ConsumeErrorService;
import com.dravivan.pigeons.service.rocketmq.RocketMqFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Properties;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.annotation.Resource;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The service layer's Spring XML against the servers that servers/start.sh runs, with the local
 * RocketMQ registered as the cluster {@link #CLUSTER} before the context starts (the RocketMQ
 * retry task reads the clusters once, at start).
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:pigeons-service.xml")
public abstract class ServiceContextTest {

    protected static final String CLUSTER = "rocketMqBaseCluster";

    protected static final String NAMESRV = "127.0.0.1:9876";

    @Resource
    protected RocketMqFactory rocketMqFactory;

    @Resource
    protected RedisTemplate redisTemplate;

    /**
     * Runs before the runner builds the Spring context, so the cluster row exists when the context
     * starts.
     */
    @BeforeClass
    public static void registerCluster() throws Exception {
        Properties properties = new Properties();
        properties.load(ServiceContextTest.class.getResourceAsStream("/pigeons.properties"));
        // INSERT IGNORE skips a row that would break a unique key, so a rerun with the row already
        // present does not fail.
        try (Connection connection = DriverManager.getConnection(properties.getProperty("jdbc.url"),
                properties.getProperty("jdbc.username"), properties.getProperty("jdbc.password"));
             PreparedStatement insert = connection.prepareStatement(
                     "INSERT IGNORE INTO rocket_mq_info (name, address, description) VALUES (?, ?, ?)")) {
            insert.setString(1, CLUSTER);
            insert.setString(2, NAMESRV);
            insert.setString(3, "the local RocketMQ");
            insert.executeUpdate();
        }
    }

    @Before
    public void waitForRocketMqClients() throws InterruptedException {
        // Waits at most 100 × 100 ms = 10 s, then goes on whether or not the clients are ready.
        for (int i = 0; i < 100 && !rocketMqFactory.isInit(); i++) {
            Thread.sleep(100);
        }
    }

    /** Waits up to the given seconds for the condition. */
    protected static boolean eventually(int seconds, BooleanSupplier condition) throws InterruptedException {
        // Checks every 200 ms, five times per second. For example, 40 seconds means 200 checks,
        // plus one last check after the time is up.
        for (int i = 0; i < seconds * 5; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(200);
        }
        return condition.getAsBoolean();
    }

    /**
     * Reports a consume error until the center finds the message on the broker (its index may lag
     * the send), clearing the duplicate guard between tries.
     */
    protected DubboResult<String> reportConsumeError(ConsumeErrorService service, ConsumeErrorDto errorDto) throws InterruptedException {
        DubboResult<String> result = null;
        // At most 50 tries, 200 ms apart, about 10 s in all. The loop runs at least once, so the
        // result is never null.
        for (int i = 0; i < 50 && (result == null || !result.isSuccess()); i++) {
            Thread.sleep(200);
            // The duplicate guard is keyed by the mqMsgId itself. Deleting it lets the next try
            // through.
            redisTemplate.delete(errorDto.getMqMsgId());
            result = service.consumeError(errorDto);
        }
        return result;
    }

    protected static String unique(String prefix) {
        // Twelve random hex characters, so topics and ids do not collide with data left by earlier
        // runs.
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }
}
