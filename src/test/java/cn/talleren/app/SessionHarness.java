package cn.talleren.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.HandlerThread;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Plays the system's part around GpsService: start intents, the worker's clock, GPS and peers. */
public abstract class SessionHarness {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final LocationManager locationManager =
            (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    protected final ShadowLocationManager locations = shadowOf(locationManager);
    protected ServiceController<GpsService> controller;

    @Before public void allowLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After public void stopService() throws InterruptedException {
        destroyService();
        AppState.finish("已停止");
    }

    /** Destroys the service, as the system does once it has stopped itself. */
    protected void destroyService() throws InterruptedException {
        if (controller == null) return;
        HandlerThread worker = worker();
        controller.destroy();
        controller = null;
        // The worker cleans up and quits by itself once destroyed.
        if (worker != null) worker.join(5_000);
        ShadowLooper.idleMainLooper();
    }

    /** Starts the service as the system does for an intent with this action. */
    protected GpsService start(String action) {
        return start(new Intent(app, GpsService.class).setAction(action));
    }

    protected GpsService start(Intent intent) {
        if (controller == null) controller = Robolectric.buildService(GpsService.class, intent).create();
        // A null intent is the system restarting a sticky service.
        if (intent == null) controller.get().onStartCommand(null, 0, 1);
        else controller.withIntent(intent).startCommand(0, 1);
        idle();
        return controller.get();
    }

    protected GpsService start(AppSettings settings) {
        settings.save(app);
        return start(GpsService.ACTION_START);
    }

    /** Runs what the main and worker loopers hold now. */
    protected void idle() {
        ShadowLooper.idleMainLooper();
        HandlerThread worker = worker();
        if (worker != null && worker.isAlive()) shadowOf(worker.getLooper()).idle();
    }

    /** Moves the device clock on, running what falls due on both loopers. */
    protected void advance(long millis) {
        for (long step = 0; step < millis; step += 250) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            idle();
        }
    }

    protected void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting for " + what + "; state: "
                + AppState.get().status + " / " + AppState.get().lastError + " / " + AppState.get().logs);
    }

    private HandlerThread worker() {
        if (controller == null) return null;
        try {
            Field field = GpsService.class.getDeclaredField("thread");
            field.setAccessible(true);
            return (HandlerThread) field.get(controller.get());
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }

    /** Starts a sharing session over TCP on a free port and connects a peer to it. */
    protected Socket shareOverTcp(AppSettings share) throws Exception {
        share.port = freePort();
        start(share);
        Socket peer = new Socket(InetAddress.getLoopbackAddress(), share.port);
        await("a peer", () -> AppState.get().peers.size() == 1);
        return peer;
    }

    /**
     * Starts a receiving session pointed at a TCP sharer on this machine and returns the sharer's
     * side once connected. A receiver drops what it received when this side closes.
     */
    protected Socket receiveOverTcp(boolean inject, boolean rootInject) throws Exception {
        try (ServerSocket sharer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            sharer.setSoTimeout(5_000);
            AppSettings receive = new AppSettings();
            receive.sharing = false;
            receive.inject = inject;
            receive.rootInject = rootInject;
            receive.host = "127.0.0.1";
            receive.port = sharer.getLocalPort();
            start(receive);
            Socket peer = sharer.accept();
            await("a peer", () -> AppState.get().peers.size() == 1);
            return peer;
        }
    }

    protected static void send(Socket peer, String... lines) throws Exception {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(line).append("\r\n");
        peer.getOutputStream().write(out.toString().getBytes(StandardCharsets.US_ASCII));
    }

    protected static int freePort() throws Exception {
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    /** A real device fix taken now. */
    protected static Location deviceFix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(4f);
        location.setAltitude(30);
        location.setSpeed(2f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Collects the lines a peer receives, on a thread of its own. */
    protected static BlockingQueue<String> lines(InputStream input) {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(input, StandardCharsets.US_ASCII))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception closed) {
                // The peer is gone.
            }
        });
        reader.setDaemon(true);
        reader.start();
        return lines;
    }
}
