/*
 * Rejects a topic when its in-flight delivery count exceeds half of the first queue's maximum
 * thread count, logging the count at info level on every check.
 */
package com.dravivan.pigeons.distribute.service.filter.impl;

import com.dravivan.pigeons.distribute.service.concurrent.MsgExecutorServiceFactory;
import com.dravivan.pigeons.distribute.service.filter.DeliverFilterStatistics;
import com.dravivan.pigeons.distribute.service.filter.FilterResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DeliveringFilter extends BaseDeliverFilter {

  /**
   * Integer division rounds down: for example, a maximum of 9 gives 4, so the check rejects once 5
   * deliveries are in flight.
   */
  private static final int DELIVERING_THRESHOLD = MsgExecutorServiceFactory.FIRST_QUEUE_MAX_THREAD_COUNT / 2;

  private static Logger logger = LoggerFactory.getLogger(DeliveringFilter.class);

  @Override
  public FilterResult doFilter(String topic) {
    int deliveringCount = DeliverFilterStatistics.getDelivering(topic);

    logger.info(topic + "正在投递的数量是:" + deliveringCount);

    if (deliveringCount > DELIVERING_THRESHOLD) {
      return FilterResult.doReject("topic:" + topic + "正在投递的数量超过了" + DELIVERING_THRESHOLD);
    }
    return FilterResult.doContinue();
  }

  @Override
  public int getSortIndex() {
    return 0;
  }
}
