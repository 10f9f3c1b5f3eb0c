/*
 * Runs every DeliverFilter bean found in the Spring context against a topic, in ascending sort
 * order, and stops at the first rejection. The filter list is looked up once, on the first context
 * refresh.
 */
package com.dravivan.pigeons.distribute.service.filter;

import com.dravivan.pigeons.common.util.SpringContextUtil;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class DeliverFilterChain implements ApplicationListener<ContextRefreshedEvent> {

  private List<DeliverFilter> filters;

  private volatile boolean isStart;

  /**
   * Starts from a continue result, so an empty list lets the topic through. A null from a filter
   * does not stop the loop, and if the last filter returns null, that null is returned.
   */
  public FilterResult doFilter(String topic) {
    FilterResult filterResult = FilterResult.doContinue();
    if (!CollectionUtils.isEmpty(filters)) {
      for (DeliverFilter distributeFilter : filters) {
        filterResult = distributeFilter.doFilter(topic);
        if (filterResult != null && !filterResult.isCanContinue()) {
          return filterResult;
        }
      }
    }
    return filterResult;
  }

  private List<DeliverFilter> getFilterList() {

    Map<String, DeliverFilter> filterMap = SpringContextUtil.getBeansOfType(DeliverFilter.class);
    // Having no beans yields null rather than an empty list; doFilter treats both as a pass.
    if (CollectionUtils.isEmpty(filterMap)) {
      return null;
    }

    List<DeliverFilter> filters = Lists.newArrayList(filterMap.values());

    Collections.sort(filters);

    return filters;
  }

  /**
   * Until init runs, filters stays null and every topic passes.
   */
  public void init() {
    this.filters = this.getFilterList();
  }

  @Override
  public void onApplicationEvent(ContextRefreshedEvent event) {
    // A context refresh can fire more than once, and the flag limits the lookup to the first
    // refresh.
    if (!isStart) {
      isStart = true;
      init();
    }
  }

}
