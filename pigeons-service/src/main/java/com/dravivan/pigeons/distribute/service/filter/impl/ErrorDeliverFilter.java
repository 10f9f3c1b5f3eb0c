/*
 * Rejects a topic when its recent error count or its consecutive error streak passes a limit, and
 * sends at most one alert per topic per 10-hour cache entry. The counts come from
 * DeliverFilterStatistics, whose cache windows are set by the public constants here.
 */
package com.dravivan.pigeons.distribute.service.filter.impl;

import com.dravivan.pigeons.distribute.service.alert.AlertUserService;
import com.dravivan.pigeons.distribute.service.filter.DeliverFilterStatistics;
import com.dravivan.pigeons.distribute.service.filter.FilterResult;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ErrorDeliverFilter extends BaseDeliverFilter {

  /**
   * DeliverFilterStatistics reads these as the expiry of its error and consecutive-error caches,
   * and the rejection text quotes them, so changing them changes both.
   */
  public static final int ERROR_CACHE_TIME_SECONDS = 30;
  public static final int CONTINUOUS_ERROR_CACHE_TIME_MINUTES = 5;

  /**
   * Both checks use strictly greater, so the 21st error in the window or the 6th consecutive error
   * is the first to reject.
   */
  private static final int ERROR_DELIVER_THRESHOLD = 20;
  private static final int CONTINUOUS_ERROR_THRESHOLD = 5;

  @Resource
  private AlertUserService alertUserService;

  private Logger logger = LoggerFactory.getLogger(ErrorDeliverFilter.class);

  /**
   * topic的邮件报警 10个小时之内,只发一次;
   */
  LoadingCache<String, AtomicBoolean> cache = CacheBuilder.newBuilder()
      .expireAfterWrite(10, TimeUnit.HOURS)
      .build(new CacheLoader<String, AtomicBoolean>() {
        @Override
        public AtomicBoolean load(String s) throws Exception {
          return new AtomicBoolean(false);
        }
      });

  @Override
  public FilterResult doFilter(String topic) {
    int errorCount = DeliverFilterStatistics.getErrorDeliver(topic);

    int continuousErrorCount = DeliverFilterStatistics.getContinuousDeliver(topic);

    String errorMsg = null;

    // The total-error check wins when both limits are passed, so only its message is reported and
    // alerted.
    if (errorCount > ERROR_DELIVER_THRESHOLD) {
      errorMsg = String.format("topic:%s 在%s秒之内, 错误投递数量%s次;超过了指定的错误数量:%s", topic, ERROR_CACHE_TIME_SECONDS, errorCount,
          ERROR_DELIVER_THRESHOLD);
    } else if (continuousErrorCount > CONTINUOUS_ERROR_THRESHOLD) {
      errorMsg = String.format("topic:%s 在%s分钟之内, 连续投递错误数量%s次,超过了指定数量:%s", topic, CONTINUOUS_ERROR_CACHE_TIME_MINUTES, continuousErrorCount,
          CONTINUOUS_ERROR_THRESHOLD);

    }

    if (errorMsg != null) {
      //邮件报警频率控制
      try {
        // Only the first thread to flip false to true sends the alert; later rejections for the
        // topic stay silent until the entry expires after 10 hours, unless the alert failed.
        boolean success = cache.get(topic).compareAndSet(false, true);
        if (success) {
          alertUserService.alertUser(topic, errorMsg);
        }
      } catch (Exception ex) {
        logger.error("alert email exception:" + ex.getMessage());
        cache.getUnchecked(topic).set(false);
      }
      return FilterResult.doReject(errorMsg);
    }

    return FilterResult.doContinue();
  }

  @Override
  public int getSortIndex() {
    return 2;
  }
}
