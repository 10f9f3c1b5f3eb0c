/*
 * Declares how the time of the next retry delivery is computed.
 */
package com.dravivan.pigeons.service;

import java.util.Date;

/**
 * 重试投递的时间
 *
 */
public interface MessageRetryTimeService {

	Date getNextDeliverTime(int alreadyCnt);


	Date getDeliverTime(int alreadyCnt);


}
