/*
 * Checks how RedisConnectionFactoryBean turns a node string into a JedisConnectionFactory.
 * host:port or host:port:password gives a single-node factory. Several host:port pairs separated
 * by commas or semicolons give a cluster-aware one. Malformed strings raise
 * IllegalArgumentException.
 */
package com.dravivan.pigeons.service.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.data.redis.connection.RedisNode;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;

import redis.clients.jedis.JedisPoolConfig;

public class RedisConnectionFactoryBeanTest {

    private JedisConnectionFactory factory(String nodes) throws Exception {
        // getObject returns the built factory; a default pool config is enough for these checks.
        return new RedisConnectionFactoryBean(nodes, new JedisPoolConfig()).getObject();
    }

    @Test
    public void oneNodeWithAndWithoutPassword() throws Exception {
        JedisConnectionFactory withPassword = factory("127.0.0.1:6380:secret");
        assertFalse(withPassword.isRedisClusterAware());
        assertEquals("127.0.0.1", withPassword.getHostName());
        assertEquals(6380, withPassword.getPort());
        assertEquals("secret", withPassword.getPassword());

        JedisConnectionFactory withoutPassword = factory("127.0.0.1:6379");
        assertEquals(6379, withoutPassword.getPort());
        // Without a third part the password stays null.
        assertNull(withoutPassword.getPassword());
    }

    @Test
    public void aListOfNodesIsACluster() throws Exception {
        for (String nodes : new String[] {"127.0.0.1:7000,127.0.0.1:7001", "127.0.0.1:7000;127.0.0.1:7001"}) {
            JedisConnectionFactory cluster = factory(nodes);
            assertTrue(cluster.isRedisClusterAware());
            assertTrue(cluster.getClusterConfiguration().getClusterNodes().contains(new RedisNode("127.0.0.1", 7001)));
            // Both separators yield the same two distinct nodes.
            assertEquals(2, cluster.getClusterConfiguration().getClusterNodes().size());
        }
    }

    @Test
    public void aMalformedStringIsRefused() {
        // Cases: no port, a non-numeric port, and a list in which one entry lacks its port.
        for (String nodes : new String[] {"127.0.0.1", "127.0.0.1:port", "127.0.0.1:7000,127.0.0.1"}) {
            assertThrows(nodes, IllegalArgumentException.class, () -> factory(nodes));
        }
    }
}
