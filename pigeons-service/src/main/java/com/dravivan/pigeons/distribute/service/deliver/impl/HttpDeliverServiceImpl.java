/*
 * Delivers a message as an HTTP form POST to its receiver address. The Hessian-serialized
 * parameter map becomes form fields, a requestId field is appended, and only a 200 status counts
 * as success, returning the response body. Any other status or exception yields a generic error.
 */
package com.dravivan.pigeons.distribute.service.deliver.impl;

import com.alibaba.fastjson.JSONObject;
import com.dravivan.framework.domain.DubboResult;
import com.dravivan.framework.domain.DubboResultBuilder;
import com.dravivan.pigeons.api.utils.HessianSerializeUtils;
import com.dravivan.pigeons.common.enums.DeliverType;
import com.dravivan.pigeons.distribute.service.deliver.DeliverService;
import com.dravivan.pigeons.domain.message.BasicMessage;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("httpDeliverService")
public class HttpDeliverServiceImpl implements DeliverService {

	private static Logger logger = LoggerFactory.getLogger(HttpDeliverServiceImpl.class);

	@Override
	public DubboResult deliver(BasicMessage message, int handleType) {

		HashMap<String, String> paramMap = null;

		logger.debug("HTTP方式投递消息:" + JSONObject.toJSONString(message));

		try {
			// The receiver parameter must deserialize to a HashMap of strings; anything else
			// throws here and ends in the generic error.
			paramMap = (HashMap<String, String>) HessianSerializeUtils.deserialize(message.getReceiverParam());

			List<NameValuePair> nvpList = buildNameValuePair(paramMap);
			// Added after the map's fields, so a map that already has a requestId key sends the
			// field twice.
			nvpList.add(new BasicNameValuePair("requestId", message.getRequestId()));

			HttpPost httpPost = new HttpPost(message.getReceiverAddress());
			EntityBuilder builder = EntityBuilder.create();

			// With parameters set, the builder produces a URL-encoded form entity.
			builder.setParameters(nvpList);
			httpPost.setEntity(builder.build());

			// A fresh client per delivery, closed together with the response by
			// try-with-resources.
			try (CloseableHttpClient httpclient = HttpClients.createDefault();
					CloseableHttpResponse response = httpclient.execute(httpPost)) {

				StatusLine statusLine = response.getStatusLine();
				if (HttpStatus.SC_OK == statusLine.getStatusCode()) {
					return DubboResultBuilder.success(EntityUtils.toString(response.getEntity()));
				}
				// Non-200 bodies are read only for the log; the caller gets just the generic
				// error.
				String entityStr = EntityUtils.toString(response.getEntity());
				logger.error("投递失败" + message + ";返回结果:" + entityStr);
			}
		} catch (Exception e) {
			logger.error("投递出错", e);
		}
		return DubboResultBuilder.error("投递失败");
	}

	@Override
	public DeliverType forDeliverType() {
		return DeliverType.HTTP;
	}

	private List<NameValuePair> buildNameValuePair(HashMap<String, String> paramMap) {

		// Null or empty maps give a new mutable empty list, which the requestId add in deliver
		// relies on.
		if (!CollectionUtils.isEmpty(paramMap)) {
			List<NameValuePair> nvpList = Lists.newArrayListWithCapacity(paramMap.size());
			for (Map.Entry<String, String> param : paramMap.entrySet()) {
				nvpList.add(new BasicNameValuePair(param.getKey(), param.getValue()));
			}
			return nvpList;
		}
		return Lists.newArrayList();
	}
}
