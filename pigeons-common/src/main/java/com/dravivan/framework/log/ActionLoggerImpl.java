package com.dravivan.framework.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one action log per thread. The logger itself is shared (see get()), so it can be held
 * in a field and used from any thread: initialize starts a fresh record for the current thread
 * and save writes it out and removes it.
 */
public class ActionLoggerImpl {

    private static final Logger LOGGER = LoggerFactory.getLogger(ActionLoggerImpl.class);

    private static final ActionLoggerImpl INSTANCE = new ActionLoggerImpl();

    private final ThreadLocal<ActionLog> actionLogHolder = new ThreadLocal<ActionLog>();

    private ActionLoggerImpl() {
    }

    public static ActionLoggerImpl get() {
        return INSTANCE;
    }

    /**
     * Starts a new, empty action log for the current thread, replacing any earlier one.
     */
    public void initialize() {
        // A record left on a pooled thread by an earlier task that never called save is dropped
        // here, not logged.
        actionLogHolder.set(new ActionLog());
    }

    /**
     * The current thread's action log, or null when initialize has not been called.
     */
    public ActionLog currentActionLog() {
        return actionLogHolder.get();
    }

    /**
     * Writes the current thread's action log to the log and clears it; does nothing when the
     * thread has none.
     */
    public void save() {
        ActionLog actionLog = actionLogHolder.get();
        if (actionLog == null) {
            return;
        }
        // The record is removed before the line is written, so the thread is cleared even if
        // logging throws.
        actionLogHolder.remove();
        LOGGER.info("{}", actionLog);
    }

}
