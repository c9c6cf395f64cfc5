/*
 * Turns one inertial sample, a navigation state and an outage duration into a single checksummed
 * ASCII sentence, and parses such a sentence back with strict checks. encode validates its inputs
 * first. It then writes sixteen comma-separated fields after a leading $, appends an XOR checksum
 * and refuses anything longer than MAX_LENGTH. decode checks characters, length and checksum,
 * parses each field against a fixed pattern, then applies the same epoch, status and sample checks
 * as encode. Every failure on either side yields null rather than an exception.
 */
package cn.talleren.app;

import java.util.Locale;

/**
 * 单连接链路可携带的惯导快照，每条消息独立校验。
 */
public final class InertialCodec {
    public static final int MAX_LENGTH = 384;
    public static final long MAX_OUTAGE_MILLIS = 86_400_000L;
    private static final long MIN_EPOCH = 315_532_800_000L;
    private static final long MAX_EPOCH = 3_471_292_800_000L;

    private InertialCodec() {
    }

    /**
     * Immutable result of decode; the private constructor means instances come only from decode.
     */
    public static final class Telemetry {
        public final InertialNavigator.Sample sample;
        public final int state;
        public final long outageMillis;

        private Telemetry(InertialNavigator.Sample sample, int state, long outageMillis) {
            this.sample = sample;
            this.state = state;
            this.outageMillis = outageMillis;
        }
    }

    public static String encode(InertialNavigator.Sample sample, int state, long outageMillis) {
        if (sample == null || !sample.valid() || !validEpoch(sample.utcMillis)
                || !validStatus(state, outageMillis)) {
            return null;
        }
        String content = String.format(Locale.US,
                "PGSHI,1,%d,%d,%.6f,%.6f,%.6f,%.6f,%.6f,%.6f,%.6f,%.6f,%.6f,%.6f,%d,%d",
                sample.utcMillis, sample.elapsedNanos,
                sample.qx, sample.qy, sample.qz, sample.qw,
                sample.gx, sample.gy, sample.gz,
                sample.ax, sample.ay, sample.az,
                state, outageMillis);
        // The checksum is the XOR of every character between $ and *, printed as two upper-case
        // hex digits; an XOR result of 0x4A is written as *4A.
        int checksum = 0;
        for (int i = 0; i < content.length(); i++) checksum ^= content.charAt(i);
        String message = "$" + content + String.format(Locale.US, "*%02X", checksum);
        // The length is checked on the finished sentence, including the $ and the three checksum
        // characters.
        return message.length() <= MAX_LENGTH ? message : null;
    }

    public static Telemetry decode(String value) {
        if (value == null || value.length() < 12 || value.length() > MAX_LENGTH
                || !value.startsWith("$PGSHI,")) {
            return null;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Rejects spaces, control characters and anything outside printable ASCII before the
            // checksum is examined.
            if (c <= 0x20 || c > 0x7E) return null;
        }
        if (!NmeaCodec.validChecksum(value)) return null;

        // Drops the leading $ and the trailing *XX. The -1 limit keeps empty trailing fields, so a
        // sentence ending in a comma keeps its field count and its empty field then fails parsing.
        String[] fields = value.substring(1, value.length() - 3).split(",", -1);
        if (fields.length != 16 || !"PGSHI".equals(fields[0]) || !"1".equals(fields[1])) {
            return null;
        }
        try {
            long utcMillis = parseInteger(fields[2]);
            long elapsedNanos = parseInteger(fields[3]);
            double qx = parseNumber(fields[4]);
            double qy = parseNumber(fields[5]);
            double qz = parseNumber(fields[6]);
            double qw = parseNumber(fields[7]);
            double gx = parseNumber(fields[8]);
            double gy = parseNumber(fields[9]);
            double gz = parseNumber(fields[10]);
            double ax = parseNumber(fields[11]);
            double ay = parseNumber(fields[12]);
            double az = parseNumber(fields[13]);
            long stateValue = parseInteger(fields[14]);
            long outageMillis = parseInteger(fields[15]);
            // The range check runs on the long before the cast, so a huge value cannot wrap into a
            // valid int state.
            if (stateValue > InertialNavigator.BLOCKED) return null;
            int state = (int) stateValue;
            // Gyro comes before acceleration on the wire, but the Sample constructor takes
            // acceleration first, hence the reordered arguments.
            InertialNavigator.Sample sample = new InertialNavigator.Sample(
                    elapsedNanos, utcMillis, qx, qy, qz, qw, ax, ay, az, gx, gy, gz);
            if (!validEpoch(utcMillis) || !validStatus(state, outageMillis) || !sample.valid()) {
                return null;
            }
            return new Telemetry(sample, state, outageMillis);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    // 先验证字段语法，再解析数值。
    private static long parseInteger(String value) {
        // Accepts only non-negative decimal integers of at most 19 digits, with no sign and no
        // leading zeros, so negative times or outages never parse.
        if (!value.matches("(?:0|[1-9][0-9]{0,18})")) throw new IllegalArgumentException();
        return Long.parseLong(value);
    }

    private static double parseNumber(String value) {
        // Accepts an optional minus, up to six integer digits and up to nine fractional digits.
        // Exponents, a leading plus and forms like 01.5 are rejected. The %.6f output of encode
        // stays within the fraction limit.
        if (!value.matches("-?(?:0|[1-9][0-9]{0,5})(?:\\.[0-9]{1,9})?")) {
            throw new IllegalArgumentException();
        }
        return Double.parseDouble(value);
    }

    private static boolean validEpoch(long value) {
        return value >= MIN_EPOCH && value < MAX_EPOCH;
    }

    private static boolean validStatus(int state, long outageMillis) {
        // ESTIMATING also requires an outage of 1500 ms up to InertialNavigator.MAX_OUTAGE_MS.
        // ESTIMATING with 800 fails, while any other state from CALIBRATING to BLOCKED accepts
        // 800.
        return state >= InertialNavigator.CALIBRATING && state <= InertialNavigator.BLOCKED
                && outageMillis >= 0 && outageMillis <= MAX_OUTAGE_MILLIS
                && (state != InertialNavigator.ESTIMATING
                || outageMillis >= 1_500 && outageMillis <= InertialNavigator.MAX_OUTAGE_MS);
    }
}
