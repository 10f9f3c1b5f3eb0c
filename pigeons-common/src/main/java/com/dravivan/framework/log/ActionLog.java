/*
 * Mutable record of one handled action whose values are only read through toString, since it has
 * no getters. ActionLoggerImpl keeps one per thread: initialize creates it empty, the setters fill
 * it in, and save logs its toString and removes it from the thread.
 */
package com.dravivan.framework.log;

import com.dravivan.framework.enums.RequestTypeEnums;

/**
 * One action log record: what was handled for which request, where, and how long it took.
 */
public class ActionLog {

    private String requestId;

    /**
     * Null until set, in which case toString prints requestType=null without quotes.
     */
    private RequestTypeEnums requestType;

    private String action;

    private String sourcePlatform;

    private String currentPlatform;

    private String clientIP;

    private String serverIP;

    private String requestContent;

    private String responseContent;

    /**
     * Milliseconds.
     */
    private long elapsedTime;

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setRequestType(RequestTypeEnums requestType) {
        this.requestType = requestType;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setSourcePlatform(String sourcePlatform) {
        this.sourcePlatform = sourcePlatform;
    }

    public void setCurrentPlatform(String currentPlatform) {
        this.currentPlatform = currentPlatform;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public void setServerIP(String serverIP) {
        this.serverIP = serverIP;
    }

    public void setRequestContent(String requestContent) {
        this.requestContent = requestContent;
    }

    public void setResponseContent(String responseContent) {
        this.responseContent = responseContent;
    }

    /**
     * A primitive long, so an elapsed time that was never set shows as 0 rather than null.
     */
    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    /**
     * The line ActionLoggerImpl.save writes to the log.
     */
    @Override
    public String toString() {
        // Each String field is wrapped in single quotes, and a null one appears as 'null' because
        // StringBuilder appends the text "null" for a null String.
        final StringBuilder sb = new StringBuilder("ActionLog{");
        sb.append("requestId='").append(requestId).append('\'');
        sb.append(", requestType=").append(requestType);
        sb.append(", action='").append(action).append('\'');
        sb.append(", sourcePlatform='").append(sourcePlatform).append('\'');
        sb.append(", currentPlatform='").append(currentPlatform).append('\'');
        sb.append(", clientIP='").append(clientIP).append('\'');
        sb.append(", serverIP='").append(serverIP).append('\'');
        sb.append(", elapsedTime=").append(elapsedTime);
        // The request and response contents come after the elapsed time, so the fields that may be
        // long close the line.
        sb.append(", requestContent='").append(requestContent).append('\'');
        sb.append(", responseContent='").append(responseContent).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
