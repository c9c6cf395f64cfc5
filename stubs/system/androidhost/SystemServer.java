/*
 * Stand-in for the Android system process, the host that loads this app's LSPosed module. It
 * reads assets/xposed_init, loads each entry for the system framework ("android") as the module
 * host does, then starts the stand-in location service and GPS provider that the module hooks.
 * In the framework class loader it hands the module, the framework's class names resolve to
 * these stand-ins (Robolectric's android-all holds the real ones, which need a whole system).
 */
package androidhost;

import android.content.Context;


import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class SystemServer {
    private static final ClassLoader FRAMEWORK = new ClassLoader(SystemServer.class.getClassLoader()) {
        @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (name.equals("com.android.server.location.LocationManagerService")) {
                return LocationManagerService.class;
            }
            if (name.equals("com.android.server.location.gnss.GnssLocationProvider")) {
                return GnssLocationProvider.class;
            }
            return super.loadClass(name, resolve);
        }
    };
    private static LocationManagerService locationService;

    private SystemServer() {}

    /** Boots the system side: module entries first, then the hooked services. */
    public static synchronized LocationManagerService boot(Context app) throws Throwable {
        XposedBridge.unhookAll();
        try (BufferedReader entries = new BufferedReader(new InputStreamReader(
                app.getAssets().open("xposed_init"), StandardCharsets.UTF_8))) {
            for (String line; (line = entries.readLine()) != null; ) {
                String name = line.trim();
                if (name.isEmpty() || name.startsWith("#")) continue;
                XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
                param.packageName = "android";
                param.classLoader = FRAMEWORK;
                ((IXposedHookLoadPackage) Class.forName(name, true, SystemServer.class.getClassLoader())
                        .getDeclaredConstructor().newInstance()).handleLoadPackage(param);
            }
        }
        locationService = new LocationManagerService(new GnssLocationProvider(app));
        return locationService;
    }

    /** The running location service, or null when the system side was not booted. */
    public static synchronized LocationManagerService locationService() {
        return locationService;
    }

    interface Hooked {
        Object call() throws Throwable;
    }

    /** Runs a hooked framework call, passing its runtime exceptions on. */
    static Object hooked(Hooked call) {
        try {
            return call.call();
        } catch (RuntimeException error) {
            throw error;
        } catch (Throwable error) {
            throw new IllegalStateException(error);
        }
    }

    public static synchronized void shutdown() {
        locationService = null;
        XposedBridge.unhookAll();
    }
}
