package com.dravivan.pigeons.api.producer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravivan.pigeons.api.RecordingProducerService;
import com.dravivan.pigeons.api.constants.DeliverTypeConstants;
import com.dravivan.pigeons.api.discover.ServiceDiscoverHelper;
import com.dravivan.pigeons.api.producer.hessian.HessianProducerClient;
import com.dravivan.pigeons.api.producer.hessian.SenderMessageDto;
import com.dravivan.pigeons.api.utils.HessianSerializeUtils;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.UriSpec;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.remoting.caucho.SimpleHessianServiceExporter;

/** An application hands messages to the center over Hessian, by URL or found in ZooKeeper. */
public class HessianProducerClientTest {

    /**
     * JUnit creates a new test object for each method, so every test gets a fresh center and
     * messages.get(0) is that test's own message.
     */
    private final RecordingProducerService center = new RecordingProducerService();
    private HttpServer server;
    private String url;

    @Before
    public void exportTheCenter() throws Exception {
        SimpleHessianServiceExporter exporter = new SimpleHessianServiceExporter();
        exporter.setService(center);
        exporter.setServiceInterface(ProducerService.class);
        // Prepares the exporter before it serves any request; the server context hands exchanges
        // to it directly.
        exporter.afterPropertiesSet();
        // Port 0 lets the operating system pick a free port, and getAddress().getPort() then reads
        // the actual port into url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/msg/producer", exporter);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/msg/producer";
    }

    @After
    public void stop() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        server.stop(0);
    }

    private static SenderMessageDto message() {
        SenderMessageDto message = new SenderMessageDto();
        message.setTopic("orders");
        message.setDeliverType(DeliverTypeConstants.HESSIAN_RPC);
        message.setReceiverAddress("orderApp$$orderService.paid");
        // A plain String parameter that the center receives Hessian-encoded; the first test
        // decodes it back to order-19.
        message.setReceiverParam("order-19");
        message.setKeyword("key-19");
        return message;
    }

    @Test
    public void aMessageReachesTheCenterAtItsUrl() throws Exception {
        HessianProducerClient client = new HessianProducerClient();
        client.setServiceUrl(url);
        client.afterPropertiesSet();

        // The answer is stored-1 because this is the first message the fresh center recorded.
        assertEquals("stored-1", client.sendMessage(message()).getData());

        MessageDto received = center.messages.get(0);
        assertEquals("orders", received.getTopic());
        assertEquals("key-19", received.getKeyword());
        assertEquals("order-19", HessianSerializeUtils.deserialize(received.getReceiverParam()));
        // The message sets no request id, so a non-null one must have been added by the client.
        assertTrue(received.getRequestId() != null);
    }

    @Test
    public void aMessageReachesTheCenterFoundInZookeeper() throws Exception {
        // The namespace and base path come from ServiceDiscoverHelper so that the registration
        // lands where the client looks.
        CuratorFramework zookeeper = CuratorFrameworkFactory.builder().connectString("127.0.0.1:2181")
                .namespace(ServiceDiscoverHelper.NAMESPACE).retryPolicy(new ExponentialBackoffRetry(1000, 3)).build();
        zookeeper.start();
        ServiceDiscovery<Void> discovery = ServiceDiscoveryBuilder.builder(Void.class).client(zookeeper)
                .basePath(ServiceDiscoverHelper.BASE_PATH).build();
        discovery.start();
        // Registers the exported center under KANGAROO_APP_NAME with the exporter's full url as
        // its UriSpec.
        discovery.registerService(ServiceInstance.<Void>builder().name(ServiceDiscoverHelper.KANGAROO_APP_NAME)
                .address("127.0.0.1").uriSpec(new UriSpec(url)).build());
        try {
            HessianProducerClient client = new HessianProducerClient();
            client.setZookeeperAddress("127.0.0.1:2181");
            client.afterPropertiesSet();
            // Discovery can lag behind registration, so sends are retried up to 50 times, 200 ms
            // apart; a RuntimeException here means the instance hasn't been found yet.
            for (int i = 0; i < 50 && center.messages.isEmpty(); i++) {
                try {
                    client.sendMessage(message());
                } catch (RuntimeException notFoundYet) {
                    Thread.sleep(200);
                }
            }
            assertEquals("orders", center.messages.get(0).getTopic());
        } finally {
            // Closes discovery and the ZooKeeper client even when the test fails.
            discovery.close();
            zookeeper.close();
        }
    }
}
