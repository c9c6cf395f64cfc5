/*
 * Stand-in for the system GPS provider that this app's LSPosed module hooks. Its constructor and
 * handleReportLocation run the module's hooks, as the hooked framework does; a reported location
 * then reaches the app's LocationManager listeners as the system's gps fix, through Robolectric.
 */
package androidhost;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import de.robv.android.xposed.XposedBridge;

import org.robolectric.Shadows;

public final class GnssLocationProvider {
    private final Context context;

    public GnssLocationProvider(Context context) {
        this.context = context;
        SystemServer.hooked(() -> XposedBridge.invokeHooked(GnssLocationProvider.class.getDeclaredConstructor(Context.class),
                this, new Object[]{context}, args -> null));
    }

    /** A fix from the GPS chip, or one the module reports. */
    public void handleReportLocation(boolean hasLatLong, Location location) {
        SystemServer.hooked(() -> XposedBridge.invokeHooked(GnssLocationProvider.class.getDeclaredMethod(
                        "handleReportLocation", boolean.class, Location.class), this,
                new Object[]{hasLatLong, location}, args -> {
                    if ((Boolean) args[0]) {
                        Shadows.shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                                .simulateLocation((Location) args[1]);
                    }
                    return null;
                }));
    }
}
