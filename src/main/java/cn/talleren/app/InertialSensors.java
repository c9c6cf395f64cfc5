/*
 * Listens to the game rotation vector, gyroscope and linear acceleration sensors on one Handler.
 * It emits a combined sample whenever an acceleration reading arrives close enough in time to the
 * latest rotation and gyro readings. Rotation and gyro events only update cached values; an
 * acceleration event triggers pairing, validation and the listener call. A watchdog posted on the
 * same Handler every 250 ms reports when no sample has been emitted for half a second. All problem
 * reports go through warn, which passes at most one per second. Events are ignored until start
 * succeeds, and stop clears all timing state.
 */
package cn.talleren.app;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.SystemClock;

/**
 * 订阅游戏旋转向量、线性加速度和陀螺仪，按时间配对后输出惯导采样。
 */
public final class InertialSensors implements SensorEventListener {
    public interface Listener {
        void onSample(InertialNavigator.Sample sample);
        void onUnavailable(String reason);
    }

    /**
     * This is the largest allowed gap between the acceleration timestamp and each cached
     * timestamp. Events older than twice this value are dropped as late.
     */
    private static final long PAIR_WINDOW_NS = 100_000_000L;
    private static final int PERIOD_US = 20_000;  // 请求 50 Hz

    private final SensorManager manager;
    private final Handler handler;
    private final Listener listener;
    /**
     * Holds w,x,y,z from the latest rotation event, read when an acceleration event is paired.
     */
    private final float[] quaternion = new float[4];
    private double gx;
    private double gy;
    private double gz;
    private long rotationAt;
    private long gyroAt;
    private long emittedAt;
    private long startedAt;
    private long lastWarning;
    private boolean started;
    /**
     * Measures silence from the last emitted sample, or from start if none has been emitted yet,
     * and re-posts itself every 250 ms until stopped.
     */
    private final Runnable watchdog = new Runnable() {
        @Override public void run() {
            if (!started) return;
            long since = emittedAt != 0 ? emittedAt : startedAt;
            if (since != 0 && SystemClock.elapsedRealtimeNanos() - since > 500_000_000L) {
                warn("IMU 超过 0.5 秒未更新，已暂停惯性推算");
            }
            handler.postDelayed(this, 250);
        }
    };

    public InertialSensors(Context context, Handler handler, Listener listener) {
        if (context == null || handler == null || listener == null) {
            throw new IllegalArgumentException("缺少 IMU 回调参数");
        }
        this.manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.handler = handler;
        this.listener = listener;
    }

    public boolean start() {
        // Clears any earlier registration and timing state first, so start can be called
        // repeatedly.
        stop();
        if (manager == null) {
            warn("此手机没有传感器服务");
            return false;
        }
        Sensor gameRotation = manager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        Sensor linear = manager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        Sensor gyro = manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (gameRotation == null || linear == null || gyro == null) {
            warn("惯性推算需要游戏旋转向量、线性加速度和陀螺仪传感器");
            return false;
        }
        try {
            // The && chain stops at the first failed registration, and stop then unregisters
            // whatever did register. A zero report latency requests unbatched delivery, and
            // callbacks arrive on the handler's thread.
            started = manager.registerListener(
                    this, gameRotation, PERIOD_US, 0, handler)
                    && manager.registerListener(this, linear, PERIOD_US, 0, handler)
                    && manager.registerListener(this, gyro, PERIOD_US, 0, handler);
            if (!started) {
                stop();
                warn("无法启动全部 IMU 传感器");
                return false;
            }
            startedAt = SystemClock.elapsedRealtimeNanos();
            handler.postDelayed(watchdog, 250);
            return true;
        } catch (RuntimeException e) {
            stop();
            warn("IMU 传感器启动失败");
            return false;
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(watchdog);
        if (manager != null) manager.unregisterListener(this);
        lastWarning = 0;
        rotationAt = 0;
        gyroAt = 0;
        emittedAt = 0;
        startedAt = 0;
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!started || event == null || event.values.length < 3 || event.timestamp <= 0) return;
        int type = event.sensor.getType();
        long now = SystemClock.elapsedRealtimeNanos();
        // Accepts events at most one period (20 ms) ahead of now and at most 200 ms behind it.
        if (event.timestamp > now + PERIOD_US * 1000L
                || now - event.timestamp > PAIR_WINDOW_NS * 2) {
            warn("IMU 数据延迟，暂不进行惯性推算");
            return;
        }
        if (type == Sensor.TYPE_GAME_ROTATION_VECTOR) {
            // Repeated or out-of-order timestamps are ignored separately for each sensor.
            if (event.timestamp <= rotationAt) return;
            // 四元数按 w,x,y,z 顺序存放。
            SensorManager.getQuaternionFromVector(quaternion, event.values);
            rotationAt = event.timestamp;
            return;
        }
        if (type == Sensor.TYPE_GYROSCOPE) {
            if (event.timestamp <= gyroAt) return;
            gx = event.values[0];
            gy = event.values[1];
            gz = event.values[2];
            gyroAt = event.timestamp;
            return;
        }
        // An acceleration reading is used only if it is newer than the last emitted one and both
        // cached readings exist within 100 ms of it. With rotation at t and gyro at t+30 ms,
        // acceleration at t+90 ms pairs, but acceleration at t+120 ms does not.
        if (type != Sensor.TYPE_LINEAR_ACCELERATION || event.timestamp <= emittedAt
                || rotationAt == 0 || gyroAt == 0
                || Math.abs(event.timestamp - rotationAt) > PAIR_WINDOW_NS
                || Math.abs(event.timestamp - gyroAt) > PAIR_WINDOW_NS) return;

        // Wall-clock time of the event is the current time minus the event's age in whole
        // milliseconds. A slightly future timestamp gives an age of zero rather than moving the
        // time forward.
        long utcMillis = System.currentTimeMillis()
                - Math.max(0L, (now - event.timestamp) / 1_000_000L);
        // SensorManager fills w,x,y,z, while Sample takes x,y,z,w, so index 0 moves to the end.
        InertialNavigator.Sample sample = new InertialNavigator.Sample(
                event.timestamp, utcMillis,
                quaternion[1], quaternion[2], quaternion[3], quaternion[0],
                event.values[0], event.values[1], event.values[2], gx, gy, gz);
        if (!sample.valid()) {
            warn("IMU 数值异常或运动幅度超限");
            return;
        }
        // emittedAt advances only for valid samples, so rejected readings still count as silence
        // for the watchdog.
        emittedAt = event.timestamp;
        listener.onSample(sample);
    }

    private void warn(String reason) {
        // Throttles by elapsedRealtime milliseconds. A lastWarning of zero, as set by stop, lets
        // the next reason through at once.
        long now = SystemClock.elapsedRealtime();
        if (lastWarning == 0 || now - lastWarning >= 1_000) {
            lastWarning = now;
            listener.onUnavailable(reason);
        }
    }
}
