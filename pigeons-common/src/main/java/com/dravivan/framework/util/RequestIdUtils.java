package com.dravivan.framework.util;

/**
 * Request id of the work running on the current thread, used to follow one request across
 * systems. Whoever sets it must call removeRequestId when the work is done, because pooled
 * threads are reused.
 */
public class RequestIdUtils {

    private static final ThreadLocal<String> REQUEST_ID = new ThreadLocal<String>();

    /**
     * How many ids generateNextRequestId has derived from the current request id.
     */
    private static final ThreadLocal<Integer> NEXT_SEQUENCE = new ThreadLocal<Integer>();

    /**
     * The current thread's request id; when the thread has none, a new one that is not kept.
     */
    public static String getRequestId() {
        String requestId = REQUEST_ID.get();
        // The generated id is not stored, so two calls on a thread without an id return different
        // ids.
        return requestId == null ? generateDefaultRequestId() : requestId;
    }

    public static void setRequestId(String requestId) {
        REQUEST_ID.set(requestId);
        // A new request id restarts the sequence, so its first derived id ends in .1.
        NEXT_SEQUENCE.remove();
    }

    public static void removeRequestId() {
        REQUEST_ID.remove();
        NEXT_SEQUENCE.remove();
    }

    /**
     * A new root request id; the current thread's id is not changed.
     */
    public static String generateDefaultRequestId() {
        return UUIDUtils.uuidWithoutSeparator();
    }

    /**
     * A new id for an outgoing call. Under a current request id it is that id followed by a
     * per-thread sequence number ("id.1", "id.2", ...), so the call can be traced back to the
     * request; without one it is a new root id. The current thread's id is not changed.
     */
    public static String generateNextRequestId() {
        String requestId = REQUEST_ID.get();
        if (requestId == null) {
            return generateDefaultRequestId();
        }
        Integer sequence = NEXT_SEQUENCE.get();
        // For example, with request id abc the calls give abc.1, abc.2, abc.3. The count lives
        // only on this thread.
        int next = sequence == null ? 1 : sequence + 1;
        NEXT_SEQUENCE.set(next);
        return requestId + "." + next;
    }

}
