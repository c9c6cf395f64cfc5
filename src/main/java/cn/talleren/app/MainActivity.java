/*
 * Builds a three-page screen in code (home, satellite and settings) with a bottom tab bar. The
 * home page edits the shared `AppSettings`, saves it on each choice or toggle, and starts or stops
 * `GpsService` through action intents once any missing runtime permissions have been requested.
 * While the activity is resumed, a one-second poll copies the latest `AppState` snapshot into the
 * status, location, log and satellite views. The same poll re-reads the host and port fields,
 * redraws the connection code and refreshes the background-permission lines. The settings page
 * drives the background-access helpers, a root module check on a worker thread, and update checks
 * through `UpdateManager`. `onCreate` must build every view before `syncForm` and
 * `resumeRecordedSession` run, because both write into those views.
 */
package cn.talleren.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Launcher screen: tabs 主页 / 卫星 / 设置, built in code, joining the app's parts. */
public final class MainActivity extends Activity {
    /**
     * Fixed ARGB colours used by the view builders; `styleChoice` and `toggle` use their own
     * literal colours for selected and checked states.
     */
    private static final int BG = 0xff080f1f;
    private static final int CARD = 0xff0d192b;
    private static final int BORDER = 0xff243c57;
    private static final int TEXT = 0xffedf3ff;
    private static final int MUTED = 0xff91a6c3;
    private static final int TEAL = 0xff28dfbd;
    private static final int BLUE = 0xff59baff;
    private static final int AMBER = 0xffffbe6b;
    /**
     * `REQUEST_SCAN` is matched in `onActivityResult`, and `REQUEST_START` and `REQUEST_BLUETOOTH`
     * in `onRequestPermissionsResult`. `REQUEST_PERMISSION` only leads to the `refresh` that ends
     * that callback.
     */
    private static final int REQUEST_SCAN = 1;
    private static final int REQUEST_START = 2;
    private static final int REQUEST_BLUETOOTH = 3;
    private static final int REQUEST_PERMISSION = 4;

    /**
     * Main-thread handler that carries the poll and the root-check result posted back from the
     * worker thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SatellitePage.Config satelliteConfig = new SatellitePage.Config();
    private AppSettings settings;
    private UpdateManager updates;
    private UpdateInfo availableUpdate;
    /**
     * Service action held while the `REQUEST_START` permission dialog is open. It is cleared as
     * soon as the result arrives, so a stray later result sends nothing.
     */
    private String pendingAction;
    /**
     * `addPage` and `tab` fill these two lists in the same order, so index i of one matches index
     * i of the other; `showTab` relies on that pairing.
     */
    private final List<View> pages = new ArrayList<>();
    private final List<TextView> tabs = new ArrayList<>();
    private SatellitePage satellitePage;
    private TextView shareMode, receiveMode, wifiMode, bluetoothMode, deviceButton, codeText;
    private TextView message, status, details, locationLine, speedLine, heightLine, timeLine;
    private TextView inertialLine, logText, noticeText, notificationText, batteryText;
    private TextView locationStageText, rootText, updateStatus, updateInfoText;
    private EditText hostField, portField, feedField;
    private LinearLayout hostRow, codeCard;
    private ImageView codeImage;
    private Switch injectSwitch, rootSwitch, inertialSwitch, autoCheckSwitch;
    private Button locationStageButton, downloadButton;

    /**
     * Reschedules itself one second after each `refresh`, so it runs only between `onResume`
     * posting it and `onPause` removing it.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            refresh();
            main.postDelayed(this, 1_000L);
        }
    };

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Settings must be loaded before any builder runs, because the fields and switches take
        // their initial values from them.
        settings = AppSettings.load(this);
        updates = new UpdateManager(this);
        LinearLayout root = vertical();
        root.setBackgroundColor(BG);
        FrameLayout content = new FrameLayout(this);
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1f));
        // Created before the pages are added so it can be wrapped as the second page. The page
        // order (home, satellite, settings) must match tab indices 0, 1 and 2.
        satellitePage = new SatellitePage(this, satelliteConfig);
        addPage(content, buildHome());
        satellitePage.setPadding(dp(16), dp(16), dp(16), dp(24));
        addPage(content, scroll(satellitePage));
        addPage(content, buildSettings());
        LinearLayout bar = horizontal();
        bar.setBackgroundColor(CARD);
        // Zero width with weight 1 gives each of the three tabs an equal share of the bar.
        bar.addView(tab("主页", R.drawable.ic_home, 0), new LinearLayout.LayoutParams(0, -2, 1f));
        bar.addView(tab("卫星", R.drawable.ic_explore, 1), new LinearLayout.LayoutParams(0, -2, 1f));
        bar.addView(tab("设置", R.drawable.ic_settings, 2), new LinearLayout.LayoutParams(0, -2, 1f));
        root.addView(bar);
        setContentView(root);
        // Runs only after the pages, tabs and fields exist. `resumeRecordedSession` comes after
        // `syncForm` because it overwrites the host and port fields and calls `syncForm` itself
        // when it restores a session.
        showTab(0);
        applyKeepScreenOn();
        syncForm();
        resumeRecordedSession();
        // The result of this startup check goes to `showUpdate`, the same callback used by the
        // manual check button.
        updates.check(false, this::showUpdate);
    }

    @Override protected void onResume() {
        super.onResume();
        // Posting instead of calling gives the first refresh on the next loop turn, then once
        // every second after that.
        main.post(poll);
    }

    @Override protected void onPause() {
        // Stops the poll so nothing refreshes while the screen is hidden.
        main.removeCallbacks(poll);
        super.onPause();
    }

    @Override protected void onDestroy() {
        // A null token removes every pending callback, including a root-check result posted from
        // the worker thread, before the satellite page is closed.
        main.removeCallbacksAndMessages(null);
        satellitePage.close();
        super.onDestroy();
    }

    // ---- 主页 ----

    private View buildHome() {
        LinearLayout page = pageLayout("GPS共享");
        LinearLayout modes = horizontal();
        // Each mode or link choice changes one flag and then goes through `formChanged`, which
        // saves and restyles.
        shareMode = choice("共享 GPS", "mode-share", () -> { settings.sharing = true; formChanged(); });
        receiveMode = choice("接收 GPS", "mode-receive", () -> { settings.sharing = false; formChanged(); });
        modes.addView(shareMode, weight());
        modes.addView(receiveMode, weight());
        page.addView(modes);
        LinearLayout links = horizontal();
        wifiMode = choice("Wi-Fi", "link-wifi", () -> { settings.wifi = true; formChanged(); });
        bluetoothMode = choice("蓝牙", "link-bluetooth", () -> { settings.wifi = false; formChanged(); });
        links.addView(wifiMode, weight());
        links.addView(bluetoothMode, weight());
        page.addView(links, space(8));

        hostRow = horizontal();
        hostField = field("共享端局域网 IP", "host", settings.host, InputType.TYPE_CLASS_TEXT);
        hostRow.addView(hostField, weight());
        // The scanned connection comes back through `onActivityResult` under `REQUEST_SCAN`.
        hostRow.addView(button("扫码", "scan", () -> startActivityForResult(
                new Intent(this, QrScanActivity.class), REQUEST_SCAN)));
        page.addView(hostRow, space(8));
        // Number input; `readForm` turns empty or non-numeric text into port 0.
        portField = field("端口", "port", String.valueOf(settings.port), InputType.TYPE_CLASS_NUMBER);
        page.addView(portField, space(8));
        deviceButton = button("选择已配对的共享端蓝牙设备", "bluetooth-device", this::pickDevice);
        page.addView(deviceButton, space(8));

        codeCard = card();
        codeText = label("connection-code", 14, TEXT, false);
        codeCard.addView(codeText);
        codeImage = new ImageView(this);
        codeImage.setTag("connection-qr");
        codeCard.addView(codeImage, new LinearLayout.LayoutParams(dp(220), dp(220)));
        page.addView(codeCard, space(8));

        // Each toggle writes one settings flag, and `toggle` saves the whole settings object after
        // every change.
        injectSwitch = toggle("写入系统定位", "inject", settings.inject, on -> settings.inject = on);
        rootSwitch = toggle("系统写入（LSPosed 模块）", "root-inject", settings.rootInject,
                on -> settings.rootInject = on);
        inertialSwitch = toggle("惯性辅助", "inertial", settings.inertialAssist,
                on -> settings.inertialAssist = on);
        page.addView(injectSwitch, space(8));
        page.addView(rootSwitch);
        page.addView(inertialSwitch);

        LinearLayout actions = horizontal();
        TextView startButton = button("开始", "start", this::startSession);
        Drawable send = icon(R.drawable.ic_send, 20);
        startButton.setCompoundDrawables(send, null, null, null);
        actions.addView(startButton, weight());
        // Stop is sent directly, with no permission check, unlike the start and test actions.
        actions.addView(button("停止", "stop", () -> sendToService(GpsService.ACTION_STOP)), weight());
        page.addView(actions, space(12));
        LinearLayout tests = horizontal();
        tests.addView(button("模拟定位测试", "test-location", this::startLocationTest), weight());
        tests.addView(button("停止测试", "stop-test-location",
                () -> sendToService(GpsService.ACTION_STOP_TEST_LOCATION)), weight());
        page.addView(tests, space(8));
        message = label("home-message", 13, AMBER, false);
        page.addView(message, space(8));

        LinearLayout statusCard = card();
        status = label("status", 17, TEXT, true);
        statusCard.addView(status);
        details = label("details", 13, MUTED, false);
        statusCard.addView(details, space(6));
        locationLine = iconLine(statusCard, R.drawable.ic_location, "fix-location");
        speedLine = iconLine(statusCard, R.drawable.ic_speed, "fix-speed");
        heightLine = iconLine(statusCard, R.drawable.ic_height, "fix-height");
        timeLine = iconLine(statusCard, R.drawable.ic_time, "fix-time");
        inertialLine = label("inertial", 13, MUTED, false);
        statusCard.addView(inertialLine, space(6));
        page.addView(statusCard, space(12));

        LinearLayout logCard = card();
        TextView logTitle = text("日志", 15, TEXT, true);
        logTitle.setCompoundDrawables(icon(R.drawable.ic_log, 18), null, null, null);
        logTitle.setCompoundDrawablePadding(dp(6));
        logCard.addView(logTitle);
        logText = label("log", 12, MUTED, false);
        logCard.addView(logText, space(6));
        page.addView(logCard, space(12));
        return scroll(page);
    }

    /**
     * `readForm` runs first so host and port text typed but not yet saved are kept when a choice
     * tap saves. `syncForm` then re-applies visibilities for the new mode.
     */
    private void formChanged() {
        readForm();
        settings.save(this);
        syncForm();
    }

    /**
     * Only copies the fields into `settings` without saving. `refresh` calls it every second, so
     * the saved copy changes only at the next `formChanged`, `toggle` or `startSession`.
     */
    private void readForm() {
        settings.host = hostField.getText().toString().trim();
        try {
            settings.port = Integer.parseInt(portField.getText().toString().trim());
        } catch (NumberFormatException notANumber) {
            // For example, empty text or "80a" gives port 0.
            settings.port = 0;
        }
    }

    /**
     * Visibility rules: the host row shows only when receiving over Wi-Fi, and the port whenever
     * Wi-Fi is the link. The device button shows only when receiving over Bluetooth, and the code
     * card only when sharing over Wi-Fi. The inject and root switches show only when receiving,
     * and the inertial switch only when sharing.
     */
    private void syncForm() {
        styleChoice(shareMode, settings.sharing);
        styleChoice(receiveMode, !settings.sharing);
        styleChoice(wifiMode, settings.wifi);
        styleChoice(bluetoothMode, !settings.wifi);
        hostRow.setVisibility(!settings.sharing && settings.wifi ? View.VISIBLE : View.GONE);
        portField.setVisibility(settings.wifi ? View.VISIBLE : View.GONE);
        deviceButton.setVisibility(!settings.sharing && !settings.wifi ? View.VISIBLE : View.GONE);
        deviceButton.setText(settings.bluetoothAddress.isEmpty()
                ? "选择已配对的共享端蓝牙设备" : "共享端蓝牙：" + settings.bluetoothAddress);
        codeCard.setVisibility(settings.sharing && settings.wifi ? View.VISIBLE : View.GONE);
        injectSwitch.setVisibility(settings.sharing ? View.GONE : View.VISIBLE);
        rootSwitch.setVisibility(settings.sharing ? View.GONE : View.VISIBLE);
        inertialSwitch.setVisibility(settings.sharing ? View.VISIBLE : View.GONE);
        showConnectionCode();
    }

    /** Shows this device's LAN address and the port as text and as a QR code. */
    private void showConnectionCode() {
        // Only sharing over Wi-Fi shows a code; in other modes `syncForm` has already hidden the
        // card, so its contents are left as they are.
        if (!settings.sharing || !settings.wifi) return;
        String address = lanAddress();
        String code;
        try {
            // No LAN address, or an `IllegalArgumentException` from `encode`, both leave the code
            // empty, which selects one of the two error texts below.
            code = address == null ? "" : ConnectionCode.encode(address, settings.port);
        } catch (IllegalArgumentException invalidPort) {
            code = "";
        }
        // The text names the address and port, so it changes whenever the code does.
        String shown = !code.isEmpty() ? "本机地址 " + address + "  端口 " + settings.port
                : address == null ? "未找到局域网地址，请连接 Wi-Fi 或开启热点" : "端口无效";
        // `refresh` calls this every second, so an unchanged text skips rebuilding the QR bitmap.
        if (shown.contentEquals(codeText.getText())) return;
        codeText.setText(shown);
        // An empty code clears the image instead of encoding nothing.
        codeImage.setImageBitmap(code.isEmpty() ? null : QrCodec.encode(code, dp(220)));
    }

    /**
     * Collects candidate addresses, the Wi-Fi address first and then every interface address.
     * Returns the first one `ConnectionCode.isLanAddress` accepts, or null when none passes or
     * both sources fail.
     */
    private String lanAddress() {
        List<String> candidates = new ArrayList<>();
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        try {
            // An IP of 0 means the Wi-Fi connection reports no address, so nothing is added.
            int ip = wifi == null ? 0 : wifi.getConnectionInfo().getIpAddress();
            if (ip != 0) {
                // The integer holds the first octet in its low byte: 0x0101A8C0 gives 192.168.1.1.
                // The unsigned shift `>>>` keeps the top octet from going negative.
                candidates.add((ip & 255) + "." + (ip >> 8 & 255) + "." + (ip >> 16 & 255) + "." + (ip >>> 24));
            }
        } catch (RuntimeException unavailable) {
            // Falls back to the interfaces below.
        }
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(network.getInetAddresses())) {
                    String host = address.getHostAddress();
                    // Scoped IPv6 addresses carry a "%interface" suffix, so "fe80::1%wlan0" is
                    // added as "fe80::1".
                    int scope = host.indexOf('%');
                    candidates.add(scope < 0 ? host : host.substring(0, scope));
                }
            }
        } catch (Exception unavailable) {
            // Only the Wi-Fi address, if any, is used.
        }
        // Because candidates are tried in insertion order, the Wi-Fi address wins over any
        // interface address that also qualifies.
        for (String host : candidates) if (ConnectionCode.isLanAddress(host)) return host;
        return null;
    }

    private void pickDevice() {
        // From Android 12, reading bonded devices needs `BLUETOOTH_CONNECT`. After a grant,
        // `onRequestPermissionsResult` calls this method again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && !granted(Manifest.permission.BLUETOOTH_CONNECT)) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_BLUETOOTH);
            return;
        }
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) {
            message.setText("本设备不支持蓝牙");
            return;
        }
        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        // A null bonded set is treated as empty and reported through the message line.
        List<BluetoothDevice> devices = bonded == null ? new ArrayList<>() : new ArrayList<>(bonded);
        if (devices.isEmpty()) {
            message.setText("没有已配对的蓝牙设备，请先在系统蓝牙设置中配对共享端");
            return;
        }
        // `names[i]` is built from `devices[i]`, so the dialog's `which` index maps straight back
        // to the chosen device.
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            String name = devices.get(i).getName();
            names[i] = (name == null ? "未命名设备" : name) + "  " + devices.get(i).getAddress();
        }
        new AlertDialog.Builder(this).setTitle("选择共享端")
                .setItems(names, (dialog, which) -> {
                    // Only the address is kept; `formChanged` saves it, and `syncForm` shows it on
                    // the device button.
                    settings.bluetoothAddress = devices.get(which).getAddress();
                    formChanged();
                }).show();
    }

    private void startSession() {
        // The form is read and saved before the service starts, so the stored settings match what
        // is on screen.
        readForm();
        settings.save(this);
        List<String> needed = new ArrayList<>();
        // `&&` binds tighter than `||`, so fine location is needed when sharing, or when receiving
        // with both inject and root inject on. Receiving with inject on and root inject off asks
        // for no location.
        if (settings.sharing || settings.inject && settings.rootInject) {
            needed.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // A Bluetooth link on Android 12 or later also needs `BLUETOOTH_CONNECT`.
        if (!settings.wifi && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            needed.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        startWith(GpsService.ACTION_START, needed);
    }

    private void startLocationTest() {
        List<String> needed = new ArrayList<>();
        needed.add(Manifest.permission.ACCESS_FINE_LOCATION);
        startWith(GpsService.ACTION_TEST_LOCATION, needed);
    }

    /** Asks the missing runtime permissions, then starts the service whatever the answer. */
    private void startWith(String action, List<String> needed) {
        // This appends to the caller's list; both callers pass a fresh list, so nothing
        // accumulates between taps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            needed.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        List<String> missing = new ArrayList<>();
        // Only ungranted permissions are requested; when all are already granted, the service
        // starts at once.
        for (String permission : needed) if (!granted(permission)) missing.add(permission);
        if (missing.isEmpty()) {
            sendToService(action);
            return;
        }
        // The action waits in `pendingAction` until `onRequestPermissionsResult` sends it, granted
        // or not.
        pendingAction = action;
        requestPermissions(missing.toArray(new String[0]), REQUEST_START);
    }

    private void sendToService(String action) {
        Intent intent = new Intent(this, GpsService.class).setAction(action);
        try {
            // A refused start is reported in the message line instead of propagating out of the
            // click handler.
            startService(intent);
        } catch (RuntimeException refused) {
            message.setText("无法启动服务：" + refused.getMessage());
        }
    }

    /** On open, a recorded session that no longer runs starts again when resumeOnOpen is set. */
    private void resumeRecordedSession() {
        // Skips when the setting is off or `AppState` reports a running session, so opening the
        // app does not restart a live one.
        if (!settings.resumeOnOpen || AppState.get().running) return;
        AppSettings recorded = SessionRecovery.loadActive(this);
        if (recorded == null) return;
        // The recorded settings are saved and replace the current object. The host and port fields
        // are then set by hand because `syncForm` never writes field text, and the next `refresh`
        // would otherwise copy the old field text back through `readForm`.
        recorded.save(this);
        settings = recorded;
        hostField.setText(settings.host);
        portField.setText(String.valueOf(settings.port));
        syncForm();
        sendToService(GpsService.ACTION_START);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only QR scan results are handled here.
        if (request != REQUEST_SCAN) return;
        if (result == RESULT_OK && data != null) {
            try {
                // A parse failure throws `IllegalArgumentException`, whose message is shown
                // instead of filling the fields.
                ConnectionCode code = ConnectionCode.parse(
                        data.getStringExtra(QrScanActivity.EXTRA_CONNECTION_URI));
                hostField.setText(code.host);
                portField.setText(String.valueOf(code.port));
                // The fields are set first so `formChanged`'s `readForm` picks up the scanned host
                // and port before saving.
                formChanged();
                message.setText("已填入共享端 " + code.host + ":" + code.port);
            } catch (IllegalArgumentException invalid) {
                message.setText(invalid.getMessage());
            }
        } else if (data != null && data.getStringExtra(QrScanActivity.EXTRA_ERROR) != null) {
            message.setText(data.getStringExtra(QrScanActivity.EXTRA_ERROR));
        }
    }

    @Override public void onRequestPermissionsResult(int request, String[] names, int[] results) {
        super.onRequestPermissionsResult(request, names, results);
        // The pending action is cleared before sending, and the service is started whatever the
        // user answered.
        if (request == REQUEST_START && pendingAction != null) {
            String action = pendingAction;
            pendingAction = null;
            sendToService(action);
        } else if (request == REQUEST_BLUETOOTH && results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED) {
            pickDevice();
        }
        // Refreshing after every result updates the notification and location-stage lines at once
        // instead of at the next poll tick.
        refresh();
    }

    // ---- 设置 ----

    private View buildSettings() {
        LinearLayout page = pageLayout("设置");
        // Applied to the window immediately; `toggle` saves the new value.
        page.addView(toggle("保持屏幕常亮", "keep-screen-on", settings.keepScreenOn, on -> {
            settings.keepScreenOn = on;
            applyKeepScreenOn();
        }), space(4));
        page.addView(toggle("打开应用时恢复上次传输", "resume-on-open", settings.resumeOnOpen,
                on -> settings.resumeOnOpen = on));
        page.addView(toggle("开机后自动恢复传输", "start-on-boot", settings.startOnBoot,
                on -> settings.startOnBoot = on));
        page.addView(toggle("后台被系统结束后自动恢复", "background-recovery", settings.backgroundRecovery,
                on -> settings.backgroundRecovery = on));
        noticeText = label("recovery-notice", 13, AMBER, false);
        page.addView(noticeText, space(6));

        LinearLayout access = card();
        notificationText = label("notification-state", 13, MUTED, false);
        access.addView(notificationText);
        access.addView(button("通知设置", "open-notifications", () -> {
            // Where the notification runtime permission is still needed, it is requested.
            // Otherwise the system notification settings open, told whether the channel is
            // blocked.
            BackgroundAccess.NotificationState state = BackgroundAccess.notificationState(this);
            boolean runtimeGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                    || granted(Manifest.permission.POST_NOTIFICATIONS);
            if (BackgroundAccess.needsNotificationPermission(Build.VERSION.SDK_INT, runtimeGranted)) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_PERMISSION);
            } else {
                BackgroundAccess.openNotifications(this, state.channelBlocked);
            }
        }), space(6));
        batteryText = label("battery-state", 13, MUTED, false);
        access.addView(batteryText, space(10));
        access.addView(button("忽略电池优化", "battery",
                () -> BackgroundAccess.requestBatteryExemption(this)), space(6));
        access.addView(button("自启动设置", "autostart",
                () -> BackgroundAccess.openAutostart(this)), space(10));
        locationStageText = label("location-stage", 13, MUTED, false);
        access.addView(locationStageText, space(10));
        // Starts empty; `refresh` sets its text and visibility from the current location stage.
        locationStageButton = button("", "location-stage-action", this::locationStageAction);
        access.addView(locationStageButton, space(6));
        page.addView(access, space(12));

        LinearLayout module = card();
        module.addView(button("检测系统定位模块", "check-root", this::checkRootModule));
        rootText = label("root-status", 13, MUTED, false);
        module.addView(rootText, space(6));
        page.addView(module, space(12));

        LinearLayout update = card();
        update.addView(text("检查更新", 15, TEXT, true));
        feedField = field("更新地址（HTTPS）", "feed-url", updates.getFeedUrl(), InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_URI);
        update.addView(feedField, space(6));
        update.addView(button("保存更新地址", "save-feed", this::saveFeedUrl), space(6));
        // A null callback means `toggle` attaches no saving listener, and this listener writes to
        // `UpdateManager` instead. Any error goes to `updateStatus`, which is assigned later in
        // this method but always exists before a user can tap.
        autoCheckSwitch = toggle("自动检查更新", "auto-check", updates.getAutoCheck(), null);
        autoCheckSwitch.setOnCheckedChangeListener((view, on) -> {
            try {
                updates.setAutoCheck(on);
            } catch (IllegalStateException error) {
                updateStatus.setText(error.getMessage());
            }
        });
        update.addView(autoCheckSwitch, space(6));
        update.addView(button("检查更新", "check-update", () -> {
            // The check runs only if the feed URL was saved without error, so it always uses the
            // URL shown in the field.
            if (saveFeedUrl()) updates.check(true, this::showUpdate);
        }), space(6));
        updateStatus = label("update-status", 13, MUTED, false);
        update.addView(updateStatus, space(6));
        updateInfoText = label("update-info", 13, TEAL, false);
        update.addView(updateInfoText, space(6));
        // `availableUpdate` is set only by `showUpdate`, and this button stays hidden until that
        // finds one.
        downloadButton = button("下载更新", "download-update",
                () -> UpdateInstaller.start(this, availableUpdate));
        downloadButton.setVisibility(View.GONE);
        update.addView(downloadButton, space(6));
        page.addView(update, space(12));
        return scroll(page);
    }

    private void applyKeepScreenOn() {
        if (settings.keepScreenOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Maps each stage to its next step. Any other stage does nothing, and `refresh` hides the
     * button for `GRANTED` and `NOT_REQUIRED`.
     */
    private void locationStageAction() {
        switch (BackgroundAccess.locationStage(this)) {
            case FOREGROUND_FIRST:
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION);
                break;
            case REQUEST_BACKGROUND:
                requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                        REQUEST_PERMISSION);
                break;
            case OPEN_SETTINGS:
                BackgroundAccess.openAppDetails(this);
                break;
            default:
                break;
        }
    }

    private void checkRootModule() {
        rootText.setText("正在检测系统定位模块…");
        // The status query runs off the main thread, and its message is posted back through `main`
        // to touch the view.
        new Thread(() -> {
            RootLocationSink.Status result = RootLocationSink.queryStatus(getApplicationContext());
            main.post(() -> rootText.setText(result.message));
        }, "TalleRenRootCheck").start();
    }

    /**
     * Returns whether `UpdateManager` accepted the URL. Either exception type has its message
     * shown in `updateStatus`, and the method returns false.
     */
    private boolean saveFeedUrl() {
        try {
            updates.setFeedUrl(feedField.getText().toString());
            return true;
        } catch (IllegalArgumentException | IllegalStateException error) {
            updateStatus.setText(error.getMessage());
            return false;
        }
    }

    private void showUpdate(UpdateManager.Result result) {
        // Update info is kept only for an `AVAILABLE` result; any other status clears it and hides
        // the download button.
        availableUpdate = result.status == UpdateManager.Status.AVAILABLE ? result.info : null;
        updateStatus.setText(result.message + "\n" + updateTimes());
        updateInfoText.setText(availableUpdate == null ? ""
                : "新版本 " + availableUpdate.versionName + "\n" + availableUpdate.notes);
        downloadButton.setVisibility(availableUpdate == null ? View.GONE : View.VISIBLE);
    }

    private String updateTimes() {
        // Both timestamps use one pattern, and `time` shows a dash for a time never set.
        return "上次检查：" + time(updates.lastAttemptMillis(), "yyyy-MM-dd HH:mm")
                + "\n上次成功：" + time(updates.lastSuccessMillis(), "yyyy-MM-dd HH:mm");
    }

    // ---- refresh ----

    private void refresh() {
        // Reads one `AppState` snapshot and writes every status view from it. It then re-reads the
        // form, redraws the connection code and refreshes the recovery, battery, location-stage
        // and update lines.
        AppState.Snapshot state = AppState.get();
        status.setText(state.status);
        StringBuilder text = new StringBuilder();
        if (!state.lastError.isEmpty()) text.append("错误：").append(state.lastError).append('\n');
        text.append("连接：").append(state.peers.isEmpty() ? "无" : String.join("、", state.peers))
                .append("\n发送 ").append(state.sentLines).append(" 行 · 接收 ")
                .append(state.receivedLines).append(" 行 · ").append(state.bytes).append(" 字节");
        if (state.testLocation) {
            // The remaining time is clamped at zero and cut to whole seconds: 125,400 ms left
            // gives 125 s, shown as "2:05".
            long left = Math.max(0L, state.testEndsAt - System.currentTimeMillis()) / 1_000L;
            text.append(String.format(Locale.US, "\n测试剩余 %d:%02d", left / 60, left % 60));
        }
        details.setText(text);
        Location fix = state.location;
        if (fix == null) {
            locationLine.setText("尚无定位");
            speedLine.setText("速度 —");
            heightLine.setText("海拔 —");
            timeLine.setText("时间 —");
        } else {
            Bundle extras = fix.getExtras();
            locationLine.setText(String.format(Locale.US, "纬度 %.6f  经度 %.6f",
                    fix.getLatitude(), fix.getLongitude()));
            speedLine.setText(fix.hasSpeed()
                    ? String.format(Locale.US, "速度 %.1f km/h", fix.getSpeed() * 3.6f) : "速度 —");
            heightLine.setText(fix.hasAltitude()
                    ? String.format(Locale.US, "海拔 %.1f m", fix.getAltitude()) : "海拔 —");
            timeLine.setText("时间 " + time(fix.getTime(), "HH:mm:ss") + " · 卫星 "
                    + (extras == null ? 0 : extras.getInt("satellites", 0)));
        }
        inertialLine.setText(state.inertialStatus
                + (state.inertialDetails.isEmpty() ? "" : "\n" + state.inertialDetails));
        logText.setText(String.join("\n", state.logs));
        // The satellite page gets the same snapshot plus the current mode.
        satellitePage.update(state, settings.sharing);
        // Re-reading the form lets an edited port show in the connection code within a second,
        // without saving.
        readForm();
        showConnectionCode();

        String notice = SessionRecovery.lastNotice(this);
        noticeText.setText(notice);
        // The recovery notice line is hidden whenever the notice is empty.
        noticeText.setVisibility(notice.isEmpty() ? View.GONE : View.VISIBLE);
        notificationText.setText(BackgroundAccess.notificationState(this).message);
        batteryText.setText(BackgroundAccess.batteryExempt(this)
                ? "已忽略电池优化" : "未忽略电池优化，后台传输可能被系统限制");
        BackgroundAccess.LocationStage stage = BackgroundAccess.locationStage(this);
        switch (stage) {
            case FOREGROUND_FIRST:
                locationStageText.setText("尚未允许精确位置");
                locationStageButton.setText("允许精确位置");
                break;
            case REQUEST_BACKGROUND:
                locationStageText.setText("后台恢复需要“始终允许”位置");
                locationStageButton.setText("允许后台位置");
                break;
            case OPEN_SETTINGS:
                locationStageText.setText("后台恢复需要在应用设置中将位置设为“始终允许”");
                locationStageButton.setText("打开应用设置");
                break;
            default:
                locationStageText.setText("位置权限已满足后台运行");
                break;
        }
        // The button is hidden for the two stages that need no action.
        locationStageButton.setVisibility(stage == BackgroundAccess.LocationStage.GRANTED
                || stage == BackgroundAccess.LocationStage.NOT_REQUIRED ? View.GONE : View.VISIBLE);
        // Filled only while empty, so a message left by `showUpdate`, `saveFeedUrl` or the
        // auto-check switch is not overwritten every second.
        if (updateStatus.getText().length() == 0) {
            updateStatus.setText(updates.statusText() + "\n" + updateTimes());
        }
    }

    // ---- views ----

    private void addPage(FrameLayout content, View page) {
        // Each page is stacked full-size in the frame; `showTab` keeps exactly one visible.
        pages.add(page);
        content.addView(page, new FrameLayout.LayoutParams(-1, -1));
    }

    private TextView tab(String label, int icon, int index) {
        TextView view = text(label, 12, MUTED, true);
        view.setTag("tab-" + index);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, dp(8), 0, dp(8));
        // The icon is placed in the top slot, which is index 1 of `getCompoundDrawables`, the slot
        // `showTab` tints.
        view.setCompoundDrawables(null, icon(icon, 24), null, null);
        view.setCompoundDrawablePadding(dp(4));
        view.setOnClickListener(v -> showTab(index));
        tabs.add(view);
        return view;
    }

    /**
     * Assumes `pages` and `tabs` have the same size and order; they hold three each after
     * `onCreate`.
     */
    private void showTab(int index) {
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
            tabs.get(i).setTextColor(i == index ? TEAL : MUTED);
            // Tinting affects only this tab because `icon` returns a mutated drawable.
            tabs.get(i).getCompoundDrawables()[1].setTint(i == index ? TEAL : MUTED);
        }
    }

    /**
     * Every page starts with a large bold title followed by a 12 dp spacer.
     */
    private LinearLayout pageLayout(String title) {
        LinearLayout page = vertical();
        page.setPadding(dp(16), dp(16), dp(16), dp(24));
        page.addView(text(title, 25, TEXT, true));
        TextView spacer = new TextView(this);
        page.addView(spacer, new LinearLayout.LayoutParams(-1, dp(12)));
        return page;
    }

    private ScrollView scroll(View child) {
        ScrollView scroll = new ScrollView(this);
        // Fill viewport stretches a short page to the full height of the scroll view.
        scroll.setFillViewport(true);
        scroll.addView(child);
        return scroll;
    }

    private LinearLayout card() {
        LinearLayout card = vertical();
        card.setPadding(dp(14), dp(12), dp(14), dp(12));
        card.setBackground(shape(CARD, 17, BORDER));
        return card;
    }

    private TextView iconLine(LinearLayout parent, int icon, String tag) {
        TextView line = label(tag, 14, TEXT, false);
        line.setCompoundDrawables(icon(icon, 18), null, null, null);
        line.setCompoundDrawablePadding(dp(8));
        parent.addView(line, space(6));
        return line;
    }

    /**
     * Starts in the muted style until `syncForm` restyles it through `styleChoice`.
     */
    private TextView choice(String label, String tag, Runnable onClick) {
        TextView view = text(label, 14, MUTED, true);
        view.setTag(tag);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(44));
        view.setOnClickListener(v -> onClick.run());
        return view;
    }

    private void styleChoice(TextView view, boolean selected) {
        view.setSelected(selected);
        view.setTextColor(selected ? TEXT : MUTED);
        // Selected choices get the blue fill and border; unselected ones get the dark fill with
        // the common border.
        view.setBackground(shape(selected ? 0xff185fb5 : 0xff0a1424, 22, selected ? 0xff2b7dca : BORDER));
    }

    private Button button(String label, String tag, Runnable onClick) {
        Button view = new Button(this);
        view.setText(label);
        view.setTag(tag);
        view.setAllCaps(false);
        view.setTextColor(BLUE);
        view.setBackground(shape(0xff0a1424, 12, BORDER));
        view.setOnClickListener(v -> onClick.run());
        return view;
    }

    private EditText field(String hint, String tag, String value, int type) {
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setTag(tag);
        view.setText(value);
        view.setInputType(type);
        view.setSingleLine(true);
        view.setTextColor(TEXT);
        view.setHintTextColor(MUTED);
        return view;
    }

    /**
     * Callback given the new checked state of a switch.
     */
    private interface Toggle { void set(boolean on); }

    private Switch toggle(String label, String tag, boolean checked, Toggle onChange) {
        Switch view = new Switch(this);
        view.setText(label);
        view.setTag(tag);
        view.setTextColor(TEXT);
        view.setMinHeight(dp(44));
        // The initial state is set before any listener is attached, so building a switch never
        // triggers a save.
        view.setChecked(checked);
        view.setThumbTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{0xffe9fffb, 0xffa4b3c5}));
        view.setTrackTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{0xff08aead, 0xff304358}));
        if (onChange != null) {
            view.setOnCheckedChangeListener((button, on) -> {
                onChange.set(on);
                // Every change saves the whole settings object, including the host and port last
                // copied by `readForm`.
                settings.save(this);
            });
        }
        return view;
    }

    private Drawable icon(int resource, int sizeDp) {
        // `mutate` gives this copy its own state, so bounds and tint set here do not change other
        // drawables from the same resource.
        Drawable drawable = getDrawable(resource).mutate();
        drawable.setBounds(0, 0, dp(sizeDp), dp(sizeDp));
        return drawable;
    }

    private GradientDrawable shape(int fill, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout horizontal() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private TextView label(String tag, int sp, int color, boolean bold) {
        TextView view = text("", sp, color, bold);
        view.setTag(tag);
        return view;
    }

    private LinearLayout.LayoutParams space(int topDp) {
        // -1 is MATCH_PARENT for the width and -2 is WRAP_CONTENT for the height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(topDp);
        return params;
    }

    private static LinearLayout.LayoutParams weight() {
        // Zero width with weight 1 splits a horizontal row equally among its weighted children.
        return new LinearLayout.LayoutParams(0, -2, 1f);
    }

    private boolean granted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static String time(long millis, String pattern) {
        // Any non-positive time shows a dash. A new formatter is built on each call with the China
        // locale.
        return millis <= 0 ? "—" : new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding: at density 2.625, dp(220) is 577.5, which rounds to
        // 578.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
