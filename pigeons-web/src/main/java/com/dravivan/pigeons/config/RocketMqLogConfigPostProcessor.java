/*
 * Sets a JVM system property that stops the RocketMQ client from loading its own logging
 * configuration; as a Spring bean factory post-processor it runs after bean definitions are loaded
 * but before ordinary beans are created.
 */
package com.dravivan.pigeons.config;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.stereotype.Component;

/**
 * @Description: 关闭rocketmq-client自带的日志配置加载
 */
@Component
public class RocketMqLogConfigPostProcessor implements BeanFactoryPostProcessor {
	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory configurableListableBeanFactory) throws BeansException {
		System.out.println("------------->设置rocketmq.client.log.loadconfig");
		// 系统关闭rocketmq-client内部使用的logback
		System.setProperty("rocketmq.client.log.loadconfig", "false");
	}
}
