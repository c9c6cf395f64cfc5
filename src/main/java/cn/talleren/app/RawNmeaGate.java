/*
 * Buffers raw NMEA sentences with the fix each describes and sends them in arrival order, each
 * preceded by the current accuracy sentence when its fix matches the latest active location, or
 * sent alone once it has waited MAX_WAIT_MS. onLocation records that location, onRaw enqueues and
 * flush drains. Timeouts are only checked when a method runs, so callers use nextDelayMillis to
 * schedule the next flush.
 */
package cn.talleren.app;

import java.util.ArrayDeque;

/**
 * Holds encoded raw NMEA frames until the matching Android location has been
 * emitted. Active-mode metadata sentences are sent immediately and never
 * enter this queue.
 */
final class RawNmeaGate {
  /**
   * When full, the oldest entry is discarded unsent and counted in dropped.
   */
  static final int MAX_PENDING = 16;
  static final long MAX_WAIT_MS = 1_500;
  private static final long SOURCE_MAX_AGE_MS = 5_000;

  interface Output { void send(String sentence); }

  private final ArrayDeque<Pending> pending = new ArrayDeque<>();
  private final Output output;
  private NmeaCodec.Fix source;
  private String metadata;
  private long sourceAt;
  private long dropped;

  RawNmeaGate(Output output) {
    this.output = output;
  }

  void onLocation(NmeaCodec.Fix fix, boolean active, long now) {
    // Only active mode with a non-null encoding keeps a source to match against; otherwise
    // matching is off.
    metadata = active ? NmeaCodec.encodeAccuracy(fix) : null;
    source = metadata == null ? null : copy(fix);
    sourceAt = now;
    if (metadata != null) output.send(metadata);
    flush(now);
  }

  void onRaw(String sentence, NmeaCodec.Fix fix, long now) {
    if (pending.size() == MAX_PENDING) {
      pending.removeFirst();
      dropped++;
    }
    pending.addLast(new Pending(sentence, copy(fix), now));
    flush(now);
  }

  void flush(long now) {
    while (!pending.isEmpty()) {
      Pending head = pending.peekFirst();
      boolean matches = matches(head.fix, now);
      // An unmatched head younger than MAX_WAIT_MS blocks the whole queue, which keeps the output
      // in arrival order.
      if (!matches && now - head.receivedAt < MAX_WAIT_MS) break;
      pending.removeFirst();
      if (matches) output.send(metadata);
      output.send(head.original);
    }
  }

  long nextDelayMillis(long now) {
    if (pending.isEmpty()) return -1;
    // E.g. a head received 400 ms ago gives 1,100; an empty queue gives -1.
    return Math.max(0, MAX_WAIT_MS - (now - pending.peekFirst().receivedAt));
  }

  int pendingCount() { return pending.size(); }
  long droppedCount() { return dropped; }

  void clear() {
    pending.clear();
    source = null;
    metadata = null;
  }

  private boolean matches(NmeaCodec.Fix fix, long now) {
    if (source == null || metadata == null) return false;
    if (source.estimated != fix.estimated) return false;
    // now < sourceAt rejects a source recorded at a later time than the current clock value.
    if (now < sourceAt || now - sourceAt > SOURCE_MAX_AGE_MS) return false;
    if (Math.abs(fix.timeMillis - source.timeMillis) > MAX_WAIT_MS) return false;
    return distanceMeters(source.latitude, source.longitude,
        fix.latitude, fix.longitude) <= Math.max(5f, Math.min(50f, source.accuracy));
  }

  private static double distanceMeters(double lat1, double lon1,
      double lat2, double lon2) {
    double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
    double value = Math.sin(dLat / 2) * Math.sin(dLat / 2)
        + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
        * Math.sin(dLon / 2) * Math.sin(dLon / 2);
    // Haversine distance with a 6,371 km Earth radius; min(1) keeps rounding from pushing asin out
    // of range.
    return 2 * 6_371_000 * Math.asin(Math.sqrt(Math.min(1, value)));
  }

  /**
   * Pending entries and the source keep their own copies, so later edits to the caller's Fix
   * cannot change a match.
   */
  private static NmeaCodec.Fix copy(NmeaCodec.Fix fix) {
    NmeaCodec.Fix copy = new NmeaCodec.Fix();
    copy.timeMillis = fix.timeMillis;
    copy.latitude = fix.latitude;
    copy.longitude = fix.longitude;
    copy.accuracy = fix.accuracy;
    copy.estimated = fix.estimated;
    return copy;
  }

  private static final class Pending {
    final String original;
    final NmeaCodec.Fix fix;
    final long receivedAt;

    Pending(String original, NmeaCodec.Fix fix, long receivedAt) {
      this.original = original;
      this.fix = fix;
      this.receivedAt = receivedAt;
    }
  }
}
