/*
 * Orders filters by ascending sort index, lower first; comparing against null places this filter
 * after.
 */
package com.dravivan.pigeons.distribute.service.filter.impl;

import com.dravivan.pigeons.distribute.service.filter.DeliverFilter;

public abstract class BaseDeliverFilter implements DeliverFilter {

  @Override
  public abstract int getSortIndex();

  @Override
  public int compareTo(DeliverFilter o) {
    if (o != null) {
      return this.getSortIndex() - o.getSortIndex();
    }
    return 1;
  }
}
