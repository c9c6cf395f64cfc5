/*
 * Tracks which caller uid and nonzero token own the single root session, and decides for each
 * incoming position sample whether it is rejected, advances the stream, fuses with the current
 * one, or is cancelled. open claims ownership and resets the sample history. admit and accept are
 * the per-sample path, and both call expire first so a stalled stream goes inactive. A generation
 * counter goes up on open and suspend, so a sample admitted with an older generation is cancelled.
 * All state sits behind the instance lock.
 */
package cn.talleren.app.root;

import cn.talleren.app.RootBridgeProtocol;

/**
 * Root 会话独占与循环防御的纯状态机。
 */
public final class RootSessionState {
    public static final int CANCELLED = -1;
    public static final int REJECTED = 0;
    public static final int ADVANCED = 1;
    public static final int FUSED = 2;

    /**
     * Used twice: as the most a delivery may trail now, and as how far a sample's offset may sit
     * above the best offset seen.
     */
    private static final long SOURCE_DELAY_TOLERANCE_MS = 3_000L;
    private static final long FUSION_WINDOW_MS = 1_500L;

    private int ownerUid = -1;
    private long session;
    private long sourceUtc;
    private long progressElapsed;
    private long count;
    private long generation;
    private boolean hasSource;
    private boolean active;
    /**
     * Smallest nowElapsed minus sourceUtc seen since open, which serves as the baseline for how
     * little lag is possible.
     */
    private long bestSourceOffset;

    public synchronized boolean open(int uid, long token) {
        if (uid < 0 || token == 0L) return false;
        // A second open by the current owner returns true without resetting anything, and any
        // other caller gets false.
        if (ownerUid != -1) return owns(uid, token);
        ownerUid = uid;
        session = token;
        sourceUtc = 0L;
        progressElapsed = 0L;
        bestSourceOffset = 0L;
        count = 0L;
        hasSource = false;
        active = false;
        generation++;
        return true;
    }

    public synchronized boolean owns(int uid, long token) {
        return ownerUid == uid && session == token && token != 0L;
    }

    public synchronized boolean occupied() {
        return ownerUid != -1;
    }

    /**
     * With delivery at 1000 and now at 4000 the sample passes, but now at 4001, or now below
     * delivery, fails.
     */
    public static boolean deliveryFresh(long deliveryElapsed, long nowElapsed) {
        return deliveryElapsed >= 0L && nowElapsed >= deliveryElapsed
                && nowElapsed - deliveryElapsed <= SOURCE_DELAY_TOLERANCE_MS;
    }

    public synchronized int accept(int uid, long token, long sourceUtcMs, long deliveryElapsedMs, long nowElapsedMs) {
        // 过期与 accept 必须位于同一临界区。
        expire(nowElapsedMs);
        // 输入真值无效时不进入同源去重窗口，避免错误样本吞掉真实位置。
        if (!owns(uid, token) || sourceUtcMs <= 0L || !deliveryFresh(deliveryElapsedMs, nowElapsedMs)) {
            return REJECTED;
        }

        long offset = nowElapsedMs - sourceUtcMs;
        // The first check keeps the addition from overflowing. With a best offset of 1000, an
        // offset of 4001 is rejected and 4000 passes.
        if (hasSource && bestSourceOffset <= Long.MAX_VALUE - SOURCE_DELAY_TOLERANCE_MS
                && offset > bestSourceOffset + SOURCE_DELAY_TOLERANCE_MS) {
            return REJECTED;
        }

        // A sample that is not newer only fuses if it repeats the exact last source time within
        // 1500 ms of the last advance while still active.
        if (hasSource && sourceUtcMs <= sourceUtc) {
            boolean sameFusionSource = active
                    && sourceUtcMs == sourceUtc
                    && nowElapsedMs >= progressElapsed
                    && nowElapsedMs - progressElapsed <= FUSION_WINDOW_MS;
            if (!sameFusionSource) {
                return REJECTED;
            }
            count++;
            return FUSED;
        }

        // Only lower offsets replace the baseline, so one late sample cannot loosen the lag check.
        if (!hasSource || offset < bestSourceOffset) {
            bestSourceOffset = offset;
        }

        sourceUtc = sourceUtcMs;
        progressElapsed = nowElapsedMs;
        hasSource = true;
        active = true;
        count++;
        return ADVANCED;
    }

    /** 事件代次独立于开关状态，防止 true->false->true 的 A-B-A 回放。 */
    public synchronized int admit(int uid, long token, long sourceUtcMs, long deliveryElapsedMs,
            long nowElapsedMs, long expectedGeneration, boolean enabled) {
        // This check comes before accept, so a cancelled sample never runs expire or changes any
        // counts.
        if (!enabled || generation != expectedGeneration || !owns(uid, token)) {
            return CANCELLED;
        }
        return accept(uid, token, sourceUtcMs, deliveryElapsedMs, nowElapsedMs);
    }

    public synchronized boolean clear(int uid, long token) {
        if (!owns(uid, token)) return false;
        suspend();
        return true;
    }

    /** 结束注入但保留会话归属。 */
    public synchronized void suspend() {
        active = false;
        generation++;
    }

    public synchronized boolean close(int uid, long token) {
        if (!owns(uid, token)) return false;
        suspend();
        ownerUid = -1;
        session = 0L;
        hasSource = false;
        sourceUtc = 0L;
        bestSourceOffset = 0L;
        return true;
    }

    public synchronized boolean isActive(long nowElapsedMs) {
        expire(nowElapsedMs);
        return active;
    }

    public synchronized boolean expire(long nowElapsedMs) {
        // A clock that goes backwards suspends and bumps the generation, but a timeout only clears
        // active, so the generation stays the same.
        if (active && nowElapsedMs < progressElapsed) {
            suspend();
            return true;
        }
        if (active && nowElapsedMs - progressElapsed >= RootBridgeProtocol.FIX_TIMEOUT_MS) {
            active = false;
            return true;
        }
        return false;
    }

    public synchronized long generation() {
        return generation;
    }

    public synchronized long acceptedCount() {
        return count;
    }
}
