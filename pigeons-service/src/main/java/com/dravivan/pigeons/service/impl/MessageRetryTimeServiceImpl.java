/*
 * Computes retry delivery times from a retry level: each level from 1 to 7 maps to a delay from 2
 * minutes up to 10 hours, which is added to the current time and then rounded to the whole minute
 * or hour. getDeliverTime shifts the level down by one before using the same table.
 */
package com.dravivan.pigeons.service.impl;

import com.dravivan.pigeons.common.util.MsgDateUtils;
import com.dravivan.pigeons.service.MessageRetryTimeService;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MessageRetryTimeServiceImpl implements MessageRetryTimeService {

	private Logger logger = LoggerFactory.getLogger(MessageRetryTimeServiceImpl.class);

	@Override
	public Date getNextDeliverTime(int beforeLevel) {
		ExecutePeriod executePeriod;

		// Levels outside 1 to 7, including 0 and negatives, choose no period and make the method
		// return null.
		switch (beforeLevel){
			case 1:
				executePeriod = new ExecutePeriod(2,Calendar.MINUTE);
				break;
			case 2:
				executePeriod = new ExecutePeriod(10,Calendar.MINUTE);
				break;
			case 3:
				executePeriod = new ExecutePeriod(15,Calendar.MINUTE);
				break;
			case 4:
				executePeriod = new ExecutePeriod(1,Calendar.HOUR);
				break;
			case 5:
				executePeriod = new ExecutePeriod(2,Calendar.HOUR);
				break;
			case 6:
				executePeriod = new ExecutePeriod(5,Calendar.HOUR);
				break;
			case 7:
				executePeriod = new ExecutePeriod(10,Calendar.HOUR);
				break;
			default:
				executePeriod=null;
				break;
		}

		if(executePeriod==null){
			return null;
		}
		//增加时间周期
		Date nextExecuteTime =  MsgDateUtils.add(new Date(),executePeriod.duration,executePeriod.calendarField);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(nextExecuteTime);

		//把分钟或秒规整为零，超过一半时向上进一位
		if(executePeriod.calendarField==Calendar.HOUR){
			if(calendar.get(Calendar.MINUTE)>calendar.getActualMaximum(Calendar.MINUTE)/2){
				calendar.add(executePeriod.calendarField,1);
			}
			calendar.set(Calendar.MINUTE,0);
			calendar.set(Calendar.SECOND,0);
			calendar.set(Calendar.MILLISECOND,0);
		} else if(executePeriod.calendarField==Calendar.MINUTE){
			// Likewise seconds above 29 round up: 10:20:40 at level 1 becomes 10:22:40, then
			// 10:23:00.
			if(calendar.get(Calendar.SECOND)>calendar.getActualMaximum(Calendar.SECOND)/2){
				calendar.add(executePeriod.calendarField,1);
			}
			calendar.set(Calendar.SECOND,0);
			calendar.set(Calendar.MILLISECOND,0);
		}else{
			throw new NotImplementedException("还没有实现的时间周期");
		}
		// Integer addition runs before concatenation, so level 1 logs as 2 level.
		logger.info(beforeLevel+1+" level，生成下次重发的时间为："+calendar.getTime());
		return calendar.getTime();
	}

	@Override
	public Date getDeliverTime(int level) {
		// So level 2 uses the 2-minute delay, and level 1 returns null.
		return getNextDeliverTime(level-1);
	}


	static class ExecutePeriod {
		int duration;//具体值,根据calendarField一起生成时间间隔

		int calendarField;//时间周期单位,小时或分钟

		public ExecutePeriod(int duration, int calendarField) {
			this.duration = duration;
			this.calendarField = calendarField;
		}
	}




}
