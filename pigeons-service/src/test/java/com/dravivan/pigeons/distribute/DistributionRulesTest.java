/*
 * Checks the rules that stop or end delivery by driving the distribution beans directly rather
 * than waiting for scheduled jobs. The queue tests push a stored message onto a Redis list and
 * record 21 delivery errors for its topic. They then run a QueueConsumer once on the calling
 * thread and check that the list still holds the entry. The last test runs a deliver task at level
 * 8 and checks the message is marked FAIL and nothing lands at level 9. The listener test
 * exercises the new-message signal on its own.
 */
package com.dravivan.pigeons.distribute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dravivan.pigeons.ServiceContextTest;
import com.dravivan.pigeons.common.constants.MsgStatus;
import com.dravivan.pigeons.common.enums.DeliverType;
import com.dravivan.pigeons.distribute.service.QueueConsumer;
import com.dravivan.pigeons.distribute.service.deliver.MsgDeliverTask;
import com.dravivan.pigeons.distribute.service.filter.DeliverFilterStatistics;
import com.dravivan.pigeons.domain.message.NotifyMessage;
import com.dravivan.pigeons.service.NotifyMessageService;
import com.dravivan.pigeons.service.listener.KangarooMessageListener;

import java.util.concurrent.CountDownLatch;

import javax.annotation.Resource;

import org.junit.Test;
import org.springframework.context.ApplicationContext;

/** The delivery filters, the end of retries and the wait for new messages. */
public class DistributionRulesTest extends ServiceContextTest {

    @Resource
    private ApplicationContext applicationContext;
    @Resource
    private NotifyMessageService notifyMessageService;

    /**
     * Stores an HTTP message addressed to port 9 on localhost, an address where the delivery
     * attempt fails, as the last test's FAIL status shows. sendNum starts at 0.
     */
    private NotifyMessage storedHttpMessage(String topic) {
        NotifyMessage message = new NotifyMessage();
        message.setId(unique("rules_"));
        message.setTopic(topic);
        message.setDeliverType(DeliverType.HTTP.getValue());
        message.setReceiverAddress("http://127.0.0.1:9/none");
        message.setReceiverParam(new byte[] {1});
        message.setSendNum(0);
        notifyMessageService.saveToDB(message);
        return message;
    }

    @Test
    public void aTopicOverTheErrorThresholdIsNotDeliveredThisRound() {
        String topic = unique("noisy_topic_");
        // Records 21 delivery errors for the topic, so DeliverFilterStatistics treats it as over
        // its error threshold in this round.
        for (int i = 0; i < 21; i++) {
            DeliverFilterStatistics.incrErrorDeliver(topic);
        }
        String queueId = "msg_queue_1_" + topic;
        notifyMessageService.inQueue(queueId, storedHttpMessage(topic));
        // QueueConsumer keeps its queue, level and latch from init, so it is configured right
        // before each run.
        QueueConsumer queueConsumer = applicationContext.getBean("queueConsumer", QueueConsumer.class);
        // Level 1, no second argument and a latch of one. Calling run directly means the round has
        // finished before the assertion.
        queueConsumer.init(queueId, null, 1, new CountDownLatch(1));

        queueConsumer.run();

        // A size of 1 shows the message is still in the list after the round instead of having
        // been taken for delivery.
        assertEquals(Long.valueOf(1), redisTemplate.opsForList().size(queueId));
    }

    @Test
    public void aRefusedMessageOfASecondLevelQueueStaysQueued() {
        String topic = unique("noisy_retry_");
        for (int i = 0; i < 21; i++) {
            DeliverFilterStatistics.incrErrorDeliver(topic);
        }
        // Unique here because the level-2 queue id is not built from the topic.
        String queueId = unique("msg_queue_2_");
        notifyMessageService.inQueue(queueId, storedHttpMessage(topic));
        QueueConsumer queueConsumer = applicationContext.getBean("queueConsumer", QueueConsumer.class);
        queueConsumer.init(queueId, null, 2, new CountDownLatch(1));

        queueConsumer.run();

        assertEquals(Long.valueOf(1), redisTemplate.opsForList().size(queueId));
    }

    @Test
    public void aMessageArrivingDuringARoundEndsTheNextWait() throws InterruptedException {
        // newMessage comes before finishMessage: a message signalled during a round must make the
        // next wait return at once. The waiter thread therefore has to end within the five-second
        // join.
        KangarooMessageListener listener = new KangarooMessageListener();
        listener.newMessage();
        Thread waiter = new Thread(listener::finishMessage);
        // Daemon so a waiter that stays blocked does not keep the test JVM alive.
        waiter.setDaemon(true);
        waiter.start();
        waiter.join(5000);
        assertFalse(waiter.isAlive());
    }

    @Test
    public void aFailureAtTheLastLevelIsNotRequeued() {
        NotifyMessage message = storedHttpMessage(unique("last_level_"));
        // Level-9 count taken before the run, for comparison afterwards; the later hasKey check
        // further requires that the set does not exist at all.
        Long queuedAtNine = redisTemplate.opsForZSet().zCard("msg_other_queue_set_9");
        MsgDeliverTask task = applicationContext.getBean("msgDeliverTask", MsgDeliverTask.class);
        task.setBasicMessage(message);
        // Level 8 is past the last retry level (getNextDeliverTime(8) is null), so a failure here
        // must end the retries.
        task.setLevel(8);

        task.run();

        // The failure is recorded on the message itself even though it is not requeued.
        assertEquals(MsgStatus.FAIL, (int) notifyMessageService.getByIdFromDB(message.getId()).getStatus());
        assertEquals(queuedAtNine, redisTemplate.opsForZSet().zCard("msg_other_queue_set_9"));
        assertFalse(redisTemplate.hasKey("msg_other_queue_set_9"));
    }
}
