/*
 * Holds what an application wants to publish to RocketMQ and turns it into a broker Message.
 * Callers set the topic, tags, key and data, then call getMessage, which serializes data to JSON
 * bytes. getMessage also attaches a newly generated request id and the platform name as user
 * properties.
 */
package com.dravivan.pigeons.api.producer.rocketmq;

import com.dravivan.framework.domain.PlatformConfig;
import com.dravivan.framework.util.RequestIdUtils;
import com.dravivan.pigeons.api.constants.KangarooConstants;
import com.dravivan.pigeons.api.utils.JsonSerializeUtil;

import org.apache.rocketmq.common.message.Message;

/**
 * 通过RocketProducerClient发送的rocket消息
 */
public class RocketMessageDto {

    /**
     * topic名称
     */
    private String topic;

    /**
     * 标签
     */
    private String tags;

    /**
     * 业务key，作为消息的keys
     */
    private String key;

    /**
     * 消息内容，发送时转为JSON
     */
    private Object data;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * 构建rocket消息：body为data的JSON字节，并带上requestId和来源平台属性，
     * 消费端(RocketConsumerClient)和消息中心按这两个属性名读取
     */
    public Message getMessage() {
        // The Message(topic, tags, keys, body) constructor makes key the message keys; the tests
        // use that key with queryMessage to find the sent message on the broker.
        Message message = new Message(topic, tags, key, JsonSerializeUtil.serialize(data));
        // A new request id is generated on every call, so calling getMessage twice gives two
        // messages with different ids.
        message.putUserProperty(KangarooConstants.ROCKET_REQUEST_ID_NAME, RequestIdUtils.generateNextRequestId());
        message.putUserProperty(KangarooConstants.PLATFORM_NAME, PlatformConfig.getPlatform());
        return message;
    }
}
