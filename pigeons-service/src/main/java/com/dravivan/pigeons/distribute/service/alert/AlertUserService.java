/*
 * Handles topic alerts on a ten-thread pool so callers never wait, letting through at most one
 * alert per topic every ten hours by means of a Redis key. The alert that passes looks up the
 * topic's recipient list in the mail group and falls back to the default list.
 */
package com.dravivan.pigeons.distribute.service.alert;

import com.dravivan.pigeons.domain.message.MessageConfig;
import com.dravivan.pigeons.service.MessageConfigService;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class AlertUserService {
	//邮件通知分组
    private static final String ALERT_MAIL_GROUP = "mail_group";
    //短信通知分组
    private static final String ALERT_MOBILE_GROUP = "mobile_group";
    /**
     * Semicolon-separated list used when the topic has no mail-group config.
     */
    @Value("${alert.mail.default}")
    private String defaultMail;

    @Resource
    private RedisTemplate redisTemplate;
    
    /**
     * 报警去重使用的redis key前缀
     */
    private static final String ALERT_MAIL_REDIS_PREFIX = "alert_mail_";

    private ExecutorService executorService = Executors.newFixedThreadPool(10);
    
    @Resource
    private MessageConfigService messageConfigService;
    /**
     * 报警方法，异步执行不阻塞调用方，对相同topic的报警进行去重。用redis分布式锁进行去重，每十小时重置一次。
     * @param topic
     * @param message
     * @throws ExecutionException 
     */
    public void alertUser(final String topic, final String message) throws ExecutionException {
		// The work runs on the pool, so exceptions thrown inside it do not reach the caller.
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				// For topic pay the key is alert_mail_pay.
				String alertMailKey = ALERT_MAIL_REDIS_PREFIX + topic;
				// Only the caller that creates the key goes on; a null reply is treated as not
				// created. The key and its expiry are set in one call.
				// 每十小时可以在通知一次相同的报警
				Boolean success = redisTemplate.opsForValue().setIfAbsent(alertMailKey, 1, 10, TimeUnit.HOURS);
				if (success != null && success) {
					MessageConfig config = messageConfigService.getConfig(ALERT_MAIL_GROUP, topic);
					String[] mails = null;
					if (config != null) {
						// A value of "a; b" splits into "a" and " b", and the loop below trims the
						// second to "b".
						mails = config.getConfigValue().split(";");
					} else {
						mails = defaultMail.split(";");
					}
					for (int i = 0; i < mails.length; i++) {
						mails[i] = mails[i].trim();
					}
				}
			}
		});
	}
}
