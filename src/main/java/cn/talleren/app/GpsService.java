/*
 * Runs a single foreground session that either shares this device's own GPS over a TCP or
 * Bluetooth transport, receives NMEA from a peer and optionally writes it into system location
 * through a mock or root sink, or runs a five-minute mock-location test at fixed coordinates.
 * onStartCommand validates the settings, claims the static sessionOwner under SESSION_LOCK, enters
 * the foreground and posts beginSession or beginLocationTest to a dedicated worker HandlerThread.
 * From then on, transport callbacks, the location, GNSS and NMEA listeners and the one-second tick
 * all post to or run on that worker, and the tick drives recovery, staleness expiry and wake-lock
 * renewal. The generation counter makes callbacks from closed transports go quiet, and stopping,
 * set by requestStop or fail, makes every path return early. onDestroy runs cleanup on the worker
 * and then releases ownership.
 */
package cn.talleren.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/** Single foreground owner for one live transport session, acting as either source or receiver. */
public final class GpsService extends Service {
  private static final String CHANNEL = "gps_transfer";
  private static final int NOTIFICATION_ID = 10110;
  public static final String ACTION_START = "cn.talleren.app.START";
  /**
   * Restart action. Its EXTRA_RECOVERY_REASON is checked against user settings, and a null intent
   * (a sticky restart by the system) is handled as reason "system".
   */
  public static final String ACTION_RECOVER_SESSION = "cn.talleren.app.RECOVER_SESSION";
  public static final String EXTRA_RECOVERY_REASON = "recoveryReason";
  public static final String ACTION_TEST_LOCATION = "cn.talleren.app.TEST_LOCATION";
  public static final String ACTION_STOP_TEST_LOCATION = "cn.talleren.app.STOP_TEST_LOCATION";
  public static final String EXTRA_TEST_LOCATION = "talleRenTestLocation";
  public static final String ACTION_STOP = "cn.talleren.app.STOP";
  private static final double TEST_LATITUDE = 22.534400;
  private static final double TEST_LONGITUDE = 114.112100;
  /**
   * How long a location test lasts; beginLocationTest turns it into an elapsedRealtime deadline.
   */
  private static final long LOCATION_TEST_DURATION_MS = 5L * 60L * 1000L;
  /**
   * Each wake-lock acquisition lapses after this long. The tick re-acquires after five minutes, so
   * the lock stays held as long as ticks keep running.
   */
  private static final long WAKE_TIMEOUT_MS = 10L * 60L * 1000L;
  /**
   * A position older than this is cleared by the tick. onLocationChanged also rejects samples
   * whose age exceeds it.
   */
  private static final long FIX_TIMEOUT_MS = 10_000L;
  /**
   * Raw NMEA counts as reporting only if a parsed raw sentence arrived within this window;
   * otherwise GGA/RMC are generated from the Location.
   */
  private static final long RAW_FALLBACK_MS = 2_500L;
  /**
   * Satellite status older than this is treated as stale by the tick and by a newly arriving peer.
   */
  private static final long SATELLITE_TIMEOUT_MS = 15_000L;
  /**
   * With no location, satellite or NMEA activity for this long, maintainGnss resubscribes.
   */
  private static final long GNSS_SILENCE_MS = 30_000L;
  /**
   * Minimum spacing between GNSS resubscriptions. It is also how long satellites may be in use
   * without a location callback before a resubscription.
   */
  private static final long GNSS_RESTART_COOLDOWN_MS = 60_000L;
  /**
   * Satellite reports go out at most once per this interval; a dirty report waits for the next
   * tick.
   */
  private static final long SATELLITE_TRANSMIT_INTERVAL_MS = 1_000L;
  /**
   * Guards sessionOwner, the one instance allowed to run a session. Another instance must wait
   * (when recovering) or stop.
   */
  private static final Object SESSION_LOCK = new Object();
  private static GpsService sessionOwner;

  /**
   * Main-thread handler for notification updates, ownership retries and stop requests.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Dedicated thread whose looper serializes session work and the listener callbacks.
   */
  private HandlerThread thread;
  private Handler worker;
  /**
   * Bumped whenever a session or transport is opened or torn down. Transport listeners capture the
   * value current at open time and drop callbacks once it has moved on.
   */
  private volatile int generation;
  /**
   * Volatile because transport threads and the main thread read it. Once set it is never cleared,
   * and nearly every path returns early on it.
   */
  private volatile boolean stopping;
  private volatile boolean testLocation;
  /**
   * Set once this instance owns a session, so later start commands skip setup and only pick a
   * return value.
   */
  private boolean starting;

  private AppSettings settings;
  private LocationManager locationManager;
  private MockLocationSink mockSink;
  private RootLocationSink rootSink;
  private Transport transport;
  private NmeaCodec decoder;
  private NmeaCodec sourceDecoder;
  private Location currentFix;
  private PowerManager.WakeLock wakeLock;
  private WifiManager.WifiLock wifiLock;
  private long lastWakeRenewal;
  /**
   * Connected peers. At zero, send discards everything and receive ignores input.
   */
  private int peerCount;
  /**
   * Marks a failed start or fail() so finishSession reports the error state and the start result
   * is not sticky.
   */
  private boolean failure;

  private long testEndsElapsed;
  private boolean rawAvailable;
  private RawNmeaGate rawGate;
  private long lastRawElapsed;
  private long lastGpsElapsed;
  private boolean locationRegistered;
  private boolean gnssRegistered;
  private boolean nmeaRegistered;
  private long lastLocationCallbackElapsed;
  private long lastGnssActivityElapsed;
  private long lastGnssRestartElapsed;
  private int usedSatellites;
  /**
   * Incremented before each satellite report is encoded, so every transmission carries a new
   * sequence number.
   */
  private long satelliteSequence;

  private InertialSensors inertialSensors;
  private InertialNavigator inertial;
  private InertialNavigator.Sample latestImu;
  private long lastFixElapsed;
  private long lastImuTransmitNanos;
  private final TelemetryFreshness telemetryFreshness = new TelemetryFreshness();
  private final SatelliteCodec.Assembler satelliteAssembler = new SatelliteCodec.Assembler();
  private long lastSatelliteElapsed;
  private long lastReceivedImuElapsed;
  private long lastInvalidLog;
  /**
   * The latest local satellite observations. The epoch orders reports, and the dirty flag means
   * they have not yet been sent since the last change.
   */
  private List<SatelliteSummary.Observation> satelliteReport = Collections.emptyList();
  private boolean satelliteReportAvailable;
  private boolean satelliteReportDirty;
  private long satelliteReportEpochNanos;
  private long lastSatelliteTransmitElapsed;
  /**
   * Last status reported by the transport, shown while no peer is connected.
   */
  private String transportStatus = "正在连接";
  private String lastPublishedStatus = "";
  private int transportRecoveryAttempts;
  private long nextTransportRecoveryElapsed;
  private boolean transportRecovering;
  private int rootRecoveryAttempts;
  private long nextRootRecoveryElapsed;
  /**
   * Highest source UTC the root sink accepted. Together with the floor it keeps positions from
   * before a root outage from being written again after reconnect.
   */
  private long lastRootAcceptedSourceUtc;
  private long rootRecoverySourceUtcFloor;
  /**
   * When this instance began waiting for another owner to finish. It persists across the 250 ms
   * retries so the 15 s limit counts from the first attempt.
   */
  private long ownershipWaitStarted;
  private boolean recoveringSession;
  private boolean rootRecovering;
  /**
   * Bounded handoff from the transport thread to the worker. On overflow the oldest line is
   * discarded.
   */
  private final ArrayBlockingQueue<String> incoming = new ArrayBlockingQueue<>(128);
  /**
   * True while a drainIncoming run is posted or running, so at most one is queued.
   */
  private final AtomicBoolean drainScheduled = new AtomicBoolean();
  private final AtomicLong droppedLines = new AtomicLong();
  private long lastDropReport;
  private long reportedDropped;

  public static String notificationChannelId() {
    return CHANNEL;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Returns null, so clients cannot bind; the service is driven only by start intents.
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Session work runs on this thread so the shared fields below need no further locking.
    thread = new HandlerThread("TalleRenSession");
    thread.start();
    worker = new Handler(thread.getLooper());
    locationManager =
        (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    // Channels exist only on O and later; low importance keeps the ongoing notification quiet.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
          CHANNEL, "GPS 共享连接", NotificationManager.IMPORTANCE_LOW);
      channel.setDescription("共享或接收 GPS 时保持连接，并提供停止按钮");
      channel.setShowBadge(false);
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
          .createNotificationChannel(channel);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int id) {
    // A null intent comes from the system restarting a sticky service and is treated as recovery
    // below.
    String action = intent == null ? null : intent.getAction();
    if (ACTION_STOP_TEST_LOCATION.equals(action)) {
      // Stops a running test, or an instance that never started a session; a running normal
      // session ignores this action.
      if (testLocation || !starting) requestStop();
      return START_NOT_STICKY;
    }
    boolean startTestLocation = ACTION_TEST_LOCATION.equals(action);
    AppSettings restored = null;
    boolean recovering = intent == null || ACTION_RECOVER_SESSION.equals(action);
    if (recovering) {
      AppSettings current = AppSettings.load(this);
      String reason = intent == null ? "system"
          : intent.getStringExtra(EXTRA_RECOVERY_REASON);
      // Trace: reason "boot" uses startOnBoot; "system" or "package" uses backgroundRecovery; any
      // other reason, including a missing extra, gives false. In that case restored stays null and
      // the service stops without clearing the saved recovery record.
      boolean allowedByUser = "boot".equals(reason)
          ? current.startOnBoot
          : (("system".equals(reason)
              || "package".equals(reason))
              && current.backgroundRecovery);
      if (allowedByUser) restored = SessionRecovery.loadActive(this);
      if (restored == null) {
        // An instance already running a session ignores a recovery it cannot honour instead of
        // stopping.
        if (!starting) requestStop(false);
        return START_NOT_STICKY;
      }
    }
    // Any other action, including ACTION_STOP sent by the notification button, stops the service
    // and clears the recovery record.
    if (!startTestLocation && !recovering && !ACTION_START.equals(action)) {
      requestStop();
      return START_NOT_STICKY;
    }
    // Only the first accepted command of an instance claims ownership and starts work; later ones
    // fall through to the tail.
    if (!starting && !stopping) {
      synchronized (SESSION_LOCK) {
        GpsService active = sessionOwner;
        if (active != null && active != this) {
          // A recovery that finds another owner enters the foreground with a waiting notification
          // and re-delivers the same command every 250 ms. It gives up with an error once 15 s
          // have passed since the first attempt.
          if (recovering) {
            // Assigned before showForeground because that method reads settings.sharing.
            settings = restored;
            try {
              showForeground(
                  notification("正在等待上次会话关闭后恢复连接"), false);
            } catch (RuntimeException error) {
              SessionRecovery.notice(this, "后台恢复未能进入前台服务："
                  + message(error));
              requestStop(false);
              return START_NOT_STICKY;
            }
            long now = SystemClock.elapsedRealtime();
            if (ownershipWaitStarted == 0L) ownershipWaitStarted = now;
            if (now - ownershipWaitStarted < 15_000L) {
              main.postDelayed(() -> {
                // Re-runs the whole command with the original arguments. If ownership has been
                // released by then, it proceeds normally.
                if (!stopping) onStartCommand(intent, flags, id);
              }, 250L);
            } else {
              AppState.reportError("上次连接尚未完成关闭，请打开应用重新启动");
              requestStop(false);
            }
            return START_STICKY;
          }
          // A fresh start while an older instance is still shutting down is rejected rather than
          // queued.
          AppState.reportError("上次传输正在关闭，请稍后重新启动");
          requestStop(false);
          return recovering ? START_STICKY : START_NOT_STICKY;
        }
        sessionOwner = this;
      }
      // From here on this instance owns the session and never re-enters this block.
      starting = true;
      testLocation = startTestLocation;
      recoveringSession = recovering;
      settings = restored != null ? restored : AppSettings.load(this);
      // A test must never be resumed by recovery, so any saved session record is dropped.
      if (startTestLocation) clearRecoveryIntent();
      if (startTestLocation) AppState.beginLocationTest(
          System.currentTimeMillis() + LOCATION_TEST_DURATION_MS);
      else AppState.begin(settings);
      try {
        // A false result aborts the start, using the latest AppState error as the message.
        if (!MockLocationSink.recoverAfterProcessDeath(this)) {
          throw new IllegalStateException(AppState.get().lastError);
        }
        if (startTestLocation) validateLocationTest();
        else validate(settings, recovering);
        showForeground(notification(startTestLocation
            ? "模拟定位测试 · 深圳火车站 · 5 分钟后自动停止" : "正在启动连接"),
            startTestLocation);
        // Only a fresh normal start records the session; a recovered one keeps the record it was
        // restored from.
        if (!startTestLocation && !recovering) SessionRecovery.recordStarted(this, settings);
        if (recovering) {
          AppState.note("正在恢复上次运行的正常传输会话；等待新连接和真实新定位");
        }
        // Sinks, transport and GNSS are set up off the main thread.
        worker.post(startTestLocation ? this::beginLocationTest : this::beginSession);
      } catch (Exception error) {
        failure = true;
        if (recovering) {
          SessionRecovery.notice(this, "后台恢复未成功，请打开应用检查权限后重新启动："
              + message(error));
        }
        AppState.reportError("无法启动：" + message(error));
        // requestStop() also clears the recovery record, so a failed start is not resumed later.
        requestStop();
      }
      // Settings are reloaded from storage, so the sticky decision reflects the current
      // backgroundRecovery value.
      return failure || startTestLocation
          || !AppSettings.load(this).backgroundRecovery
          ? START_NOT_STICKY : START_STICKY;
    }
    // A test requested while a session or test already runs is refused with an error.
    if (startTestLocation && !stopping) {
      AppState.reportError("请先停止当前传输或定位测试，再开始新的测试");
    }
    // Repeated commands keep a normal session sticky only while background recovery is enabled.
    if (!testLocation && AppSettings.load(this).backgroundRecovery) {
      return START_STICKY;
    }
    return START_NOT_STICKY;
  }

  private void showForeground(Notification notification, boolean testLocation) {
    // On Q and later the type is location for tests and connected-device for sessions, with
    // location added when sharing. For non-test calls settings must already be set.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      int type = testLocation
          ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
          : ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
      if (!testLocation && settings.sharing) {
        type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
      }
      startForeground(NOTIFICATION_ID, notification, type);
    } else {
      startForeground(NOTIFICATION_ID, notification);
    }
  }

  /**
   * Throws on the first failed requirement. Because locationTestTick calls it every second,
   * revoking permission or turning location off ends a running test.
   */
  private void validateLocationTest() {
    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
      throw new SecurityException("测试定位需要精确位置权限，请先允许");
    }
    if (locationManager == null) {
      throw new IllegalStateException("本设备没有系统定位服务");
    }
    // Before P, LOCATION_MODE is read instead; any nonzero mode counts as on.
    boolean locationEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? locationManager.isLocationEnabled()
        : Settings.Secure.getInt(getContentResolver(),
            Settings.Secure.LOCATION_MODE, 0) != 0;
    if (!locationEnabled) {
      throw new IllegalStateException("请先打开系统位置信息开关");
    }
    if (!MockLocationSink.isMockAllowed(this)) {
      throw new SecurityException(
          "请在开发者选项的“选择模拟位置信息应用”中选择“GPS共享”");
    }
  }

  private void beginLocationTest() {
    if (stopping) return;
    // The generation bump invalidates anything captured earlier, although a test opens no
    // transport.
    generation++;
    try {
      acquireWakeLock();
      mockSink = new MockLocationSink(this);
      mockSink.prepare();
      testEndsElapsed = SystemClock.elapsedRealtime() + LOCATION_TEST_DURATION_MS;
      AppState.note("测试仅使用系统模拟定位；请在高德地图点击定位按钮，确认是否到深圳火车站");
      // Starts the one-second mock push loop, which also enforces the deadline.
      worker.post(locationTestTick);
    } catch (RuntimeException error) {
      fail("无法开始模拟定位测试：" + message(error));
    }
  }

  /**
   * Throws on the first failed requirement. A recovering session skips only the Bluetooth-enabled
   * and GPS-provider-enabled checks, so it can wait for them to come back.
   */
  private void validate(AppSettings checked, boolean recovering) {
    if (checked.wifi) {
      // Ports outside the TCP range 1–65535 are rejected. A blank host is rejected only for the
      // receiving side, which connects out.
      if (checked.port < 1 || checked.port > 65_535) {
        throw new IllegalArgumentException("端口必须在 1–65535 之间");
      }
      if (!checked.sharing
          && (checked.host == null || checked.host.trim().isEmpty())) {
        throw new IllegalArgumentException("请输入共享端的局域网 IP 地址");
      }
    } else {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
          && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
              != PackageManager.PERMISSION_GRANTED) {
        throw new SecurityException("请允许“附近的设备”权限后重试");
      }
      BluetoothManager manager =
          (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
      BluetoothAdapter adapter =
          manager == null ? null : manager.getAdapter();
      if (adapter == null) {
        throw new IllegalStateException("本设备不支持蓝牙");
      }
      // A recovering session stays alive while Bluetooth is off; the
      // transport recovery retries once the adapter is enabled again.
      if (!adapter.isEnabled() && !recovering) {
        throw new IllegalStateException("请先打开系统蓝牙");
      }
      // Only the receiver dials a specific paired device, so only it needs a valid Bluetooth
      // address.
      if (!checked.sharing && !BluetoothAdapter.checkBluetoothAddress(
          checked.bluetoothAddress)) {
        throw new IllegalArgumentException("请先选择已配对的共享端蓝牙设备");
      }
    }
    // A sharing device needs fine location and a GPS provider. Root injection needs fine location.
    // Mock injection needs this app to be the selected mock app. A view-only receiver needs none
    // of these.
    if (checked.sharing) {
      if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
          != PackageManager.PERMISSION_GRANTED) {
        throw new SecurityException("共享端需要精确位置权限，请在系统设置中允许");
      }
      if (locationManager == null
          || !locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
        throw new IllegalStateException("本设备没有 GPS 定位源，可切换为接收 GPS");
      }
      if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
          && !recovering) {
        throw new IllegalStateException("请先打开系统位置信息 / GPS 开关");
      }
    } else if (checked.inject && checked.rootInject) {
      if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        throw new SecurityException("系统写入需要精确位置权限，请在系统设置中允许");
      }
    } else if (checked.inject && !MockLocationSink.isMockAllowed(this)) {
      throw new SecurityException("请在开发者选项的“选择模拟位置信息应用”中选择“GPS共享”");
    }
  }

  /**
   * Setup order matters: codecs and the raw gate exist before the transport can deliver lines, the
   * sinks are ready before any position is pushed, and the tick starts only after everything else
   * succeeded.
   */
  private void beginSession() {
    if (stopping) return;
    generation++;
    decoder = new NmeaCodec();
    sourceDecoder = new NmeaCodec();
    // The gate emits its sentences through send, so they reach peers only while one is connected.
    rawGate = new RawNmeaGate(this::send);
    try {
      acquireWakeLock();
      acquireWifiLock();
      if (!settings.sharing && settings.inject) {
        if (settings.rootInject) {
          rootSink = new RootLocationSink(this);
          try {
            rootSink.prepare();
            AppState.note("系统定位模块已连接；收到有效数据后接管 GPS 分发");
          } catch (RuntimeException error) {
            // A root sink that fails to prepare is fatal on a fresh start or on a permanent
            // failure. While recovering, the session keeps going and the tick retries after the
            // first backoff delay.
            if (!recoveringSession || permanentRootFailure(error)) throw error;
            scheduleRootRecovery(
                "恢复会话时系统定位模块暂不可用：" + message(error), 0L);
          }
        } else {
          mockSink = new MockLocationSink(this);
          mockSink.prepare();
          AppState.note("已获模拟定位授权；收到有效数据后才写入系统定位");
        }
      }
      try {
        startTransport();
      } catch (SecurityException error) {
        throw error;
      } catch (Exception error) {
        if (!recoveringSession) throw error;
        scheduleTransportRecovery("恢复会话时连接暂不可用：" + message(error));
      }
      if (settings.sharing) {
        clearSatelliteReport();
        try {
          startGnss();
        } catch (SecurityException error) {
          throw error;
        } catch (RuntimeException error) {
          // Keep the session running; maintainGnss resubscribes after the cooldown.
          AppState.reportError("系统 GPS 暂未响应，后台将按冷却间隔重新订阅："
              + message(error));
        }
        if (settings.inertialAssist) startInertial();
      }
      // The tick runs only after all setup succeeded; on failure fail() has already started
      // shutdown.
      worker.post(tick);
      renderStatus();
    } catch (Exception error) {
      fail("启动失败：" + message(error));
    }
  }

  private void startTransport() throws Exception {
    // The listener below captures this value, so once any later bump happens, its callbacks are
    // ignored, even if the old transport keeps running briefly.
    final int opened = ++generation;
    Transport.Listener listener = new Transport.Listener() {
      @Override public void onLine(String line) {
        // Runs on the transport's thread, so the line is only queued here and parsed on the
        // worker. A sharing device ignores incoming lines.
        if (!active(opened) || line == null || settings.sharing) return;
        // When full, the oldest line is evicted for the new one. For example, the 129th pending
        // line replaces the first, and the drop counter rises by one.
        if (!incoming.offer(line)) {
          incoming.poll();
          incoming.offer(line);
          droppedLines.incrementAndGet();
        }
        scheduleDrain();
      }

      @Override public void onPeers(List<String> names) {
        // Copied before posting so the worker sees a stable list.
        List<String> peers = new ArrayList<>(names);
        worker.post(() -> {
          if (!active(opened)) return;
          int previous = peerCount;
          peerCount = peers.size();
          AppState.peers(peers);
          // A receiver losing every peer forgets its position so nothing stale keeps being
          // written.
          if (!settings.sharing && peerCount == 0) invalidateReceivedFix();
          // When a peer joins, the sharing side resends the satellite report at once, first
          // clearing it if it is older than 15 s.
          if (settings.sharing && peerCount > previous) {
            if (lastSatelliteElapsed != 0L && SystemClock.elapsedRealtime()
                - lastSatelliteElapsed > SATELLITE_TIMEOUT_MS) {
              clearSatelliteReport();
            }
            satelliteReportDirty = true;
            transmitSatelliteReport();
          }
          if (peerCount > 0) AppState.clearError();
          renderStatus();
        });
      }

      @Override public void onStatus(String status) {
        worker.post(() -> {
          if (!active(opened)) return;
          transportStatus = status;
          AppState.note(status);
          // These exact statuses mean the transport shut down by itself. The latest error, if any,
          // becomes the recovery reason.
          if ("TCP 已停止".equals(status) || "蓝牙已停止".equals(status)) {
            String reason = AppState.get().lastError;
            scheduleTransportRecovery(
                reason.isEmpty() ? "传输连接暂时关闭" : reason);
          } else {
            renderStatus();
          }
        });
      }

      @Override public void onError(String error) {
        worker.post(() -> {
          if (!active(opened)) return;
          AppState.reportError(error);
          renderStatus();
        });
      }
    };
    // settings.wifi chooses TCP; otherwise Bluetooth is used with the system adapter.
    if (settings.wifi) {
      transport = new TcpTransport(settings.sharing, settings.host,
          settings.port, listener);
    } else {
      BluetoothManager manager =
          (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
      transport = new BluetoothTransport(manager.getAdapter(), settings.sharing,
          settings.bluetoothAddress, listener);
    }
    transport.start();
  }

  private boolean active(int opened) {
    return !stopping && generation == opened;
  }

  /**
   * 1000 ms shifted left by the attempt clamped to 0–6, then capped at 60 s: attempt 0 gives 1 s,
   * 1 gives 2 s, 5 gives 32 s, and 6 or more gives 64 s capped to 60 s.
   */
  private static long recoveryDelay(int attempt) {
    return Math.min(60_000L, 1_000L << Math.min(6, Math.max(0, attempt)));
  }

  private void scheduleTransportRecovery(String reason) {
    // Ignored while already recovering, so repeated shutdown reports do not reset the backoff.
    if (stopping || testLocation || transportRecovering) return;
    // Bumped before close so callbacks the closing transport still emits are dropped.
    generation++;
    if (transport != null) try { transport.close(); } catch (Exception ignored) {}
    transport = null;
    peerCount = 0;
    AppState.peers(Collections.emptyList());
    // A receiver's position is expired because no peer is feeding it any more.
    if (!settings.sharing) invalidateReceivedFix();
    transportRecovering = true;
    transportRecoveryAttempts = 0;
    nextTransportRecoveryElapsed =
        SystemClock.elapsedRealtime() + recoveryDelay(0);
    transportStatus = "连接已中断 · 正在自动恢复";
    AppState.reportError(reason + "；连接将在后台自动重试");
    renderStatus();
  }

  /**
   * Called from each tick; it does nothing until the backoff time is reached. Bluetooth being off
   * is retried as a transient error, while a missing adapter is fatal.
   */
  private void recoverTransport(long now) {
    if (!transportRecovering || now < nextTransportRecoveryElapsed) return;
    try {
      if (!settings.wifi) {
        BluetoothManager manager =
            (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter adapter =
            manager == null ? null : manager.getAdapter();
        if (adapter == null) {
          fail("本设备不支持蓝牙，无法恢复传输");
          return;
        }
        if (!adapter.isEnabled()) throw new IllegalStateException("蓝牙尚未开启");
      }
      startTransport();
      transportRecovering = false;
      transportRecoveryAttempts = 0;
      AppState.clearError();
      AppState.note("传输连接已重新启动，等待连接和新定位");
    } catch (SecurityException error) {
      fail("连接权限不可用，请重新授权后启动："
          + message(error));
      return;
    } catch (Exception error) {
      // The partially started transport is silenced and closed before the next attempt.
      generation++;
      if (transport != null) try { transport.close(); } catch (Exception ignored) {}
      transport = null;
      transportRecoveryAttempts++;
      // The delay grows with each failure: after the first failure the next try is 2 s later, then
      // 4 s, and so on up to 60 s.
      nextTransportRecoveryElapsed =
          now + recoveryDelay(transportRecoveryAttempts);
      AppState.note("连接恢复暂未成功，"
          + recoveryDelay(transportRecoveryAttempts) / 1_000L
          + " 秒后重试：" + message(error));
    }
    renderStatus();
  }

  /**
   * Raises the floor to the largest of the rejected source time, the current position's
   * sourceUtcMillis, the last accepted time and the old floor. Example: rejected 1000, current
   * 900, last accepted 1200 gives 1200, so received positions at or below 1200 are dropped later.
   */
  private void scheduleRootRecovery(String reason, long rejectedSourceUtc) {
    if (stopping || testLocation) return;
    long floor = currentFix == null || currentFix.getExtras() == null
        ? rejectedSourceUtc
        : Math.max(rejectedSourceUtc,
            currentFix.getExtras().getLong("sourceUtcMillis", 0L));
    rootRecoverySourceUtcFloor = Math.max(rootRecoverySourceUtcFloor,
        Math.max(floor, lastRootAcceptedSourceUtc));
    clearFix();
    incoming.clear();
    if (rootSink != null) rootSink.dispose();
    rootSink = null;
    // Only the first call starts the backoff and reports the error; repeated calls just raise the
    // floor and drop the sink again.
    if (!rootRecovering) {
      rootRecovering = true;
      rootRecoveryAttempts = 0;
      nextRootRecoveryElapsed =
          SystemClock.elapsedRealtime() + recoveryDelay(0);
      AppState.reportError(reason + "；正在重连系统定位模块，旧定位已清除");
    }
    renderStatus();
  }

  /**
   * Called from each tick. A fresh sink is created per attempt and disposed if prepare fails.
   * Permanent failures are fatal; others back off like transport recovery.
   */
  private void recoverRoot(long now) {
    if (!rootRecovering || now < nextRootRecoveryElapsed) return;
    RootLocationSink recovered = null;
    try {
      recovered = new RootLocationSink(this);
      recovered.prepare();
      rootSink = recovered;
      rootRecovering = false;
      rootRecoveryAttempts = 0;
      // Lines queued during the outage are discarded so they are not written after reconnecting.
      incoming.clear();
      AppState.clearError();
      AppState.note("系统定位模块已重连，等待后续新定位；不会重放断线前的位置");
    } catch (RuntimeException error) {
      if (recovered != null) recovered.dispose();
      if (permanentRootFailure(error)) {
        fail("系统定位模块不兼容或未获授权："
            + message(error));
        return;
      }
      rootRecoveryAttempts++;
      nextRootRecoveryElapsed =
          now + recoveryDelay(rootRecoveryAttempts);
      AppState.note("系统定位模块恢复暂未成功，"
          + recoveryDelay(rootRecoveryAttempts) / 1_000L
          + " 秒后重试：" + message(error));
    }
    renderStatus();
  }

  /**
   * Classified by exception type or by substrings of the message. Any other RuntimeException is
   * treated as transient and retried.
   */
  private static boolean permanentRootFailure(RuntimeException error) {
    String details = message(error);
    return error instanceof SecurityException
        || details.contains("不兼容")
        || details.contains("不支持当前通信协议")
        || details.contains("未获授权");
  }

  /**
   * Used only on a sharing device with inertial assist enabled. Samples feed the navigator, and
   * telemetry goes to peers at most once per 250 ms of sample time (250,000,000 ns).
   */
  private void startInertial() {
    inertial = new InertialNavigator();
    inertialSensors = new InertialSensors(this, worker,
        new InertialSensors.Listener() {
          @Override public void onSample(InertialNavigator.Sample sample) {
            if (stopping || inertial == null) return;
            latestImu = sample;
            inertial.onSample(sample);
            if (sample.elapsedNanos - lastImuTransmitNanos >= 250_000_000L) {
              lastImuTransmitNanos = sample.elapsedNanos;
              String line = InertialCodec.encode(sample, inertial.status(),
                  inertial.outageMillis(sample.elapsedNanos));
              if (line != null) send(line);
              AppState.inertial(inertial.reason(), imuDetails(sample));
            }
          }

          @Override public void onUnavailable(String reason) {
            if (stopping) return;
            // When sensors vanish while an inertial estimate is shown, the estimate is withdrawn
            // and peers are told there is no position.
            if (isEstimated(currentFix)) {
              clearFix();
              send(NmeaCodec.noFixSentence());
              renderStatus();
            }
            if (inertial != null) inertial.unavailable(reason);
            latestImu = null;
            AppState.inertial("惯性辅助不可用", reason);
            AppState.note("惯性辅助不可用：" + reason);
          }
        });
    inertialSensors.start();
  }

  private static String imuDetails(InertialNavigator.Sample sample) {
    // Locale.US keeps the decimal separator a dot, whatever the device locale.
    return String.format(Locale.US,
        "线性加速度  %.2f / %.2f / %.2f m/s²\n陀螺仪  %.3f / %.3f / %.3f rad/s\n"
            + "姿态与惯性数据来自发送端",
        sample.ax, sample.ay, sample.az, sample.gx, sample.gy, sample.gz);
  }

  /**
   * Runs each tick while sharing. A non-null estimate replaces the position and is sent as
   * accuracy plus position sentences. When the navigator stops producing one, the estimate is
   * cleared and a no-position sentence is sent.
   */
  private void updateInertial(long now) {
    if (inertial == null) return;
    NmeaCodec.Fix estimate = inertial.estimate(
        SystemClock.elapsedRealtimeNanos(), System.currentTimeMillis());
    boolean wasEstimated = isEstimated(currentFix);
    if (estimate != null) {
      estimate.estimated = true;
      // Estimated positions report zero satellites.
      estimate.satellites = 0;
      // Pending raw GPS sentences are dropped so they are not interleaved with the estimate.
      clearRawGate();
      currentFix = MockLocationSink.toLocation(estimate, "inertial");
      lastFixElapsed = now;
      AppState.fix(currentFix);
      String accuracy = NmeaCodec.encodeAccuracy(estimate);
      if (accuracy != null) send(accuracy);
      for (String sentence : NmeaCodec.encode(estimate)) send(sentence);
      if (!wasEstimated) {
        AppState.note("GPS 暂时失锁，正在发送短时惯性推算位置");
      }
    } else if (wasEstimated) {
      clearFix();
      send(NmeaCodec.noFixSentence());
      AppState.note("惯性推算已停止：" + inertial.reason());
    }
    AppState.inertial(inertial.reason(),
        latestImu == null ? "等待发送端传感器" : imuDetails(latestImu));
    renderStatus();
  }

  /**
   * Inertial estimates carry a boolean extra. A missing Location or missing extras counts as not
   * estimated.
   */
  private static boolean isEstimated(Location location) {
    return location != null && location.getExtras() != null
        && location.getExtras().getBoolean(RootBridgeProtocol.EXTRA_ESTIMATED, false);
  }

  /**
   * All three timestamps are reset to now, so maintainGnss waits a full cooldown before judging
   * the new subscription. Failure to request location updates propagates, while satellite and NMEA
   * callbacks are optional and only noted.
   */
  private void startGnss() {
    long now = SystemClock.elapsedRealtime();
    lastLocationCallbackElapsed = now;
    lastGnssActivityElapsed = now;
    lastGnssRestartElapsed = now;
    // Updates at 1000 ms with no distance filter, delivered on the worker's looper like everything
    // else.
    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L,
        0f, locationListener, worker.getLooper());
    locationRegistered = true;
    try {
      gnssRegistered = locationManager.registerGnssStatusCallback(
          gnssCallback, worker);
      if (!gnssRegistered) AppState.note("设备未提供卫星状态回调");
    } catch (RuntimeException error) {
      AppState.reportError("读取卫星状态失败：" + message(error));
    }
    try {
      nmeaRegistered = locationManager.addNmeaListener(nmeaListener, worker);
      if (!nmeaRegistered) AppState.note("设备不提供原始 NMEA，将按实时 GPS 生成 GGA/RMC");
    } catch (RuntimeException error) {
      AppState.note("原始 NMEA 不可用，将按实时 GPS 生成 GGA/RMC：" + message(error));
    }
    AppState.note("正在获取本机 GPS，首次定位请到开阔处等待");
  }

  /**
   * Each listener is removed independently, so one failure does not keep the others registered.
   * The flags are reset either way.
   */
  private void stopGnssListeners() {
    if (locationManager == null) return;
    if (locationRegistered) {
      try { locationManager.removeUpdates(locationListener); }
      catch (RuntimeException error) {
        AppState.note("移除定位监听失败：" + message(error));
      }
    }
    if (gnssRegistered) try {
      locationManager.unregisterGnssStatusCallback(gnssCallback);
    } catch (RuntimeException error) {
      AppState.note("移除卫星监听失败：" + message(error));
    }
    if (nmeaRegistered) try {
      locationManager.removeNmeaListener(nmeaListener);
    } catch (RuntimeException error) {
      AppState.note("移除 NMEA 监听失败：" + message(error));
    }
    nmeaRegistered = false;
    gnssRegistered = false;
    locationRegistered = false;
  }

  /**
   * Resubscribes only while sharing, at least 60 s after the last restart, and when either nothing
   * GNSS-related arrived for 30 s or satellites are in use without a location callback for 60 s.
   */
  private void maintainGnss(long now) {
    if (!settings.sharing || locationManager == null
        || now - lastGnssRestartElapsed < GNSS_RESTART_COOLDOWN_MS) return;
    boolean noActivity = now - lastGnssActivityElapsed >= GNSS_SILENCE_MS;
    boolean activeWithoutFix = usedSatellites > 0
        && now - lastLocationCallbackElapsed >= GNSS_RESTART_COOLDOWN_MS;
    if (!noActivity && !activeWithoutFix) return;
    try {
      // With the provider off, the method returns without updating lastGnssRestartElapsed, so the
      // check repeats on the next tick.
      if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) return;
      lastGnssRestartElapsed = now;
      stopGnssListeners();
      clearFix();
      clearSatelliteReport();
      // Raw NMEA state and the source decoder start fresh so sentences from before the restart
      // cannot mix with new ones.
      lastRawElapsed = 0L;
      lastGpsElapsed = 0L;
      rawAvailable = false;
      sourceDecoder = new NmeaCodec();
      if (inertial != null) inertial.reset();
      startGnss();
      AppState.note("GPS 回调暂时中断，已重新订阅系统定位，等待真实新定位");
    } catch (SecurityException error) {
      fail("精确位置权限不可用，请重新授权后启动："
          + message(error));
    } catch (RuntimeException error) {
      // A failed restart still starts the cooldown, so retries happen at most once per minute.
      lastGnssRestartElapsed = now;
      AppState.reportError("重新订阅 GPS 暂未成功，将在冷却后重试："
          + message(error));
    }
  }

  /**
   * Empties the local report and marks it dirty, so peers receive an explicit unavailable report,
   * subject to the one-second throttle.
   */
  private void clearSatelliteReport() {
    lastSatelliteElapsed = 0L;
    usedSatellites = 0;
    satelliteReport = Collections.emptyList();
    satelliteReportAvailable = false;
    advanceSatelliteEpoch();
    satelliteReportDirty = true;
    AppState.clearSatellites(false);
    transmitSatelliteReport();
  }

  /**
   * Strictly increasing even if the clock has not moved. For example, a previous epoch of 5000 ns
   * and a clock reading of 5000 give 5001.
   */
  private void advanceSatelliteEpoch() {
    satelliteReportEpochNanos = Math.max(SystemClock.elapsedRealtimeNanos(),
        satelliteReportEpochNanos + 1L);
  }

  /**
   * Sends only when there is a transport, a peer, an unsent change and an epoch. A report
   * throttled by the one-second spacing is sent by the next sharing tick.
   */
  private void transmitSatelliteReport() {
    if (stopping || transport == null || peerCount == 0 || !satelliteReportDirty
        || satelliteReportEpochNanos <= 0L) return;
    long now = SystemClock.elapsedRealtime();
    if (lastSatelliteTransmitElapsed != 0L
        && now - lastSatelliteTransmitElapsed < SATELLITE_TRANSMIT_INTERVAL_MS) return;
    List<String> sentences = SatelliteCodec.encode(++satelliteSequence,
        satelliteReportEpochNanos, satelliteReport, satelliteReportAvailable);
    if (sentences.isEmpty()) return;
    for (String sentence : sentences) send(sentence);
    lastSatelliteTransmitElapsed = now;
    satelliteReportDirty = false;
  }

  /**
   * Keeps at most one pending flush. A negative delay from the gate means nothing is waiting.
   */
  private void scheduleRawFlush() {
    worker.removeCallbacks(rawFlush);
    if (stopping || rawGate == null) return;
    long delay = rawGate.nextDelayMillis(SystemClock.elapsedRealtime());
    if (delay >= 0L) worker.postDelayed(rawFlush, delay);
  }

  private void clearRawGate() {
    if (rawGate != null) rawGate.clear();
    if (worker != null) worker.removeCallbacks(rawFlush);
  }

  /**
   * Discards output while no peer is connected. Sent bytes count the trimmed ASCII length plus
   * two.
   */
  private void send(String sentence) {
    if (stopping || transport == null || peerCount == 0) return;
    try {
      transport.send(sentence);
      AppState.sent(sentence.trim().getBytes(StandardCharsets.US_ASCII).length + 2);
    } catch (Exception error) {
      AppState.reportError("发送失败：" + message(error));
    }
  }

  /**
   * Handles one queued line in order: validation, satellite reports, $PGSHI inertial telemetry,
   * explicit no-position sentences, then position sentences that may be written to the sinks.
   */
  private void receive(String sentence) {
    if (settings.sharing || peerCount == 0) return;
    if (sentence == null || sentence.trim().isEmpty()) return;
    AppState.received(sentence.getBytes(StandardCharsets.US_ASCII).length + 2);
    String trimmed = sentence.trim();
    if (!validNmea(trimmed)) {
      long now = SystemClock.elapsedRealtime();
      // Invalid-sentence notes are limited to one per 10 s.
      if (lastInvalidLog == 0L || now - lastInvalidLog > 10_000L) {
        lastInvalidLog = now;
        AppState.note("已丢弃格式或校验和错误的 NMEA 语句");
      }
      return;
    }
    if (SatelliteCodec.isSatelliteSentence(sentence)) {
      SatelliteCodec.Report report = satelliteAssembler.accept(
          sentence, SystemClock.elapsedRealtimeNanos());
      if (report != null) {
        List<AppState.Satellite> satellites = new ArrayList<>();
        for (SatelliteSummary.Observation value : report.observations) {
          satellites.add(new AppState.Satellite(value.svid,
              value.constellation, value.azimuth, value.elevation,
              value.cn0, value.used));
        }
        // An unavailable report zeroes the timestamp so the tick's 15 s expiry does not fire for
        // it.
        lastSatelliteElapsed = report.available
            ? SystemClock.elapsedRealtime() : 0L;
        AppState.satellites(satellites, true, report.available);
      }
      return;
    }
    if (sentence.startsWith("$PGSHI,")) {
      InertialCodec.Telemetry telemetry = InertialCodec.decode(sentence);
      // Telemetry that fails to decode, or that the freshness check rejects, is dropped silently.
      if (telemetry == null || !telemetryFreshness.accept(
          telemetry.sample.elapsedNanos, SystemClock.elapsedRealtimeNanos())) {
        return;
      }
      lastReceivedImuElapsed = SystemClock.elapsedRealtime();
      // Any other state is shown as waiting for calibration.
      AppState.inertial(
          telemetry.state == InertialNavigator.ESTIMATING ? "发送端惯性推算中"
              : telemetry.state == InertialNavigator.READY ? "发送端已校准"
              : telemetry.state == InertialNavigator.BLOCKED ? "发送端惯性辅助暂不可用"
              : "发送端等待行驶校准",
          imuDetails(telemetry.sample));
      return;
    }
    // A peer reporting no position clears ours and closes both sinks. The decoder still sees the
    // sentence so its state stays consistent.
    if (NmeaCodec.isExplicitlyInvalidFix(trimmed)) {
      boolean hadFix = currentFix != null;
      decoder.accept(trimmed);
      clearFix();
      if (mockSink != null) mockSink.close();
      if (rootSink != null) rootSink.close();
      if (hadFix) AppState.note("共享端报告定位无效，已停止写入并恢复系统定位");
      renderStatus();
      return;
    }
    NmeaCodec.Fix fix = decoder.accept(trimmed);
    if (fix == null) return;
    // With root injection, positions received during recovery only raise the floor, and positions
    // at or below the floor are dropped, so nothing from before or during an outage is replayed.
    if (settings.inject && settings.rootInject) {
      if (rootRecovering) {
        rootRecoverySourceUtcFloor =
            Math.max(rootRecoverySourceUtcFloor, fix.timeMillis);
        return;
      }
      if (fix.timeMillis <= rootRecoverySourceUtcFloor) return;
      // A missing root sink outside recovery triggers a recovery, with this position's time as the
      // rejected floor.
      if (rootSink == null) {
        scheduleRootRecovery("系统定位模块连接不可用", fix.timeMillis);
        return;
      }
    }
    try {
      RootLocationSink activeRootSink = rootSink;
      if (activeRootSink != null) {
        // A position the root sink does not accept is neither shown nor pushed to the mock sink.
        if (!activeRootSink.push(fix)) return;
        lastRootAcceptedSourceUtc =
            Math.max(lastRootAcceptedSourceUtc, fix.timeMillis);
      }
      // The first accepted position after a recovery lifts the floor.
      rootRecoverySourceUtcFloor = 0L;
      if (mockSink != null) mockSink.push(fix);
      Location receivedLocation = currentFix;
      // With a root sink, the freshness time advances only when the source time moves forward, so
      // a peer repeating one timestamp expires after 10 s. Without a root sink every position
      // refreshes it.
      boolean receivedNewer = rootSink == null || receivedLocation == null
          || receivedLocation.getExtras() == null
          || fix.timeMillis > receivedLocation.getExtras()
              .getLong("sourceUtcMillis", 0L);
      currentFix = MockLocationSink.toLocation(fix, "remote-gps");
      if (receivedNewer) lastFixElapsed = SystemClock.elapsedRealtime();
      AppState.fix(currentFix);
      AppState.clearError();
      renderStatus();
    } catch (RuntimeException error) {
      // Transient root write errors start a reconnect; permanent ones and any mock sink error end
      // the session.
      if (settings.inject && settings.rootInject && !permanentRootFailure(error)) {
        scheduleRootRecovery("系统定位写入暂时中断：" + message(error), fix.timeMillis);
      } else {
        fail("写入系统定位失败：" + message(error));
      }
    }
  }

  /**
   * The compare-and-set lets only the first caller post a drain until drainIncoming resets the
   * flag.
   */
  private void scheduleDrain() {
    if (drainScheduled.compareAndSet(false, true)) worker.post(drainIncoming);
  }

  /**
   * Converts a system Location for encoding. Missing accuracy defaults to 10 and is flagged as not
   * reported, and the satellite count comes from the latest GNSS status.
   */
  private NmeaCodec.Fix toFix(Location location) {
    NmeaCodec.Fix fix = new NmeaCodec.Fix();
    fix.latitude = location.getLatitude();
    fix.longitude = location.getLongitude();
    fix.altitude = location.getAltitude();
    fix.speedMps = location.getSpeed();
    fix.bearing = location.getBearing();
    fix.accuracy = location.hasAccuracy() ? location.getAccuracy() : 10f;
    fix.accuracyReported = location.hasAccuracy()
        && Float.isFinite(location.getAccuracy()) && location.getAccuracy() > 0f;
    fix.satellites = usedSatellites;
    fix.timeMillis = location.getTime();
    fix.hasAltitude = location.hasAltitude();
    fix.hasSpeed = location.hasSpeed();
    fix.hasBearing = location.hasBearing();
    return fix;
  }

  /**
   * Also drops pending raw sentences, which would otherwise still be flushed for a position that
   * is gone.
   */
  private void clearFix() {
    clearRawGate();
    currentFix = null;
    lastFixElapsed = 0L;
    AppState.fix(null);
  }

  /**
   * Forgets everything learned from the peer: queued lines, position, decoder state, satellite
   * reports and telemetry freshness, so a new peer starts from nothing.
   */
  private void invalidateReceivedFix() {
    expireReceivedFix();
    decoder = new NmeaCodec();
    lastSatelliteElapsed = 0L;
    AppState.clearSatellites(true);
    satelliteAssembler.reset();
    lastReceivedImuElapsed = 0L;
    telemetryFreshness.reset();
    AppState.inertial("等待发送端惯性数据", "");
  }

  /**
   * Closes the sinks but keeps the objects; receive pushes to them again when new positions
   * arrive.
   */
  private void expireReceivedFix() {
    incoming.clear();
    clearFix();
    if (mockSink != null) mockSink.close();
    if (rootSink != null) rootSink.close();
  }

  /**
   * Not reference counted, so the tick's repeated acquire calls renew the timeout instead of
   * stacking holds.
   */
  private void acquireWakeLock() {
    PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
    if (power == null) return;
    // Each acquisition times out after ten minutes; the tick renews it.
    wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TalleRen:Transfer");
    wakeLock.setReferenceCounted(false);
    wakeLock.acquire(WAKE_TIMEOUT_MS);
    lastWakeRenewal = SystemClock.elapsedRealtime();
  }

  private void acquireWifiLock() {
    // Taken only for WiFi sessions; failure is only noted.
    if (testLocation || settings == null || !settings.wifi) return;
    try {
      WifiManager wifi = (WifiManager) getApplicationContext()
          .getSystemService(WIFI_SERVICE);
      if (wifi == null) return;
      wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "TalleRen:Connection");
      wifiLock.setReferenceCounted(false);
      wifiLock.acquire();
    } catch (RuntimeException error) {
      AppState.note("WiFi 后台连接保护不可用：" + message(error));
    }
  }

  /**
   * Picks the status by priority: transport recovery, root recovery, no peer, then per role.
   * AppState gets it on every call, while the notification is reposted only when the text changes.
   */
  private void renderStatus() {
    if (stopping) return;
    String status;
    if (transportRecovering) {
      status = "连接已中断 · 正在自动恢复";
    } else if (rootRecovering) {
      status = "系统定位模块正在重连 · 等待新定位";
    } else if (peerCount == 0) {
      status = transportStatus;
    } else if (settings.sharing) {
      status = currentFix == null ? "设备已连接 · 等待 GPS 定位" : isEstimated(currentFix)
          ? "已连接 · 惯性推算中" : "已连接，发送中";
    } else {
      status = currentFix == null ? "已连接 · 等待有效定位"
          : isEstimated(currentFix) ? "已连接 · 惯性推算位置"
          : settings.inject ? "已连接 · 已写入系统定位" : "已连接 · 接收中（仅查看）";
    }
    AppState.status(status);
    if (status.equals(lastPublishedStatus)) return;
    lastPublishedStatus = status;
    main.post(() -> {
      if (stopping) return;
      try {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
            .notify(NOTIFICATION_ID, notification(status));
      } catch (RuntimeException error) {
        AppState.note("无法更新通知：" + message(error));
      }
    });
  }

  /**
   * Request codes 1 and 2 keep the two PendingIntents distinct. The stop intent carries
   * ACTION_STOP, which onStartCommand treats as an unknown action and stops.
   */
  private Notification notification(String status) {
    Intent openIntent = new Intent(this, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent open = PendingIntent.getActivity(this, 1, openIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    PendingIntent stop = PendingIntent.getService(this, 2,
        new Intent(this, GpsService.class).setAction(ACTION_STOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
    return builder.setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(testLocation ? "GPS共享 · 模拟定位测试"
            : settings != null && !settings.sharing ? "GPS共享 · 接收 GPS" : "GPS共享 · 共享 GPS")
        .setContentText(status)
        .setContentIntent(open).setOngoing(true)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setOnlyAlertOnce(true)
        .setCategory(Notification.CATEGORY_SERVICE)
        .addAction(android.R.drawable.ic_media_pause,
            testLocation ? "停止测试" : "停止传输", stop).build();
  }

  /**
   * Drains up to 32 lines per run, then reposts itself so other worker tasks can interleave with a
   * long backlog.
   */
  private final Runnable drainIncoming = new Runnable() {
    @Override public void run() {
      if (stopping) {
        incoming.clear();
        drainScheduled.set(false);
        return;
      }
      for (int i = 0; i < 32 && !stopping; i++) {
        String line = incoming.poll();
        if (line == null) break;
        receive(line);
      }
      if (!incoming.isEmpty()) {
        worker.post(this);
        return;
      }
      // The flag is cleared before rechecking the queue. A line offered just before the clear,
      // whose scheduleDrain saw the flag still set, is then picked up by the recheck.
      drainScheduled.set(false);
      if (!incoming.isEmpty()) scheduleDrain();
    }
  };

  /**
   * Runs every second on the worker. Revoked permissions or mock authorization are fatal, followed
   * by recovery steps, GNSS upkeep, inertial and satellite expiry, drop reporting, position expiry
   * and wake-lock renewal. Returning early after fail() stops the rescheduling.
   */
  private final Runnable tick = new Runnable() {
    @Override public void run() {
      if (stopping) return;
      if ((settings.sharing || (settings.inject && settings.rootInject))
          && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
              != PackageManager.PERMISSION_GRANTED) {
        fail("精确位置权限已被撤销，请重新授权后启动");
        return;
      }
      // A disconnected root sink starts a reconnect but does not end this tick.
      if (rootSink != null && rootSink.isDisconnected()) {
        scheduleRootRecovery("系统定位模块连接已中断", 0L);
      }
      if (settings.inject && !settings.sharing && !settings.rootInject
          && !MockLocationSink.isMockAllowed(GpsService.this)) {
        fail("模拟定位授权已失效，请重新选择 GPS共享 为模拟位置应用后启动");
        return;
      }
      if (!settings.wifi && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
          && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
              != PackageManager.PERMISSION_GRANTED) {
        fail("附近设备权限已被撤销，请重新授权后启动");
        return;
      }
      long now = SystemClock.elapsedRealtime();
      recoverTransport(now);
      recoverRoot(now);
      // Recovery can call fail(), which sets stopping; the rest of the tick is skipped.
      if (stopping) return;
      maintainGnss(now);
      if (stopping) return;
      if (settings.sharing) updateInertial(now);
      else if (lastReceivedImuElapsed != 0L
          && now - lastReceivedImuElapsed > 3_000L) {
        lastReceivedImuElapsed = 0L;
        AppState.inertial("发送端惯性数据已中断", "不将过期传感器数据用于定位");
      }
      // Lets the assembler drop partial reports that are too old to complete.
      satelliteAssembler.expire(SystemClock.elapsedRealtimeNanos());
      if (lastSatelliteElapsed != 0L && now - lastSatelliteElapsed > SATELLITE_TIMEOUT_MS) {
        lastSatelliteElapsed = 0L;
        usedSatellites = 0;
        if (settings.sharing) clearSatelliteReport();
        else AppState.clearSatellites(true);
        AppState.note("卫星状态超过 15 秒未更新，已清除过期显示");
      }
      if (settings.sharing) transmitSatelliteReport();
      long dropped = droppedLines.get();
      // Drop counts are reported only when they changed and at most once per 10 s.
      if (dropped != reportedDropped && now - lastDropReport > 10_000L) {
        AppState.note("接收速度过快，累计丢弃 " + dropped + " 条排队语句");
        reportedDropped = dropped;
        lastDropReport = now;
      }
      // A sharer just clears the position; a receiver also empties its queue and closes its sinks.
      if (lastFixElapsed != 0L && now - lastFixElapsed > FIX_TIMEOUT_MS) {
        if (settings.sharing) clearFix();
        else expireReceivedFix();
        AppState.note("超过 10 秒未收到有效定位，已清除过期位置"
            + (settings.sharing || !settings.inject ? "" : "并恢复系统定位"));
        renderStatus();
      }
      // Renew the timed wake lock every five minutes or whenever it lapsed.
      if (wakeLock != null && (now - lastWakeRenewal > 5L * 60_000L || !wakeLock.isHeld())) {
        try {
          wakeLock.acquire(WAKE_TIMEOUT_MS);
          lastWakeRenewal = now;
        } catch (RuntimeException error) {
          AppState.reportError("保持后台运行失败：" + message(error));
        }
      }
      worker.postDelayed(this, 1_000L);
    }
  };

  /**
   * Once per second, re-checks test requirements and pushes a mock position at the fixed test
   * coordinates with accuracy 10 and speed 0. The extra marks it as a test position.
   */
  private final Runnable locationTestTick = new Runnable() {
    @Override public void run() {
      if (stopping || !testLocation) return;
      try {
        validateLocationTest();
        if (SystemClock.elapsedRealtime() >= testEndsElapsed) {
          AppState.note("5 分钟模拟定位测试已结束，正在恢复系统定位");
          // Set on the worker before posting so no further tick pushes a mock position before the
          // main thread stops the service.
          stopping = true;
          main.post(GpsService.this::requestStop);
          return;
        }
        NmeaCodec.Fix fix = new NmeaCodec.Fix();
        fix.latitude = TEST_LATITUDE;
        fix.longitude = TEST_LONGITUDE;
        fix.accuracy = 10f;
        fix.timeMillis = System.currentTimeMillis();
        fix.hasSpeed = true;
        fix.speedMps = 0f;
        mockSink.push(fix);
        currentFix = MockLocationSink.toLocation(fix, "mock-location-test");
        Bundle extras = currentFix.getExtras();
        if (extras == null) extras = new Bundle();
        extras.putBoolean(EXTRA_TEST_LOCATION, true);
        currentFix.setExtras(extras);
        AppState.fix(currentFix);
        AppState.status("模拟定位测试中 · 深圳火车站");
        worker.postDelayed(this, 1_000L);
      } catch (RuntimeException error) {
        fail("模拟定位测试失败：" + message(error));
      }
    }
  };

  private final LocationListener locationListener = new LocationListener() {
    // Accepts only real, local positions. Mock ones and those carrying the remote extra clear the
    // current position instead of being forwarded.
    @Override public void onLocationChanged(Location location) {
      if (stopping || !settings.sharing) return;
      lastLocationCallbackElapsed = SystemClock.elapsedRealtime();
      lastGnssActivityElapsed = lastLocationCallbackElapsed;
      // Mock or relayed locations are never shared, to avoid forwarding loops.
      if (location == null || location.isFromMockProvider()
          || (location.getExtras() != null
              && location.getExtras().getBoolean(
                  RootBridgeProtocol.EXTRA_REMOTE, false))) {
        clearFix();
        if (inertial != null) inertial.reset();
        AppState.reportError("已忽略模拟或远端定位；共享端只发送本机真实 GPS，防止循环转发");
        return;
      }
      long now = SystemClock.elapsedRealtime();
      // Sample age in ms from elapsed-realtime clocks. Example: now 100000 and a sample at 97000
      // give age 3000, accepted, and lastGpsElapsed 97000. An age of −1500 is accepted and clamped
      // to 0, giving lastGpsElapsed equal to now.
      long sampleAgeMillis = now - location.getElapsedRealtimeNanos() / 1_000_000L;
      if (sampleAgeMillis < -2_000L || sampleAgeMillis > FIX_TIMEOUT_MS
          || !validCoordinates(location)) return;
      currentFix = new Location(location);
      lastGpsElapsed = now - Math.max(sampleAgeMillis, 0L);
      lastFixElapsed = lastGpsElapsed;
      AppState.fix(currentFix);
      String lastError = AppState.get().lastError;
      // Clears only the two errors this listener itself reports, so unrelated errors stay visible.
      if ("系统 GPS 已关闭，请重新开启位置信息".equals(lastError)
          || "已忽略模拟或远端定位；共享端只发送本机真实 GPS，防止循环转发"
              .equals(lastError)) {
        AppState.clearError();
      }
      NmeaCodec.Fix fix = toFix(location);
      if (inertial != null) inertial.onGnss(fix, location.getElapsedRealtimeNanos());
      // The raw gate gets each location so it can pair it with raw sentences and release them on
      // schedule.
      rawGate.onLocation(fix, location.hasAccuracy(), now);
      scheduleRawFlush();
      // Without recent raw NMEA, generate GGA/RMC from the location itself.
      boolean rawReporting = lastRawElapsed != 0L && now - lastRawElapsed <= RAW_FALLBACK_MS;
      if (!rawReporting) {
        if (rawAvailable) {
          rawAvailable = false;
          AppState.note("原始 NMEA 暂停，切换为实时 GPS 生成 GGA/RMC");
        }
        for (String line : NmeaCodec.encode(fix)) send(line);
      }
      renderStatus();
    }

    @Override public void onProviderEnabled(String provider) {
      AppState.note("系统 GPS 已开启");
    }

    // Peers get an explicit no-position sentence and an empty satellite report when GPS is turned
    // off.
    @Override public void onProviderDisabled(String provider) {
      if (stopping) return;
      if (inertial != null) inertial.reset();
      lastGpsElapsed = 0L;
      clearFix();
      send(NmeaCodec.noFixSentence());
      usedSatellites = 0;
      clearSatelliteReport();
      AppState.reportError("系统 GPS 已关闭，请重新开启位置信息");
      renderStatus();
    }

    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
  };

  private final GnssStatus.Callback gnssCallback = new GnssStatus.Callback() {
    // When the GNSS engine stops, the position and satellite report are dropped.
    @Override public void onStopped() {
      if (stopping) return;
      clearFix();
      usedSatellites = 0;
      clearSatelliteReport();
      renderStatus();
    }

    // Builds the on-screen list and the report sent to peers from the same status. The count of
    // satellites used in the position feeds toFix, and the change is sent at once, subject to the
    // throttle.
    @Override public void onSatelliteStatusChanged(GnssStatus status) {
      if (stopping) return;
      lastGnssActivityElapsed = SystemClock.elapsedRealtime();
      lastSatelliteElapsed = SystemClock.elapsedRealtime();
      List<AppState.Satellite> satellites = new ArrayList<>();
      List<SatelliteSummary.Observation> observations = new ArrayList<>();
      usedSatellites = 0;
      for (int i = 0; i < status.getSatelliteCount(); i++) {
        boolean used = status.usedInFix(i);
        if (used) usedSatellites++;
        satellites.add(new AppState.Satellite(status.getSvid(i),
            status.getConstellationType(i), status.getAzimuthDegrees(i),
            status.getElevationDegrees(i), status.getCn0DbHz(i), used));
        observations.add(new SatelliteSummary.Observation(status.getSvid(i),
            status.getConstellationType(i), status.getAzimuthDegrees(i),
            status.getElevationDegrees(i), status.getCn0DbHz(i), used));
      }
      AppState.satellites(satellites, false, true);
      satelliteReport = observations;
      satelliteReportAvailable = true;
      advanceSatelliteEpoch();
      satelliteReportDirty = true;
      transmitSatelliteReport();
    }
  };

  private final OnNmeaMessageListener nmeaListener = (message, timestamp) -> {
    // Any NMEA message counts as GNSS activity for maintainGnss, even when it is not forwarded.
    if (!stopping && settings != null && settings.sharing) {
      lastGnssActivityElapsed = SystemClock.elapsedRealtime();
    }
    // Raw sentences are forwarded only while a real, non-estimated GPS position less than 5 s old
    // exists.
    if (stopping || currentFix == null || isEstimated(currentFix)
        || !settings.sharing
        || SystemClock.elapsedRealtime() - lastGpsElapsed > 5_000L) return;
    for (String raw : message.split("\\r?\\n")) {
      String sentence = raw.trim();
      if (!validNmea(sentence)) continue;
      // Every valid sentence goes through the source decoder, so its state tracks the stream even
      // for sentences that are forwarded directly.
      NmeaCodec.Fix parsed = sourceDecoder.accept(sentence);
      // Explicit no-position sentences go out at once and discard pending gated sentences.
      if (NmeaCodec.isExplicitlyInvalidFix(sentence)) {
        clearRawGate();
        send(sentence);
        continue;
      }
      if (parsed != null) {
        lastRawElapsed = SystemClock.elapsedRealtime();
        if (!rawAvailable) {
          rawAvailable = true;
          AppState.note("正在转发设备原始 NMEA 0183 数据");
        }
        // Parsed position sentences are held by the gate and released by rawFlush.
        rawGate.onRaw(sentence, parsed, lastRawElapsed);
        scheduleRawFlush();
      } else if (sentence.length() <= 6 || !sentence.substring(3, 6).equals("GGA")
          && !sentence.substring(3, 6).equals("RMC")) {
        // Other valid sentences pass straight through; unparsed GGA/RMC are dropped.
        send(sentence);
      }
    }
  };

  /**
   * Releases due raw sentences while the real position stays fresh, otherwise discards them. It
   * reschedules itself as long as the gate reports a delay.
   */
  private final Runnable rawFlush = new Runnable() {
    @Override public void run() {
      if (stopping || rawGate == null) return;
      if (currentFix == null || isEstimated(currentFix)
          || SystemClock.elapsedRealtime() - lastGpsElapsed > 5_000L) {
        clearRawGate();
        return;
      }
      rawGate.flush(SystemClock.elapsedRealtime());
      scheduleRawFlush();
    }
  };

  /**
   * Rejects NaN and out-of-range values; infinities fail the range checks.
   */
  private static boolean validCoordinates(Location location) {
    double lat = location.getLatitude();
    double lon = location.getLongitude();
    return !Double.isNaN(lat) && !Double.isNaN(lon) && lat >= -90 && lat <= 90
        && lon >= -180 && lon <= 180;
  }

  /**
   * Requires "$", at most 1024 chars, "*" exactly three from the end, two hex digits, and
   * printable ASCII whose XOR between "$" and "*" matches. Example: "$ABC*40" passes, since
   * 0x41^0x42^0x43 = 0x40. Lowercase hex is accepted.
   */
  private static boolean validNmea(String sentence) {
    if (sentence == null || sentence.length() < 7 || sentence.length() > 1024
        || sentence.charAt(0) != '$') return false;
    int star = sentence.lastIndexOf('*');
    if (star < 2 || star != sentence.length() - 3) return false;
    int high = Character.digit(sentence.charAt(star + 1), 16);
    int low = Character.digit(sentence.charAt(star + 2), 16);
    if (high < 0 || low < 0) return false;
    int checksum = 0;
    for (int i = 1; i < star; i++) {
      char value = sentence.charAt(i);
      if (value < 32 || value > 126) return false;
      checksum ^= value;
    }
    return checksum == ((high << 4) | low);
  }

  /**
   * Falls back to the exception's simple class name when there is no message.
   */
  private static String message(Throwable error) {
    String value = error.getMessage();
    return value == null || value.isEmpty() ? error.getClass().getSimpleName() : value;
  }

  /**
   * Sets stopping at once so every worker path returns, and clears the recovery record so a failed
   * session is not resumed. The actual stop is posted to the main thread.
   */
  private void fail(String reason) {
    failure = true;
    stopping = true;
    clearRecoveryIntent();
    AppState.reportError(reason);
    main.post(() -> requestStop(false));
  }

  private void requestStop() {
    requestStop(true);
  }

  private void clearRecoveryIntent() {
    if (!SessionRecovery.clear(this)) {
      AppState.note("无法保存停止状态，请重新打开应用检查后台恢复设置");
    }
  }

  /**
   * The flag decides whether the saved recovery record is cleared. Recovery paths pass false so a
   * later restart can still restore the session.
   */
  private void requestStop(boolean clearRecoveryIntent) {
    if (clearRecoveryIntent) clearRecoveryIntent();
    stopping = true;
    stopForeground(true);
    stopSelf();
  }

  @Override public void onTaskRemoved(Intent rootIntent) {
    // Removing the task does not stop the session.
    super.onTaskRemoved(rootIntent);
  }

  /**
   * Removes pending posts, then queues cleanup on the worker, where it runs after whatever task is
   * currently executing. Ownership is released and the thread quits even if cleanup throws.
   */
  @Override public void onDestroy() {
    stopping = true;
    main.removeCallbacksAndMessages(null);
    if (worker != null) {
      worker.removeCallbacksAndMessages(null);
      worker.post(() -> {
        try { cleanup(); }
        finally {
          finishSession();
          thread.quitSafely();
        }
      });
    } else {
      finishSession();
    }
    stopForeground(true);
    super.onDestroy();
  }

  /**
   * Only the owning instance reports the final state and releases ownership, so a waiting
   * instance's shutdown cannot clear another's session.
   */
  private void finishSession() {
    synchronized (SESSION_LOCK) {
      if (sessionOwner != this) return;
      AppState.finish(failure ? "已停止 · 请查看错误提示" : "已停止");
      sessionOwner = null;
    }
  }

  private void cleanup() {
    // The generation bump silences transport listeners before the transport is closed.
    generation++;
    incoming.clear();
    clearRawGate();
    if (inertialSensors != null) inertialSensors.stop();
    if (inertial != null) inertial.reset();
    stopGnssListeners();
    if (transport != null) {
      try { transport.close(); }
      catch (Exception error) {
        AppState.note("关闭连接失败：" + message(error));
      }
    }
    if (mockSink != null) mockSink.dispose();
    if (rootSink != null) rootSink.dispose();
    // Locks are released only when held, and release errors are ignored so shutdown continues.
    if (wakeLock != null && wakeLock.isHeld()) try { wakeLock.release(); } catch (RuntimeException ignored) {}
    if (wifiLock != null && wifiLock.isHeld()) try { wifiLock.release(); } catch (RuntimeException ignored) {}
    currentFix = null;
    transport = null;
    mockSink = null;
    rootSink = null;
  }
}
