/*
 * Receives messages over HTTP in two forms and passes each to the exchange service. sendMsg takes
 * request parameters: named ones fill the fixed fields, and every parameter not matching a field
 * of the message class is gathered into a map that is Hessian-serialized as the receiver payload.
 * postMessage takes a request body whose payload is serialized as it stands. Both tag the message
 * with the current request id and turn any exception into a generic error result, while validation
 * errors come back from the exchange service unchanged.
 */
package com.dravivan.pigeons.exchange.web;

import com.dravivan.framework.domain.DubboResult;
import com.dravivan.framework.domain.DubboResultBuilder;
import com.dravivan.framework.util.RequestIdUtils;
import com.dravivan.pigeons.api.producer.http.HttpMessage;
import com.dravivan.pigeons.api.producer.http.RestProducer;
import com.dravivan.pigeons.api.utils.HessianSerializeUtils;
import com.dravivan.pigeons.domain.message.BasicMessage;
import com.dravivan.pigeons.exchange.service.MessageExchangeService;
import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.HashMap;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Http方式消息接收
 * 
 */
@Controller
public class ProducerClientController implements RestProducer {

	@Resource
	private MessageExchangeService messageExchangeService;

	private static Logger logger = LoggerFactory.getLogger(ProducerClientController.class);

	/**
	 * 内部消息接收接口
	 */
	@RequestMapping(value = "/sendMsg")
	@ResponseBody
	public DubboResult sendMsg(MessageParam param,HttpServletRequest request) {
		try {
			Enumeration<String> paramNames = request.getParameterNames();
			
			HashMap<String, String> paraMap = Maps.newHashMap();
			
			// getDeclaredFields lists only fields declared on the message class itself, not
			// inherited ones, and matching is exact and case-sensitive: e.g. if the class declares
			// topic, a topic parameter is excluded while orderId goes into the map.
			Field fields[] = BasicMessage.class.getDeclaredFields();
			while (paramNames.hasMoreElements()) {
				String paramName = paramNames.nextElement();
				boolean isReceiverParam = true;
				for(Field field : fields){
					if(field.getName().equals(paramName)){
						isReceiverParam = false;
						break;
					}
				}
				if(isReceiverParam){
					// getParameter keeps only the first value of a repeated parameter.
					String paramValue = request.getParameter(paramName);
					paraMap.put(paramName, paramValue);
				}
			}
			
			BasicMessage basicMessage = new BasicMessage();
			basicMessage.setKeyword(param.getKeyword());
			basicMessage.setCallbackAddress(param.getCallbackAddress());
			basicMessage.setDeliverType(param.getDeliverType());
			basicMessage.setReceiverAddress(param.getReceiverAddress());
			basicMessage.setTopic(param.getTopic());
			basicMessage.setRequestId(RequestIdUtils.getRequestId());

			// 参数序列化
			basicMessage.setReceiverParam(HessianSerializeUtils.serialize(paraMap));
			// 打印一条日志
			logger.info("接收到Http调用消息中心,消息:" + basicMessage);
			// 保存message
			return messageExchangeService.exchange(basicMessage);
		} catch (Exception e) {
			logger.error("Http方式接收消息失败", e);
			return DubboResultBuilder.error("Http方式接收消息失败");
		}

	}

	@Override
	public DubboResult<String> postMessage(@RequestBody HttpMessage message) {
		try {
			BasicMessage basicMessage = new BasicMessage();
			basicMessage.setKeyword(message.getKeyword());
			basicMessage.setCallbackAddress(message.getCallbackAddress());
			basicMessage.setDeliverType(message.getDeliverType());
			basicMessage.setReceiverAddress(message.getReceiverAddress());
			basicMessage.setTopic(message.getTopic());
			basicMessage.setRequestId(RequestIdUtils.getRequestId());

			// 参数序列化
			basicMessage.setReceiverParam(HessianSerializeUtils.serialize(message.getReceiverParam()));
			// 打印一条日志
			logger.info("接收到Http调用消息中心,消息:" + basicMessage);
			// 保存message
			return messageExchangeService.exchange(basicMessage);
		} catch (Exception e) {
			logger.error("Http方式接收消息失败", e);
			return DubboResultBuilder.error("Http方式接收消息失败");
		}
	}
}
