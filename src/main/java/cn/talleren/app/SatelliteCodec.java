/*
 * Turns a list of satellite observations into one or more checksummed text sentences of at most
 * eight satellites each, and rebuilds the full list from those sentences on the receiving side.
 * encode checks the input, merges it through SatelliteSummary.aggregate, and writes each part with
 * version, sequence, source time, part index, part count, satellite total and an availability
 * flag, followed by an XOR checksum. The Assembler decodes each incoming sentence and starts a
 * pending assembly on part 0. Later parts must arrive in order, with matching header fields and no
 * repeated satellite, and a Report is returned only after the last part arrives, the count matches
 * and the freshness check passes.
 */
package cn.talleren.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Compact, self-checksummed satellite frames. A snapshot is split into
 * numbered parts that the {@link Assembler} joins back together.
 */
public final class SatelliteCodec {
    /**
     * Limits both encoded and decoded sentences, counting the leading "$" and the trailing "*"
     * with two hex digits.
     */
    public static final int MAX_LENGTH = 512;
    /**
     * With MAX_SATELLITES of 256, eight per frame gives at most 32 parts, which equals MAX_PARTS.
     */
    public static final int SATELLITES_PER_FRAME = 8;
    public static final int MAX_SATELLITES = 256;
    public static final int MAX_PARTS = 32;
    /**
     * Three seconds on the receiver clock, counted from the arrival of part 0; see expire.
     */
    public static final long MAX_ASSEMBLY_NANOS = 3_000_000_000L;
    private static final String PREFIX = "$PGSHS,";

    /**
     * A completed snapshot; the observations are copied into an unmodifiable list, so later
     * changes to the assembler's list cannot reach it.
     */
    public static final class Report {
        public final long sequence;
        public final long sourceElapsedNanos;
        public final long receivedElapsedNanos;
        public final boolean available;
        public final List<SatelliteSummary.Observation> observations;

        private Report(long sequence, long sourceElapsedNanos, long receivedElapsedNanos,
                       List<SatelliteSummary.Observation> observations, boolean available) {
            this.sequence = sequence;
            this.sourceElapsedNanos = sourceElapsedNanos;
            this.receivedElapsedNanos = receivedElapsedNanos;
            this.available = available;
            this.observations = Collections.unmodifiableList(new ArrayList<>(observations));
        }
    }

    /**
     * One decoded sentence, filled field by field in decode.
     */
    private static final class Frame {
        long sequence;
        long sourceElapsed;
        int part;
        int parts;
        int total;
        boolean available;
        final List<SatelliteSummary.Observation> observations = new ArrayList<>(SATELLITES_PER_FRAME);
    }

    /**
     * An assembly in progress: the header fields are copied from part 0 and compared with every
     * later part, identities holds the constellation and svid keys seen across all parts, and
     * nextPart is the index expected next.
     */
    private static final class Pending {
        final long sequence;
        final long sourceElapsed;
        final int parts;
        final int total;
        final boolean available;
        final long startedAt;
        final List<SatelliteSummary.Observation> observations = new ArrayList<>();
        final Set<Long> identities = new HashSet<>();
        int nextPart;

        Pending(Frame frame, long startedAt) {
            sequence = frame.sequence;
            sourceElapsed = frame.sourceElapsed;
            parts = frame.parts;
            total = frame.total;
            available = frame.available;
            this.startedAt = startedAt;
        }

        boolean matches(Frame frame) {
            return sequence == frame.sequence
                    && sourceElapsed == frame.sourceElapsed
                    && parts == frame.parts
                    && total == frame.total
                    && available == frame.available;
        }
    }

    /**
     * Holds at most one pending assembly; highestSequence and highestSourceElapsed only grow until
     * reset, so every new part 0 must exceed both.
     */
    public static final class Assembler {
        private final TelemetryFreshness freshness = new TelemetryFreshness();
        private Pending pending;
        private long highestSequence;
        private long highestSourceElapsed;
        private long lastReceiverElapsed;

        public synchronized Report accept(String sentence, long receiverElapsedNanos) {
            // Nonpositive or backwards receiver times are dropped without changing state; a time
            // equal to the last one is accepted.
            if (receiverElapsedNanos <= 0 || receiverElapsedNanos < lastReceiverElapsed) {
                return null;
            }
            // Runs before decoding, so a stale assembly is dropped even when this sentence turns
            // out to be bad.
            expire(receiverElapsedNanos);
            Frame frame = decode(sentence);
            if (frame == null) {
                // A sentence with the satellite prefix that fails to decode ends the current
                // assembly; unrelated sentences leave it untouched.
                if (isSatelliteSentence(sentence)) pending = null;
                return null;
            }
            // Only decodable frames advance the receiver clock watermark.
            lastReceiverElapsed = receiverElapsedNanos;
            if (frame.part == 0) {
                // Both values must strictly increase; for example, with highs of sequence 5 and
                // source 1000, a part 0 with sequence 6 and source 1000 is refused. A repeated
                // part 0 for the pending sequence also abandons that assembly.
                if (frame.sequence <= highestSequence || frame.sourceElapsed <= highestSourceElapsed) {
                    if (pending != null && frame.sequence == pending.sequence) pending = null;
                    return null;
                }
                // The highs are raised as soon as part 0 is accepted, so the same snapshot cannot
                // be started again even if its assembly later fails.
                highestSequence = frame.sequence;
                highestSourceElapsed = frame.sourceElapsed;
                pending = new Pending(frame, receiverElapsedNanos);
            } else {
                // A later part with no assembly open, for example after part 0 was lost, is
                // ignored.
                if (pending == null) return null;
                if (!pending.matches(frame)) {
                    // The same sequence with a different header means the parts disagree, so the
                    // assembly is dropped; a frame from a different sequence is ignored and the
                    // assembly kept.
                    if (frame.sequence == pending.sequence) pending = null;
                    return null;
                }
                // A gap or a repeat abandons the snapshot; for example, part 3 arriving while
                // nextPart is 2.
                if (frame.part != pending.nextPart) {
                    pending = null;
                    return null;
                }
            }
            for (SatelliteSummary.Observation item : frame.observations) {
                // Constellation in the upper 32 bits, svid in the lower; decode limits svid to
                // 1..4095, so the halves cannot overlap.
                long identity = ((long) item.constellation << 32) | item.svid;
                // A satellite repeated within or across parts invalidates the whole snapshot.
                if (!pending.identities.add(identity)) {
                    pending = null;
                    return null;
                }
                pending.observations.add(item);
            }
            pending.nextPart++;
            if (pending.nextPart != pending.parts) return null;
            Pending completed = pending;
            // Cleared before the final checks, so a completion that fails is not retried.
            pending = null;
            // The merged count must equal the total announced in the header, and
            // TelemetryFreshness decides from the source and receiver times whether the snapshot
            // is taken.
            if (completed.observations.size() != completed.total
                    || !freshness.accept(completed.sourceElapsed, receiverElapsedNanos)) {
                return null;
            }
            // The received time is the arrival time of the last part.
            return new Report(completed.sequence, completed.sourceElapsed, receiverElapsedNanos,
                    completed.observations, completed.available);
        }

        /**
         * Drops the assembly if the clock went back before its start or more than
         * MAX_ASSEMBLY_NANOS have passed; for example, started at 10 s and now 13.5 s gives 3.5e9,
         * which is over 3e9.
         */
        public synchronized void expire(long receiverElapsedNanos) {
            if (pending != null && (receiverElapsedNanos < pending.startedAt
                    || receiverElapsedNanos - pending.startedAt > MAX_ASSEMBLY_NANOS)) pending = null;
        }

        /**
         * Also clears the rising highs, so a source that starts again from sequence 1 is accepted.
         */
        public synchronized void reset() {
            pending = null;
            lastReceiverElapsed = 0L;
            highestSourceElapsed = 0L;
            highestSequence = 0L;
            freshness.reset();
        }
    }

    private SatelliteCodec() { }

    public static boolean isSatelliteSentence(String sentence) {
        return sentence != null && sentence.startsWith(PREFIX);
    }

    public static List<String> encode(long sequence, long sourceElapsedNanos,
                                      List<SatelliteSummary.Observation> observations) {
        return encode(sequence, sourceElapsedNanos, observations, true);
    }

    public static List<String> encode(long sequence, long sourceElapsedNanos,
                                      List<SatelliteSummary.Observation> observations, boolean available) {
        // An empty list signals refusal. An unavailable snapshot must carry no observations, and
        // more than 1024 raw inputs are refused before merging.
        if (sequence <= 0 || sourceElapsedNanos <= 0 || observations == null
                || observations.size() > 1024 || !available && !observations.isEmpty()) {
            return Collections.emptyList();
        }
        for (SatelliteSummary.Observation candidate : observations) {
            if (!validObservation(candidate)) return Collections.emptyList();
        }
        // Merges duplicates and sorts by display order, so the 256 limit applies to unique
        // satellites.
        List<SatelliteSummary.Observation> normalized = SatelliteSummary.aggregate(observations).satellites;
        if (normalized.size() > MAX_SATELLITES) return Collections.emptyList();
        // Ceiling division with at least one part; for example, 17 satellites give (17+7)/8 = 3
        // parts carrying 8, 8 and 1, and 0 satellites give one part with no entries.
        int parts = Math.max(1, (normalized.size() + SATELLITES_PER_FRAME - 1) / SATELLITES_PER_FRAME);
        List<String> result = new ArrayList<>(parts);
        for (int part = 0; part < parts; part++) {
            StringBuilder body = new StringBuilder(384);
            // Fields are written in the order decode reads them. The body leaves out "$", so the
            // checksum covers exactly the text between "$" and "*".
            body.append("PGSHS,1,").append(sequence).append(',').append(sourceElapsedNanos)
                    .append(',').append(part).append(',').append(parts)
                    .append(',').append(normalized.size()).append(',')
                    .append(available ? '1' : '0');
            int start = part * SATELLITES_PER_FRAME;
            int end = Math.min(normalized.size(), start + SATELLITES_PER_FRAME);
            for (int index = start; index < end; index++) {
                SatelliteSummary.Observation item = normalized.get(index);
                // Each entry is constellation:svid:azimuth:elevation:cn0:used with three decimals;
                // an unreported angle is written as "-".
                body.append(',').append(item.constellation).append(':').append(item.svid).append(':')
                        .append(angle(item.azimuth)).append(':').append(angle(item.elevation)).append(':')
                        .append(decimal(item.cn0)).append(':').append(item.used ? '1' : '0');
            }
            String encoded = checksum(body.toString());
            // One part that is too long refuses the whole snapshot.
            if (encoded.length() > MAX_LENGTH) return Collections.emptyList();
            result.add(encoded);
        }
        return Collections.unmodifiableList(result);
    }

    private static Frame decode(String sentence) {
        // Sentences shorter than 23 characters are refused before parsing.
        if (!isSatelliteSentence(sentence) || sentence.length() > MAX_LENGTH || sentence.length() < 23) return null;
        for (int index = 0; index < sentence.length(); index++) {
            char character = sentence.charAt(index);
            // Allows only printable ASCII without space, so whitespace, control and non-ASCII
            // characters are refused.
            if (character <= 32 || character > '~') return null;
        }
        int starAt = sentence.length() - 3;
        // The checksum must be exactly two hex digits after a single '*' that sits three
        // characters from the end.
        if (sentence.charAt(starAt) != '*' || sentence.indexOf('*') != starAt) return null;
        int high = Character.digit(sentence.charAt(starAt + 1), 16);
        int low = Character.digit(sentence.charAt(starAt + 2), 16);
        if (high < 0 || low < 0) return null;
        int expected = 0;
        // XOR of every character after "$" and before "*", the same span that checksum() covers.
        for (int index = 1; index < starAt; index++) expected ^= sentence.charAt(index);
        if (expected != ((high << 4) | low)) return null;
        // The limit -1 keeps trailing empty fields, so a trailing comma fails the field count
        // instead of being trimmed away; fields[0] is the talker text.
        String[] fields = sentence.substring(1, starAt).split(",", -1);
        if (fields.length < 8 || fields.length > 8 + SATELLITES_PER_FRAME
                || !"1".equals(fields[1])) return null;
        try {
            Frame frame = new Frame();
            frame.sequence = integer(fields[2]);
            frame.sourceElapsed = integer(fields[3]);
            long part = integer(fields[4]);
            long parts = integer(fields[5]);
            long total = integer(fields[6]);
            // The part count must equal the ceiling of total over eight, with at least one; for
            // example, a total of 17 requires 3.
            if (frame.sequence <= 0 || frame.sourceElapsed <= 0 || total > MAX_SATELLITES
                    || parts < 1 || parts > MAX_PARTS || part >= parts
                    || parts != Math.max(1, (total + SATELLITES_PER_FRAME - 1) / SATELLITES_PER_FRAME)) return null;
            frame.part = (int) part;
            frame.parts = (int) parts;
            frame.total = (int) total;
            if (!"0".equals(fields[7]) && !"1".equals(fields[7])) return null;
            frame.available = "1".equals(fields[7]);
            if (!frame.available && frame.total != 0) return null;
            // The number of entries this part must carry; for example, total 17 and part 2 give
            // min(8, 17-16) = 1, so 9 fields.
            int carried = Math.min(SATELLITES_PER_FRAME, frame.total - frame.part * SATELLITES_PER_FRAME);
            if (fields.length != 8 + carried) return null;
            for (int index = 8; index < fields.length; index++) {
                String[] entry = fields[index].split(":", -1);
                if (entry.length != 6) return null;
                long constellation = integer(entry[0]);
                long svid = integer(entry[1]);
                // integer() accepts no sign, so constellation is already non-negative here.
                if (constellation > 7 || svid < 1 || svid > 4095
                        || !"0".equals(entry[5]) && !"1".equals(entry[5])) return null;
                float azimuth = coordinate(entry[2], 0, 360);
                float elevation = coordinate(entry[3], -90, 90);
                float cn0 = number(entry[4]);
                if (cn0 < 0f || cn0 > 100f) return null;
                frame.observations.add(new SatelliteSummary.Observation((int) svid, (int) constellation,
                        azimuth, elevation, cn0, "1".equals(entry[5])));
            }
            return frame;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static boolean validObservation(SatelliteSummary.Observation item) {
        return item != null && item.svid > 0 && item.svid <= 4095
                && item.constellation >= 0 && item.constellation <= 7
                && validCoordinate(item.azimuth, 0, 360)
                && validCoordinate(item.elevation, -90, 90)
                && Float.isFinite(item.cn0) && item.cn0 >= 0f && item.cn0 <= 100f;
    }

    private static boolean validCoordinate(float value, int minimum, int maximum) {
        // NaN is allowed and means an unreported angle; infinities and out-of-range values are
        // refused.
        return Float.isNaN(value) || Float.isFinite(value) && value >= minimum && value <= maximum;
    }

    private static String angle(float value) {
        return Float.isNaN(value) ? "-" : decimal(value);
    }

    private static String decimal(float value) {
        // Maps -0f to 0f so it prints as "0.000" rather than "-0.000".
        return String.format(Locale.US, "%.3f", value == 0f ? 0f : value);
    }

    private static String checksum(String body) {
        int checksum = 0;
        for (int index = 0; index < body.length(); index++) checksum ^= body.charAt(index);
        return "$" + body + String.format(Locale.US, "*%02X", checksum);
    }

    private static long integer(String value) {
        // No sign, no leading zeros, up to 19 digits; a 19-digit value above Long.MAX_VALUE makes
        // parseLong throw, which decode catches.
        if (!value.matches("(?:0|[1-9][0-9]{0,18})")) throw new IllegalArgumentException();
        return Long.parseLong(value);
    }

    private static float number(String value) {
        // Unsigned, up to three integer digits and up to three decimals, for example "45.250".
        if (!value.matches("(?:0|[1-9][0-9]{0,2})(?:\\.[0-9]{1,3})?")) throw new IllegalArgumentException();
        return Float.parseFloat(value);
    }

    private static float coordinate(String value, int minimum, int maximum) {
        // A lone "-" is the encoded form of an unreported angle.
        if ("-".equals(value)) return Float.NaN;
        if (!value.matches("-?(?:0|[1-9][0-9]{0,2})(?:\\.[0-9]{1,3})?")) {
            throw new IllegalArgumentException();
        }
        float parsed = Float.parseFloat(value);
        if (parsed < minimum || parsed > maximum) throw new IllegalArgumentException();
        return parsed;
    }
}
