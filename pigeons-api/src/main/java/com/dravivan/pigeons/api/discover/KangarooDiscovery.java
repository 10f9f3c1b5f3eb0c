/*
 * Finds the message center through ZooKeeper service discovery and hands out Hessian proxies to
 * its ProducerService. start must run first: it builds the Curator client, the discovery service
 * and a random-strategy provider, and keeps them in static fields shared by the whole process.
 * getProducer then asks the provider for an instance on every call and reuses one proxy per
 * instance URL from a concurrent cache. That cache is never cleared, so its entries stay for the
 * life of the process.
 */
package com.dravivan.pigeons.api.discover;

import com.caucho.hessian.client.HessianProxyFactory;
import com.dravivan.pigeons.api.exception.KangarooException;
import com.dravivan.pigeons.api.producer.ProducerService;
import com.google.common.collect.Maps;

import java.util.concurrent.ConcurrentMap;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.ServiceProvider;
import org.apache.curator.x.discovery.details.JsonInstanceSerializer;
import org.apache.curator.x.discovery.strategies.RandomStrategy;

/**
 * 通过zookeeper服务发现查找消息中心(kangarooApp)，并生成其ProducerService的Hessian代理
 */
public class KangarooDiscovery {

    private static CuratorFramework client;

    private static ServiceDiscovery<Void> serviceDiscovery;

    private static ServiceProvider<Void> provider;

    /**
     * A single factory shared by all proxies; chunked POST is turned off in the static block
     * below.
     */
    private static final HessianProxyFactory PROXY_FACTORY = new HessianProxyFactory();

    /**
     * 消息中心地址 -> Hessian代理
     */
    private static final ConcurrentMap<String, ProducerService> PRODUCERS = Maps.newConcurrentMap();

    static {
        // 与HessianProducerClient的代理设置一致
        PROXY_FACTORY.setChunkedPost(false);
    }

    /**
     * 连接zookeeper并开始发现消息中心，同一进程内只启动一次
     *
     * @param zookeeperAddress zookeeper地址
     */
    public static synchronized void start(String zookeeperAddress) throws Exception {
        // start is synchronized and returns early once provider is set, so repeated or concurrent
        // calls build only one client. Later calls with a different address are ignored.
        if (provider != null) {
            return;
        }
        // Curator's retry policy starts with a 1000 ms sleep and retries up to 3 times, with the
        // sleep growing between tries.
        RetryPolicy retryPolicy = new ExponentialBackoffRetry(1000, 3);
        // The session timeout is 5000 ms and the connection timeout 10000 ms; the namespace
        // prefixes every path this client touches.
        client = CuratorFrameworkFactory.builder().connectString(zookeeperAddress).sessionTimeoutMs(5000)
                .connectionTimeoutMs(10000).retryPolicy(retryPolicy).namespace(ServiceDiscoverHelper.NAMESPACE)
                .build();
        client.start();

        // The Void payload type means instances are read without any custom data, only their
        // registered address details.
        JsonInstanceSerializer<Void> serializer = new JsonInstanceSerializer<Void>(Void.class);
        serviceDiscovery = ServiceDiscoveryBuilder.builder(Void.class).client(client).serializer(serializer)
                .basePath(ServiceDiscoverHelper.BASE_PATH).build();
        serviceDiscovery.start();

        // RandomStrategy picks any registered center instance at random on each getInstance call,
        // which spreads calls across instances.
        provider = serviceDiscovery.serviceProviderBuilder().serviceName(ServiceDiscoverHelper.KANGAROO_APP_NAME)
                .providerStrategy(new RandomStrategy<Void>()).build();
        provider.start();
    }

    /**
     * 随机选取一个已注册的消息中心实例，返回其ProducerService代理
     */
    public static ProducerService getProducer() throws Exception {
        // Called before start, provider is still null and this line throws NullPointerException.
        ServiceInstance<Void> instance = provider.getInstance();
        // getInstance returns null when no center instance is registered, and that case becomes a
        // KangarooException.
        if (instance == null) {
            throw new KangarooException("没有找到注册的消息中心服务:" + ServiceDiscoverHelper.KANGAROO_APP_NAME);
        }
        // The URL is built from the instance's registered URI template.
        String url = instance.buildUriSpec();
        ProducerService producerService = PRODUCERS.get(url);
        if (producerService == null) {
            // Two threads can both miss the cache and each create a proxy. putIfAbsent keeps the
            // first one, and the other thread returns its own uncached proxy, which points at the
            // same URL.
            producerService = (ProducerService) PROXY_FACTORY.create(ProducerService.class, url);
            PRODUCERS.putIfAbsent(url, producerService);
        }
        return producerService;
    }
}
