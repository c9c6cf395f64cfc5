/*
 * Stand-in for the system side of the app's LocationManager calls, as a Robolectric shadow that
 * robolectric.properties registers for every run. sendExtraCommand reaches the stand-in location
 * service (and the module's hooks), and test providers do what the system does with them, where
 * Robolectric drops them: a set location, marked as mock, reaches the provider's listeners and
 * getLastKnownLocation; a removed provider stops.
 */
package androidhost;

import android.app.AppOpsManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Process;


import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashMap;
import java.util.Map;

@Implements(LocationManager.class)
public class SystemLocationManagerShadow extends ShadowLocationManager {
    /** Test providers by name, and whether each is enabled. */
    private final Map<String, Boolean> testProviders = new HashMap<>();

    @Implementation
    protected boolean sendExtraCommand(String provider, String command, Bundle extras) {
        LocationManagerService service = SystemServer.locationService();
        return service != null && service.sendExtraCommand(provider, command, extras);
    }

    @Implementation
    protected void addTestProvider(String provider, boolean requiresNetwork,
            boolean requiresSatellite, boolean requiresCell, boolean hasMonetaryCost,
            boolean supportsAltitude, boolean supportsSpeed, boolean supportsBearing,
            int powerRequirement, int accuracy) {
        requireMockApp();
        testProviders.put(provider, false);
    }

    @Implementation
    protected void setTestProviderEnabled(String provider, boolean enabled) {
        requireTestProvider(provider);
        testProviders.put(provider, enabled);
        setProviderEnabled(provider, enabled);
    }

    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        requireTestProvider(provider);
        if (!testProviders.get(provider)) return;
        Location mock = new Location(location);
        mock.setProvider(provider);
        mock.setMock(true);
        setLastKnownLocation(provider, mock);
        simulateLocation(provider, mock);
    }

    @Implementation
    protected void removeTestProvider(String provider) {
        requireTestProvider(provider);
        testProviders.remove(provider);
        setLastKnownLocation(provider, null);
    }

    public boolean isTestProvider(String provider) {
        return testProviders.containsKey(provider);
    }

    private void requireTestProvider(String provider) {
        requireMockApp();
        if (!testProviders.containsKey(provider)) {
            throw new IllegalArgumentException("Provider \"" + provider + "\" unknown");
        }
    }

    private static void requireMockApp() {
        AppOpsManager appOps = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        if (appOps.checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName()) != AppOpsManager.MODE_ALLOWED) {
            throw new SecurityException("not allowed to perform MOCK_LOCATION");
        }
    }
}
