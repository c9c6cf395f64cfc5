/*
 * Checks an HTTPS feed for a version newer than the installed one, rate-limiting automatic checks
 * to one attempt per 24 hours and keeping the feed URL, attempt times, status text and the last
 * parsed feed in SharedPreferences. check() decides under a static lock whether it can answer at
 * once; otherwise it stamps the attempt, sets a static in-flight flag and hands the fetch to a
 * single background thread running finishCheck. finishCheck sorts the feed into a Status, then
 * checks under the lock that the feed URL and its configuration generation are unchanged before
 * saving anything. deliverScoped posts each result to the main thread and checks those settings
 * once more, so a result from an older configuration reaches the listener as ERROR. setFeedUrl
 * increments that generation and clears attempt and cache keys.
 */
package cn.talleren.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Owns update scheduling, HTTPS feed loading, and persisted check results. */
public final class UpdateManager {
    /**
     * UNCONFIGURED, DISABLED and THROTTLED come only from check() without any fetch; UP_TO_DATE,
     * UNSUPPORTED and AVAILABLE come only from finishCheck; ERROR comes from either.
     */
    public enum Status {
        AVAILABLE, UP_TO_DATE, UNCONFIGURED, DISABLED, THROTTLED, ERROR, UNSUPPORTED
    }

    public interface Listener {
        void onResult(Result result);
    }

    /**
     * info is set for UP_TO_DATE, UNSUPPORTED and AVAILABLE, may be set for THROTTLED (the cached
     * feed, or null), and is null for every other status.
     */
    public static final class Result {
        public final Status status;
        public final UpdateInfo info;
        public final String message;

        Result(Status status, UpdateInfo info, String message) {
            this.status = status;
            this.info = info;
            this.message = message;
        }
    }

    /**
     * Returns the feed body passed to UpdateInfo.parse; any exception it throws becomes an ERROR
     * result.
     */
    interface Fetcher {
        String fetch(String url) throws Exception;
    }

    /**
     * bootCount returns -1 when unknown, which makes isDue skip the elapsed-time comparison and
     * use wall time.
     */
    interface Clock {
        long wallMillis();
        long elapsedMillis();
        long bootCount();
    }

    private static final String PREFS = "gps_share_updates";
    /**
     * 24 hours = 86,400,000 ms, the minimum gap between automatic attempts.
     */
    private static final long INTERVAL_MS = 24L * 60 * 60 * 1000;
    /**
     * Static, so every instance shares one lock and one in-flight flag; it guards reads of the
     * feed URL and generation that must match the writes made with them.
     */
    private static final Object GATE = new Object();
    /**
     * One thread, so queued checks run one after another; marked daemon so it does not hold the
     * JVM open.
     */
    private static final Executor NETWORK = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TalleRenUpdateCheck");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Set only after the attempt is committed; cleared when finishCheck ends or the executor
     * rejects the task. While it is true, check() returns false and never calls its listener.
     */
    private static boolean inFlight;

    private final Context context;
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Fetcher fetcher;
    private final Clock clock;
    private final Executor executor;
    private final long installedCode;
    private final String installedName;
    private final int sdk;

    public UpdateManager(Context context) {
        this(context, UpdateHttpClient::fetch, systemClock(context), NETWORK,
                installedCode(context), installedName(context), Build.VERSION.SDK_INT);
    }

    /** Takes collaborators directly; the public constructor supplies the real package and network ones. */
    UpdateManager(Context context, Fetcher fetcher, Clock clock, Executor executor,
                  long installedCode, String installedName, int sdk) {
        Context app = context.getApplicationContext();
        // Keeps the application context when one exists, so the manager holds no shorter-lived
        // Context.
        this.context = app != null ? app : context;
        this.prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.fetcher = fetcher;
        this.clock = clock;
        this.executor = executor;
        this.installedCode = installedCode;
        // A null name becomes empty, which makes the up-to-date message show the numeric code
        // instead.
        this.installedName = installedName == null ? "" : installedName;
        this.sdk = sdk;
    }

    public boolean getAutoCheck() {
        return prefs.getBoolean("auto_check", true);
    }

    public void setAutoCheck(boolean enabled) {
        // commit() is synchronous, so a failed write surfaces here as an exception rather than
        // being lost.
        if (!prefs.edit().putBoolean("auto_check", enabled).commit())
            throw new IllegalStateException("无法保存更新设置，请检查存储空间后重试");
    }

    /**
     * A stored value wins even when it is empty, so saving "" turns off the string-resource
     * default; any value that is not HTTPS reads back as "".
     */
    public String getFeedUrl() {
        String raw;
        if (prefs.contains("feed_url")) {
            raw = prefs.getString("feed_url", "");
        } else {
            int id = context.getResources().getIdentifier(
                    "update_feed_url", "string", context.getPackageName());
            raw = id == 0 ? "" : context.getString(id);
        }
        return raw != null && UpdateHttpClient.isHttpsUrl(raw) ? raw : "";
    }

    public void setFeedUrl(String value) {
        String url = value == null ? "" : value.trim();
        if (!url.isEmpty() && !UpdateHttpClient.isHttpsUrl(url))
            throw new IllegalArgumentException("更新地址必须是有效的 HTTPS 地址");
        synchronized (GATE) {
            // Saving the current URL again changes nothing, so attempt times and cache survive.
            // The contains test makes the first explicit save always write, even when it matches
            // the resource default.
            if (prefs.contains("feed_url") && url.equals(getFeedUrl())) return;
            // Increasing config_generation makes running checks discard their result, and removing
            // attempt_wall makes the next automatic check due at once.
            boolean saved = prefs.edit()
                    .putString("feed_url", url)
                    .putLong("config_generation", prefs.getLong("config_generation", 0) + 1)
                    .remove("attempt_wall")
                    .remove("attempt_elapsed")
                    .remove("attempt_boot")
                    .remove("success_wall")
                    .remove("cached_json")
                    .remove("cached_feed")
                    .putString("status",
                            url.isEmpty() ? "未配置更新地址" : "更新地址已保存，尚未检查")
                    .commit();
            if (!saved)
                throw new IllegalStateException("无法保存更新地址，请检查存储空间后重试");
        }
    }

    public long lastAttemptMillis() {
        return prefs.getLong("attempt_wall", 0);
    }

    public long lastSuccessMillis() {
        return prefs.getLong("success_wall", 0);
    }

    public String statusText() {
        if (getFeedUrl().isEmpty()) return "未配置更新地址";
        return prefs.getString("status", "尚未检查更新");
    }

    public UpdateInfo cachedInfo() {
        String feed = getFeedUrl();
        // The cache counts only for the feed it came from; after the URL changes it is treated as
        // absent.
        if (feed.isEmpty() || !feed.equals(prefs.getString("cached_feed", ""))) return null;
        try {
            return UpdateInfo.parse(prefs.getString("cached_json", ""));
        } catch (RuntimeException caught) {
            // A cache that fails to parse counts as absent.
            return null;
        }
    }

    /**
     * Returns false only when a check is already running; otherwise returns true and the listener,
     * if non-null, gets exactly one result on the main thread. Manual checks skip the auto-check
     * and throttle tests but not the feed or version tests.
     */
    public boolean check(boolean manual, Listener listener) {
        String feed;
        long generation;
        Result early;
        synchronized (GATE) {
            if (inFlight) return false;
            feed = getFeedUrl();
            generation = prefs.getLong("config_generation", 0);
            if (feed.isEmpty()) {
                early = new Result(Status.UNCONFIGURED, null,
                        "尚未配置更新地址，请先设置 HTTPS 更新地址");
            } else if (!manual && !getAutoCheck()) {
                early = new Result(Status.DISABLED, null,
                        "自动检查已关闭，可手动检查更新");
            } else if (!manual && !isDue()) {
                early = new Result(Status.THROTTLED, cachedInfo(), statusText());
            } else if (installedCode <= 0) {
                early = new Result(Status.ERROR, null,
                        "无法读取当前应用版本，请重新打开应用后重试");
            } else {
                // The attempt is stamped before the fetch, so a failed fetch still counts toward
                // the 24-hour throttle.
                boolean saved = prefs.edit()
                        .putLong("attempt_wall", clock.wallMillis())
                        .putLong("attempt_elapsed", clock.elapsedMillis())
                        .putLong("attempt_boot", clock.bootCount())
                        .putString("status", "正在检查更新…")
                        .commit();
                if (!saved) {
                    early = new Result(Status.ERROR, null,
                            "无法保存检查记录，请检查存储空间后重试");
                } else {
                    inFlight = true;
                    early = null;
                }
            }
        }
        if (early != null) {
            deliverScoped(listener, early, feed, generation, manual);
            return true;
        }
        // If the executor rejects the task the flag is cleared again; the error status is saved
        // with apply(), so that write is not confirmed, and the attempt stamps stay.
        try {
            executor.execute(() -> finishCheck(manual, listener, feed, generation));
        } catch (RuntimeException caught) {
            synchronized (GATE) {
                inFlight = false;
            }
            Result failed = new Result(Status.ERROR, null, "暂时无法检查更新，请稍后重试");
            prefs.edit().putString("status", failed.message).apply();
            deliverScoped(listener, failed, feed, generation, manual);
        }
        return true;
    }

    private void finishCheck(boolean manual, Listener listener, String feed, long generation) {
        Result result;
        try {
            UpdateInfo info = UpdateInfo.parse(fetcher.fetch(feed));
            // Equal codes count as up to date: installed 42 and feed 42 give UP_TO_DATE, feed 43
            // goes on to the SDK test.
            if (info.versionCode <= installedCode) {
                String current = installedName.isEmpty()
                        ? String.valueOf(installedCode) : installedName;
                result = new Result(Status.UP_TO_DATE, info,
                        "当前版本 " + current + "；更新源版本 " + info.versionName + "，没有更高版本，无需更新");
            } else if (info.minSdk > sdk) {
                result = new Result(Status.UNSUPPORTED, info,
                        "发现新版本 " + info.versionName + "，此更新不支持当前 Android 版本");
            } else {
                result = new Result(Status.AVAILABLE, info, "发现新版本 " + info.versionName);
            }
        } catch (Exception caught) {
            result = new Result(Status.ERROR, null, "检查更新失败，请检查网络或更新地址后重试");
        }

        try {
            synchronized (GATE) {
                // A changed generation discards the result even when the URL matches, e.g. the URL
                // was changed and changed back while fetching: generation 3 at start, 5 now.
                if (!feed.equals(getFeedUrl())
                        || generation != prefs.getLong("config_generation", 0)) {
                    result = new Result(Status.ERROR, null, "更新地址已变更，请重新检查更新");
                } else if (!manual && !getAutoCheck()) {
                    result = new Result(Status.DISABLED, null,
                            "自动检查已关闭，可手动检查更新");
                } else {
                    SharedPreferences.Editor editor = prefs.edit()
                            .putString("status", result.message);
                    // Only results carrying info update success_wall and the cache; UP_TO_DATE and
                    // UNSUPPORTED count as successes too, while ERROR saves only its status.
                    if (result.info != null) {
                        editor.putLong("success_wall", clock.wallMillis())
                                .putString("cached_json", result.info.toJson())
                                .putString("cached_feed", feed);
                    }
                    if (!editor.commit()) {
                        result = new Result(Status.ERROR, null,
                                "无法保存检查结果，请检查存储空间后重试");
                    }
                }
            }
        } catch (RuntimeException caught) {
            result = new Result(Status.ERROR, null,
                    "无法读取或保存更新设置，请重新打开应用后重试");
        } finally {
            // Cleared before delivery, so the listener can start a new check right away.
            synchronized (GATE) {
                inFlight = false;
            }
        }
        deliverScoped(listener, result, feed, generation, manual);
    }

    /**
     * Runs the same scope checks again on the main thread, because settings may change between
     * posting and running.
     */
    private void deliverScoped(Listener listener, Result result, String feed,
                               long generation, boolean manual) {
        // Without a listener the result is still saved by finishCheck but delivered to no one.
        if (listener == null) return;
        main.post(() -> {
            Result scoped = result;
            try {
                synchronized (GATE) {
                    if (!feed.equals(getFeedUrl())
                            || generation != prefs.getLong("config_generation", 0)) {
                        scoped = new Result(Status.ERROR, null, "更新地址已变更，请重新检查更新");
                    } else if (!manual && !getAutoCheck()) {
                        scoped = new Result(Status.DISABLED, null,
                                "自动检查已关闭，可手动检查更新");
                    }
                }
            } catch (RuntimeException caught) {
                scoped = new Result(Status.ERROR, null,
                        "无法读取更新设置，请重新打开应用后重试");
            }
            listener.onResult(scoped);
        });
    }

    /**
     * Within the same boot it compares elapsed realtime, which wall-clock changes cannot move:
     * boot 7 both times, lastElapsed 1,000,000, elapsed 87,400,000 gives a gap of 86,400,000, so
     * the check is due.
     */
    private boolean isDue() {
        if (!prefs.contains("attempt_wall")) return true;
        long boot = clock.bootCount(), elapsed = clock.elapsedMillis();
        long lastBoot = prefs.getLong("attempt_boot", -1);
        long lastElapsed = prefs.getLong("attempt_elapsed", -1);
        if (boot >= 0 && boot == lastBoot && lastElapsed >= 0 && elapsed >= lastElapsed)
            return elapsed - lastElapsed >= INTERVAL_MS;
        // Across reboots, or when the boot count is unknown, wall time is used instead.
        long now = clock.wallMillis(), last = lastAttemptMillis();
        if (now >= last) return now - last >= INTERVAL_MS;
        // When the wall clock is now earlier than the stored attempt, it is due only once the
        // device has been up 24 hours since boot.
        return elapsed >= INTERVAL_MS;
    }

    private static Clock systemClock(Context source) {
        Context app = source.getApplicationContext();
        final Context context = app != null ? app : source;
        return new Clock() {
            @Override public long wallMillis() { return System.currentTimeMillis(); }
            @Override public long elapsedMillis() { return SystemClock.elapsedRealtime(); }
            @Override public long bootCount() {
                try {
                    return Settings.Global.getInt(
                            context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
                } catch (RuntimeException caught) {
                    return -1;
                }
            }
        };
    }

    private static long installedCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // On API 28 and later getLongVersionCode also includes versionCodeMajor; older
            // releases offer only the int field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                return packageInfo.getLongVersionCode();
            return packageInfo.versionCode;
        } catch (Exception unavailable) {
            // -1 makes every non-early check() end with ERROR instead of fetching.
            return -1;
        }
    }

    private static String installedName(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception unavailable) {
            return "";
        }
    }
}
