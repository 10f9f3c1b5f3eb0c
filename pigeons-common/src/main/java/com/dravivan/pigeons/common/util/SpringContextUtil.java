package com.dravivan.pigeons.common.util;

import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Static access to the Spring application context for code that is not wired by Spring or
 * needs beans looked up at run time. Spring hands over the context when it creates this bean.
 */
@Component
public class SpringContextUtil implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // A static field set from an instance, so with several contexts the last one handed over
        // wins.
        SpringContextUtil.applicationContext = applicationContext;
    }

    public static Object getBean(String name) {
        // The field is null until Spring has created this bean, and a call before that throws
        // NullPointerException.
        return applicationContext.getBean(name);
    }

    public static <T> T getBean(String name, Class<T> requiredType) {
        return applicationContext.getBean(name, requiredType);
    }

    /**
     * All beans of the type, keyed by bean name; empty when there are none.
     */
    public static <T> Map<String, T> getBeansOfType(Class<T> type) {
        return applicationContext.getBeansOfType(type);
    }

}
