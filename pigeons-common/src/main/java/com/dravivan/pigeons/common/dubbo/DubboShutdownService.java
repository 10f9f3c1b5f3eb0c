/*
 * Spring configuration bean whose pre-destroy hook destroys all Dubbo protocol instances when the
 * context shuts down.
 */
package com.dravivan.pigeons.common.dubbo;

import com.alibaba.dubbo.config.ProtocolConfig;

import javax.annotation.PreDestroy;

import org.springframework.context.annotation.Configuration;

@Configuration
public class DubboShutdownService {

    @PreDestroy
    public void shutdownDestroy() {
        ProtocolConfig.destroyAll();
    }

}
