/*
 * Contract for one ordered check deciding whether a topic's delivery proceeds.
 */
package com.dravivan.pigeons.distribute.service.filter;

public interface DeliverFilter extends Comparable<DeliverFilter> {

  FilterResult doFilter(String topic);

  int getSortIndex();

}
