/*
 * Rejects a topic when more than 20 slow deliveries were counted in the current 5-second
 * statistics window. Sort index 1 runs it between the in-flight and error checks.
 */
package com.dravivan.pigeons.distribute.service.filter.impl;

import com.dravivan.pigeons.distribute.service.filter.DeliverFilterStatistics;
import com.dravivan.pigeons.distribute.service.filter.FilterResult;

import org.springframework.stereotype.Component;

@Component
public class LongTimeDeliverFilter extends BaseDeliverFilter {

  private static final int LONG_TIME_DELIVER_THRESHOLD = 20;

  @Override
  public FilterResult doFilter(String topic) {
    int longTimeCount = DeliverFilterStatistics.getLongTimeDeliver(topic);
    if (longTimeCount > LONG_TIME_DELIVER_THRESHOLD) {
      return FilterResult.doReject("topic:" + topic + "耗时较长的投递数量超过了" + LONG_TIME_DELIVER_THRESHOLD);
    }
    return FilterResult.doContinue();
  }

  @Override
  public int getSortIndex() {
    return 1;
  }
}
