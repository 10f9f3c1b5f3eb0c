/*
 * Reads messages back from a RocketMQ cluster in four ways: by message id, by queue offset, by key
 * within the last seven days, or by a time range. Each way turns the client's MessageExt records
 * into MqMessage objects through exchangeMessageExt. When the caller passes no admin client, each
 * public query gets one from RocketMqFactory by the cluster's name. The offset and time queries
 * ask TopicService for the topic's queues, use queue 0 alone when none come back, and then pull
 * from each queue with a pull consumer. On failure, the id and offset queries print the stack
 * trace and return null, while the key and time queries throw a RuntimeException.
 */
package com.dravivan.pigeons.admin.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.dravivan.pigeons.admin.model.MqMessage;
import com.dravivan.pigeons.admin.model.MqQueue;
import com.dravivan.pigeons.admin.model.MqTopic;
import com.dravivan.pigeons.admin.service.ClusterService;
import com.dravivan.pigeons.admin.service.MessageService;
import com.dravivan.pigeons.admin.service.TopicService;
import com.dravivan.pigeons.domain.message.RocketMqInfo;
import com.dravivan.pigeons.service.rocketmq.RocketMqFactory;
import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.rocketmq.client.QueryResult;
import org.apache.rocketmq.client.consumer.DefaultMQPullConsumer;
import org.apache.rocketmq.client.consumer.PullResult;
import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.remoting.exception.RemotingException;
import org.apache.rocketmq.tools.admin.DefaultMQAdminExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class MessageServiceImpl implements MessageService {
    
    /**
     * The logger is named after the MessageService interface, not this class.
     */
    private static Logger logger            = LoggerFactory.getLogger(MessageService.class);
    
    @Resource
    ClusterService clusterService;
    
    @Resource
    TopicService topicService;
    
    @Resource
    RocketMqFactory rocketMqFactory;
    
    @Override
    public MqMessage queryMsgById(DefaultMQAdminExt defaultMQAdminExt, RocketMqInfo rocketMqInfo, String msgId) {
        
        // The fallback reads rocketMqInfo, so rocketMqInfo must be non-null whenever no admin
        // client is passed in.
        if(null==defaultMQAdminExt) defaultMQAdminExt = rocketMqFactory.getMqAdmin(rocketMqInfo.getName());
        
        MessageExt msg = null;
        
        try {
            
            msg = defaultMQAdminExt.viewMessage(msgId);
            // exchangeMessageExt reports failure as a RuntimeException, which none of the catches
            // below handle, so that failure reaches the caller instead of turning into null.
            return exchangeMessageExt(msg);
            
        } catch (RemotingException e) {
            e.printStackTrace();
        } catch (MQBrokerException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (MQClientException e) {
            e.printStackTrace();
        }
        
        // Reached only after one of the four checked exceptions has been printed.
        return null;
        
    }
    
    @Override
    public ArrayList<MqMessage> queryMsgByOffset(DefaultMQAdminExt defaultMQAdminExt, RocketMqInfo rocketMqInfo,
            String topicName, int msgOffset) {
        
        if(null==defaultMQAdminExt) defaultMQAdminExt = rocketMqFactory.getMqAdmin(rocketMqInfo.getName());
        
        try {
            
            // The returned detail is not kept here; if the call throws, the catch below turns the
            // whole query into null.
            topicService.getTopicDetail(defaultMQAdminExt, topicName, false);
            
            List<MqQueue> mqQueueList = topicService.getTopicQueueList(defaultMQAdminExt, rocketMqInfo, topicName);
            // With no queues listed, the query still reads queue 0 instead of returning nothing.
            if (CollectionUtils.isEmpty(mqQueueList)) {
                mqQueueList = new ArrayList<>();
                MqQueue mqQueue = new MqQueue();
                mqQueue.setQueueId(0);
                mqQueueList.add(mqQueue);
            }
            
            // One broker name comes from the cluster record, so every queue is read on that broker
            // alone, unlike the time query, which loops over the topic's brokers.
            String brokerName = rocketMqInfo.getBrokerName();
            
            // Consumer对象
            DefaultMQPullConsumer consumer = new DefaultMQPullConsumer("TOOLS_CONSUMER", null);
            // 消息对象
            ArrayList<MqMessage> mqMessageList = new ArrayList<>();
            // "*" matches every tag.
            String subExpression = "*";
            // namesrvAddr
            consumer.setNamesrvAddr(rocketMqInfo.getAddress());
            // The consumer is created, started and shut down inside this call, in a client
            // instance of its own, so none is shared across requests.
            consumer.setInstanceName(String.valueOf(System.nanoTime()));
            consumer.setVipChannelEnabled(false);
            // The consumer must be started before the first pull in the loop below.
            consumer.start();
            
            // Every queue is pulled once from the same offset, and the results pile into one list,
            // so a topic with 4 queues gives at most 4 * 20 = 80 messages.
            for (MqQueue mqQueue : mqQueueList) {
                MessageQueue mq = new MessageQueue(topicName, brokerName, mqQueue.getQueueId());
                mqMessageList = getMqMessages(msgOffset, consumer, mqMessageList, subExpression, mq);
            }
            
            consumer.shutdown();
            return mqMessageList;
            
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        
        // Any throwable above, including one during the consumer's start, ends here with null.
        return null;
        
    }
    
    /**
     * Makes one pull of at most 20 messages from msgOffset and adds them to the list only when the
     * status is FOUND. Any error is printed and the list is returned unchanged, so one failing
     * queue does not stop the caller's loop over the other queues.
     */
    private ArrayList<MqMessage> getMqMessages(int msgOffset, DefaultMQPullConsumer consumer,
            ArrayList<MqMessage> mqMessageList, String subExpression, MessageQueue mq) {
        try {
            // This overload gives no explicit timeout, unlike the 180,000 ms used for the
            // time-range pulls.
            PullResult pullResult = consumer.pull(mq, subExpression, msgOffset, 20);
            switch (pullResult.getPullStatus()) {
                case FOUND:
                    mqMessageList = exchangeMessage(pullResult, mqMessageList);
                    break;
                case NO_MATCHED_MSG:
                    break;
                case NO_NEW_MSG:
                default:
                    break;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return mqMessageList;
    }
    
    @Override
    public ArrayList<MqMessage> queryMsgByKey(DefaultMQAdminExt defaultMQAdminExt, RocketMqInfo rocketMqInfo,
            String topicName, String msgKey) {
        
        // Looks a key up within the past seven days and returns at most 32 hits.
        if(null==defaultMQAdminExt) defaultMQAdminExt = rocketMqFactory.getMqAdmin(rocketMqInfo.getName());
        
        long end = System.currentTimeMillis();
        // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which is below the int limit of 2,147,483,647,
        // so the int product does not overflow before it is widened to long.
        long begin = end - 7 * 24 * 60 * 60 * 1000;
        QueryResult queryResult = null;
        
        ArrayList<MqMessage> mqMessageList = new ArrayList<>();
        
        try {
            
            // Fetches and logs the full topic list at info level on every call, one more broker
            // round trip before the query itself.
            logger.info(JSONObject.toJSONString(defaultMQAdminExt.fetchAllTopicList()));
            queryResult = defaultMQAdminExt.queryMessage(topicName, msgKey, 32, begin, end);
            
            // A null result gives an empty list, not null.
            if (null == queryResult) return mqMessageList;
            queryResult.getMessageList().size();
            for (MessageExt msg : queryResult.getMessageList()) {
                MqMessage mqMessage = exchangeMessageExt(msg);
                if (mqMessage != null) {
                    mqMessageList.add(mqMessage);
                }
            }
            
            return mqMessageList;
        } catch (Throwable e) {
            // Any failure, a conversion error included, reaches the caller wrapped in a
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }
    
    @Override
    public ArrayList<MqMessage> queryMsgByTimeStamp(DefaultMQAdminExt defaultMQAdminExt, RocketMqInfo rocketMqInfo,
            String topicName, long startTimeStamp, long endTimeStamp) {
        
        if (null == defaultMQAdminExt) defaultMQAdminExt = rocketMqFactory.getMqAdmin(rocketMqInfo.getName());
        
        try {
            // 获取Topic详情
            MqTopic mqTopic = topicService.getTopicDetail(defaultMQAdminExt, topicName, false);
            // Each broker listed for the topic is paired below with every queue id from the queue
            // list.
            List<String> brokerNameList = mqTopic.getBrokerNameList();
            List<MqQueue> queueList = topicService.getTopicQueueList(defaultMQAdminExt, rocketMqInfo, topicName);
            if (null == queueList || queueList.isEmpty()) {
                queueList = Lists.newArrayList();
                MqQueue mqQueue = new MqQueue();
                mqQueue.setQueueId(0);
                queueList.add(mqQueue);
            }
            
            // 消息对象
            ArrayList<MqMessage> mqMessageList = new ArrayList<>();
            
            // Consumer对象
            DefaultMQPullConsumer consumer = rocketMqFactory.getMQConsumer(rocketMqInfo.getName());
            String subExpression = "*";
            // The helper fills mqMessageList in place, so the list returned next holds everything
            // it pulled.
            getMqMessageList(defaultMQAdminExt, topicName, startTimeStamp, endTimeStamp, brokerNameList, queueList,
                    mqMessageList, consumer, subExpression);
            
            return mqMessageList;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
        
    }
    
    /**
     * Walks each broker name and reads every listed queue id on it, so 2 brokers and queues 0 to 3
     * give 8 message queues. Checked exceptions from the queue loop come out as a
     * RuntimeException.
     */
    private void getMqMessageList(DefaultMQAdminExt defaultMQAdminExt, String topicName, long startTimeStamp,
            long endTimeStamp, List<String> brokerNameList, List<MqQueue> queueList, ArrayList<MqMessage> mqMessageList,
            DefaultMQPullConsumer consumer, String subExpression) {
        try {
            for (String brokerName : brokerNameList) {

                loopQueueList(defaultMQAdminExt, topicName, startTimeStamp, endTimeStamp, queueList, mqMessageList, consumer, subExpression, brokerName);
            }
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * For each queue, turns the time bounds into offsets and pulls the range in batches of at most
     * 20, each from where the last one ended. For example, start 100 and end 145 give pulls of 20
     * at 100 and 120 and of 5 at 140. Each pull may wait up to 3 * 60 * 1000 = 180,000 ms.
     */
    private void loopQueueList(DefaultMQAdminExt defaultMQAdminExt, String topicName, long startTimeStamp, long endTimeStamp, List<MqQueue> queueList, ArrayList<MqMessage> mqMessageList, DefaultMQPullConsumer consumer, String subExpression, String brokerName) throws org.apache.rocketmq.client.exception.MQClientException, org.apache.rocketmq.remoting.exception.RemotingException, org.apache.rocketmq.client.exception.MQBrokerException, InterruptedException {
        for (MqQueue mqQueue : queueList) {
            MessageQueue mq = new MessageQueue(topicName, brokerName, mqQueue.getQueueId());
            // searchOffset maps a store time to a queue offset, so the time range becomes an
            // offset range on each queue.
            long startOffset = defaultMQAdminExt.searchOffset(mq, startTimeStamp);
            long endOffset = defaultMQAdminExt.searchOffset(mq, endTimeStamp);
            // An end offset not above the start offset means the loop body never runs.
            long num = endOffset - startOffset;
            // 每次拉取至多20条，偏移量移到拉取结果的下一个偏移量
            for (long i = 0; i < num; ) {
                PullResult pullResult = consumer.pull(mq, subExpression, startOffset + i, (int) Math.min(20, num - i), 3 * 60 * 1000);
                switch (pullResult.getPullStatus()) {
                    case FOUND:
                        exchangeMessage(pullResult, mqMessageList);
                        break;
                    case NO_MATCHED_MSG:
                        break;
                    case NO_NEW_MSG:
                    default:
                        break;
                }
                // a pull that moves no further ends this queue
                if (pullResult.getNextBeginOffset() <= startOffset + i) {
                    break;
                }
                // The position moves to the broker's reported next offset, not by the batch size,
                // so it follows the broker even when a pull returns fewer messages than asked.
                i = pullResult.getNextBeginOffset() - startOffset;
            }
        }
    }
    
    /**
     * Appends in place and returns the same list, which is why loopQueueList can ignore the return
     * value.
     */
    private static ArrayList<MqMessage> exchangeMessage(PullResult pullResult, ArrayList<MqMessage> mqMessageList) {
        for (MessageExt msg : pullResult.getMsgFoundList()) {
            MqMessage mqMessage = exchangeMessageExt(msg);
            if (mqMessage != null) {
                mqMessageList.add(mqMessage);
            }
        }
        return mqMessageList;
    }
    
    /**
     * Copies the fields of one stored message into an MqMessage, with the body decoded as UTF-8.
     * Any exception, such as a null body or a null store host, comes back wrapped in a
     * RuntimeException, so the method never returns null.
     */
    private static MqMessage exchangeMessageExt(MessageExt msg) {
        MqMessage mqMessage = new MqMessage();
        try {
            mqMessage.setMsgBodyStr(new String(msg.getBody(), StandardCharsets.UTF_8));
            
            // The id is read by reflection from the field declared on MessageExt itself, which
            // skips any getMsgId override in a subclass.
            Field msgIdField = MessageExt.class.getDeclaredField("msgId");
            msgIdField.setAccessible(true);
            String msgId = (String) msgIdField.get(msg);
            
            mqMessage.setMsgId(msgId);
            mqMessage.setMsgKey(msg.getKeys());
            mqMessage.setQueueId(msg.getQueueId());
            mqMessage.setMsgOffset(msg.getQueueOffset());
            mqMessage.setTopicName(msg.getTopic());
            mqMessage.setMsgBornTimestamp(msg.getBornTimestamp());
            mqMessage.setMsgBornHost(msg.getBornHostString());
            
            // The properties map and the store host are kept as their toString text.
            mqMessage.setProperties(msg.getProperties().toString());
            mqMessage.setMsgStoreHost(msg.getStoreHost().toString());
            return mqMessage;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
}
