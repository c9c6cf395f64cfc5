package cn.talleren.app;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidhost.SystemServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Plays the module host: `mvn -q test -Dtest=ModuleHost`. Boots the stand-in system side, which
 * loads the entry in assets/xposed_init for "android", then lets the app reach the module.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleHost {
    @Test public void start() throws Throwable {
        Context app = RuntimeEnvironment.getApplication();
        SystemServer.boot(app);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f,
                (Location location) -> System.out.println("app sees gps fix: " + location),
                Looper.getMainLooper());
        Future<?> session = Executors.newSingleThreadExecutor().submit(() -> {
            System.out.println("module status: " + RootLocationSink.queryStatus(app).message);
            RootLocationSink sink = new RootLocationSink(app);
            sink.prepare();
            NmeaCodec.Fix fix = new NmeaCodec.Fix();
            fix.latitude = 22.5344;
            fix.longitude = 114.1121;
            fix.timeMillis = System.currentTimeMillis();
            System.out.println("pushed a fix, accepted: " + sink.push(fix));
            sink.dispose();
            return null;
        });
        session.get();
        ShadowLooper.idleMainLooper();
    }
}
