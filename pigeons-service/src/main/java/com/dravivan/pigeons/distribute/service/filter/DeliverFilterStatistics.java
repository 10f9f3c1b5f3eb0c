/*
 * Keeps per-topic delivery counters in static state shared by all threads. The in-flight count
 * lives in a plain concurrent map. Three rolling counters, for errors, slow deliveries and
 * consecutive errors, live in Guava loading caches whose expiry acts as the counting window.
 * Filters read these counts to decide on rejection, and the other methods update them. A
 * per-thread StopWatch is also held here for timing work on the current thread.
 */
package com.dravivan.pigeons.distribute.service.filter;

import com.dravivan.pigeons.api.utils.StopWatch;
import com.dravivan.pigeons.distribute.service.filter.impl.ErrorDeliverFilter;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Maps;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeliverFilterStatistics {

  private static Logger logger = LoggerFactory.getLogger(DeliverFilterStatistics.class);

  /**
   * Each thread sees only the StopWatch it created; getStopWatch returns null on a thread that
   * never called createStopWatch.
   */
  private static ThreadLocal<StopWatch> stopWatchThreadLocal = new ThreadLocal<>();

  /**
   * 创建StopWatch
   */
  public static void createStopWatch() {
    StopWatch stopWatch = new StopWatch();
    stopWatchThreadLocal.set(stopWatch);
  }

  public static StopWatch getStopWatch() {
    return stopWatchThreadLocal.get();
  }

  /**
   * 正在投递的累计数量
   */
  private static ConcurrentMap<String, AtomicInteger> deliveringMap = Maps.newConcurrentMap();

  /**
   * A missing counter is created with putIfAbsent; if two threads race, the loser adopts the
   * winner's instance, so neither increment is lost.
   */
  public static int incrDelivering(String topic) {
    AtomicInteger deliveringCount = deliveringMap.get(topic);
    if (deliveringCount == null) {
      AtomicInteger tempDeliveringCount = new AtomicInteger(0);
      deliveringCount = deliveringMap.putIfAbsent(topic, tempDeliveringCount);
      if (deliveringCount == null) {
        deliveringCount = tempDeliveringCount;
      }
    }
    return deliveringCount.incrementAndGet();
  }

  /**
   * 此处不对deliveringMap进行明确的删除操作
   */
  public static int decrDelivering(String topic) {
    // Does not create an entry: for a topic that was never incremented, it logs and returns 0
    // without changing any state.
    AtomicInteger deliveringCount = deliveringMap.get(topic);
    if (deliveringCount == null) {
      logger.info("decrDelivering 不正确========");
      return 0;
    }
    return deliveringCount.decrementAndGet();
  }

  public static int getDelivering(String topic) {
    AtomicInteger deliveringCount = deliveringMap.get(topic);

    return deliveringCount != null ? deliveringCount.get() : 0;
  }

  /////////////////失败次数累计的实现////////////////////////////////////////////
  private static LoadingCache<String, AtomicInteger> errorDeliverCache = CacheBuilder.newBuilder()
      .expireAfterWrite(ErrorDeliverFilter.ERROR_CACHE_TIME_SECONDS, TimeUnit.SECONDS).build(new CacheLoader<String, AtomicInteger>() {
        @Override
        public AtomicInteger load(String key) throws Exception {
          return new AtomicInteger(0);
        }
      });

  /**
   * Counts errors in a window of ERROR_CACHE_TIME_SECONDS (30 s) that starts when the entry is
   * loaded, because incrementing the AtomicInteger is not a cache write and does not extend
   * expiry. Example: first load at t=0 and 25 errors by t=29; at t=30 the entry expires and the
   * next call loads a fresh 0. The loader never throws, so the 0 fallback is reached only if the
   * cache itself reports a failure.
   */
  public static int incrErrorDeliver(String topic) {
    try {
      AtomicInteger errorCount = errorDeliverCache.get(topic);
      return errorCount.incrementAndGet();
    } catch (ExecutionException e) {
      logger.error("增加错误投递数量异常", e);
    }
    return 0;
  }

  /**
   * Reading also loads a zero entry for an unseen topic, so a filter check can start the 30-second
   * window before any error occurs.
   */
  public static int getErrorDeliver(String topic) {
    try {
      AtomicInteger errorCount = errorDeliverCache.get(topic);
      return errorCount.get();
    } catch (ExecutionException e) {
      logger.error("获取错误投递数量异常", e);
    }
    return 0;
  }

  ////////////////长时间投递的实现/////////////////////////////////////////////

  private static LoadingCache<String, AtomicInteger> longTimeDeliverCache = CacheBuilder.newBuilder()
      .expireAfterWrite(5, TimeUnit.SECONDS).build(new CacheLoader<String, AtomicInteger>() {
        @Override
        public AtomicInteger load(String key) throws Exception {
          return new AtomicInteger(0);
        }
      });

  /**
   * Uses the same scheme as the error counter but with a fixed 5-second window. More than 20 slow
   * deliveries must therefore land within 5 seconds of the entry's load for LongTimeDeliverFilter
   * to reject.
   */
  public static int incrLongTimeDeliver(String topic) {
    try {
      AtomicInteger longTimeCount = longTimeDeliverCache.get(topic);
      return longTimeCount.incrementAndGet();
    } catch (ExecutionException e) {
      logger.error("增加调用时间长的投递数量异常", e);
    }
    return 0;
  }

  public static int getLongTimeDeliver(String topic) {
    try {
      AtomicInteger longTimeCount = longTimeDeliverCache.get(topic);
      return longTimeCount.get();
    } catch (ExecutionException e) {
      logger.error("获取调用时间长的投递数量异常", e);
    }
    return 0;
  }

  ////////////////////连续投递错误/////////////////////////////////////////////

  private static LoadingCache<String, AtomicInteger> continuousErrorCache = CacheBuilder
      .newBuilder()
      .expireAfterWrite(ErrorDeliverFilter.CONTINUOUS_ERROR_CACHE_TIME_MINUTES, TimeUnit.MINUTES)
      .expireAfterAccess(30, TimeUnit.SECONDS)
      .build(new CacheLoader<String, AtomicInteger>() {
        @Override
        public AtomicInteger load(String key) throws Exception {
          return new AtomicInteger(0);
        }
      });

  /**
   * An entry is evicted 5 minutes after load or 30 seconds after its last read or write, whichever
   * comes first. Because get counts as access, steady filter checks keep an entry alive up to the
   * 5-minute limit, while 30 quiet seconds drop the count back to a fresh 0.
   */
  public static int incrContinuousDeliver(String topic) {
    try {
      AtomicInteger continuousErrorCount = continuousErrorCache.get(topic);
      return continuousErrorCount.incrementAndGet();
    } catch (ExecutionException e) {
      logger.error("增加连续错误的投递数量异常", e);
    }
    return 0;
  }

  /**
   * Zeroes the streak in place rather than invalidating it, so the entry keeps its original load
   * time for the 5-minute limit; on an unseen topic it loads and zeroes a new entry.
   */
  public static void resetContinuousDeliver(String topic) {
    try {
      AtomicInteger continuousErrorCount = continuousErrorCache.get(topic);
      continuousErrorCount.set(0);
    } catch (ExecutionException e) {
      logger.error("重置连续错误的投递数量异常", e);
    }
  }

  public static int getContinuousDeliver(String topic) {
    try {
      AtomicInteger continuousErrorCount = continuousErrorCache.get(topic);
      return continuousErrorCount.get();
    } catch (ExecutionException e) {
      logger.error("获取连续错误的投递数量异常", e);
    }
    return 0;
  }

}
