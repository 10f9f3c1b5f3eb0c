/*
 * Measures wall-clock milliseconds since construction; the start time is fixed at creation, so
 * each timing needs a new instance.
 */
package com.dravivan.pigeons.api.utils;

/**
 * 简单计时器，创建时开始计时
 */
public class StopWatch {

    private final long startTime = System.currentTimeMillis();

    /**
     * 从创建到现在经过的毫秒数
     */
    public long elapsedTime() {
        return System.currentTimeMillis() - startTime;
    }
}
