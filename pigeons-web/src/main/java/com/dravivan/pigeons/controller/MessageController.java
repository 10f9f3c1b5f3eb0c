/*
 * Backs the message page. /message/stats fills the model with all clusters and topics,
 * messageSearch.do looks messages up on one cluster, and messageResend.do asks the distribute
 * service to redeliver one message. A search resolves the cluster record by name, gets a
 * DefaultMQAdminExt for it from RocketMqFactory, and hands both to MessageService, using the first
 * search criterion present. Results and failures come back as a DubboResult with a PARAM_ERROR,
 * SOURCE_NOT_FOUND or INTERNAL_ERROR code.
 */
package com.dravivan.pigeons.controller;

import com.dravivan.framework.domain.DubboResult;
import com.dravivan.framework.domain.DubboResultBuilder;
import com.dravivan.framework.enums.DubboResultCodeEnums;
import com.dravivan.pigeons.admin.model.MqMessage;
import com.dravivan.pigeons.admin.service.ClusterService;
import com.dravivan.pigeons.admin.service.MessageService;
import com.dravivan.pigeons.common.util.MsgDateUtils;
import com.dravivan.pigeons.distribute.service.RocketMqDistributeServiceImpl;
import com.dravivan.pigeons.domain.message.MessageTopic;
import com.dravivan.pigeons.domain.message.RocketMqInfo;
import com.dravivan.pigeons.service.MessageTopicService;
import com.dravivan.pigeons.service.RocketMqInfoService;
import com.dravivan.pigeons.service.RocketMqRelationService;
import com.dravivan.pigeons.service.rocketmq.RocketMqFactory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.rocketmq.tools.admin.DefaultMQAdminExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 消息展示页面
 */
@Controller
@RequestMapping("/message")
public class MessageController {

    private static Logger logger = LoggerFactory.getLogger(MessageController.class);

    @Resource
    RocketMqInfoService rocketMqInfoService;

    @Resource
    RocketMqRelationService rocketMqRelationService;

    @Resource
    MessageTopicService messageTopicService;

    @Resource
    ClusterService clusterMqService;

    @Resource
    MessageService messageMqService;

    @Resource
    RocketMqDistributeServiceImpl rocketMqDistributeServiceImpl;

    @Resource
    RocketMqFactory rocketMqFactory;

    /**
     * Puts the full cluster list under "rocketList" and every topic under "topicList" for the
     * "message" view.
     */
    @RequestMapping(value = "/stats")
    public String fetchMessageStats(HttpServletRequest request, ModelMap model) {
        List<RocketMqInfo> rocketMqInfoList = rocketMqInfoService.getRocketMqList();
        List<MessageTopic> messageTopicList = messageTopicService.getTopicAll();

        model.put("rocketList", rocketMqInfoList);
        model.put("topicList", messageTopicList);
        return "message";
    }

    // 按offset、key、msgID或时间区间查询
    @RequestMapping(value = "/messageSearch.do")
    @ResponseBody
    public DubboResult messageSearch(HttpServletRequest request) {
        // Holds the start time in ms; further down the same variable is reused to hold the elapsed
        // query time for the log.
        long mStart = System.currentTimeMillis();

        String mqName = request.getParameter("mqName");
        String topicName = request.getParameter("topic");
        String msgKey = request.getParameter("msgKeyword");
        String msgId = request.getParameter("msgId");
        String msgOffsetStr = request.getParameter("msgOffset");
        String startTime = request.getParameter("startTime");
        String endTime = request.getParameter("endTime");
        // Parsed before any check and outside the try block, so a missing or non-numeric pageSize
        // or pageIndex throws NumberFormatException out of the method instead of returning a
        // DubboResult.
        int pageSize = Integer.parseInt(request.getParameter("pageSize"));
        int pageIndex = Integer.parseInt(request.getParameter("pageIndex"));

        logger.info("rocket=" + mqName + "; topic=" + topicName + " ;key=" + msgKey + "; start=" + startTime + " ;end=" + endTime
                + " ;msgId=" + msgId + ";msgOffsetStr=" + msgOffsetStr);

        // Cluster and topic are both required, even for a msgId lookup, though that lookup does
        // not pass the topic on.
        if (StringUtils.isEmpty(mqName) || StringUtils.isEmpty(topicName)) {
            return DubboResultBuilder.error(DubboResultCodeEnums.PARAM_ERROR.value(), "集群和topic都不能为空");
        }
        try {
            RocketMqInfo rocketMqInfo = rocketMqInfoService.getRocketMqInfo(mqName);
            if (rocketMqInfo == null) {
                return DubboResultBuilder.error(DubboResultCodeEnums.SOURCE_NOT_FOUND.value(), mqName + "集群不存在");
            }

            // The admin client is fetched by the name stored in the cluster record, not by the raw
            // request parameter.
            DefaultMQAdminExt defaultMQAdminExt = rocketMqFactory.getMqAdmin(rocketMqInfo.getName());

            List<MqMessage> mqMessageList = new ArrayList<>();

            // Only one criterion is used, checked in the order offset, key, msgId, then time
            // range. For example, msgOffset=5 together with msgKeyword=k queries offset 5 and
            // ignores the key. A non-numeric offset throws inside the try and ends as
            // INTERNAL_ERROR.
            if (!StringUtils.isEmpty(msgOffsetStr)) {
                int offset = Integer.parseInt(msgOffsetStr);
                mqMessageList = messageMqService.queryMsgByOffset(defaultMQAdminExt, rocketMqInfo, topicName, offset);
            } else if (!StringUtils.isEmpty(msgKey)) {
                mqMessageList = messageMqService.queryMsgByKey(defaultMQAdminExt, rocketMqInfo, topicName, msgKey);
            } else if (!StringUtils.isEmpty(msgId)) {
                MqMessage mqMessage = messageMqService.queryMsgById(defaultMQAdminExt, rocketMqInfo, msgId);
                mqMessageList.add(mqMessage);
            } else if (!StringUtils.isEmpty(startTime) && !StringUtils.isEmpty(endTime)) {
                Long startL = MsgDateUtils.parseDateString(startTime);
                Long endL = MsgDateUtils.parseDateEndString(endTime);
                logger.info("startTime 时间戳为：" + startL + ";endTime 时间戳为：" + endL);
                mqMessageList = messageMqService.queryMsgByTimeStamp(defaultMQAdminExt, rocketMqInfo, topicName, startL, endL);
            } else {
                return DubboResultBuilder.error(DubboResultCodeEnums.PARAM_ERROR.value(), "查询条件中至少包含MsgKey、 MsgOffset、时间区间、MsgId一项");
            }

            // From here on mStart holds the duration: a start of 1000 and a current time of 1350
            // give 350 ms.
            mStart = System.currentTimeMillis() - mStart;
            if (mqMessageList != null) {
                logger.info("mqMessageList size = " + mqMessageList.size() + "  period =" + mStart);
            }
            // A null list counts as empty, so a null result and an empty result both return
            // SOURCE_NOT_FOUND.
            if (CollectionUtils.isEmpty(mqMessageList)) {
                return DubboResultBuilder.error(DubboResultCodeEnums.SOURCE_NOT_FOUND.value(), "无匹配数据");
            } else {
                return DubboResultBuilder.success(mqMessageList);
            }
        } catch (Throwable throwable) {
            // Any Throwable from the lookup, including admin-client errors, is logged here and
            // becomes the generic INTERNAL_ERROR below.
            logger.error("查询消息失败", throwable);
        }

        return DubboResultBuilder.error(DubboResultCodeEnums.INTERNAL_ERROR.value(), "查询消息失败");
    }

    @RequestMapping(value = "/messageResend.do")
    @ResponseBody
    public DubboResult messageResend(HttpServletRequest request) {

        String mqName = request.getParameter("mqName");
        String topicName = request.getParameter("topic");
        String messageId = request.getParameter("msgId");

        // Checks run in the order cluster name, cluster existence, message id, so a bad cluster is
        // reported before a missing id.
        if (StringUtils.isEmpty(mqName)) {
            return DubboResultBuilder.error(DubboResultCodeEnums.PARAM_ERROR.value(), "resendMessage集群名称为空");
        }

        // The cluster is looked up with getByName here, while the search uses getRocketMqInfo.
        RocketMqInfo rocketMqInfo = rocketMqInfoService.getByName(mqName);
        if (rocketMqInfo == null) {
            return DubboResultBuilder.error(DubboResultCodeEnums.SOURCE_NOT_FOUND.value(), mqName + "集群不存在");
        }
        if (StringUtils.isEmpty(messageId)) {
            return DubboResultBuilder.error(DubboResultCodeEnums.PARAM_ERROR.value(), "消息Id为空");
        }
        // The distribute service takes a list of ids, so the single id is wrapped in a one-element
        // list.
        List msgList = new ArrayList();
        msgList.add(messageId);

        DubboResult result = rocketMqDistributeServiceImpl.reDeliverRocketMsg(mqName, msgList);
        // Only the SUCCESS code counts as success. Any other code from redelivery becomes one
        // INTERNAL_ERROR message, and the service's own error text is not passed back.
        if (result.getCode() == DubboResultCodeEnums.SUCCESS.value()) {
            return DubboResultBuilder.success("消息重发请求提交成功");
        } else {
            return DubboResultBuilder.error(DubboResultCodeEnums.INTERNAL_ERROR.value(), "消息重发请求提交失败");
        }
    }
}
