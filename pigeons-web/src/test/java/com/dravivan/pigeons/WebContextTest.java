package com.dravivan.pigeons;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import javax.annotation.Resource;

import org.junit.Before;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The Spring XML that web.xml loads (service and web), with MockMvc over its DispatcherServlet
 * setup; the local cluster is updated through the console once, which reads its brokers.
 */
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("classpath:pigeons-web.xml")
public abstract class WebContextTest extends ServiceContextTest {

    /**
     * Static because JUnit builds a new test instance per method; the cluster update then runs
     * once per JVM instead of before every test.
     */
    private static boolean clusterRead;

    @Resource
    private WebApplicationContext webApplicationContext;

    protected MockMvc mockMvc;

    @Before
    public void setUpMockMvc() throws Exception {
        // Built before every test over the same shared web context.
        mockMvc = MockMvcBuilders.webAppContextSetup(webApplicationContext).build();
        if (!clusterRead) {
            // If this expectation fails, clusterRead stays false and the next test tries the
            // update again.
            mockMvc.perform(get("/config/clusterUpdate.do").param("rocketMqName", CLUSTER).param("nameSrv", NAMESRV)
                    .param("description", "the local RocketMQ")).andExpect(jsonPath("$.success").value(true));
            clusterRead = true;
        }
    }
}
