/*
 * Forwards producer messages to a remote ProducerService, either through a Hessian proxy built
 * from a fixed URL or through a producer looked up by KangarooDiscovery. afterPropertiesSet must
 * run first: it configures the proxy factory and picks the mode, starting discovery when only a
 * ZooKeeper address is set and otherwise creating the proxy. sendMessage then turns a
 * SenderMessageDto into a MessageDto with a fresh request id and a Hessian-serialized parameter,
 * and wraps any failure in KangarooException. destroy closes whichever Curator objects in its
 * fields are non-null.
 */
package com.dravivan.pigeons.api.producer.hessian;

import com.dravivan.framework.domain.DubboResult;
import com.dravivan.framework.util.RequestIdUtils;
import com.dravivan.pigeons.api.discover.KangarooDiscovery;
import com.dravivan.pigeons.api.exception.KangarooException;
import com.dravivan.pigeons.api.producer.MessageDto;
import com.dravivan.pigeons.api.producer.ProducerService;
import com.dravivan.pigeons.api.utils.HessianSerializeUtils;
import com.caucho.hessian.client.HessianProxyFactory;
import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.utils.CloseableUtils;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Hessian协议 生产端 往庄鼠层发送请求
 */
public class HessianProducerClient implements InitializingBean, DisposableBean {

    private static Logger logger = LoggerFactory.getLogger(HessianProducerClient.class);

    private String serviceUrl;

    /**
     * Hessian read timeout in milliseconds handed to the proxy factory, so 5000 means five
     * seconds; it only takes effect when afterPropertiesSet runs.
     */
    private int readTimeout = 5000;

    private String zookeeperAddress;

    CuratorFramework client;

    ServiceDiscovery<Void> serviceDiscovery;

    ServiceProvider<Void> provider;

    /**
     * Tells the Hessian proxy factory to allow overloaded remote methods; like the timeout, it is
     * read only in afterPropertiesSet.
     */
    private Boolean overloadEnabled = true;

    private Map<String, ProducerService> producerMap = Maps.newHashMap();

    private HessianProxyFactory proxyFactory = new HessianProxyFactory();

    /**
     * Holds the proxy in URL mode and stays null in discovery mode, which is how sendMessage tells
     * the two modes apart.
     */
    private Object hessianObject;

    public DubboResult<String> sendMessage(SenderMessageDto senderMessage) {
        try {
            ProducerService producerService = null;
            // A proxy takes precedence; otherwise every call asks discovery for a producer, which
            // relies on afterPropertiesSet having started discovery.
            if (hessianObject != null) {
                producerService = (ProducerService) hessianObject;
            } else {
                producerService = KangarooDiscovery.getProducer();
            }
            MessageDto messageDto = new MessageDto();
            String requestId = RequestIdUtils.generateNextRequestId();
            // The business parameter is Hessian-serialized here, so its object graph must be
            // serializable by Hessian and the receiver has to decode it the same way.
            messageDto.setReceiverParam(HessianSerializeUtils.serialize(senderMessage.getReceiverParam()));
            messageDto.setReceiverAddress(senderMessage.getReceiverAddress());
            messageDto.setCallbackAddress(senderMessage.getCallbackAddress());
            messageDto.setDeliverType(senderMessage.getDeliverType());
            messageDto.setKeyword(senderMessage.getKeyword());
            messageDto.setTopic(senderMessage.getTopic());
            messageDto.setRequestId(requestId);
            return producerService.sendMessage(messageDto);
        } catch(Throwable e){
            logger.error("发送消息失败",e);
            throw new KangarooException("发送消息失败",e);
        }

    }

    @Override
    public void afterPropertiesSet() throws Exception {
        proxyFactory.setChunkedPost(false);
        proxyFactory.setOverloadEnabled(overloadEnabled);
        proxyFactory.setReadTimeout(getReadTimeout());
        // Discovery is used only when serviceUrl is empty and a ZooKeeper address is given; every
        // other combination goes to the proxy branch with serviceUrl as it stands.
        if(StringUtils.isEmpty(serviceUrl) && StringUtils.isNotEmpty(zookeeperAddress)){
            KangarooDiscovery.start(zookeeperAddress);
        } else{
            hessianObject = proxyFactory.create(ProducerService.class, serviceUrl);
        }
    }

    public String getServiceUrl() {
        return serviceUrl;
    }


    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public void setZookeeperAddress(String zookeeperAddress) {
        this.zookeeperAddress = zookeeperAddress;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public Boolean getOverloadEnabled() {
        return overloadEnabled;
    }

    public void setOverloadEnabled(Boolean overloadEnabled) {
        this.overloadEnabled = overloadEnabled;
    }

    @Override
    public void destroy() throws Exception {
        // closeQuietly suppresses close errors, so a failure closing one resource does not stop
        // the others being closed.
        if(provider != null){
            CloseableUtils.closeQuietly(provider);
        }
        if(serviceDiscovery != null){
            CloseableUtils.closeQuietly(serviceDiscovery);
        }
        if(client != null){
            CloseableUtils.closeQuietly(client);
        }
    }


}
