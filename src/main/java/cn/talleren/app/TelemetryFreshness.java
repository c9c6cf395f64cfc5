/*
 * Accepts a frame only when both timestamps are positive, the source time strictly increases, the
 * receiver time does not go back, and the receiver-minus-source offset is within 3 s of the
 * smallest offset seen. Anything else is rejected as a duplicate, reversal or backlog.
 */
package cn.talleren.app;

/** 按发送端时间戳过滤积压、重复和后退帧。 */
public final class TelemetryFreshness {
    public static final long MAX_BACKLOG_NANOS = 3_000_000_000L;
    private boolean initialized;
    private long bestOffset;
    private long lastSource;
    private long lastReceiver;
    public synchronized boolean accept(long sourceNanos, long receiverNanos) {
        if (sourceNanos <= 0L || receiverNanos <= 0L) return false;
        if (initialized && (sourceNanos <= lastSource || receiverNanos < lastReceiver)) return false;
        long offset = receiverNanos - sourceNanos;
        // With a best offset of 1 s, a frame at offset 4.5 s is rejected. The first check prevents
        // overflow in the addition.
        if (initialized && bestOffset <= Long.MAX_VALUE - MAX_BACKLOG_NANOS
                && offset > bestOffset + MAX_BACKLOG_NANOS) {
            return false;
        }
        bestOffset = initialized ? Math.min(bestOffset, offset) : offset;
        lastSource = sourceNanos;
        lastReceiver = receiverNanos;
        initialized = true;
        return true;
    }
    public synchronized void reset() {
        initialized = false;
        bestOffset = 0L;
        lastSource = 0L;
        lastReceiver = 0L;
    }
}
