package com.dravivan.pigeons.service.listener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 消息监听器
 */
@Component
public class KangarooMessageListener {

    private Logger logger = LoggerFactory.getLogger(KangarooMessageListener.class);
    /**
     * Volatile so that a flag set outside the lock is seen by the thread that checks it.
     */
    private volatile boolean hasNewMessage;


    /**
     * The flag is set before notify, so a waiter that has not yet called wait still sees it and
     * does not block.
     */
    public void newMessage() {
        this.hasNewMessage = true;
        synchronized (this) {
            notify();
        }
    }

    /**
     * Blocks until a newMessage that came since the last return, then clears the flag. The while
     * loop guards against spurious wakeups.
     */
    public void finishMessage() {
        try {
            synchronized (this) {
                while (!(this.hasNewMessage)) {
                    wait();
                }
                this.hasNewMessage = false;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.error("messageListener wait error");
        }
    }
}
