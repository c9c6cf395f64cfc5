/*
 * Holds the constants and checks that both ends of the bridge binder exchange share: operation and
 * status codes, fix-field flags, reply and message size caps, and time limits. flags packs a fix's
 * optional-field booleans into the bit mask that goes on the wire. isValidFix range-checks a fix
 * against that mask, and isValidReply accepts a decoded reply only when every field read is in
 * range and nothing is left unread.
 */
package cn.talleren.app;

public final class RootBridgeProtocol {
    public static final int OP_INFO = 1;
    public static final int OP_OPEN = 2;
    public static final int OP_PUSH = 3;
    public static final int OP_CLEAR = 4;
    public static final int OP_CLOSE = 5;
    public static final int VERSION = 2;
    public static final int TRANSACTION = 0x00475053;
    public static final int FLAG_ALTITUDE = 1;
    public static final int FLAG_SPEED = 2;
    public static final int FLAG_BEARING = 4;
    public static final int FLAG_ESTIMATED = 8;
    /**
     * Equals 15 (1 | 2 | 4 | 8); any bit outside this mask makes isValidFix reject the fix.
     */
    public static final int ALL_FIX_FLAGS =
            FLAG_ALTITUDE | FLAG_SPEED | FLAG_BEARING | FLAG_ESTIMATED;
    /**
     * isValidReply checks status codes as the contiguous range OK..IGNORED, so any new code must
     * become the new upper bound.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_UNSUPPORTED = 1;
    public static final int STATUS_BUSY = 2;
    public static final int STATUS_BAD_FIX = 3;
    public static final int STATUS_IGNORED = 4;
    public static final int MAX_REPLY_BYTES = 4096;
    public static final int MAX_MESSAGE_LENGTH = 512;
    public static final long FIX_TIMEOUT_MS = 10000;
    public static final String EXTRA_REMOTE = "talleren.remote";
    public static final String EXTRA_ESTIMATED = "talleren.estimated";
    public static final long MAX_PUSH_AGE_MS = 3000;
    public static final long MIN_SOURCE_UTC = 315532800000L;
    public static final long MAX_SOURCE_UTC = 3471292800000L;
    public static final String DESCRIPTOR = "cn.talleren.root.v2";
    public static final String BRIDGE_COMMAND = "cn.talleren.root.BRIDGE_V2";
    public static final String BRIDGE_KEY = "bridge";

    private RootBridgeProtocol() {
    }

    /**
     * Example: a fix with altitude and bearing but no speed, not estimated, gives 1 | 4 = 5.
     */
    public static int flags(NmeaCodec.Fix fix) {
        return (fix.hasAltitude ? FLAG_ALTITUDE : 0)
                | (fix.hasSpeed ? FLAG_SPEED : 0)
                | (fix.hasBearing ? FLAG_BEARING : 0)
                | (fix.estimated ? FLAG_ESTIMATED : 0);
    }

    /**
     * remainingBytes is the unread tail of the reply; requiring zero rejects any reply that
     * carries more fields than were read.
     */
    public static boolean isValidReply(int protocolVersion, int status, String message,
                                       long lifetimeAccepted, int remainingBytes) {
        return protocolVersion == VERSION
                && status >= STATUS_OK && status <= STATUS_IGNORED
                && message != null
                && message.length() <= MAX_MESSAGE_LENGTH
                && lifetimeAccepted >= 0
                && remainingBytes == 0;
    }

    /**
     * Optional fields are range-checked only when their flag is set, so an unset altitude may be
     * NaN and still pass. Accuracy must be positive and at most 100 km, and the source time lies
     * in [MIN_SOURCE_UTC, MAX_SOURCE_UTC). Bearing must stay below 360, so 359.9 passes and 360.0
     * fails.
     */
    public static boolean isValidFix(double latitude, double longitude,
                                     double altitude, float speedMps, float bearing,
                                     float accuracyMeters, int flags, int satellites,
                                     long sourceUtcMillis) {
        return finite(latitude) && latitude >= -90 && latitude <= 90
                && finite(longitude) && longitude >= -180 && longitude <= 180
                && finite(accuracyMeters) && accuracyMeters > 0
                && accuracyMeters <= 100_000
                && (flags & ~ALL_FIX_FLAGS) == 0
                && satellites >= 0 && satellites <= 999
                && sourceUtcMillis >= MIN_SOURCE_UTC
                && sourceUtcMillis < MAX_SOURCE_UTC
                && ((flags & FLAG_ALTITUDE) == 0
                || (finite(altitude) && altitude >= -15_000
                && altitude <= 100_000))
                && ((flags & FLAG_SPEED) == 0
                || (finite(speedMps) && speedMps >= 0 && speedMps <= 2100))
                && ((flags & FLAG_BEARING) == 0
                || (finite(bearing) && bearing >= 0 && bearing < 360));
    }

    /**
     * Rejects NaN and both infinities; float arguments widen to double and stay NaN or infinite.
     */
    private static boolean finite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }
}
