/*
 * Declares a Spring MVC mapping: a POST to /message binds the request body to an HttpMessage and
 * returns a DubboResult as the response body.
 */
package com.dravivan.pigeons.api.producer.http;

import com.dravivan.framework.domain.DubboResult;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * HTTP协议 发送接口
 */
public interface RestProducer {

    @RequestMapping(value = "/message", method = RequestMethod.POST)
    @ResponseBody
    DubboResult<String> postMessage(@RequestBody HttpMessage http);
}
