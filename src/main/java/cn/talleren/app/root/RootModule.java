package cn.talleren.app.root;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import cn.talleren.app.RootBridgeProtocol;
import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * The LSPosed module entry, named in assets/xposed_init. In the system framework ("android") it
 * hands out the bridge through the location service's sendExtraCommand and, while a session is
 * active, lets only the bridge's fixes through the system GPS provider.
 */
public final class RootModule implements IXposedHookLoadPackage {
    static final String LOCATION_SERVICE = "com.android.server.location.LocationManagerService";
    static final String GPS_PROVIDER = "com.android.server.location.gnss.GnssLocationProvider";

    private final RootSessionState state = new RootSessionState();
    private volatile Object gpsProvider;

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) {
        if (!"android".equals(lpparam.packageName)) return;
        RootBridge bridge = new RootBridge(state, location -> {
            Object provider = gpsProvider;
            if (provider == null) throw new IllegalStateException("系统 GPS 尚未启动");
            XposedHelpers.callMethod(provider, "handleReportLocation", true, location);
        });
        XposedHelpers.findAndHookMethod(LOCATION_SERVICE, lpparam.classLoader, "sendExtraCommand",
                String.class, String.class, Bundle.class, new XC_MethodHook() {
                    @Override protected void beforeHookedMethod(MethodHookParam param) {
                        if (LocationManager.GPS_PROVIDER.equals(param.args[0])
                                && RootBridgeProtocol.BRIDGE_COMMAND.equals(param.args[1])
                                && param.args[2] != null) {
                            ((Bundle) param.args[2]).putBinder(RootBridgeProtocol.BRIDGE_KEY, bridge);
                            param.setResult(true);
                        }
                    }
                });
        XposedBridge.hookAllConstructors(XposedHelpers.findClass(GPS_PROVIDER, lpparam.classLoader),
                new XC_MethodHook() {
                    @Override protected void afterHookedMethod(MethodHookParam param) {
                        gpsProvider = param.thisObject;
                    }
                });
        XposedHelpers.findAndHookMethod(GPS_PROVIDER, lpparam.classLoader, "handleReportLocation",
                boolean.class, Location.class, new XC_MethodHook() {
                    @Override protected void beforeHookedMethod(MethodHookParam param) {
                        Location location = (Location) param.args[1];
                        boolean remote = location != null && location.getExtras() != null
                                && location.getExtras().getBoolean(RootBridgeProtocol.EXTRA_REMOTE, false);
                        // The device's own fixes wait until the session has been idle for
                        // FIX_TIMEOUT_MS, or is cleared or closed.
                        if (!remote && state.isActive(SystemClock.elapsedRealtime())) param.setResult(null);
                    }
                });
        XposedBridge.log("GPS共享 system location bridge ready");
    }
}
