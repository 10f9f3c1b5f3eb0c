package com.dravivan.framework.log;

import org.slf4j.MDC;

/**
 * Brackets one unit of work (a request or a consumed message) on the current thread, so that
 * logging context (MDC entries such as the request id) from an earlier task on a pooled thread
 * does not carry over.
 */
public class TraceLogger {

    private static final TraceLogger INSTANCE = new TraceLogger();

    private TraceLogger() {
    }

    public static TraceLogger get() {
        return INSTANCE;
    }

    /**
     * Starts the trace with an empty MDC.
     */
    public void initialize() {
        MDC.clear();
    }

    /**
     * Ends the trace; with clearMdc the MDC entries put during the trace are removed.
     */
    public void cleanup(boolean clearMdc) {
        // With false the entries stay on the thread until the next initialize clears them.
        if (clearMdc) {
            MDC.clear();
        }
    }

}
