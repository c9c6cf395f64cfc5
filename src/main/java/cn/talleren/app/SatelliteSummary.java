/*
 * Merges raw GNSS observations into one entry per constellation and satellite id, sorts the
 * entries by a fixed constellation order, and counts total and used satellites per constellation.
 * aggregate groups observations by key, Merged keeps the best representative together with the
 * strongest cn0 and whether any copy was used, and the private constructor builds the tallies.
 * Display names and colors per constellation are also provided.
 */
package cn.talleren.app;

import android.location.GnssStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Immutable per-satellite summary. */
public final class SatelliteSummary {
    /**
     * The position in this array is the sort rank; constellations not listed sort after all of
     * them. displayOrder hands out a copy, so callers cannot change the ranking.
     */
    private static final int[] ORDER = {
            GnssStatus.CONSTELLATION_BEIDOU, GnssStatus.CONSTELLATION_GPS,
            GnssStatus.CONSTELLATION_GLONASS, GnssStatus.CONSTELLATION_GALILEO,
            GnssStatus.CONSTELLATION_QZSS, GnssStatus.CONSTELLATION_IRNSS,
            GnssStatus.CONSTELLATION_SBAS, GnssStatus.CONSTELLATION_UNKNOWN};

    public static final class Observation {
        public final int svid;
        public final int constellation;
        /** Degrees, or NaN when the coordinate was not reported. */
        public final float azimuth;
        /** Degrees, or NaN when the coordinate was not reported. */
        public final float elevation;
        public final float cn0;
        public final boolean used;

        public Observation(int svid, int constellation, float azimuth, float elevation,
                           float cn0, boolean used) {
            this.svid = svid;
            // Codes outside 0..7 become 0, which keeps the per-constellation array indices in
            // range.
            this.constellation = normalize(constellation);
            this.azimuth = azimuth;
            this.elevation = elevation;
            // NaN, infinite and non-positive values are stored as 0.
            this.cn0 = Float.isFinite(cn0) && cn0 > 0f ? cn0 : 0f;
            this.used = used;
        }

        /**
         * Elevation must be non-negative here, so a satellite reported below the horizon counts as
         * having no sky position.
         */
        public boolean hasSkyPosition() {
            return Float.isFinite(azimuth) && azimuth >= 0f && azimuth <= 360f
                    && Float.isFinite(elevation) && elevation >= 0f && elevation <= 90f;
        }
    }

    /**
     * Indexed by the normalized constellation, 0..7.
     */
    private final int[] usedByConstellation = new int[8];
    private final int[] totalByConstellation = new int[8];

    public final List<Observation> satellites;
    public final int total;
    public final int used;

    private SatelliteSummary(List<Observation> satellites) {
        this.satellites = Collections.unmodifiableList(satellites);
        this.total = satellites.size();
        int usedTotal = 0;
        for (Observation satellite : satellites) {
            totalByConstellation[satellite.constellation]++;
            if (satellite.used) {
                usedTotal++;
                usedByConstellation[satellite.constellation]++;
            }
        }
        this.used = usedTotal;
    }

    public static SatelliteSummary aggregate(List<Observation> observations) {
        // LinkedHashMap keeps first-seen order until the sort below replaces it.
        Map<Long, Merged> unique = new LinkedHashMap<>();
        if (observations != null) {
            for (Observation observation : observations) {
                // Null entries and non-positive svids are skipped.
                if (observation == null || observation.svid <= 0) continue;
                long identity = ((long) observation.constellation << 32)
                        | (observation.svid & 0xffffffffL);
                Merged merged = unique.get(identity);
                if (merged == null) unique.put(identity, new Merged(observation));
                else merged.add(observation);
            }
        }
        List<Observation> result = new ArrayList<>();
        for (Merged merged : unique.values()) result.add(merged.value());
        // Sorts by constellation rank, then by svid within a constellation.
        Collections.sort(result, (first, second) -> {
            if (first.constellation == second.constellation) {
                return Integer.compare(first.svid, second.svid);
            }
            return Integer.compare(rank(first.constellation), rank(second.constellation));
        });
        return new SatelliteSummary(result);
    }

    public int used(int constellation) {
        return usedByConstellation[normalize(constellation)];
    }

    public int total(int constellation) {
        return totalByConstellation[normalize(constellation)];
    }

    public static int[] displayOrder() {
        return ORDER.clone();
    }

    private static int rank(int constellation) {
        for (int index = 0; index < ORDER.length; index++) {
            if (ORDER[index] == constellation) return index;
        }
        return ORDER.length;
    }

    private static final class Merged {
        Observation representative;
        float maxCn0;
        boolean used;

        Merged(Observation first) {
            representative = first;
            maxCn0 = first.cn0;
            used = first.used;
        }

        /**
         * The candidate replaces the representative if it has a sky position and the
         * representative does not, or if both match on that and the candidate has a strictly
         * higher cn0; on a tie the earlier one stays.
         */
        void add(Observation candidate) {
            if (candidate.hasSkyPosition() && !representative.hasSkyPosition()
                    || candidate.hasSkyPosition() == representative.hasSkyPosition()
                    && candidate.cn0 > representative.cn0) {
                representative = candidate;
            }
            maxCn0 = Math.max(maxCn0, candidate.cn0);
            used |= candidate.used;
        }

        /**
         * Combines the representative's angles with the strongest cn0 and the OR of used from all
         * copies, so cn0 may come from a different copy than the angles.
         */
        Observation value() {
            return new Observation(representative.svid, representative.constellation,
                    representative.azimuth, representative.elevation, maxCn0, used);
        }
    }

    public static String name(int constellation) {
        // Normalizing first sends codes outside 0..7 to the same label as 0.
        switch (normalize(constellation)) {
            case GnssStatus.CONSTELLATION_GPS: return "GPS";
            case GnssStatus.CONSTELLATION_SBAS: return "SBAS";
            case GnssStatus.CONSTELLATION_GLONASS: return "GLONASS";
            case GnssStatus.CONSTELLATION_QZSS: return "QZSS";
            case GnssStatus.CONSTELLATION_BEIDOU: return "北斗";
            case GnssStatus.CONSTELLATION_GALILEO: return "Galileo";
            case GnssStatus.CONSTELLATION_IRNSS: return "NavIC";
            default: return "其他";
        }
    }

    public static int color(int constellation) {
        switch (normalize(constellation)) {
            case GnssStatus.CONSTELLATION_GPS: return 0xFF59D5FF;
            case GnssStatus.CONSTELLATION_SBAS: return 0xFF9CBCFF;
            case GnssStatus.CONSTELLATION_GLONASS: return 0xFFB59AFF;
            case GnssStatus.CONSTELLATION_QZSS: return 0xFFFF8FBD;
            case GnssStatus.CONSTELLATION_BEIDOU: return 0xFFFFBE6B;
            case GnssStatus.CONSTELLATION_GALILEO: return 0xFF42DFB9;
            case GnssStatus.CONSTELLATION_IRNSS: return 0xFFFF947C;
            default: return 0xFFA9BBD2;
        }
    }

    private static int normalize(int constellation) {
        return constellation >= 0 && constellation <= 7
                ? constellation : 0;
    }
}
