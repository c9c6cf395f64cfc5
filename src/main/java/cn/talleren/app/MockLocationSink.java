/*
 * Feeds position fixes into Android's test location providers for GPS and network, making this
 * app's fixes what location clients receive. Before adding a provider it commits a per-provider
 * flag to SharedPreferences, so a later process can remove providers left behind if this one dies.
 * Each instance registers in a static live set, and all ownership work runs under one shared lock.
 * push adds providers lazily and then writes the fix, close removes them and clears their flags,
 * dispose also unregisters the instance, and recoverAfterProcessDeath cleans up flagged providers
 * only while no instance is live.
 */
package cn.talleren.app;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public final class MockLocationSink implements AutoCloseable {
    private static final String OWNERSHIP_PREFS = "gps_share_mock_ownership";
    private static final String RECOVERY_DENIED = "上次接收可能遗留模拟定位。请在开发者选项重新选择“GPS共享”为模拟位置应用，再重新打开本应用恢复；也可重启设备。";
    private static final Object OWNERSHIP_LOCK = new Object();
    /**
     * Holds every constructed sink until dispose; while it is non-empty, recovery leaves providers
     * alone because a live instance may own them.
     */
    private static final Set<MockLocationSink> LIVE_SINKS = new LinkedHashSet<>();
    private final Context context;
    private final LocationManager manager;
    /**
     * Providers this instance added and has not yet removed; push writes each fix to every one of
     * them.
     */
    private final Set<String> ownedProviders = new LinkedHashSet<>();
    private final SharedPreferences ownership;
    /**
     * Result of the previous close, with empty meaning success; used to report a repeated cleanup
     * error only once.
     */
    private String lastCleanupError = "";

    public MockLocationSink(Context context) {
        this.context = context.getApplicationContext();
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        ownership = this.context.getSharedPreferences(OWNERSHIP_PREFS, Context.MODE_PRIVATE);
        synchronized (OWNERSHIP_LOCK) {
            LIVE_SINKS.add(this);
        }
    }

    public static boolean isMockAllowed(Context context) {
        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // Any mode other than MODE_ALLOWED counts as denied, as does a missing service or a
            // thrown RuntimeException.
            return appOps != null && appOps.checkOpNoThrow(
                    AppOpsManager.OPSTR_MOCK_LOCATION,
                    Process.myUid(),
                    context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public void prepare() {
        if (manager == null) throw new IllegalStateException("本设备没有系统定位服务");
        if (!isMockAllowed(context)) throw new SecurityException("请在系统“开发者选项 → 选择模拟位置信息应用”中选择“GPS共享”");
    }

    public void push(NmeaCodec.Fix fix) {
        synchronized (OWNERSHIP_LOCK) {
            // Re-checked on every push, so permission revoked between fixes throws before anything
            // is written.
            prepare();
            try {
                addProvider(LocationManager.GPS_PROVIDER);
                addProvider(LocationManager.NETWORK_PROVIDER);
                for (String provider : ownedProviders) {
                    manager.setTestProviderLocation(provider, toLocation(fix, provider));
                }
            } catch (RuntimeException e) {
                // Removes any providers added so far, so a failed push leaves no half-configured
                // mock provider behind; the exception is then rethrown.
                close();
                throw e;
            }
        }
    }

    private void addProvider(String provider) {
        if (ownedProviders.contains(provider)) return;
        String key = ownershipKey(provider);
        // Remembers whether the flag was already set, for example left by an earlier run, so a
        // rollback only removes a flag this call created.
        boolean existed = ownership.getBoolean(key, false);
        // The flag is committed synchronously before the provider exists, so a process death right
        // after addTestProvider still leaves a record; if the commit fails, nothing is added.
        if (!ownership.edit().putBoolean(key, true).commit()) {
            throw new IllegalStateException("无法保存模拟定位恢复记录，已取消写入系统定位");
        }
        try {
            manager.addTestProvider(provider, false, false, false, false, true, true, true,
                    Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
        } catch (SecurityException | IllegalArgumentException e) {
            if (!existed) ownership.edit().remove(key).commit();
            throw e;
        }
        // Recorded before enabling, so if setTestProviderEnabled throws, close still finds and
        // removes the provider.
        ownedProviders.add(provider);
        manager.setTestProviderEnabled(provider, true);
    }

    static Location toLocation(NmeaCodec.Fix fix, String providerName) {
        Location location = new Location(providerName);
        location.setLatitude(fix.latitude);
        location.setLongitude(fix.longitude);
        // Non-positive, infinite or NaN accuracy falls back to 10 m: 0 becomes 10, while 3.5 stays
        // 3.5.
        location.setAccuracy(fix.accuracy > 0 && !Float.isInfinite(fix.accuracy) ? fix.accuracy : 10.0F);
        // Stamped with the current clocks rather than the fix time; the source UTC time goes into
        // the extras instead.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        if (fix.hasAltitude) location.setAltitude(fix.altitude);
        // Negative speeds are clamped, so -1.2 becomes 0.
        if (fix.hasSpeed) location.setSpeed(Math.max(0, fix.speedMps));
        if (fix.hasBearing) location.setBearing(fix.bearing);
        Bundle extras = new Bundle();
        extras.putInt("satellites", fix.satellites);
        extras.putLong("sourceUtcMillis", fix.timeMillis);
        extras.putBoolean(RootBridgeProtocol.EXTRA_ESTIMATED, fix.estimated);
        extras.putBoolean("tallerenAccuracyReported", fix.accuracyReported);
        location.setExtras(extras);
        return location;
    }

    @Override
    public void close() {
        synchronized (OWNERSHIP_LOCK) {
            if (manager == null) return;
            String cleanupError = "";
        // Iterates over a copy because successful removals delete from ownedProviders during the
        // loop.
        for (String provider : new ArrayList<>(ownedProviders)) {
            try {
                // Permission is checked both before and after removal; if it is lost, the provider
                // stays in the set and its flag remains, so a later close or recovery retries.
                if (!isMockAllowed(context)) throw new SecurityException(RECOVERY_DENIED);
                removeOwnedProvider(manager, provider);
                if (!isMockAllowed(context)) throw new SecurityException(RECOVERY_DENIED);
                ownedProviders.remove(provider);
                // The provider is already gone here; a failed flag removal only means the next
                // recovery checks it again.
                if (!ownership.edit().remove(ownershipKey(provider)).commit()) {
                    cleanupError = "系统定位已恢复，但恢复记录未能保存；下次打开应用会再次检查。";
                }
            } catch (RuntimeException e) {
                cleanupError = "恢复系统定位失败（" + provider + "）：" + e.getMessage();
            }
        }
            // Reports only a new, non-empty error; a clean close resets lastCleanupError, so the
            // same error can be reported again later.
            if (!cleanupError.isEmpty() && !cleanupError.equals(lastCleanupError)) {
                AppState.reportError(cleanupError);
            }
            lastCleanupError = cleanupError;
        }
    }

    /** 关闭当前实例持有的模拟定位源，并将其从存活实例中移除。 */
    public void dispose() {
        // The finally block unregisters the instance even if close throws.
        synchronized (OWNERSHIP_LOCK) { try { close(); } finally { LIVE_SINKS.remove(this); } }
    }

    public static boolean recoverAfterProcessDeath(Context context) {
        synchronized (OWNERSHIP_LOCK) {
            if (!LIVE_SINKS.isEmpty()) return true;
        SharedPreferences ownership = context.getSharedPreferences(OWNERSHIP_PREFS, Context.MODE_PRIVATE);
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        boolean hadUnknown = false;
        // A set flag means some provider was added but never cleaned up; with no flags there is
        // nothing to recover.
        for (String provider : providers) hadUnknown |= ownership.getBoolean(ownershipKey(provider), false);
        if (!hadUnknown) return true;
        if (!isMockAllowed(context)) {
            AppState.reportError(RECOVERY_DENIED);
            return false;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            AppState.reportError("无法恢复上次模拟定位：系统定位服务不可用");
            return false;
        }
        boolean recovered = true;
        for (String provider : providers) {
            if (!ownership.getBoolean(ownershipKey(provider), false)) continue;
            try {
                removeOwnedProvider(manager, provider);
                if (!isMockAllowed(context)) throw new SecurityException(RECOVERY_DENIED);
                if (!ownership.edit().remove(ownershipKey(provider)).commit()) {
                    AppState.reportError("已恢复系统定位，但无法保存恢复记录，请重新打开应用检查");
                    recovered = false;
                }
            } catch (RuntimeException e) {
                AppState.reportError("恢复上次模拟定位失败（" + provider + "）：" + e.getMessage());
                recovered = false;
            }
        }
        // After full success, only errors produced by recovery itself are cleared, so unrelated
        // errors stay visible.
        if (recovered) {
            String lastError = AppState.get().lastError;
            if (lastError.contains(RECOVERY_DENIED) || lastError.startsWith("恢复系统定位失败")
                    || lastError.startsWith("恢复上次模拟定位失败")) {
                AppState.clearError();
            }
            AppState.note("已清理上次异常退出遗留的模拟定位源，恢复系统定位");
        }
        return recovered;
        }
    }

    private static String ownershipKey(String provider) { return "owned_" + provider; }

    private static void removeOwnedProvider(LocationManager manager, String provider) {
        // Disables the provider and then removes it. An IllegalArgumentException, such as for an
        // unknown provider, is ignored, so an already-removed provider counts as cleaned. A
        // SecurityException propagates so callers keep the flag.
        try { manager.setTestProviderEnabled(provider, false); }
        catch (IllegalArgumentException ignored) {}
        catch (SecurityException e) { throw e; }
        catch (RuntimeException ignored) {}
        try { manager.removeTestProvider(provider); }
        catch (IllegalArgumentException ignored) {}
    }
}
