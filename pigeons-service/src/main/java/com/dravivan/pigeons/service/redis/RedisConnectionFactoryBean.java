/*
 * Builds a single JedisConnectionFactory in the constructor from a node string. A string with no
 * comma or semicolon is read as one host:port[:password] server; otherwise it is read as a list of
 * cluster nodes. As a FactoryBean it hands Spring that same instance on every getObject, and it
 * forwards afterPropertiesSet and destroy to it, so the factory's own setup and teardown follow
 * the bean lifecycle.
 */
package com.dravivan.pigeons.service.redis;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.data.redis.connection.RedisClusterConfiguration;
import org.springframework.data.redis.connection.RedisNode;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;

import redis.clients.jedis.JedisPoolConfig;

/**
 * 通过redisNodes动态生成JedisConnectionFactory
 */

public class RedisConnectionFactoryBean implements FactoryBean<JedisConnectionFactory>, InitializingBean, DisposableBean {

    /**
     * Kept only for getRedisNodes and for toString, where it is shown masked.
     */
    private String redisNodes;
    private Integer maxRedirects;
    private String password;
    private final Logger logger = LoggerFactory.getLogger(RedisConnectionFactoryBean.class);
    /**
     * Assigned in the constructor by either branch before setPoolConfig runs, so it is non-null
     * whenever construction succeeds.
     */
    JedisConnectionFactory jedisConnectionFactory;


    /**
     * Standalone or cluster without maxRedirects or a password argument. In standalone mode a
     * password can still come from the third part of the node string.
     */
    public RedisConnectionFactoryBean(String redisNodes, JedisPoolConfig poolConfig) {
        this(redisNodes, null, null, poolConfig);
    }

    /**
     * 构造方法
     * @param redisNodes redis节点 如果是单机模式，则传入x.x.x.x:6379:password多节点,则传入x.x.x.x:6379,y.y.y.y:6379或x.x.x.x:6379;y.y.y.y:6379,集群或单机模式自适应
     * @param maxRedirects  最大跳转次数
     */


    public RedisConnectionFactoryBean(String redisNodes, Integer maxRedirects, String password, JedisPoolConfig poolConfig) {
        try {

            this.redisNodes = redisNodes;
            this.maxRedirects = maxRedirects;
            // toString reads only redisNodes and maxRedirects, which are set just above, and masks
            // a standalone password, so the log does not print it.
            logger.info("连接redis线程池========" + this.toString());

            // 当redisNodes有1个有效结点,如 127.0.0.1:6379，走一般Redis连接
            if (!StringUtils.contains(redisNodes, ",") && !StringUtils.contains(redisNodes, ";")) {

                // redis 普通连接方式Start.
                logger.info("redis 普通连接方式===============");
                this.jedisConnectionFactory = new JedisConnectionFactory();
                String[] hostPortAndPassword = StringUtils.split(redisNodes, ":");
                // Fewer than two parts throws IllegalArgumentException, which the surrounding
                // catch logs and throws on.
                checkLength(redisNodes, hostPortAndPassword);
                jedisConnectionFactory.setHostName(hostPortAndPassword[0]);
                // A port that is not numeric throws NumberFormatException, which the catch below
                // logs and rethrows.
                jedisConnectionFactory.setPort(Integer.parseInt(hostPortAndPassword[1]));
                // Only exactly three parts set a password; four or more parts leave it unset.
                if (hostPortAndPassword.length == 3) {
                    jedisConnectionFactory.setPassword(hostPortAndPassword[2]);
                }
                // redis 普通连接方式.End.
            } else { // 当redisNodes有多个有效结点,如 127.0.0.1:6379,127.0.0.2:6379，走Redis集群连接
                // redisCluster连接方式开始========
                logger.info("redisCluster连接方式=============");
                RedisClusterConfiguration clusterConfiguration = new RedisClusterConfiguration();

                // A LinkedHashSet keeps the nodes in input order and drops entries that RedisNode
                // treats as equal.
                Set<RedisNode> clusterNodes = new LinkedHashSet<>();
                String separator;
                // When both separators appear, only commas split the list.
                if (StringUtils.contains(redisNodes, ",")) {
                    separator = ",";
                } else {
                    separator = ";";
                }
                String[] redisNodesAddressArray = StringUtils.split(redisNodes, separator);
                if (redisNodesAddressArray != null && redisNodesAddressArray.length > 0) {
                    for (String redisNodeAddress : redisNodesAddressArray) {
                        String[] hostAndPort = StringUtils.split(redisNodeAddress, ":");
                        // Each entry needs at least a host and a port. Any third part is ignored
                        // here, because cluster mode takes its password from the constructor
                        // argument.
                        checkLength(redisNodes, hostAndPort);
                        clusterNodes.add(new RedisNode(hostAndPort[0], Integer.parseInt(hostAndPort[1])));
                    }
                }
                clusterConfiguration.setClusterNodes(clusterNodes);
                // A null value leaves the library's default redirect limit.
                if (maxRedirects != null) {
                    clusterConfiguration.setMaxRedirects(maxRedirects);
                }
                jedisConnectionFactory = new JedisConnectionFactory(clusterConfiguration);
                jedisConnectionFactory.setPassword(password);
                // redisCluster连接方式结束===========
            }
            // The pool config is applied in both modes.
            jedisConnectionFactory.setPoolConfig(poolConfig);
        } catch (Exception e) {
            logger.error("redis连接池启动出错", e);
            // Rethrowing makes construction fail, so Spring never gets a partly built factory.
            throw e;
        }
    }


    private void checkLength(String redisNodes, String[] hostAndPort) {
        // Fewer than two parts means the host or the port is missing. The message includes the
        // whole node string.
        if (hostAndPort.length < 2) {
            String errorMessage = "传入的redisNodes格式不合法，redisNodes=" + redisNodes;
            logger.error(errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }
    }

    // 单机模式下redisNodes的第三段为密码，输出时隐去
    private String maskedRedisNodes() {
        String[] parts = StringUtils.split(redisNodes, ":");
        // For example, h:6379:pw becomes h:6379:******. Multi-node strings and two-part strings
        // carry no password and are returned unchanged.
        if (parts != null && parts.length == 3
                && !StringUtils.contains(redisNodes, ",") && !StringUtils.contains(redisNodes, ";")) {
            return parts[0] + ":" + parts[1] + ":******";
        }
        return redisNodes;
    }

    public String getRedisNodes() {
        return redisNodes;
    }

    @Override
    public JedisConnectionFactory getObject() throws Exception {
        logger.info("通过RedisConnectionFactoryBean 获取 jedisConnectionFactory");
        return jedisConnectionFactory;
    }

    @Override
    public Class<?> getObjectType() {
        return JedisConnectionFactory.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    @Override
    public void destroy() throws Exception {
        // Closes the built factory when Spring disposes of this bean.
        jedisConnectionFactory.destroy();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // The Jedis factory is set up only when Spring calls this after construction, and it
        // cannot be used before that.
        jedisConnectionFactory.afterPropertiesSet();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("RedisConnectionFactoryBean{");
        sb.append("redisNodes='").append(maskedRedisNodes()).append('\'');
        sb.append(", maxRedirects=").append(maxRedirects);
        sb.append('}');
        return sb.toString();
    }
}
