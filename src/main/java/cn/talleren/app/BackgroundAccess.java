package cn.talleren.app;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Helpers for checking and opening notification, battery and autostart settings. */
final class BackgroundAccess {
    /**
     * allowed is the overall verdict. message explains the first check that failed.
     */
    static final class NotificationState {
        final boolean allowed;
        final boolean channelCreated;
        final boolean channelBlocked;
        final String message;
        NotificationState(boolean allowed, boolean channelCreated,
                          boolean channelBlocked, String message) {
            this.allowed = allowed;
            this.channelCreated = channelCreated;
            this.channelBlocked = channelBlocked;
            this.message = message;
        }
    }

    /**
     * The runtime permission only exists from API 33 and channels from API 26; on older versions
     * those checks pass. allowed needs permission, a readable manager, app notifications on and
     * the channel not blocked.
     */
    static NotificationState notificationState(Context context) {
        boolean runtimeGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean managerAvailable = manager != null;
        boolean appEnabled = false;
        boolean channelExists = false;
        boolean channelBlocked = false;
        try {
            if (manager != null) appEnabled = manager.areNotificationsEnabled();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
                NotificationChannel channel =
                        manager.getNotificationChannel(GpsService.notificationChannelId());
                channelExists = channel != null;
                channelBlocked = channel != null
                        && channel.getImportance() == NotificationManager.IMPORTANCE_NONE;
            }
        } catch (RuntimeException ignored) {
            // Status could not be read; treat the manager as unavailable.
            managerAvailable = false;
            channelBlocked = false;
        }
        String message;
        if (!runtimeGranted) {
            message = "通知未授权；运行服务仍需提交通知，但通知栏可能不显示。请允许通知。";
        } else if (!managerAvailable) {
            message = "无法读取系统通知状态，请打开通知设置手动检查。";
        } else if (!appEnabled) {
            message = "系统已关闭本应用通知；请在通知设置中允许。";
        } else if (channelBlocked) {
            message = "常驻服务通知渠道已关闭；请允许「GPS 共享连接」渠道。";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !channelExists) {
            message = "应用通知已允许；常驻服务渠道将在首次启动传输时创建。";
        } else {
            message = "通知已允许；传输运行时使用常驻服务通知，停止后移除。";
        }
        return new NotificationState(runtimeGranted && managerAvailable
                && appEnabled && !channelBlocked, channelExists, channelBlocked, message);
    }

    static boolean batteryExempt(Context context) {
        try {
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return power != null && power.isIgnoringBatteryOptimizations(context.getPackageName());
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    enum LocationStage {
        NOT_REQUIRED,
        FOREGROUND_FIRST,
        REQUEST_BACKGROUND,
        OPEN_SETTINGS,
        GRANTED
    }

    /**
     * Kept free of Context so each API level can be tested directly. API 29 can still ask for
     * background location in-app; later levels only through the settings screen.
     */
    static LocationStage locationStage(int sdkInt, boolean hasFine, boolean hasBackground) {
        if (sdkInt < Build.VERSION_CODES.Q) return LocationStage.NOT_REQUIRED;
        if (!hasFine) return LocationStage.FOREGROUND_FIRST;
        if (hasBackground) return LocationStage.GRANTED;
        return sdkInt == Build.VERSION_CODES.Q
                ? LocationStage.REQUEST_BACKGROUND : LocationStage.OPEN_SETTINGS;
    }

    static LocationStage locationStage(Context context) {
        boolean fine = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        // Below API 29 there is no separate background permission, so it counts as granted.
        boolean background = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        return locationStage(Build.VERSION.SDK_INT, fine, background);
    }

    /**
     * Returns false only when neither the notification screens nor any app-settings screen could
     * be opened.
     */
    static boolean openNotifications(Activity activity, boolean channelDetails) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(channelDetails
                    ? Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
                    : Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            if (channelDetails) {
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, GpsService.notificationChannelId());
            }
            if (tryOpen(activity, intent)) return true;
        }
        return openAppDetails(activity) != Destination.NONE;
    }

    /**
     * Tries, in order: the direct exemption dialog, then the general optimization list, then app
     * details.
     */
    static boolean requestBatteryExemption(Activity activity) {
        if (tryOpen(activity, new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + activity.getPackageName())))) return true;
        if (tryOpen(activity, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))) {
            return true;
        }
        return openAppDetails(activity) != Destination.NONE;
    }

    enum Destination { VENDOR, APP_DETAILS, APPLICATIONS, NONE }

    static Destination openAutostart(Activity activity) {
        return openAutostart(activity, Build.MANUFACTURER);
    }

    /**
     * Vendor screens are tried in list order and the first that opens wins. Otherwise it falls
     * back to app details, then the app list.
     */
    static Destination openAutostart(Activity activity, String manufacturer) {
        for (ComponentName component : autostartComponents(manufacturer)) {
            if (tryOpen(activity, new Intent().setComponent(component)
                    .putExtra("package_name", activity.getPackageName()))) {
                return Destination.VENDOR;
            }
        }
        return openAppDetails(activity);
    }

    static Destination openAppDetails(Activity activity) {
        if (tryOpen(activity, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName())))) {
            return Destination.APP_DETAILS;
        }
        if (tryOpen(activity, new Intent(Settings.ACTION_APPLICATION_SETTINGS))) {
            return Destination.APPLICATIONS;
        }
        return Destination.NONE;
    }

    /** Vendor autostart screens. Availability is still checked before launch. */
    static List<ComponentName> autostartComponents(String manufacturer) {
        // Locale.US keeps lowercasing independent of the device language. A null manufacturer
        // gives an empty list.
        String brand = manufacturer == null ? "" : manufacturer.toLowerCase(Locale.US);
        List<ComponentName> found = new ArrayList<>();
        if (brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco")) {
            found.add(new ComponentName("com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        } else if (brand.contains("huawei")) {
            found.add(new ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
        } else if (brand.contains("honor")) {
            found.add(new ComponentName("com.hihonor.systemmanager",
                    "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
            found.add(new ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
        } else if (brand.contains("oppo") || brand.contains("realme") || brand.contains("oneplus")) {
            found.add(new ComponentName("com.oplus.safecenter",
                    "com.oplus.safecenter.startupapp.StartupAppListActivity"));
            found.add(new ComponentName("com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
        } else if (brand.contains("vivo") || brand.contains("iqoo")) {
            found.add(new ComponentName("com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
        }
        return found;
    }

    /**
     * Resolving first avoids launching intents with no handler. A RuntimeException, such as a
     * SecurityException from a non-exported vendor activity, counts as not opened.
     */
    private static boolean tryOpen(Activity activity, Intent intent) {
        try {
            if (activity.getPackageManager().resolveActivity(intent,
                    PackageManager.MATCH_DEFAULT_ONLY) == null) {
                return false;
            }
            activity.startActivity(intent);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private BackgroundAccess() {
    }

    /**
     * Only API 33 and up has a runtime notification permission to request.
     */
    static boolean needsNotificationPermission(int sdkInt, boolean runtimeGranted) {
        return sdkInt >= Build.VERSION_CODES.TIRAMISU && !runtimeGranted;
    }
}
