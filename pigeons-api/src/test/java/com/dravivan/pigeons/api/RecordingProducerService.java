/*
 * Test double for the center's ProducerService that keeps every MessageDto and topic report it
 * receives. Tests inspect these lists after calls that arrive over Hessian or from client threads.
 */
package com.dravivan.pigeons.api;

import com.dravivan.framework.domain.DubboResult;
import com.dravivan.framework.domain.DubboResultBuilder;
import com.dravivan.pigeons.api.producer.MessageDto;
import com.dravivan.pigeons.api.producer.ProducerService;
import com.dravivan.pigeons.api.producer.rocketmq.RocketProducerTopicDto;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The center's ProducerService as a test hands it in: it records what it is given. */
public class RecordingProducerService implements ProducerService {

    /**
     * Copy-on-write lists let server or client threads add entries while the test thread iterates
     * and reads without locking.
     */
    public final List<MessageDto> messages = new CopyOnWriteArrayList<>();

    public final List<RocketProducerTopicDto> topics = new CopyOnWriteArrayList<>();

    @Override
    public DubboResult<String> sendMessage(MessageDto messageDto) {
        messages.add(messageDto);
        // The returned id counts the stored messages, so the first message answers stored-1 and
        // the second answers stored-2; the tests match on this.
        return DubboResultBuilder.success("stored-" + messages.size());
    }

    @Override
    public DubboResult<String> saveTopic(RocketProducerTopicDto producerTopicDto) {
        topics.add(producerTopicDto);
        return DubboResultBuilder.success();
    }
}
