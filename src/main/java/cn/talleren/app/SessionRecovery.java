/*
 * Stores the settings of the most recently started sharing session in a private SharedPreferences
 * file so the session can be restored later. recordStarted checks the settings and writes them
 * synchronously, and clear marks the record inactive and removes the fields. loadActive rebuilds
 * AppSettings only when the record is active, at schema 1, complete and valid. A separate notice
 * string holds a message to show later.
 */
package cn.talleren.app;

import android.content.Context;
import android.content.SharedPreferences;

/** Durable record of the most recently started sharing session. */
public final class SessionRecovery {
    private static final String PREFS = "gps_share_active_session";

    private SessionRecovery() { }

    public static void recordStarted(Context context, AppSettings settings) {
        if (settings == null) {
            throw new IllegalArgumentException("没有可恢复的传输配置");
        }
        if (!valid(settings)) {
            throw new IllegalArgumentException("传输配置无效，无法保存后台恢复记录");
        }
        // commit writes synchronously and returns false on failure, which becomes an exception;
        // removing notice clears any earlier message when a new session starts.
        boolean persisted = prefs(context).edit()
                .putInt("schema", 1)
                .putBoolean("active", true)
                .putBoolean("sharing", settings.sharing)
                .putBoolean("wifi", settings.wifi)
                .putString("host", settings.host == null ? "" : settings.host.trim())
                .putInt("port", settings.port)
                .putString("bluetoothAddress",
                        settings.bluetoothAddress == null ? "" : settings.bluetoothAddress)
                .putBoolean("inject", settings.inject)
                .putBoolean("rootInject", settings.rootInject)
                .putBoolean("inertialAssist", settings.inertialAssist)
                .remove("notice")
                .commit();
        if (!persisted) {
            throw new IllegalStateException("无法保存后台恢复记录，请检查设备存储空间后重试");
        }
    }

    public static boolean clear(Context context) {
        // Committed synchronously so the result reflects the stored state.
        return prefs(context).edit()
                .putBoolean("active", false)
                .remove("sharing")
                .remove("wifi")
                .remove("host")
                .remove("port")
                .remove("bluetoothAddress")
                .remove("inject")
                .remove("rootInject")
                .remove("inertialAssist")
                .commit();
    }

    public static AppSettings loadActive(Context context) {
        try {
            SharedPreferences prefs = prefs(context);
            // An inactive record or any other schema yields null.
            if (!prefs.getBoolean("active", false)
                    || prefs.getInt("schema", 0) != 1) {
                return null;
            }
            String[] required = {
                    "sharing", "wifi", "host", "port", "bluetoothAddress",
                    "inject", "rootInject", "inertialAssist"
            };
            // Every recorded field must be present before it overrides the loaded settings.
            for (String key : required) if (!prefs.contains(key)) return null;
            // Fields not stored here come from AppSettings.load; the stored fields then override
            // them.
            AppSettings settings = AppSettings.load(context);
            settings.sharing = prefs.getBoolean("sharing", true);
            settings.wifi = prefs.getBoolean("wifi", true);
            settings.host = prefs.getString("host", "");
            settings.port = prefs.getInt("port", 0);
            settings.bluetoothAddress = prefs.getString("bluetoothAddress", "");
            settings.inject = prefs.getBoolean("inject", true);
            settings.rootInject = prefs.getBoolean("rootInject", false);
            settings.inertialAssist = prefs.getBoolean("inertialAssist", false);
            // Stored values are checked again with the same rule that recordStarted used.
            return valid(settings) ? settings : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public static void notice(Context context, String message) {
        prefs(context).edit()
                .putString("notice", message == null ? "" : message)
                .commit();
    }

    public static String lastNotice(Context context) {
        try {
            return prefs(context).getString("notice", "");
        } catch (RuntimeException ignored) {
            return "后台恢复记录不可读，请手动重新启动传输";
        }
    }

    static boolean needsLocation(AppSettings settings) {
        // Location is needed when sharing, or when injection is enabled together with rootInject.
        return settings.sharing || settings.inject && settings.rootInject;
    }

    /**
     * Port must be 1..65535. Over Wi-Fi with sharing off, a non-blank host is required; over
     * Bluetooth with sharing off, the address must be six hex pairs joined by colons, for example
     * 0A:1b:2C:3d:4E:5f.
     */
    private static boolean valid(AppSettings settings) {
        if (settings.port < 1 || settings.port > 65535
                || settings.host == null || settings.host.length() > 255
                || settings.bluetoothAddress == null
                || settings.bluetoothAddress.length() > 32) {
            return false;
        }
        if (settings.wifi) {
            return settings.sharing || !settings.host.trim().isEmpty();
        }
        return settings.sharing || settings.bluetoothAddress
                .matches("(?i)[0-9a-f]{2}(?::[0-9a-f]{2}){5}");
    }

    private static SharedPreferences prefs(Context context) {
        // Uses the application context, so the same file is reached whatever context the caller
        // passes.
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
