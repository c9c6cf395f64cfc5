package cn.talleren.app;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Process-wide singleton. Every read and write holds the STATE lock, and callers outside the lock
 * only see copies taken by get().
 */
public final class AppState {
    public static final class Satellite {
        public final int svid;
        public final int constellation;
        public final float azimuth;
        public final float elevation;
        public final float cn0;
        public final boolean used;

        public Satellite(int svid, int constellation, float azimuth, float elevation, float cn0, boolean used) {
            this.svid = svid;
            this.constellation = constellation;
            this.azimuth = azimuth;
            this.elevation = elevation;
            this.cn0 = cn0;
            this.used = used;
        }
    }

    public static final class Snapshot {
        public final boolean running;
        public final boolean sharing;
        public final boolean wifi;
        public final boolean testLocation;
        public final long testEndsAt;
        public final boolean satellitesRemote;
        public final boolean satelliteReportsAvailable;
        public final long lastSatelliteAt;
        public final String status;
        public final String lastError;
        public final String inertialStatus;
        public final String inertialDetails;
        public final List<String> peers;
        public final List<Satellite> satellites;
        public final List<String> logs;
        public final Location location;
        public final long sentLines;
        public final long receivedLines;
        public final long bytes;
        public final long startedAt;
        public final long lastFixAt;
        public final long lastDataAt;

        /**
         * Lists are copied and wrapped as unmodifiable, and Location goes through its copy
         * constructor, so a snapshot can be read without the lock and never changes after it is
         * taken.
         */
        private Snapshot(AppState state) {
            running = state.running;
            sharing = state.sharing;
            wifi = state.wifi;
            testLocation = state.testLocation;
            testEndsAt = state.testEndsAt;
            satellitesRemote = state.satellitesRemote;
            satelliteReportsAvailable = state.satelliteReportsAvailable;
            lastSatelliteAt = state.lastSatelliteAt;
            status = state.status;
            lastError = state.lastError;
            inertialStatus = state.inertialStatus;
            inertialDetails = state.inertialDetails;
            peers = Collections.unmodifiableList(new ArrayList<>(state.peers));
            satellites = Collections.unmodifiableList(new ArrayList<>(state.satellites));
            logs = Collections.unmodifiableList(new ArrayList<>(state.logs));
            location = state.location == null ? null : new Location(state.location);
            sentLines = state.sentLines;
            receivedLines = state.receivedLines;
            bytes = state.bytes;
            startedAt = state.startedAt;
            lastFixAt = state.lastFixAt;
            lastDataAt = state.lastDataAt;
        }
    }

    private static final AppState STATE = new AppState();
    /**
     * SimpleDateFormat is not thread-safe; it is only used inside note() while holding the STATE
     * lock.
     */
    private final SimpleDateFormat logClock = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);

    private boolean running;
    private boolean sharing = true;
    private boolean wifi = true;
    private String status = "准备就绪";
    private String lastError = "";
    private String inertialStatus = "未启用惯性辅助";
    private String inertialDetails = "";
    private List<String> peers = new ArrayList<>();
    private List<Satellite> satellites = new ArrayList<>();
    private final ArrayList<String> logs = new ArrayList<>();
    private Location location;
    private long sentLines;
    private long receivedLines;
    private long bytes;
    private long startedAt;
    private long lastFixAt;
    private long lastDataAt;
    private boolean testLocation;
    private long testEndsAt;
    private boolean satellitesRemote;
    private boolean satelliteReportsAvailable;
    private long lastSatelliteAt;

    private AppState() {
    }

    public static Snapshot get() {
        synchronized (STATE) {
            return new Snapshot(STATE);
        }
    }

    /**
     * Null or empty messages are dropped. The log keeps at most 160 lines, removing the oldest
     * first.
     */
    public static void note(String message) {
        if (message == null || message.isEmpty()) {
            return;
        }
        synchronized (STATE) {
            STATE.logs.add(STATE.logClock.format(new Date()) + "  " + message);
            while (STATE.logs.size() > 160) {
                STATE.logs.remove(0);
            }
        }
    }

    /**
     * note() takes the same lock again here, which Java's reentrant monitors allow. A null message
     * is logged as the generic error text.
     */
    public static void reportError(String message) {
        synchronized (STATE) {
            STATE.lastError = message == null ? "未知错误" : message;
            note(STATE.lastError);
        }
    }

    /**
     * Starts a session: clears peers, satellites, fix and all counters. In receive mode (sharing
     * false), satellites are marked remote from the start.
     */
    static void begin(AppSettings settings) {
        synchronized (STATE) {
            STATE.running = true;
            STATE.testLocation = false;
            STATE.testEndsAt = 0L;
            STATE.sharing = settings.sharing;
            STATE.wifi = settings.wifi;
            STATE.status = "正在启动";
            STATE.lastError = "";
            STATE.inertialStatus = settings.sharing
                    ? (settings.inertialAssist ? "正在检查发送端传感器" : "未启用惯性辅助")
                    : "等待发送端惯性数据";
            STATE.inertialDetails = "";
            STATE.peers.clear();
            STATE.satellites.clear();
            STATE.satellitesRemote = !settings.sharing;
            STATE.satelliteReportsAvailable = false;
            STATE.lastSatelliteAt = 0L;
            STATE.location = null;
            STATE.bytes = 0L;
            STATE.receivedLines = 0L;
            STATE.sentLines = 0L;
            STATE.lastDataAt = 0L;
            STATE.lastFixAt = 0L;
            STATE.startedAt = System.currentTimeMillis();
            note((settings.sharing ? "共享 GPS" : "接收 GPS") + " · " + (settings.wifi ? "WiFi / TCP" : "蓝牙 SPP"));
        }
    }

    /**
     * Test mode always runs as a receiver (sharing false) with local satellites. endsAt is stored
     * as given and is not checked here.
     */
    static void beginLocationTest(long endsAt) {
        synchronized (STATE) {
            STATE.running = true;
            STATE.sharing = false;
            STATE.testLocation = true;
            STATE.testEndsAt = endsAt;
            STATE.status = "正在启动模拟定位测试";
            STATE.lastError = "";
            STATE.inertialStatus = "测试定位 · 未采集传感器";
            STATE.inertialDetails = "";
            STATE.peers.clear();
            STATE.satellites.clear();
            STATE.satellitesRemote = false;
            STATE.satelliteReportsAvailable = false;
            STATE.lastSatelliteAt = 0L;
            STATE.location = null;
            STATE.bytes = 0L;
            STATE.receivedLines = 0L;
            STATE.sentLines = 0L;
            STATE.lastDataAt = 0L;
            STATE.lastFixAt = 0L;
            STATE.startedAt = System.currentTimeMillis();
            note("模拟定位测试 · 深圳火车站 · 最长 5 分钟，可随时停止");
        }
    }

    /**
     * Bytes, line counts, startedAt, lastDataAt and lastError are left untouched, so the last
     * session's totals stay visible after stopping.
     */
    static void finish(String reason) {
        synchronized (STATE) {
            STATE.running = false;
            STATE.testLocation = false;
            STATE.testEndsAt = 0L;
            STATE.status = reason;
            STATE.inertialStatus = "未采集 · 传输已停止";
            STATE.inertialDetails = "";
            STATE.peers.clear();
            STATE.satellites.clear();
            STATE.satellitesRemote = false;
            STATE.satelliteReportsAvailable = false;
            STATE.lastSatelliteAt = 0L;
            STATE.location = null;
            STATE.lastFixAt = 0L;
            note(reason);
        }
    }

    static void status(String value) {
        synchronized (STATE) {
            STATE.status = value;
        }
    }

    static void clearError() {
        synchronized (STATE) {
            STATE.lastError = "";
        }
    }

    static void peers(List<String> value) {
        synchronized (STATE) {
            // The list is copied, so later changes to the caller's list are not seen here.
            STATE.peers = new ArrayList<>(value);
        }
    }

    /**
     * Local reports: not remote and available.
     */
    static void satellites(List<Satellite> value) {
        satellites(value, false, true);
    }

    /**
     * When unavailable, the list is emptied whatever value holds, and lastSatelliteAt is reset to
     * 0.
     */
    static void satellites(List<Satellite> value, boolean remote, boolean available) {
        synchronized (STATE) {
            STATE.satellites = available ? new ArrayList<>(value) : new ArrayList<>();
            STATE.satellitesRemote = remote;
            STATE.satelliteReportsAvailable = available;
            STATE.lastSatelliteAt = available ? System.currentTimeMillis() : 0L;
        }
    }

    static void clearSatellites(boolean remote) {
        satellites(Collections.<Satellite>emptyList(), remote, false);
    }

    static void inertial(String status, String details) {
        synchronized (STATE) {
            STATE.inertialStatus = status == null ? "" : status;
            STATE.inertialDetails = details == null ? "" : details;
        }
    }

    /**
     * A null fix clears the location and sets lastFixAt to 0. Otherwise a copy is stored with the
     * current time.
     */
    static void fix(Location value) {
        synchronized (STATE) {
            STATE.location = value == null ? null : new Location(value);
            STATE.lastFixAt = value == null ? 0L : System.currentTimeMillis();
        }
    }

    /**
     * bytes is one counter shared by the sent and received directions.
     */
    static void sent(int bytes) {
        synchronized (STATE) {
            STATE.sentLines++;
            STATE.bytes += bytes;
            STATE.lastDataAt = System.currentTimeMillis();
        }
    }

    static void received(int bytes) {
        synchronized (STATE) {
            STATE.receivedLines++;
            STATE.bytes += bytes;
            STATE.lastDataAt = System.currentTimeMillis();
        }
    }
}
