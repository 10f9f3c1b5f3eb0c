/*
 * Backs the retry-message page over notify messages read through NotifyMessageService. /stats
 * fills the model with clusters, topics and a first page of ten messages. search.do and
 * searchCount.do build a NotifyMessageQuery from optional filters and return a page or a count.
 * messageDetail.do returns one message with its relations, and resendMessage.do turns a
 * "|"-separated id string into a query for the distribute service. A filter is set only when its
 * parameter is non-empty, so an omitted filter leaves that query field untouched.
 */
package com.dravivan.pigeons.controller;

import com.dravivan.framework.domain.DubboResult;
import com.dravivan.framework.domain.DubboResultBuilder;
import com.dravivan.framework.enums.DubboResultCodeEnums;
import com.dravivan.framework.page.PageInfo;
import com.dravivan.pigeons.common.util.MsgDateUtils;
import com.dravivan.pigeons.distribute.service.RocketMqDistributeServiceImpl;
import com.dravivan.pigeons.domain.message.MessageRelation;
import com.dravivan.pigeons.domain.message.NotifyMessage;
import com.dravivan.pigeons.domain.message.NotifyMessageQuery;
import com.dravivan.pigeons.service.MessageRelationService;
import com.dravivan.pigeons.service.MessageTopicService;
import com.dravivan.pigeons.service.NotifyMessageService;
import com.dravivan.pigeons.service.RocketMqInfoService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 消息异常处理页面
 */
@Controller
@RequestMapping("/retryMessage")
public class RetryMessageController {

    private static Logger logger = LoggerFactory.getLogger(RetryMessageController.class);

    @Resource
    RocketMqInfoService rocketMqInfoService;

    @Resource
    private MessageRelationService messageRelationService;

    @Resource
    MessageTopicService messageTopicService;

    @Resource
    NotifyMessageService notifyMessageService;

    @Resource
    RocketMqDistributeServiceImpl rocketMqDistributeServiceImpl;


    @RequestMapping(value = "/stats")
    public String fetchMessageStats(HttpServletRequest request, ModelMap model) {
        // 放入mq集群信息
        model.put("mqList", rocketMqInfoService.getRocketMqList());
        // 放入topic信息
        model.put("topicList", messageTopicService.getTopicAll());

        // 放入最近的消息
        NotifyMessageQuery query = new NotifyMessageQuery();
        // Asks for page 1 of size 10 with no filters; the service's ordering decides which ten
        // messages appear under "lastMsgList".
        query.setPageIndex(1);
        query.setPageSize(10);
        model.put("lastMsgList", notifyMessageService.getListByQuery(query));

        return "retryMessage";
    }

    /**
     * 消息查询结果
     */
    @RequestMapping(value = "/search.do")
    @ResponseBody
    public DubboResult messageSearch(HttpServletRequest request) {

        String rocketMqName = request.getParameter("clusterName");
        String topicName = request.getParameter("topicName");
        String keywords = request.getParameter("keywords");
        String startTime = request.getParameter("startTime");
        String endTime = request.getParameter("endTime");
        String handleType = request.getParameter("handleType");

        // Parsed before anything else, so a missing or non-numeric page number or size throws
        // NumberFormatException instead of returning a DubboResult.
        int pageNo = Integer.parseInt(request.getParameter("pageIndex"));
        int pageSize = Integer.parseInt(request.getParameter("pageSize"));

        logger.info("rocket=" + rocketMqName + "; topic=" + topicName + " ;key=" + keywords + "; start=" + startTime + " ;end=" + endTime
                + " ;handleType=" + handleType + ",pageIndex=" + pageNo + ",psize=" + pageSize);

        NotifyMessageQuery notifyMessageQuery = new NotifyMessageQuery();
        notifyMessageQuery.setPageIndex(pageNo);
        notifyMessageQuery.setPageSize(pageSize);
        if (!StringUtils.isEmpty(keywords)) {
            notifyMessageQuery.setKeyword(keywords);
        }
        if (!StringUtils.isEmpty(topicName)) {
            notifyMessageQuery.setTopic(topicName);
        }
        if (!StringUtils.isEmpty(rocketMqName)) {
            notifyMessageQuery.setRocketMqName(rocketMqName);
        }
        if (!StringUtils.isEmpty(handleType)) {
            // handleType must be an integer string; any other value makes new Integer throw
            // NumberFormatException out of the handler.
            notifyMessageQuery.setHandleType(new Integer(handleType));
        }
        // Start and end dates go through MsgDateUtils.parseDateString and parseDateEndString, the
        // same converters used by the message search.
        if (!StringUtils.isEmpty(startTime)) {
            notifyMessageQuery.setStartTime(MsgDateUtils.parseDateString(startTime));
        }
        if (!StringUtils.isEmpty(endTime)) {
            notifyMessageQuery.setEndTime(MsgDateUtils.parseDateEndString(endTime));
        }

        PageInfo mPage = notifyMessageService.getPageByQuery(notifyMessageQuery);
        // Only a null page gives SOURCE_NOT_FOUND; a non-null page is returned as success even
        // when it holds no rows.
        if (mPage != null) {
            return DubboResultBuilder.success(mPage);
        } else {
            return DubboResultBuilder.error(DubboResultCodeEnums.SOURCE_NOT_FOUND.value(), "无匹配数据");
        }
    }

    @RequestMapping(value = "/searchCount.do")
    @ResponseBody
    public DubboResult messageSearchCount(HttpServletRequest request) {
        String rocketMqName = request.getParameter("clusterName");
        String topicName = request.getParameter("topicName");
        String keywords = request.getParameter("keywords");
        String startTime = request.getParameter("startTime");
        String endTime = request.getParameter("endTime");
        String handleType = request.getParameter("handleType");

        // No page index or size is set, so the count covers every row that matches the filters.
        NotifyMessageQuery notifyMessageQuery = new NotifyMessageQuery();
        if (!StringUtils.isEmpty(keywords)) {
            notifyMessageQuery.setKeyword(keywords);
        }
        if (!StringUtils.isEmpty(topicName)) {
            notifyMessageQuery.setTopic(topicName);
        }
        if (!StringUtils.isEmpty(rocketMqName)) {
            notifyMessageQuery.setRocketMqName(rocketMqName);
        }
        if (!StringUtils.isEmpty(handleType)) {
            notifyMessageQuery.setHandleType(new Integer(handleType));
        }

        // The pattern's time part is literal text, so input must end in "00:00:00", e.g.
        // "2020-01-02 00:00:00"; the start becomes that day's midnight and the end its last
        // millisecond, as in the search.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
        // A date that does not match the pattern returns PARAM_ERROR at once, and the count is not
        // run.
        if (!StringUtils.isEmpty(startTime)) {
            try {
                Date startDate = sdf.parse(startTime);
                notifyMessageQuery.setStartTime(startDate.getTime());
            } catch (ParseException e) {
                return DubboResultBuilder.error(DubboResultCodeEnums.PARAM_ERROR.value(), "startTime 格式错误");
            }
        }
        if (!StringUtils.isEmpty(endTime)) {
            try {
                Date endDate = sdf.parse(endTime);
                notifyMessageQuery.setEndTime(MsgDateUtils.add(endDate, 1, Calendar.DATE).getTime() - 1);
            } catch (ParseException e) {
                return DubboResultBuilder.error(DubboResultCodeEnums.PARAM_ERROR.value(), "endTime 格式错误");
            }
        }

        // The plain count is the payload, and zero is still a success.
        int count = notifyMessageService.getCountByQuery(notifyMessageQuery);
        return DubboResultBuilder.success(count);
    }

    @RequestMapping(value = "/messageDetail.do")
    @ResponseBody
    public DubboResult<NotifyMessage> getMessageDetail(HttpServletRequest request) {
        String msgId = request.getParameter("msgId");
        logger.info("查询消息详情，消息Id为：" + msgId);

        // msgId is the only parameter and is required.
        if (StringUtils.isEmpty(msgId)) {
            return DubboResultBuilder.error(DubboResultCodeEnums.PARAM_ERROR.value(), "查询消息msgId必传参数");
        }

        try {
            // Reads the message with getByIdFromDB and its relations by the same msgId, then
            // attaches the relations to the message. Any exception in these steps is logged with
            // the msgId and becomes the INTERNAL_ERROR result after the try.
            NotifyMessage notifyMessage = notifyMessageService.getByIdFromDB(msgId);
            List<MessageRelation> relations = messageRelationService.getRelationListByMsgId(msgId);
            notifyMessage.setMessageRelations(relations);
            return DubboResultBuilder.success(notifyMessage);
        } catch (Exception e) {
            logger.error("查询消息详情失败，msgId=" + msgId, e);
        }
        return DubboResultBuilder.error(DubboResultCodeEnums.INTERNAL_ERROR.value(), "查询详情系统异常");
    }

    @RequestMapping(value = "/resendMessage.do")
    @ResponseBody
    public DubboResult resendMessage(String ids) {
        if (StringUtils.isEmpty(ids)) {
            return DubboResultBuilder.error(DubboResultCodeEnums.PARAM_ERROR.value(), "没有选中任何需要重发的消息");
        }
        NotifyMessageQuery query = new NotifyMessageQuery();
        // The bar is escaped because split takes a regex, where a bare | means alternation. For
        // example, "a|b|c" gives [a, b, c]; empty pieces between adjacent bars stay in the list,
        // but split drops trailing empty pieces.
        query.setIds(Arrays.asList(ids.split("\\|")));
        // The distribute service's DubboResult is returned unchanged, so its code and message
        // reach the caller as they are.
        return rocketMqDistributeServiceImpl.distributeByQuery(query);
    }
}
