/*
 * Builds admin views of RocketMQ clusters from a DefaultMQAdminExt client. getClusterList checks
 * each name-server address and hands the valid ones to getCluster, which walks the broker address
 * table returned by the name server and adds each broker's runtime stats into cluster totals and
 * TPS. getClusterState takes that snapshot and adds three things: notify-message failure counts,
 * per-broker status built from the configured master and slave addresses, and the status of each
 * application relation. getCluster, getBrokerState and examineRelationState take an admin client
 * from RocketMqFactory by cluster name when the one passed in is null. A state of 1 marks a failed
 * or unreachable check, and 0 is written when a broker or relation check passes.
 */
package com.dravivan.pigeons.admin.service.impl;

import com.dravivan.pigeons.admin.model.MqBroker;
import com.dravivan.pigeons.admin.model.MqCluster;
import com.dravivan.pigeons.admin.service.ClusterService;
import com.dravivan.pigeons.admin.service.GroupService;
import com.dravivan.pigeons.admin.service.TopicService;
import com.dravivan.pigeons.admin.util.RocketUtil;
import com.dravivan.pigeons.common.util.MsgDateUtils;
import com.dravivan.pigeons.domain.message.NotifyMessageQuery;
import com.dravivan.pigeons.domain.message.RocketMqInfo;
import com.dravivan.pigeons.domain.message.RocketMqRelation;
import com.dravivan.pigeons.service.NotifyMessageService;
import com.dravivan.pigeons.service.RocketMqRelationService;
import com.dravivan.pigeons.service.rocketmq.RocketMqFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Resource;

import org.apache.rocketmq.common.MixAll;
import org.apache.rocketmq.common.protocol.body.ClusterInfo;
import org.apache.rocketmq.common.protocol.body.ConsumerConnection;
import org.apache.rocketmq.common.protocol.body.KVTable;
import org.apache.rocketmq.common.protocol.body.ProducerConnection;
import org.apache.rocketmq.common.protocol.route.BrokerData;
import org.apache.rocketmq.tools.admin.DefaultMQAdminExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 集群信息
 *
 */
@Service
public class ClusterServiceImpl implements ClusterService {

    private Logger logger = LoggerFactory.getLogger(ClusterServiceImpl.class);

    @Resource
    TopicService topicService;
    @Resource
    GroupService groupService;
    @Resource
    RocketMqRelationService rocketMqRelationService;
    @Resource
    NotifyMessageService notifyMessageService;

    DefaultMQAdminExt defaultMQAdminExt = null;

    @Resource
    RocketMqFactory rocketMqFactory;

    /**
     * 获取集群列表
     * 
     * @param rocketMqInfos
     * @return
     */
    @Override
    public List<MqCluster> getClusterList(DefaultMQAdminExt defaultMQAdminExt,
            List<RocketMqInfo> rocketMqInfos) {
        logger.info("==获取集群列表==");
        List<MqCluster> mqClusterList = new ArrayList<>();
        // Spring's StringUtils.isEmpty(Object) is true only for null or the empty string, so here
        // it only guards against a null list. An empty list runs the loop zero times and returns
        // an empty result.
        if (!StringUtils.isEmpty(rocketMqInfos)) {
            for (RocketMqInfo rocketMqInfo : rocketMqInfos) {
                // 检查nameSrv格式
                if (!RocketUtil.isIpPortStr(rocketMqInfo.getAddress())) {
                    // An address that fails the format check is logged and skipped, so the
                    // returned list can be shorter than the input and holds no entry for that
                    // cluster.
                    logger.error("nameSrv 地址不是合法地址，address : " + rocketMqInfo.getAddress());
                } else {
                    MqCluster mqCluster = getCluster(defaultMQAdminExt, rocketMqInfo);
                    if (mqCluster != null) {
                        mqClusterList.add(mqCluster);
                    }
                }
            }
        }
        return mqClusterList;
    }

    /**
     * 获取某个集群详情
     * 
     * @param defaultMQAdminExt
     * @param rocketMqInfo
     * @return
     */
    @Override
    public MqCluster getCluster(DefaultMQAdminExt defaultMQAdminExt, RocketMqInfo rocketMqInfo) {
        // When no admin client is supplied, one is looked up by cluster name. The same client is
        // then used for every broker call below.
        if (defaultMQAdminExt == null) {
            defaultMQAdminExt = rocketMqFactory.getMqAdmin(rocketMqInfo.getName());
        }
        MqCluster mqCluster = new MqCluster();
        mqCluster.setName(rocketMqInfo.getName());
        mqCluster.setNameServerAddress(rocketMqInfo.getAddress());
        mqCluster.setBrokerName(rocketMqInfo.getBrokerName());

        mqCluster.setDescription(rocketMqInfo.getDescription());

        mqCluster.setId(rocketMqInfo.getId());
        // Counters start at zero because each broker's figures are added onto the current value
        // with get-then-set inside the loop.
        mqCluster.setSumInMsgNum(0L);
        mqCluster.setSumOutMsgNum(0L);
        mqCluster.setSumInMsgNumToday(0L);
        mqCluster.setSumOutMsgNumToday(0L);
        mqCluster.setTodayInTps(0D);
        mqCluster.setTodayOutTps(0D);
        List<MqBroker> brokerList = new ArrayList<>();
        // The list is attached before it is filled, so if a later broker call throws, the returned
        // cluster still carries the brokers added up to that point.
        mqCluster.setBrokerList(brokerList);
        try {
            // The cluster info maps cluster names to broker names, and broker names to BrokerData.
            // Every cluster in that table is summed into this single MqCluster, not only the one
            // named by rocketMqInfo.
            ClusterInfo clusterInfoSerializeWrapper = defaultMQAdminExt.examineBrokerClusterInfo();
            Iterator<Map.Entry<String, Set<String>>> itCluster = clusterInfoSerializeWrapper
                    .getClusterAddrTable().entrySet().iterator();
            while (itCluster.hasNext()) {
                Map.Entry<String, Set<String>> clusterEntry = itCluster.next();
                // Copying into a TreeSet visits broker names in sorted order, so brokerList comes
                // out ordered by name.
                TreeSet<String> brokerNameSet = new TreeSet<>();
                brokerNameSet.addAll(clusterEntry.getValue());
                for (String brokerName : brokerNameSet) {
                    BrokerData brokerData = clusterInfoSerializeWrapper.getBrokerAddrTable()
                            .get(brokerName);
                    // A broker name listed under a cluster but missing from the broker address
                    // table is skipped instead of failing the whole cluster.
                    if (brokerData == null) {
                        continue;
                    }
                    // brokerAddrs maps broker id to address. Master and slaves are fetched one by
                    // one, so every address adds to the totals and to brokerList.
                    Iterator<Map.Entry<Long, String>> itAddr = brokerData.getBrokerAddrs().entrySet()
                            .iterator();
                    while (itAddr.hasNext()) {
                        Map.Entry<Long, String> brokerAddrEntry = itAddr.next();
                        double in = 0;
                        double out = 0;
                        long inTotalToday = 0;
                        long outTotalToday = 0;
                        String version = "";

                        // There is one runtime-stats call per broker address. A missing key makes
                        // parseLong or split throw, which jumps to the catch and sets state 1.
                        KVTable kvTable = defaultMQAdminExt
                                .fetchBrokerRuntimeStats(brokerAddrEntry.getValue());

                        // Today's figures are the running total now minus the total at morning.
                        // For example, msgPutTotalTodayMorning 1000 and msgPutTotalTodayNow 1250
                        // give inTotalToday 250.
                        String msgPutTotalTodayMorning = kvTable.getTable()
                                .get("msgPutTotalTodayMorning");
                        String msgPutTotalTodayNow = kvTable.getTable().get("msgPutTotalTodayNow");
                        String msgGetTotalTodayMorning = kvTable.getTable()
                                .get("msgGetTotalTodayMorning");
                        String msgGetTotalTodayNow = kvTable.getTable().get("msgGetTotalTodayNow");
                        // 计算总量以及当日量
                        inTotalToday = Long.parseLong(msgPutTotalTodayNow)
                                - Long.parseLong(msgPutTotalTodayMorning);
                        outTotalToday = Long.parseLong(msgGetTotalTodayNow)
                                - Long.parseLong(msgGetTotalTodayMorning);
                        // The all-time sums add the current running totals (the TodayNow values),
                        // not the daily deltas computed just above.
                        mqCluster.setSumOutMsgNum(
                                mqCluster.getSumOutMsgNum() + Long.parseLong(msgGetTotalTodayNow));
                        mqCluster.setSumInMsgNum(
                                mqCluster.getSumInMsgNum() + Long.parseLong(msgPutTotalTodayNow));
                        mqCluster.setSumInMsgNumToday(mqCluster.getSumInMsgNumToday() + inTotalToday);
                        mqCluster.setSumOutMsgNumToday(mqCluster.getSumOutMsgNumToday() + outTotalToday);

                        // The TPS values are space-separated, and only the first token is parsed.
                        // A value such as "12.5 11.0 10.2" gives 12.5, which is added to the
                        // cluster TPS and also stored on the broker.
                        String putTps = kvTable.getTable().get("putTps");
                        String getTransferedTps = kvTable.getTable().get("getTransferedTps");
                        String[] tpssIn = putTps.split(" ");
                        if (tpssIn != null && tpssIn.length > 0) {
                            in = Double.parseDouble(tpssIn[0]);
                            mqCluster.setTodayInTps(mqCluster.getTodayInTps() + in);
                        }
                        String[] tpssOut = getTransferedTps.split(" ");
                        if (tpssOut != null && tpssOut.length > 0) {
                            out = Double.parseDouble(tpssOut[0]);
                            mqCluster.setTodayOutTps(mqCluster.getTodayOutTps() + out);
                        }
                        version = kvTable.getTable().get("brokerVersionDesc");
                        MqBroker mqBroker = new MqBroker();
                        mqBroker.setName(brokerName);
                        mqBroker.setBrokerAddress(brokerAddrEntry.getValue());
                        // Role is 0 when the broker id equals MixAll.MASTER_ID and 1 for any other
                        // id.
                        mqBroker.setBrokerRole(brokerAddrEntry.getKey() == MixAll.MASTER_ID ? 0 : 1);
                        mqBroker.setClusterName(rocketMqInfo.getName());
                        mqBroker.setVersion(version);
                        mqBroker.setTodayInTps(in);
                        mqBroker.setTodayOutTps(out);
                        brokerList.add(mqBroker);

                    }
                }
            }
        } catch (Throwable e) {
            // Any failure marks the cluster with state 1 but still returns it, with the totals and
            // brokers gathered before the error.
            mqCluster.setState(1);
        }
        return mqCluster;
    }

    /**
     * 获取集群详情和集群中broker状态和集群关系状态和集群的应用列表
     * @param rocketMqInfo
     * @return
     */
    @Override
    public MqCluster getClusterState(RocketMqInfo rocketMqInfo) {
        // 获取环境
        DefaultMQAdminExt defaultMQAdminExt = rocketMqFactory.getMqAdmin(rocketMqInfo.getName());
        // 获取集群信息
        MqCluster mqCluster = getCluster(defaultMQAdminExt, rocketMqInfo);
        // 获取失败补偿
        NotifyMessageQuery notifyMessageQuery = new NotifyMessageQuery();
        // The same query object is used twice. The first count covers every failure record for
        // this cluster name. After the start time is set to the start of today, the second count
        // covers only today's records.
        notifyMessageQuery.setRocketMqName(rocketMqInfo.getName());
        int errorNum = this.notifyMessageService.getCountByQuery(notifyMessageQuery);
        notifyMessageQuery.setStartTime(MsgDateUtils.getStartOfDate(new Date()).getTime());
        int errorNumToday = this.notifyMessageService.getCountByQuery(notifyMessageQuery);
        mqCluster.setSumRetryMsgNum(new Long(errorNum));
        mqCluster.setSumRetryMsgNumToday(new Long(errorNumToday));

        // 获取集群中broker状态
        List<MqBroker> mqBrokerList = getBrokerListState(defaultMQAdminExt, rocketMqInfo);
        // This replaces the discovered broker list from getCluster with brokers built from the
        // configured master and slave addresses, each with its own state.
        mqCluster.setBrokerList(mqBrokerList);
        // 获取集群对应的应用列表
        List<RocketMqRelation> rocketMqRelationList = this.rocketMqRelationService
                .getRelationByCluster(rocketMqInfo.getName());
        // 检查应用状态
        if (!CollectionUtils.isEmpty(rocketMqRelationList)) {
            // Relations are checked only when the list is non-empty. A null or empty list is
            // stored on the cluster as returned.
            rocketMqRelationList = examineRelationState(defaultMQAdminExt, rocketMqInfo,
                    rocketMqRelationList);
        }
        mqCluster.setRelations(rocketMqRelationList);
        return mqCluster;
    }

    /**
     * 查询jiqun内所有的broker列表
     * 
     * @param defaultMQAdminExt
     * @param rocketMqInfo
     * @return
     */
    @Override
    public List<MqBroker> getBrokerList(DefaultMQAdminExt defaultMQAdminExt,
            RocketMqInfo rocketMqInfo) {
        // Returns getCluster's broker list, or null (not an empty list) when none was found. That
        // includes the case where the first broker call failed, so callers must handle null.
        MqCluster mqCluster = getCluster(defaultMQAdminExt, rocketMqInfo);
        if (mqCluster != null && !CollectionUtils.isEmpty(mqCluster.getBrokerList())) {
            return mqCluster.getBrokerList();
        }
        return null;
    }

    /**
     * 获取某个broker的状态
     * 
     * @param defaultMQAdminExt
     * @param rocketMqInfo
     * @return
     */
    @Override
    public MqBroker getBrokerState(DefaultMQAdminExt defaultMQAdminExt, RocketMqInfo rocketMqInfo,
            MqBroker mqBroker) {
        // mqBroker is filled in place and the same instance is returned. The caller must already
        // have set its broker address.
        if (defaultMQAdminExt == null) {
            defaultMQAdminExt = rocketMqFactory.getMqAdmin(rocketMqInfo.getName());
        }
        KVTable brokerKVTable = null;
        try {
            // 获取brokerVersion（brokerVersion + TPS)
            brokerKVTable = defaultMQAdminExt.fetchBrokerRuntimeStats(mqBroker.getBrokerAddress());
            // A missing brokerVersionDesc only leaves version null. A missing putTps or
            // getTransferedTps throws on split, and the catch then sets state 1.
            HashMap<String, String> map = brokerKVTable.getTable();
            mqBroker.setVersion(map.get("brokerVersionDesc"));
            // Only the first space-separated token of each TPS value is kept, the same way
            // getCluster reads it.
            mqBroker.setTodayInTps(new Double(map.get("putTps").split(" ")[0]));
            mqBroker.setTodayOutTps(new Double(map.get("getTransferedTps").split(" ")[0]));
            // State 0 is reached only after the stats call and both TPS parses succeed.
            mqBroker.setState(0);
        } catch (Throwable e) {
            e.printStackTrace();
            mqBroker.setState(1);
        }
        return mqBroker;
    }

    /**
     * 获取集群中所有broker的状态rocketMqInfo.getMasterAddress() 字符串用“；”隔开
     * 
     * @param defaultMQAdminExt
     * @param rocketMqInfo
     * @return
     */
    @Override
    public List<MqBroker> getBrokerListState(DefaultMQAdminExt defaultMQAdminExt,
            RocketMqInfo rocketMqInfo) {
        // Masters are listed first and then slaves. Every entry shares rocketMqInfo's broker name
        // and cluster id, and each address is queried one after another through getBrokerState.
        List<MqBroker> mqBrokerList = new ArrayList<>();
        // 检查master状态
        if (!StringUtils.isEmpty(rocketMqInfo.getMasterAddress())) {
            // 存在多个 master ，需要切割
            String[] masterArray = rocketMqInfo.getMasterAddress().split(";");
            for (String masterAddress : masterArray) {
                MqBroker mqMasterBroker = new MqBroker();
                mqMasterBroker.setName(rocketMqInfo.getBrokerName());
                mqMasterBroker.setBrokerRole(0);
                mqMasterBroker.setClusterName(rocketMqInfo.getName());
                mqMasterBroker.setClusterId(rocketMqInfo.getId());
                mqMasterBroker.setBrokerAddress(masterAddress);
                mqMasterBroker = this.getBrokerState(defaultMQAdminExt, rocketMqInfo,
                        mqMasterBroker);
                mqBrokerList.add(mqMasterBroker);
            }

        }
        // 检查slave状态
        if (!StringUtils.isEmpty(rocketMqInfo.getSlaveAddress())) {
            // 存在多个 slave ，需要切割
            String[] slaveArray = rocketMqInfo.getSlaveAddress().split(";");
            for (String slaveAddress : slaveArray) {
                MqBroker mqSlaveBroker = new MqBroker();
                mqSlaveBroker.setBrokerAddress(slaveAddress);
                mqSlaveBroker.setName(rocketMqInfo.getBrokerName());
                mqSlaveBroker.setBrokerRole(1);
                mqSlaveBroker.setClusterName(rocketMqInfo.getName());
                mqSlaveBroker.setClusterId(rocketMqInfo.getId());
                mqSlaveBroker = this.getBrokerState(defaultMQAdminExt, rocketMqInfo, mqSlaveBroker);
                mqBrokerList.add(mqSlaveBroker);
            }
        }
        return mqBrokerList;
    }

    /**
     * 检查应用关系中的状态
     * @param defaultMQAdminExt
     * @param rocketMqInfo
     * @param rocketMqRelationList
     * @return
     */
    @Override
    public List<RocketMqRelation> examineRelationState(DefaultMQAdminExt defaultMQAdminExt,
            RocketMqInfo rocketMqInfo, List<RocketMqRelation> rocketMqRelationList) {
        // A client is resolved once here and shared by every topic, consumer and producer check in
        // the loop.
        if (defaultMQAdminExt == null) {
            defaultMQAdminExt = rocketMqFactory.getMqAdmin(rocketMqInfo.getName());
        }

        // 本地缓存使用过的topoic、消费group，生产group等，避免重复获取
        Map<String, Integer> topicState = new HashMap<>();
        Map<String, Integer> consumerState = new HashMap<>();
        Map<String, Integer> producerState = new HashMap<>();
        for (RocketMqRelation rocketMqRelation : rocketMqRelationList) {
            // 查询Topic状态
            if (topicState.containsKey(rocketMqRelation.getTopic())) {
                // 检索到该topic
                rocketMqRelation.setTopicState(topicState.get(rocketMqRelation.getTopic()));
            } else {
                // 未检索到该topic
                // 查询topic状态
                try {
                    // If getTopicState returns null, unboxing it in the if throws, and the catch
                    // records state 1.
                    Boolean isOK = this.topicService.getTopicState(defaultMQAdminExt, rocketMqInfo,
                            rocketMqRelation.getTopic());
                    if (isOK) {
                        rocketMqRelation.setTopicState(0);
                    } else {
                        rocketMqRelation.setTopicState(1);
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    rocketMqRelation.setTopicState(1);
                }
                // The result is cached whether it passed or failed, so later relations with the
                // same topic get the same state without another query.
                topicState.put(rocketMqRelation.getTopic(), rocketMqRelation.getTopicState());
            }

            // 查询消费群状态
            if (consumerState.containsKey(rocketMqRelation.getConsumerGroup())) {
                // 检索到
                rocketMqRelation.setConsumerState(consumerState.get(rocketMqRelation.getConsumerGroup()));
            } else {
                // 未检索到
                // 查询消费群状态
                try{
                    // This GroupService method returns null when its admin call throws, so an
                    // unreachable or unknown group ends up with state 1 through the else branch.
                    ConsumerConnection consumerConnection = this.groupService.examineConsumerConnectionInfo(defaultMQAdminExt, rocketMqInfo,
                            rocketMqRelation.getConsumerGroup());
                    if (consumerConnection != null) {
                        rocketMqRelation.setConsumerState(0);
                    } else {
                        rocketMqRelation.setConsumerState(1);
                    }
                }catch (Throwable throwable){
                    throwable.printStackTrace();
                    rocketMqRelation.setConsumerState(1);
                }

                consumerState.put(rocketMqRelation.getConsumerGroup(), rocketMqRelation.getConsumerState());
            }

            // 查询生产群状态
            if(producerState.containsKey(rocketMqRelation.getProducerGroup())){
                // 检索到
                rocketMqRelation.setProducerState(producerState.get(rocketMqRelation.getProducerGroup()));
            }else{
                // 未检索到
                try{
                    // The lookup uses both group and topic, but the cache key is the group alone.
                    // The first relation checked for a group therefore decides the producer state
                    // for later relations with that group, even when their topic differs.
                    ProducerConnection producerConnection = this.groupService.examineProducerConnectionInfo(defaultMQAdminExt, rocketMqInfo, rocketMqRelation.getProducerGroup(),rocketMqRelation.getTopic()) ;
                    if(producerConnection != null){
                        rocketMqRelation.setProducerState(0);
                    }else{
                        rocketMqRelation.setProducerState(1);
                    }
                }catch (Throwable throwable){
                    throwable.printStackTrace();
                    rocketMqRelation.setProducerState(1);
                }
                // As with topics, a failed producer check is cached too, so a group that fails
                // once is marked 1 for the rest of the list.
                producerState.put(rocketMqRelation.getProducerGroup(), rocketMqRelation.getProducerState());
            }
        }

        return rocketMqRelationList;
    }


}
