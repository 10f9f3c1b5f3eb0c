/*
 * Runs once on the bean's executor. It builds and starts a Curator client in the "pigeons"
 * namespace, then starts service discovery at base path "msgServices" on that client, and then
 * registers one instance whose URI points at this host's "/msg/producer" endpoint. The client and
 * discovery are written back into the owning bean so that its destroy method can close them.
 */
package com.dravivan.pigeons.service.zookeeper;

import com.dravivan.pigeons.api.utils.InetUtils;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.UriSpec;
import org.apache.curator.x.discovery.details.JsonInstanceSerializer;
import org.springframework.util.StringUtils;

/**
 * Connects to ZooKeeper and registers this application's message producer endpoint.
 */
@SuppressWarnings("deprecation")
class ZookeeperDiscoveryStarter implements Runnable {
	final ZookeeperDiscovery discovery;
	
	ZookeeperDiscoveryStarter(ZookeeperDiscovery discovery) {
		this.discovery = discovery;
	}
	
	@Override
	public void run() {
		try {
			// Waits about 1000 ms before the first retry, with growing waits after that, and
			// allows at most 3 retries.
			RetryPolicy retryPolicy = new ExponentialBackoffRetry(1000, 3);
			discovery.client = CuratorFrameworkFactory.builder().connectString(discovery.zookeeperAddress)
					.sessionTimeoutMs(8000).connectionTimeoutMs(10000).retryPolicy(retryPolicy)
					.namespace("pigeons")
					.build();
			// The client must be started before the discovery's start call uses it.
			discovery.client.start();

			// A Void payload means instances carry no custom data beyond name and URI.
			JsonInstanceSerializer<Void> serializer = new JsonInstanceSerializer<Void>(
					Void.class);
			discovery.serviceDiscovery = ServiceDiscoveryBuilder.builder(Void.class).client(discovery.client)
					.serializer(serializer).basePath("msgServices").build();
			discovery.serviceDiscovery.start();

			// Null becomes "", "app" becomes "/app", and "/app" is kept; an empty path gets no
			// slash.
			String contextPath = discovery.contextPath != null ? discovery.contextPath : "";
			if (!contextPath.startsWith("/") && !StringUtils.isEmpty(contextPath)) {
				contextPath = "/" + contextPath;
			}
			String ip = InetUtils.getLocalHostIp();
			String uri = "http://" + ip + ":" + discovery.appPort + contextPath + "/msg/producer";

			ServiceInstance<Void> msgServiceInstance = ServiceInstance.<Void> builder().name("kangarooApp")
					.uriSpec(new UriSpec(uri)).build();
			discovery.serviceDiscovery.registerService(msgServiceInstance);

			ZookeeperDiscovery.logger.info("服务发现启动完成, url=" + uri);
		} catch (Throwable t) {
			ZookeeperDiscovery.logger.error("zookeeper 服务发现 启动失败", t);
		}
		
	}

}
