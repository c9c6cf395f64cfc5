/*
 * Handles boot-completed and own-package-replaced broadcasts by restarting the saved session in
 * GpsService, or by leaving a notice when that cannot happen. It reads AppSettings to decide
 * whether this event should act, asks SessionRecovery for the active session, and checks
 * background location for sessions that need it. Each path that cannot resume goes through
 * showResumeNotice, which records the message with SessionRecovery and AppState and, if
 * notifications are allowed, posts a tap-to-open notification.
 */
package cn.talleren.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

/** Resumes the active session after boot or an app update, or posts a notice when it cannot. */
public final class BootReceiver extends BroadcastReceiver {
    private static final String CHANNEL = "gps_recovery";
    /**
     * Serves as both the notification id and the PendingIntent request code, so a newer notice
     * replaces the previous one.
     */
    private static final int NOTICE_ID = 10111;

    @Override public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        boolean bootAction = Intent.ACTION_BOOT_COMPLETED.equals(action);
        if (!bootAction && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) return;
        final AppSettings settings;
        // A settings store that throws while loading produces a notice instead of crashing the
        // receiver.
        try { settings = AppSettings.load(context); }
        catch (RuntimeException unreadable) {
            showResumeNotice(context, "后台恢复配置不可读，请打开 GPS共享检查设置后手动开始传输。");
            return;
        }
        // Boot follows the start-on-boot setting; package replacement follows background recovery.
        if (!(bootAction ? settings.startOnBoot : settings.backgroundRecovery)) return;
        AppSettings active = SessionRecovery.loadActive(context);
        // No saved active session means nothing to resume, and no notice is shown.
        if (active == null) return;
        // From Android 10 background location is a separate grant; a session that needs location
        // is not resumed without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && SessionRecovery.needsLocation(active)
                && context.checkSelfPermission(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            showResumeNotice(context, "自动恢复需要将定位权限设为“始终允许”；请打开 GPS共享后手动开始传输。");
            return;
        }
        try {
            Intent service = new Intent(context, GpsService.class)
                    .setAction(GpsService.ACTION_RECOVER_SESSION)
                    .putExtra(GpsService.EXTRA_RECOVERY_REASON, bootAction
                            ? "boot" : "package");
            // From Android 8 a start from the background must use startForegroundService; if the
            // system refuses, the RuntimeException becomes a notice.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(service);
            else context.startService(service);
        } catch (RuntimeException backgroundStartBlocked) {
            showResumeNotice(context, "系统暂不允许后台恢复，请打开 GPS共享手动开始，并检查自启动和后台运行设置。");
        }
    }

    private static void showResumeNotice(Context context, String message) {
        SessionRecovery.notice(context, message);
        AppState.note(message);
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            boolean permitted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                    || context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
            // With no manager, notifications turned off, or no POST_NOTIFICATIONS grant on Android
            // 13 and later, only the recorded message remains.
            if (manager == null || !manager.areNotificationsEnabled() || !permitted) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL, "后台恢复提醒", NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("后台或开机恢复受限时，提示打开应用继续传输");
                // Creating the channel again on each notice lets the first notice also set it up.
                manager.createNotificationChannel(channel);
            }
            PendingIntent open = PendingIntent.getActivity(context, NOTICE_ID,
                    new Intent(context, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notice = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(context, CHANNEL)
                    : new Notification.Builder(context))
                    .setSmallIcon(R.drawable.ic_satellite)
                    .setContentTitle("GPS共享 · 点击恢复传输")
                    .setContentText(message)
                    .setStyle(new Notification.BigTextStyle().bigText(message))
                    .setContentIntent(open).setAutoCancel(true)
                    .setOnlyAlertOnce(true).setVisibility(Notification.VISIBILITY_PRIVATE)
                    .build();
            manager.notify(NOTICE_ID, notice);
        } catch (RuntimeException ignored) {}
    }
}
