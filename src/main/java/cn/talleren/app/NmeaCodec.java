/*
 * Turns checksummed NMEA GGA and RMC sentences into Fix objects, and turns Fix objects back into
 * GGA, RMC and PGSHA sentences. accept is synchronized and holds the decoder state: the last
 * accepted GGA and RMC, the last PGSHA accuracy metadata and its monotonic arrival time, and a
 * date anchor. GGA and RMC fixes are fused, so each copies fields from the other type's last fix
 * when they lie within 1.5 s and 200 m. GGA gives only a time of day, which is placed on a date
 * taken from earlier fixes, from a matching PGSHA timestamp or from the wall clock. The encoding
 * methods are static and use none of that state.
 */
package cn.talleren.app;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.LongSupplier;

/** Bounded NMEA-0183 codec for the fields needed by {@code Fix}. */
public final class NmeaCodec {
    /**
     * Mutable result of accept and input to encode; the has* flags tell whether the optional
     * fields were present, and accuracy stays 5 when neither HDOP nor PGSHA supplies one.
     */
    public static class Fix {
        public double latitude;
        public double longitude;
        public double altitude;
        public float speedMps;
        public float bearing;
        public float accuracy = 5;
        public int satellites;
        /**
         * Epoch milliseconds, UTC.
         */
        public long timeMillis;
        public boolean hasAltitude;
        public boolean hasSpeed;
        public boolean hasBearing;
        public boolean estimated;
        /** True only when PGSHA supplied this receiver horizontal accuracy. */
        public boolean accuracyReported;
    }

    private static final long DAY = 86_400_000L;
    private static final long MIN_EPOCH = 315_532_800_000L;  // 1980-01-01 UTC
    private static final long MAX_EPOCH = 3_471_292_800_000L; // 2080-01-01 UTC
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * Used only to age PGSHA metadata; the package-private constructor lets another clock be
     * supplied.
     */
    private final LongSupplier monotonicNanos;
    /**
     * Private copies of the last accepted fixes, used for GGA/RMC fusion; the *Line fields reject
     * an exact repeat of the previous sentence.
     */
    private Fix lastGga;
    private Fix lastRmc;
    private String lastGgaLine;
    private String lastRmcLine;
    private Fix accuracyMetadata;
    private long accuracyReceivedAt;
    private String lastAccuracyLine;
    /**
     * HDOP-derived accuracy of the last GGA before any PGSHA override, so an RMC fused with it
     * starts from the HDOP value and then gets its own PGSHA check.
     */
    private float lastGgaBaseAccuracy = 5;
    /**
     * Epoch time of the last accepted fix; 0 means no date is known yet.
     */
    private long dateAnchor;
    /**
     * Set by the first accepted RMC and never reset, not even by clearFusion.
     */
    private boolean explicitDate;
    /**
     * Starts at Long.MIN_VALUE, so the first fix always passes the regression checks.
     */
    private long lastTime = Long.MIN_VALUE;

    private static final long ACCURACY_MAX_AGE_NANOS = 5_000_000_000L;

    public NmeaCodec() {
        this(System::nanoTime);
    }

    NmeaCodec(LongSupplier monotonicNanos) {
        this.monotonicNanos = monotonicNanos;
    }

    /**
     * Returns a new Fix only for an accepted GGA or RMC. Anything else returns null. PGSHA is
     * matched on its full tag, but GGA and RMC only on the type after the two-letter talker, so
     * GP, GN and other talkers are all decoded.
     */
    public synchronized Fix accept(String rawSentence) {
        String sentence = stripEnding(rawSentence);
        String[] f = sentenceFields(sentence);
        if (f == null) return null;
        if (explicitlyInvalidFields(f)) {
            // An invalid-state sentence supersedes the position-bearing pair.
            // Clearing it prevents stale fields from affecting the next fix.
            clearFusion();
            return null;
        }
        // sentenceFields guarantees f[0] has exactly five characters.
        String type = f[0].substring(2);
        // Every parser call in the readers comes before their state updates, so a caught exception
        // leaves the codec state as it was.
        try {
            if ("PGSHA".equals(f[0])) {
                readAccuracy(f, sentence);
                return null;
            }
            if ("GGA".equals(type)) return readGga(f, sentence);
            if ("RMC".equals(type)) return readRmc(f, sentence);
        } catch (IllegalArgumentException ignored) {
            // Individual malformed fields reject this sentence only.
        }
        return null;
    }

    /**
     * Runs the same stateless test that accept uses to clear fusion; a bad checksum gives false.
     */
    public static boolean isExplicitlyInvalidFix(String rawSentence) {
        String[] f = sentenceFields(stripEnding(rawSentence));
        return f != null && explicitlyInvalidFields(f);
    }

    /**
     * Drops the leading '$' and the trailing "*hh", then splits with limit -1 so trailing empty
     * fields stay; noFixSentence yields 15 fields with f[6] = "0". Only the two talker characters
     * are checked to be uppercase letters.
     */
    private static String[] sentenceFields(String sentence) {
        if (!validChecksum(sentence)) return null;
        String[] f = sentence.substring(1, sentence.length() - 3).split(",", -1);
        if (f.length < 2 || f[0].length() != 5) return null;
        for (int i = 0; i < 2; i++) {
            char c = f[0].charAt(i);
            if (c < 'A' || c > 'Z') return null;
        }
        return f;
    }

    /**
     * A GGA counts as invalid only when its quality field parses as 0. A non-numeric quality gives
     * false here and is then rejected by readGga. An RMC is invalid when its status is V or, if
     * present, its mode indicator f[12] is N.
     */
    private static boolean explicitlyInvalidFields(String[] f) {
        String type = f[0].substring(2);
        if ("GGA".equals(type) && f.length >= 11) {
            try {
                if (integer(f[6]) == 0) return true;
            } catch (IllegalArgumentException ignored) {
                return false;
            }
        }
        return "RMC".equals(type) && f.length >= 10
            && ("V".equals(f[2]) || (f.length > 12 && "N".equals(f[12])));
    }

    /**
     * Quality must be 1 to 8, and 6 marks an estimated fix. Fields 1 to 10 are required, and the
     * geoid separation pair is read only when present.
     */
    private Fix readGga(String[] f, String sentence) {
        if (f.length < 11) return null;
        int quality = integer(f[6]);
        if (quality < 1 || quality > 8 || sentence.equals(lastGgaLine)) return null;
        Fix fix = new Fix();
        fix.estimated = quality == 6;
        fix.latitude = coordinate(f[2], f[3], true);
        fix.longitude = coordinate(f[4], f[5], false);
        long time = timeOfDay(f[1]);
        // Without a date anchor, the wall clock supplies the day until RMC or PGSHA does better.
        long anchor = dateAnchor != 0 ? dateAnchor : System.currentTimeMillis();
        Fix paired = recentAccuracy();
        // Uses a recent PGSHA timestamp as the anchor only when it matches mode and position and
        // the GGA time lands within 1.5 s of it. For example, GGA 23:59:59.500 with PGSHA at
        // 00:00:00.200 is placed on the earlier day, 700 ms apart.
        if (dateAnchor == 0 && paired != null && fix.estimated == paired.estimated
            && distanceMeters(fix, paired) <= accuracyRadius(paired)
            && Math.abs(nearestDay(time, paired.timeMillis) - paired.timeMillis) <= 1_500) anchor = paired.timeMillis;
        fix.timeMillis = nearestDay(time, anchor);
        // Rejects any GGA earlier than the last accepted fix of either type.
        if (fix.timeMillis < lastTime) return null;
        if (!f[7].isEmpty()) {
            fix.satellites = integer(f[7]);
            if (fix.satellites < 0 || fix.satellites > 999) return null;
        }
        if (!f[8].isEmpty()) {
            double hdop = decimal(f[8]);
            if (hdop < 0 || hdop > 1000) return null;
            // HDOP times 5, clamped to 3..1000; HDOP 0.9 gives 4.5, and HDOP 0.4 gives 2, which is
            // raised to 3.
            fix.accuracy = (float) Math.max(3, Math.min(1000, hdop * 5));
        }
        if (!f[9].isEmpty()) {
            // Altitude needs the unit M. A present geoid separation, also in M, is added to it,
            // and the sum must lie in -15000..100000.
            if (!"M".equals(f[10])) return null;
            fix.altitude = decimal(f[9]);
            if (f.length > 12 && !f[11].isEmpty()) {
                if (!"M".equals(f[12])) return null;
                fix.altitude += decimal(f[11]);
            }
            if (!finite(fix.altitude) || fix.altitude < -15_000 || fix.altitude > 100_000) return null;
            fix.hasAltitude = true;
        }
        // near() returns false on null, so lastRmc is read only when it exists.
        if (near(fix, lastRmc) && fix.estimated == lastRmc.estimated) {
            fix.speedMps = lastRmc.speedMps;
            fix.bearing = lastRmc.bearing;
            fix.hasSpeed = lastRmc.hasSpeed;
            fix.hasBearing = lastRmc.hasBearing;
        }
        // Saved before applyAccuracy can replace fix.accuracy with PGSHA metadata.
        lastGgaBaseAccuracy = fix.accuracy;
        applyAccuracy(fix);
        // A copy is stored so that changes the caller makes to the returned Fix cannot alter
        // fusion state.
        lastGga = copy(fix);
        lastGgaLine = sentence;
        dateAnchor = fix.timeMillis;
        lastTime = fix.timeMillis;
        return fix;
    }

    /**
     * Requires status A and a ddmmyy date in f[9], and reads an optional mode indicator from
     * f[12].
     */
    private Fix readRmc(String[] f, String sentence) {
        if (f.length < 10) return null;
        if (!"A".equals(f[2])) return null;
        if (sentence.equals(lastRmcLine)) return null;
        Fix fix = new Fix();
        // Only an explicit E marks the fix as estimated; a missing mode field counts as not
        // estimated.
        fix.estimated = f.length > 12 && "E".equals(f[12]);
        fix.latitude = coordinate(f[3], f[4], true);
        fix.longitude = coordinate(f[5], f[6], false);
        fix.timeMillis = day(f[9]) + timeOfDay(f[1]);
        // Time regressions are rejected only once an RMC has supplied an explicit date.
        if (explicitDate && fix.timeMillis < lastTime) return null;
        if (!f[7].isEmpty()) {
            double knots = decimal(f[7]);
            if (knots < 0 || knots > 4000) return null;
            // Knots to metres per second (1852 m per 3600 s); the 4000-knot cap matches encode's
            // 2057 m/s cap.
            fix.speedMps = (float) (knots * 0.5144444444444445);
            fix.hasSpeed = true;
        }
        if (!f[8].isEmpty()) {
            double track = decimal(f[8]);
            if (track < 0 || track > 360) return null;
            // A track of 360 is stored as 0.
            fix.bearing = (float) (track == 360 ? 0 : track);
            fix.hasBearing = true;
        }
        // Until the first RMC date is known, the GGA may sit on a wall-clock day; its time of day
        // (floorMod by DAY) is moved to the day nearest this RMC so near() compares the two
        // correctly.
        if (!explicitDate && lastGga != null) {
            lastGga.timeMillis = nearestDay(Math.floorMod(lastGga.timeMillis, DAY), fix.timeMillis);
        }
        if (near(fix, lastGga) && fix.estimated == lastGga.estimated) {
            fix.altitude = lastGga.altitude;
            fix.hasAltitude = lastGga.hasAltitude;
            // Takes the HDOP-based accuracy, not the GGA's PGSHA value, because applyAccuracy
            // below checks this fix on its own.
            fix.accuracy = lastGgaBaseAccuracy;
            fix.satellites = lastGga.satellites;
        }
        applyAccuracy(fix);
        explicitDate = true;
        dateAnchor = fix.timeMillis;
        lastTime = fix.timeMillis;
        lastRmc = copy(fix);
        lastRmcLine = sentence;
        return fix;
    }

    /**
     * Leaves lastTime, dateAnchor, explicitDate and the repeat-line memory alone, so time ordering
     * and date state survive invalid sentences.
     */
    private void clearFusion() {
        lastGga = null;
        lastRmc = null;
        accuracyMetadata = null;
        lastGgaBaseAccuracy = 5;
    }

    /**
     * Takes form 1 with six fields, or form 2 with seven fields ending in A or E. The fields are
     * epoch milliseconds, decimal latitude and longitude, and accuracy. Any failed check drops the
     * sentence silently, and a malformed number throws to accept.
     */
    private void readAccuracy(String[] f, String sentence) {
        boolean simple = f.length == 6 && "1".equals(f[1]);
        boolean estimate = f.length == 7 && "2".equals(f[1]) && ("A".equals(f[6]) || "E".equals(f[6]));
        if (!simple && !estimate || sentence.equals(lastAccuracyLine)) return;
        Fix metadata = new Fix();
        metadata.estimated = estimate && "E".equals(f[6]);
        // 12 or 13 digits, and validEpoch then limits the value further.
        if (f[2].length() < 12 || f[2].length() > 13) return;
        for (int i = 0; i < f[2].length(); i++) if (!digit(f[2].charAt(i))) return;
        metadata.timeMillis = Long.parseLong(f[2]);
        if (!validEpoch(metadata.timeMillis)) return;
        metadata.latitude = decimal(f[3]);
        metadata.longitude = decimal(f[4]);
        if (Math.abs(metadata.latitude) > 90 || Math.abs(metadata.longitude) > 180) return;
        double accuracy = decimal(f[5]);
        metadata.accuracy = (float) accuracy;
        // The float check catches a positive double that becomes 0 or infinity when narrowed to
        // float.
        if (accuracy <= 0 || !finite(metadata.accuracy) || metadata.accuracy <= 0) return;
        // Once an RMC has fixed the date, metadata more than 10 s away from the last fix is
        // ignored.
        if (explicitDate && Math.abs(metadata.timeMillis - lastTime) > 10_000) return;
        // Older metadata never replaces newer metadata that is still recent.
        Fix current = recentAccuracy();
        if (current != null && metadata.timeMillis < current.timeMillis) return;
        accuracyMetadata = metadata;
        // Age is measured on the monotonic clock, not against the sentence's own timestamp.
        accuracyReceivedAt = monotonicNanos.getAsLong();
        lastAccuracyLine = sentence;
    }

    /**
     * Returns the stored metadata while it is 0 to 5 s old; stale metadata stays stored but is not
     * used.
     */
    private Fix recentAccuracy() {
        if (accuracyMetadata == null) return null;
        long age = monotonicNanos.getAsLong() - accuracyReceivedAt;
        // A negative age means the monotonic clock went backwards; treat the metadata as stale.
        return age >= 0 && age <= ACCURACY_MAX_AGE_NANOS ? accuracyMetadata : null;
    }

    /**
     * Replaces the fix accuracy only for metadata with the same estimated flag, within 1.5 s, and
     * no farther away than the clamped accuracy radius.
     */
    private void applyAccuracy(Fix fix) {
        Fix metadata = recentAccuracy();
        if (metadata == null || fix.estimated != metadata.estimated
            || Math.abs(fix.timeMillis - metadata.timeMillis) > 1_500
            || distanceMeters(fix, metadata) > accuracyRadius(metadata)) return;
        fix.accuracy = metadata.accuracy;
        fix.accuracyReported = true;
    }

    /**
     * Clamps to 5..50 m, so an accuracy of 2 gives a radius of 5 and an accuracy of 120 gives 50.
     */
    private static double accuracyRadius(Fix fix) {
        return Math.max(5, Math.min(50, fix.accuracy));
    }

    /**
     * Builds the sentence readAccuracy accepts. Non-estimated fixes always use form 1, and
     * estimated fixes use form 2 with E. Coordinates use 7 decimals and accuracy uses 3.
     */
    public static String encodeAccuracy(Fix fix) {
        if (fix == null || !validEpoch(fix.timeMillis) || !finite(fix.latitude)
            || !finite(fix.longitude) || Math.abs(fix.latitude) > 90
            || Math.abs(fix.longitude) > 180 || !finite(fix.accuracy) || fix.accuracy <= 0) return null;
        String accuracy = String.format(Locale.US, "%.3f", fix.accuracy);
        // A very small positive accuracy that rounds to zero in the formatted
        // payload must not produce a sentence claiming zero accuracy.
        if (decimal(accuracy) <= 0) return null;
        if (fix.estimated) {
            return checksum(String.format(Locale.US, "PGSHA,2,%d,%.7f,%.7f,%s,E",
                fix.timeMillis, fix.latitude, fix.longitude, accuracy));
        }
        return checksum(String.format(Locale.US, "PGSHA,1,%d,%.7f,%.7f,%s",
            fix.timeMillis, fix.latitude, fix.longitude, accuracy));
    }

    /**
     * Shared fusion test: within 1.5 s and 200 m; a null second fix always fails.
     */
    private static boolean near(Fix a, Fix b) {
        return b != null && Math.abs(a.timeMillis - b.timeMillis) <= 1_500
            && distanceMeters(a, b) <= 200;
    }

    /**
     * Haversine distance; 12,742,000 m is twice a mean Earth radius of 6371 km, and min(1, h)
     * keeps rounding from pushing asin outside its domain.
     */
    private static double distanceMeters(Fix a, Fix b) {
        double dLat = Math.toRadians(a.latitude - b.latitude);
        double dLon = Math.toRadians(a.longitude - b.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
            + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude))
            * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 12_742_000 * Math.asin(Math.sqrt(Math.min(1, h)));
    }

    /**
     * Copies field by field, so any new Fix field must be added here or the fused state will drop
     * it.
     */
    private static Fix copy(Fix source) {
        Fix fix = new Fix();
        fix.latitude = source.latitude;
        fix.longitude = source.longitude;
        fix.altitude = source.altitude;
        fix.speedMps = source.speedMps;
        fix.bearing = source.bearing;
        fix.accuracy = source.accuracy;
        fix.satellites = source.satellites;
        fix.timeMillis = source.timeMillis;
        fix.hasAltitude = source.hasAltitude;
        fix.hasSpeed = source.hasSpeed;
        fix.hasBearing = source.hasBearing;
        fix.estimated = source.estimated;
        fix.accuracyReported = source.accuracyReported;
        return fix;
    }

    /**
     * After trailing CR/LF are removed, the sentence must be 9 to 1024 characters long, start with
     * '$' and end in '*' plus two hex digits of either case. The XOR of the printable ASCII
     * characters between them must equal those digits, and null gives false.
     */
    public static boolean validChecksum(String rawSentence) {
        String sentence = stripEnding(rawSentence);
        if (sentence == null || sentence.length() < 9 || sentence.length() > 1024
            || sentence.charAt(0) != '$') return false;
        int star = sentence.length() - 3;
        if (sentence.charAt(star) != '*') return false;
        int high = Character.digit(sentence.charAt(star + 1), 16);
        int low = Character.digit(sentence.charAt(star + 2), 16);
        if (high < 0 || low < 0) return false;
        int sum = 0;
        for (int i = 1; i < star; i++) {
            char value = sentence.charAt(i);
            if (value < 32 || value > 126 || value == '*' || value == '$') return false;
            sum ^= value;
        }
        return sum == ((high << 4) | low);
    }

    /**
     * Removes any trailing mix of CR and LF and returns the same instance when there is none.
     */
    private static String stripEnding(String sentence) {
        if (sentence == null) return null;
        int end = sentence.length();
        while (end > 0 && (sentence.charAt(end - 1) == '\r' || sentence.charAt(end - 1) == '\n')) end--;
        return end == sentence.length() ? sentence : sentence.substring(0, end);
    }

    /** Returns a GGA and an RMC sentence, or an empty array for an unusable fix. */
    public static String[] encode(Fix fix) {
        if (fix == null || !finite(fix.latitude) || !finite(fix.longitude)
            || Math.abs(fix.latitude) > 90 || Math.abs(fix.longitude) > 180) return new String[0];
        Calendar c = new GregorianCalendar(UTC, Locale.US);
        // A non-positive time is replaced by the current wall-clock time.
        c.setTimeInMillis(fix.timeMillis > 0 ? fix.timeMillis : System.currentTimeMillis());
        String time = String.format(Locale.US, "%02d%02d%02d.%03d",
            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
            c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND));
        // ddmmyy with a two-digit year, which day() maps back to 1980..2079.
        String date = String.format(Locale.US, "%02d%02d%02d",
            c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR) % 100);
        String lat = formatCoordinate(fix.latitude, true) + "," + (fix.latitude < 0 ? "S" : "N");
        String lon = formatCoordinate(fix.longitude, false) + "," + (fix.longitude < 0 ? "W" : "E");
        String alt = fix.hasAltitude && finite(fix.altitude) && fix.altitude >= -15000 && fix.altitude <= 100000
            ? String.format(Locale.US, "%.2f", fix.altitude) : "";
        float accuracy = finite(fix.accuracy) && fix.accuracy > 0 ? fix.accuracy : 5f;
        // Inverse of readGga's HDOP times 5, clamped to 0.6..200. Accuracy 4.5 gives "0.9", which
        // decodes back to 4.5, while accuracy 2 gives 0.6, which decodes to 3.
        String hdop = String.format(Locale.US, "%.1f", Math.max(0.6, Math.min(200.0, accuracy / 5.0)));
        // Estimated fixes send quality 6 and 00 satellites. The altitude may be empty before ",M",
        // because readGga checks the unit only when altitude is present.
        String gga = "GNGGA," + time + "," + lat + "," + lon + "," + (fix.estimated ? "6" : "1") + ","
            + String.format(Locale.US, "%02d", fix.estimated ? 0 : Math.max(0, Math.min(99, fix.satellites)))
            + "," + hdop + "," + alt + ",M,,M,,";
        // m/s to knots; 2057 m/s is about 3998.6 knots, under readRmc's 4000-knot limit.
        String speed = fix.hasSpeed && finite(fix.speedMps) && fix.speedMps >= 0 && fix.speedMps <= 2057
            ? String.format(Locale.US, "%.3f", fix.speedMps * 1.9438444924406046) : "";
        String bearing = fix.hasBearing && finite(fix.bearing) && fix.bearing >= 0 && fix.bearing <= 360
            ? String.format(Locale.US, "%.2f", fix.bearing % 360) : "";
        // Two empty magnetic-variation fields put A or E at index 12, where readRmc reads the
        // mode.
        String mode = fix.estimated ? ",,,E" : ",,,A";
        String rmc = "GNRMC," + time + ",A," + lat + "," + lon + "," + speed + "," + bearing + ","
            + date + mode;
        return new String[] {checksum(gga), checksum(rmc)};
    }

    /**
     * Rounds to 1e-5 minute before splitting off degrees, so minutes never print as 60. For
     * example, 12.5 gives 75,000,000, which is 12 degrees and 30.00000 minutes, printed as
     * "1230.00000".
     */
    private static String formatCoordinate(double value, boolean latitude) {
        long microMinutes = Math.round(Math.abs(value) * 60d * 100_000d);
        long degrees = microMinutes / 6_000_000L;
        double minutes = (microMinutes % 6_000_000L) / 100_000d;
        return String.format(Locale.US, latitude ? "%02d%08.5f" : "%03d%08.5f", degrees, minutes);
    }

    /**
     * XOR of the body characters as two uppercase hex digits, and the body must not contain '$' or
     * '*'. This matches what validChecksum verifies.
     */
    private static String checksum(String body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++) sum ^= body.charAt(i);
        return "$" + body + "*" + String.format(Locale.US, "%02X", sum);
    }

    /**
     * Quality 0 makes explicitlyInvalidFields true, so passing this to accept clears the fusion
     * state.
     */
    public static String noFixSentence() {
        return checksum("GNGGA,,,,,,0,00,,,M,,M,,");
    }

    /**
     * Expects ddmm or dddmm with an optional fraction after the dot. The value 4807.038 with N
     * gives 48 + 7.038/60, about 48.1173. Exactly 90 or 180 degrees is allowed only with zero
     * minutes.
     */
    private static double coordinate(String value, String hemisphere, boolean latitude) {
        int dot = value.indexOf('.');
        if (dot == -1 ? value.length() != (latitude ? 4 : 5) : dot != (latitude ? 4 : 5) || dot >= 0 && dot == value.length() - 1) {
            throw new IllegalArgumentException();
        }
        for (int i = 0; i < value.length(); i++) if (i != dot && !digit(value.charAt(i))) throw new IllegalArgumentException();
        double raw = decimal(value);
        int degrees = (int) (raw / 100);
        double minutes = raw - degrees * 100;
        int maxDegrees = latitude ? 90 : 180;
        if (degrees > maxDegrees || minutes < 0 || minutes >= 60 || degrees == maxDegrees && minutes != 0) {
            throw new IllegalArgumentException();
        }
        String negative = latitude ? "S" : "W";
        String positive = latitude ? "N" : "E";
        if (!negative.equals(hemisphere) && !positive.equals(hemisphere)) throw new IllegalArgumentException();
        double decimal = degrees + minutes / 60;
        return negative.equals(hemisphere) ? -decimal : decimal;
    }

    /**
     * Returns milliseconds since midnight from hhmmss plus an optional 1 to 9 digit fraction. Only
     * the first three fraction digits are used, truncated: "123519.5" gives 500 ms and
     * "123519.1239" gives 123 ms.
     */
    private static long timeOfDay(String value) {
        if (value.length() < 6) throw new IllegalArgumentException();
        for (int i = 0; i < 6; i++) if (!digit(value.charAt(i))) throw new IllegalArgumentException();
        int hour = Integer.parseInt(value.substring(0, 2));
        int minute = Integer.parseInt(value.substring(2, 4));
        int second = Integer.parseInt(value.substring(4, 6));
        if (hour > 23 || minute > 59 || second > 59) throw new IllegalArgumentException();
        int millis = 0;
        if (value.length() > 6) {
            if (value.charAt(6) != '.' || value.length() < 8 || value.length() > 16) throw new IllegalArgumentException();
            for (int i = 7; i < value.length(); i++) if (!digit(value.charAt(i))) throw new IllegalArgumentException();
            for (int i = 0; i < 3; i++) millis = millis * 10 + (7 + i < value.length() ? value.charAt(7 + i) - '0' : 0);
        }
        return ((hour * 60L + minute) * 60 + second) * 1000 + millis;
    }

    /**
     * Parses ddmmyy with years 80..99 in the 1900s and the rest in the 2000s. The non-lenient
     * calendar throws IllegalArgumentException from getTimeInMillis on impossible dates such as
     * day 31 of month 02.
     */
    private static long day(String value) {
        if (value.length() != 6) throw new IllegalArgumentException();
        for (int i = 0; i < 6; i++) if (!digit(value.charAt(i))) throw new IllegalArgumentException();
        int year = Integer.parseInt(value.substring(4, 6));
        GregorianCalendar calendar = new GregorianCalendar(UTC, Locale.US);
        calendar.setLenient(false);
        calendar.clear();
        calendar.set(year + (year >= 80 ? 1900 : 2000), Integer.parseInt(value.substring(2, 4)) - 1,
            Integer.parseInt(value.substring(0, 2)));
        return calendar.getTimeInMillis();
    }

    /** Places a time of day on the UTC day that brings it nearest to the reference time. */
    private static long nearestDay(long timeOfDay, long previous) {
        // Start of the reference UTC day plus the time of day, then shifted by one day if more
        // than 12 h away. With a reference of 23:00 and a time of 00:30, the first candidate is
        // 22.5 h earlier and moves to 00:30 on the next day.
        long candidate = previous - Math.floorMod(previous, DAY) + timeOfDay;
        if (candidate - previous > DAY / 2) candidate -= DAY;
        if (previous - candidate > DAY / 2) candidate += DAY;
        return candidate;
    }

    /**
     * Unsigned digits only, and at most 9 of them so the value always fits an int.
     */
    private static int integer(String value) {
        if (value.isEmpty() || value.length() > 9) throw new IllegalArgumentException();
        for (int i = 0; i < value.length(); i++) {
            if (!digit(value.charAt(i))) throw new IllegalArgumentException();
        }
        return Integer.parseInt(value);
    }

    /**
     * Allows an optional leading '-', at most one dot, and digits, so it rejects exponents, '+'
     * and "NaN". Input such as "-" or "." passes the loop, but Double.parseDouble throws
     * NumberFormatException, a subclass of IllegalArgumentException.
     */
    private static double decimal(String value) {
        if (value.isEmpty() || value.length() > 64) throw new IllegalArgumentException();
        int dots = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '.' && ++dots == 1 || i == 0 && c == '-' || digit(c)) {
                continue;
            }
            throw new IllegalArgumentException();
        }
        double parsed = Double.parseDouble(value);
        if (!finite(parsed)) throw new IllegalArgumentException();
        return parsed;
    }

    private static boolean finite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    private static boolean digit(char c) {
        return c >= '0' && c <= '9';
    }

    /**
     * Half-open range: MIN_EPOCH included, MAX_EPOCH excluded.
     */
    private static boolean validEpoch(long epochMillis) {
        return epochMillis >= MIN_EPOCH && epochMillis < MAX_EPOCH;
    }
}
