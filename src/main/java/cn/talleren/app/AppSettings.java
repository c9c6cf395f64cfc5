package cn.talleren.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persisted user settings. Field defaults match the fallbacks in load(), so a new instance and a
 * first-run load agree; change both together.
 */
public final class AppSettings {
    private static final String PREFS = "gps_share_settings";
    public boolean sharing = true;
    public boolean wifi = true;
    public String host = "";
    public int port = 10110;
    public String bluetoothAddress = "";
    public boolean inject = true;
    public boolean rootInject = false;
    public boolean inertialAssist = false;
    public boolean keepScreenOn = false;
    public boolean resumeOnOpen = false;
    public boolean startOnBoot = false;
    public boolean backgroundRecovery = true;

    /**
     * Each missing key falls back to the same default as its field initializer, so settings saved
     * by an older build still load.
     */
    public static AppSettings load(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        AppSettings settings = new AppSettings();
        settings.sharing = preferences.getBoolean("sharing", true);
        settings.wifi = preferences.getBoolean("wifi", true);
        settings.host = preferences.getString("host", "");
        settings.port = preferences.getInt("port", 10110);
        settings.bluetoothAddress = preferences.getString("bluetoothAddress", "");
        settings.inject = preferences.getBoolean("inject", true);
        settings.rootInject = preferences.getBoolean("rootInject", false);
        settings.inertialAssist = preferences.getBoolean("inertialAssist", false);
        settings.keepScreenOn = preferences.getBoolean("keepScreenOn", false);
        settings.resumeOnOpen = preferences.getBoolean("resumeOnOpen", false);
        settings.startOnBoot = preferences.getBoolean("startOnBoot", false);
        settings.backgroundRecovery = preferences.getBoolean("backgroundRecovery", true);
        return settings;
    }

    public void save(Context context) {
        // host is trimmed and a null host or address is stored as an empty string. apply() updates
        // the in-memory prefs at once and writes to disk in the background.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("sharing", sharing)
                .putBoolean("wifi", wifi)
                .putString("host", host == null ? "" : host.trim())
                .putInt("port", port)
                .putString("bluetoothAddress", bluetoothAddress == null ? "" : bluetoothAddress)
                .putBoolean("inject", inject)
                .putBoolean("rootInject", rootInject)
                .putBoolean("inertialAssist", inertialAssist)
                .putBoolean("keepScreenOn", keepScreenOn)
                .putBoolean("resumeOnOpen", resumeOnOpen)
                .putBoolean("startOnBoot", startOnBoot)
                .putBoolean("backgroundRecovery", backgroundRecovery)
                .apply();
    }
}
