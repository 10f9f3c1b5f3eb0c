/*
 * Once the Spring context is refreshed, this bean hands a one-thread executor a starter task that
 * connects to ZooKeeper and registers a service instance. The starter writes the client and
 * discovery fields directly and reads the three injected properties, so these fields are shared
 * state filled in on the background thread. On bean destruction the discovery is closed first,
 * then the client, then the executor is shut down.
 */
package com.dravivan.pigeons.service.zookeeper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.utils.CloseableUtils;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

@SuppressWarnings("deprecation")
@Component
public class ZookeeperDiscovery implements ApplicationListener<ContextRefreshedEvent>, DisposableBean {
	
	/**
	 * Package-visible so the starter task can log through this bean's logger.
	 */
	static Logger logger = LoggerFactory.getLogger(ZookeeperDiscovery.class);
	
	/**
	 * Set by the starter on the executor thread, so these stay null until it runs and may stay
	 * null if startup fails; the getters can return null.
	 */
	CuratorFramework client;
	ServiceDiscovery<Void> serviceDiscovery;
	ExecutorService executorService;

	@Value("${dubbo.zookeeper.address}")
	String zookeeperAddress;
	@Value("${pigeons.contextPath}")
	String contextPath;
	@Value("${pigeons.appPort}")
	String appPort;

	/**
	 * Connects to ZooKeeper and registers the center on its own thread.
	 */
	@Override
	public void onApplicationEvent(ContextRefreshedEvent contextRefreshedEvent) {
		// Runs connection and registration off the refresh thread, so context startup does not
		// wait on ZooKeeper.
		executorService = Executors.newSingleThreadExecutor();
		executorService.execute(new ZookeeperDiscoveryStarter(this));
	}
	
	public CuratorFramework getClient() {
		return client;
	}

	public ServiceDiscovery<Void> getServiceDiscovery() {
		return serviceDiscovery;
	}

	@Override
	public void destroy() throws Exception {
		// Discovery is closed before the client because it works through that client; the null
		// checks cover startup that never ran or failed partway.
		if(serviceDiscovery != null) {
			CloseableUtils.closeQuietly(serviceDiscovery);
		}
		if(client != null) {
			CloseableUtils.closeQuietly(client);
		}
		if(executorService != null) {
			// Does not interrupt a starter that is still running.
			executorService.shutdown();
		}
	}
}
