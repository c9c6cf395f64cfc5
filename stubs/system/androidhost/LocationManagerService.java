/*
 * Stand-in for the system location service that this app's LSPosed module hooks: its
 * sendExtraCommand runs the module's hooks, as the hooked framework does, and knows no command of
 * its own.
 */
package androidhost;

import android.os.Bundle;

import de.robv.android.xposed.XposedBridge;

public final class LocationManagerService {
    private final GnssLocationProvider gps;

    public LocationManagerService(GnssLocationProvider gps) {
        this.gps = gps;
    }

    public GnssLocationProvider gps() {
        return gps;
    }

    public boolean sendExtraCommand(String provider, String command, Bundle extras) {
        return (Boolean) SystemServer.hooked(() -> XposedBridge.invokeHooked(
                LocationManagerService.class.getDeclaredMethod(
                        "sendExtraCommand", String.class, String.class, Bundle.class),
                this, new Object[]{provider, command, extras}, args -> false));
    }
}
