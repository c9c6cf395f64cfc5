/*
 * Estimates position during short GPS outages by combining orientation, acceleration and gyro
 * samples with real GPS fixes. onSample rotates each sample into the world frame, integrates
 * horizontal acceleration and two yaw sums into a history covering at most 6 seconds, and checks
 * that the two yaw sources agree. onGnss reads that history at each fix's receipt time, compares
 * IMU and GPS velocity changes between consecutive good fixes to learn a yaw alignment and an
 * accelerometer bias, then replays the history through advance from the new anchor. estimate turns
 * the accumulated east and north displacement into an estimated fix once the outage reaches 1.5
 * seconds, and stops on expiry, long outage or large error. All public methods are synchronized
 * because they share every field.
 */
package cn.talleren.app;

import java.util.ArrayDeque;

/**
 * Experimental short-outage navigation. It requires a recent, accurate GPS bearing while
 * moving, aligns the IMU to that GPS bearing, then estimates only a phone displacement.
 */
public final class InertialNavigator {
    /**
     * Values returned by status(); each path sets state together with a reason message.
     */
    public static final int CALIBRATING = 0, READY = 1, ESTIMATING = 2, BLOCKED = 3;
    /**
     * Compared with outageMillis, which is in milliseconds; all times held in fields are elapsed
     * nanoseconds.
     */
    public static final long MAX_OUTAGE_MS = 30_000L;
    /**
     * Multiplied by 1_000_000 wherever it is compared with nanosecond gaps between samples or
     * fixes.
     */
    public static final long SENSOR_TIMEOUT_MS = 500L;
    public static final float MAX_ESTIMATED_ACCURACY = 200f;

    /**
     * Equatorial radius in meters, used for the flat-earth conversion of displacement to degrees.
     */
    private static final double EARTH_RADIUS = 6_378_137.0;
    private static final double MIN_SPEED = 4.0;           // 14.4 km/h
    /**
     * Upper speed bound in m/s for calibration fixes and for speeds reached by dead reckoning.
     */
    private static final double MAX_SPEED = 70.0;
    /**
     * Calibration counts as expired once this much time has passed since alignedAt, which each
     * refreshing fix updates.
     */
    private static final long CALIBRATION_VALID_MS = 60_000L;

    public static final class Sample {
        public final long elapsedNanos, utcMillis;
        public final double qx, qy, qz, qw, ax, ay, az, gx, gy, gz;
        public Sample(long elapsedNanos, long utcMillis, double qx, double qy, double qz, double qw,
                      double ax, double ay, double az, double gx, double gy, double gz) {
            this.elapsedNanos = elapsedNanos; this.utcMillis = utcMillis;
            this.qx = qx; this.qy = qy; this.qz = qz; this.qw = qw;
            this.ax = ax; this.ay = ay; this.az = az; this.gx = gx; this.gy = gy; this.gz = gz;
        }
        /**
         * The squared quaternion norm must lie in 0.81 to 1.21, so the norm lies in 0.9 to 1.1;
         * acceleration magnitude is capped at 15 and angular rate magnitude at 3.
         */
        public boolean valid() {
            double q = qx*qx+qy*qy+qz*qz+qw*qw;
            return elapsedNanos > 0 && utcMillis > 0 && finite(q) && q >= 0.81 && q <= 1.21
                    && finite(ax) && finite(ay) && finite(az) && ax*ax+ay*ay+az*az <= 225
                    && finite(gx) && finite(gy) && finite(gz) && gx*gx+gy*gy+gz*gz <= 9;
        }
        /**
         * Normalizes the quaternion and builds a row-major 3x3 matrix; onSample takes rows 0 and 1
         * for horizontal world acceleration and row 2 for the vertical turn rate.
         */
        double[] rotation() {
            double n = Math.sqrt(qx*qx+qy*qy+qz*qz+qw*qw), x=qx/n,y=qy/n,z=qz/n,w=qw/n;
            double xx=x*x, yy=y*y, zz=z*z, xy=x*y, xz=x*z, yz=y*z, wx=w*x, wy=w*y, wz=w*z;
            return new double[]{
                1-2*(yy+zz),2*(xy-wz),2*(xz+wy),
                2*(xy+wz),1-2*(xx+zz),2*(yz-wx),
                2*(xz-wy),2*(yz+wx),1-2*(xx+yy)
            };
        }
    }

    private static final class Point {
        /**
         * ix and iy hold integrated world-frame acceleration, which is a velocity change since the
         * first sample; the two yaw values are cumulative sums from orientation and from the gyro.
         */
        final long time; final double ix, iy, gameYaw, gyroYaw;
        Point(long time, double ix, double iy, double gameYaw, double gyroYaw) {
            this.time = time; this.ix = ix; this.iy = iy; this.gameYaw = gameYaw; this.gyroYaw = gyroYaw;
        }
    }

    /**
     * Read by pointAt and by the replay in onGnss, so a fix can only be used if its receipt time
     * falls within this window.
     */
    private final ArrayDeque<Point> history = new ArrayDeque<>();
    private Sample latest;
    private double[] lastRotation;
    /**
     * The last* values belong to the previous accepted sample and supply the earlier end of each
     * trapezoid step.
     */
    private double gameYaw, gyroYaw, gyroYawAtAnchor, lastAx, lastAy, lastGz;
    private double integratedX, integratedY;
    /**
     * Dead-reckoning state since the current anchor, in meters and m/s; heading is in radians
     * clockwise from north, matching the GPS bearing.
     */
    private double distance, east, north, speed, heading;
    /**
     * lastSampleTime marks how far advance has integrated, so one interval is never counted twice.
     */
    private long lastSampleTime, lastGnssTime;
    private NmeaCodec.Fix anchor;
    private boolean predictionEnded;
    private boolean anchorUsable, calibrated;
    /**
     * stableSince is the first sample's time and gates calibration until one second of data
     * exists.
     */
    private long stableSince, alignedAt;
    /**
     * History point at the previous good fix; it pairs with the next fix to form a calibration
     * window.
     */
    private Point calibrationPoint;
    private double previousEastSpeed, previousNorthSpeed;
    private int calibrationWindows;
    private double accelBiasX, accelBiasY, calibrationExcitation;
    /**
     * Running sums of sine and cosine of window angles, giving a circular mean that is stable
     * across the ±π seam.
     */
    private double candidateSin, candidateCos, yawAlignment;
    private double previousHeading;

    private int state = CALIBRATING;
    private String reason = "等待 IMU 与真实 GPS；请固定手机支架";

    public synchronized int status() { return state; }
    public synchronized String reason() { return reason; }
    /**
     * Returns 0 before any accepted fix or if the clock reading precedes it.
     */
    public synchronized long outageMillis(long now) {
        return lastGnssTime == 0 || now < lastGnssTime ? 0 : (now - lastGnssTime) / 1_000_000L;
    }

    public synchronized void reset() {
        latest = null; lastRotation = null; history.clear();
        stableSince = 0;
        gameYaw = gyroYaw = integratedX = integratedY = 0;
        alignedAt = 0;
        lastSampleTime = lastGnssTime = 0; anchor = null;
        calibrationPoint = null;
        predictionEnded = false; anchorUsable = calibrated = false;
        calibrationWindows = 0;
        accelBiasX = accelBiasY = calibrationExcitation = candidateCos = candidateSin = 0;
        state = CALIBRATING;
        reason = "等待 IMU 与真实 GPS；请固定手机支架";
    }

    public synchronized void unavailable(String message) {
        // Clears the whole state, calibration included, before blocking, so only fresh samples and
        // fixes can recover.
        reset();
        state = BLOCKED;
        reason = message == null ? "IMU 不可用，已停止推算" : message;
    }

    public synchronized void onSample(Sample sample) {
        if (sample == null || !sample.valid()) { unavailable("IMU 数据异常，已停止推算"); return; }
        // Samples that are out of order or repeated are dropped without touching state.
        if (latest != null && sample.elapsedNanos <= latest.elapsedNanos) return;
        // unavailable clears latest, so this sample falls through to the first-sample branch below
        // and integration restarts from it.
        if (latest != null && sample.elapsedNanos - latest.elapsedNanos > SENSOR_TIMEOUT_MS * 1_000_000L) {
            unavailable("IMU 数据中断，请重新完成校准");
        }

        double[] r = sample.rotation();
        double ax = r[0]*sample.ax + r[1]*sample.ay + r[2]*sample.az;
        double ay = r[3]*sample.ax + r[4]*sample.ay + r[5]*sample.az;
        double gz = r[6]*sample.gx + r[7]*sample.gy + r[8]*sample.gz;
        // The first sample only seeds the previous values and a zero history point, because no
        // interval exists to integrate yet.
        if (latest == null) {
            latest = sample; lastRotation = r; lastAx = ax; lastAy = ay; lastGz = gz;
            stableSince = sample.elapsedNanos;
            history.add(new Point(sample.elapsedNanos, 0, 0, 0, 0));
            state = CALIBRATING;
            reason = "正在稳定 IMU；校准需要开阔路段正常加减速或转向";
            return;
        }

        double dt = (sample.elapsedNanos - latest.elapsedNanos) * 1e-9;
        // Yaw change between the previous and current orientation, taken as the angle between
        // their horizontal rows.
        double gameYawStep = Math.atan2(dotRow(r, 3, lastRotation, 0) - dotRow(r, 0, lastRotation, 3),
                dotRow(r, 0, lastRotation, 0) + dotRow(r, 3, lastRotation, 3));
        double gyroYawStep = 0.5 * (lastGz + gz) * dt;
        // The allowed disagreement grows with the step; for dt 0.02 s it is 0.02 × 0.30 + 0.08 =
        // 0.086 rad.
        if (Math.abs(wrap(gameYawStep - gyroYawStep)) > dt * 0.30 + 0.08) {
            unavailable("姿态与陀螺仪不一致，请重新固定手机并校准");
            return;
        }
        // Trapezoidal integration of the world-frame horizontal acceleration.
        integratedX += 0.5 * (lastAx + ax) * dt;
        integratedY += 0.5 * (lastAy + ay) * dt;
        gameYaw += gameYawStep; gyroYaw += gyroYawStep;
        history.add(new Point(sample.elapsedNanos, integratedX, integratedY, gameYaw, gyroYaw));
        // Trims the oldest points until at most 500 remain and none is more than 6 seconds older
        // than this sample.
        while (history.size() > 500 || history.peekFirst().time < sample.elapsedNanos - 6_000_000_000L) {
            history.removeFirst();
        }
        // The time check skips samples at or before a receipt time that pointAt extrapolated past
        // the newest sample. If advance fails it has already reset everything, so latest is not
        // restored.
        if (calibrated && anchorUsable && !predictionEnded && sample.elapsedNanos > lastSampleTime &&
                !advance(0.5 * (lastAx + ax), 0.5 * (lastAy + ay), gyroYaw, sample.elapsedNanos)) {
            return;
        }
        latest = sample; lastRotation = r; lastAx = ax; lastAy = ay; lastGz = gz;
    }

    public synchronized void onGnss(NmeaCodec.Fix raw, long receivedAt) {
        // Estimated fixes are rejected so that this class's own output can never become an anchor.
        if (raw == null || raw.estimated || receivedAt <= lastGnssTime || receivedAt <= 0 ||
                !finite(raw.latitude) || Math.abs(raw.latitude) > 85 || !finite(raw.longitude) || Math.abs(raw.longitude) > 180 ||
                raw.timeMillis <= 0) return;
        // A fix received more than 0.5 s before the newest sample is treated as stale, and
        // calibration starts over.
        if (latest != null && latest.elapsedNanos - receivedAt > SENSOR_TIMEOUT_MS * 1_000_000L) {
            resetAlignment();
            calibrationPoint = null;
            state = CALIBRATING;
            reason = "真实 GPS 回调延迟超过 0.5 秒，等待新数据重新校准";
            return;
        }
        // Every accepted fix becomes the new anchor and zeroes the displacement, even one that
        // fails the checks below; it only counts as usable once calibration has passed.
        lastGnssTime = receivedAt; predictionEnded = false;
        anchor = copy(raw); anchorUsable = false;
        distance = east = north = 0;

        // Navigation integration restarts at this GPS callback time.
        lastSampleTime = receivedAt;
        Point anchorPoint = pointAt(receivedAt);
        // Requires 4 to 70 m/s, a bearing in [0, 360), accuracy within 15 m, history covering the
        // receipt time, and at least one second since the first IMU sample.
        boolean sane = raw.hasSpeed && raw.hasBearing && finite(raw.speedMps) &&
                raw.speedMps >= MIN_SPEED && raw.speedMps <= MAX_SPEED && finite(raw.bearing) &&
                raw.bearing >= 0 && raw.bearing < 360 && finite(raw.accuracy) && raw.accuracy > 0 &&
                raw.accuracy <= 15 && anchorPoint != null && stableSince != 0 &&
                receivedAt - stableSince >= 1_000_000_000L;
        if (!sane) {
            resetAlignment();
            calibrationPoint = null;
            state = CALIBRATING;
            reason = anchorPoint == null ? "等待连续 IMU 数据" : "需要精度良好、速度至少 14.4 km/h 的真实 GPS 航向";
            return;
        }

        double navHeading = Math.toRadians(raw.bearing);
        // Converts the GPS bearing to a velocity vector; for example, 10 m/s at bearing 90° gives
        // 10 east and 0 north.
        double gpsEast = raw.speedMps * Math.sin(navHeading), gpsNorth = raw.speedMps * Math.cos(navHeading);
        if (calibrationPoint != null) {
            double dt = (anchorPoint.time - calibrationPoint.time) * 1e-9;
            // Only pairs of fixes 0.5 to 2.5 seconds apart form a calibration window; otherwise
            // alignment restarts and this fix becomes the first endpoint.
            if (dt < 0.5 || dt > 2.5) {
                resetAlignment(); calibrationPoint = null;
            } else {
                double dE = gpsEast - previousEastSpeed;
                double dN = gpsNorth - previousNorthSpeed;
                double dx = anchorPoint.ix - calibrationPoint.ix - accelBiasX * dt;
                double dy = anchorPoint.iy - calibrationPoint.iy - accelBiasY * dt;
                double imuMag = Math.hypot(dx, dy), gpsMag = Math.hypot(dE, dN);
                double previousCourse = wrap(navHeading - previousHeading);
                double imuCourse = anchorPoint.gyroYaw - calibrationPoint.gyroYaw;
                // The check expects gyro yaw to turn opposite to the compass bearing, so agreement
                // means their sum stays within 0.22 rad of zero.
                if (calibrated && Math.abs(wrap(previousCourse + imuCourse)) > 0.22) {
                    resetAlignment();
                    reason = "GPS 航向与手机运动不一致，请重新校准";
                }
                // Both velocity changes must be at least 0.8 m/s and within 30% of each other; for
                // example, IMU 2.0 and GPS 2.2 give a ratio of 1.1, which passes.
                boolean signed = imuMag >= 0.8 && gpsMag >= 0.8 && gpsMag <= 12 &&
                        gpsMag / imuMag >= 0.7 && gpsMag / imuMag <= 1.3;
                if (calibrated && (imuMag >= 0.8 || gpsMag >= 0.8) && !signed) resetAlignment();
                if (signed) {
                    // Angle between the IMU velocity change and the GPS velocity change.
                    double window = Math.atan2(dx * dN - dy * dE, dx * dE + dy * dN);
                    // A window more than 0.20 rad from the running mean restarts the sums, and
                    // that window then becomes their first entry.
                    if (calibrationWindows > 0 &&
                            Math.abs(wrap(window - Math.atan2(candidateSin, candidateCos))) > 0.20) resetAlignment();
                    candidateSin += Math.sin(window);
                    candidateCos += Math.cos(window);
                    calibrationWindows++;
                    calibrationExcitation += gpsMag;
                    // Calibration needs at least four windows and 4 m/s of total GPS velocity
                    // change; for example, four windows of 1.2 m/s give 4.8. Beyond 12 windows the
                    // sums are halved, for example from 13 windows to 6, so newer windows carry
                    // more weight.
                    if (calibrationWindows >= 4 && calibrationExcitation >= 4.0) {
                        yawAlignment = Math.atan2(candidateSin, candidateCos);
                        calibrated = true;
                        alignedAt = receivedAt;
                        if (calibrationWindows > 12) {
                            candidateSin *= 0.5; candidateCos *= 0.5;
                            calibrationExcitation *= 0.5; calibrationWindows /= 2;
                        }
                    }
                }
                if (calibrated) {
                    double imuStep = anchorPoint.gameYaw - calibrationPoint.gameYaw;
                    // Uses the same opposite-sign convention and nudges the alignment by 20% of
                    // any error below 0.15 rad.
                    double yawError = -previousCourse - imuStep;
                    if (Math.abs(wrap(yawError)) < 0.15) yawAlignment += 0.2 * wrap(yawError);
                    alignedAt = receivedAt;
                    double c = Math.cos(yawAlignment), s = Math.sin(yawAlignment);
                    // Rotates the GPS velocity change back by yawAlignment into the IMU frame. The
                    // leftover per second is the bias, blended in at 10% only if it stays under
                    // 0.5 m/s².
                    double residualX = (anchorPoint.ix - calibrationPoint.ix - (c * dE + s * dN)) / dt;
                    double residualY = (anchorPoint.iy - calibrationPoint.iy - (-s * dE + c * dN)) / dt;
                    if (Math.hypot(residualX, residualY) < 0.5) {
                        accelBiasX = 0.9 * accelBiasX + 0.1 * residualX;
                        accelBiasY = 0.9 * accelBiasY + 0.1 * residualY;
                    } else {
                        resetAlignment();
                    }
                }
            }
        }
        calibrationPoint = anchorPoint;
        previousEastSpeed = gpsEast;
        previousNorthSpeed = gpsNorth;
        previousHeading = navHeading;
        // After a failed check calibrated is false, so the anchor is kept but not used for dead
        // reckoning.
        anchorUsable = calibrated;
        speed = raw.speedMps;
        heading = navHeading;
        gyroYawAtAnchor = anchorPoint.gyroYaw;

        // Replay present-time dead reckoning from the actual GPS receipt instant.
        if (anchorUsable) {
            Point cursor = anchorPoint;
            for (Point point : history) {
                if (point.time <= anchorPoint.time) continue;
                double dsec = (point.time - cursor.time) * 1e-9;
                // Each step uses the mean acceleration over the interval between points; dsec is
                // positive because every point used lies after the anchor. On failure, advance has
                // already reset the state.
                if (!advance((point.ix - cursor.ix) / dsec, (point.iy - cursor.iy) / dsec, point.gyroYaw, point.time)) return;
                cursor = point;
            }
        }
        state = calibrated ? READY : CALIBRATING;
        reason = calibrated ? "已校准；可进行有限时长的实验性惯性推算"
                : "请在开阔路段正常加减速或转向完成校准（" + Math.min(calibrationWindows, 4) + "/4）";
    }

    public synchronized NmeaCodec.Fix estimate(long now, long held) {
        // A stale IMU stream blocks prediction entirely and clears the state.
        if (latest == null || now - latest.elapsedNanos > SENSOR_TIMEOUT_MS * 1_000_000L) {
            if (latest != null) unavailable("IMU 超过 0.5 秒未更新，已停止推算");
            return null;
        }
        if (!calibrated || !anchorUsable || anchor == null || predictionEnded) return null;
        long outage = outageMillis(now);
        if (outage < 1500L) return null;
        if (now - alignedAt > CALIBRATION_VALID_MS * 1_000_000L) return endPrediction("惯性校准已过期，请等待真实 GPS");
        if (outage > MAX_OUTAGE_MS) return endPrediction("失锁超过 30 秒，已停止惯性推算");
        // Example: anchor accuracy 5 m, 10 s of sensor age and 150 m travelled give 5 + 30 + 25 +
        // 12 = 72 m.
        double sensorAge = Math.max(0, (latest.elapsedNanos - lastGnssTime) * 1e-9);
        // Heuristic error envelope: anchor accuracy plus terms that grow with elapsed
        // time and travelled distance. It is not a statistical confidence interval.
        double accuracy = anchor.accuracy + 3.0 * sensorAge + 0.25 * sensorAge * sensorAge + distance * 0.08;
        if (!finite(accuracy) || accuracy > MAX_ESTIMATED_ACCURACY) {
            return endPrediction("估计误差超过 200 米，已停止惯性推算");
        }
        // Flat-earth offset: 100 m north adds about 0.0009°; the east offset is scaled by the
        // cosine of latitude.
        double latitude = anchor.latitude + Math.toDegrees(north / EARTH_RADIUS);
        double longitude = anchor.longitude + Math.toDegrees(east /
                (EARTH_RADIUS * Math.cos(Math.toRadians(anchor.latitude))));
        if (!finite(latitude) || !finite(longitude) || Math.abs(latitude) > 85) {
            return endPrediction("当前位置不适合短时平面推算");
        }
        NmeaCodec.Fix fix = new NmeaCodec.Fix();
        fix.latitude = latitude;
        // Normalizes longitude into [-180, 180); for example, 190 becomes -170.
        fix.longitude = ((longitude + 180) % 360 + 360) % 360 - 180;
        fix.speedMps = (float)speed; fix.bearing = (float)((Math.toDegrees(heading) % 360 + 360) % 360);
        fix.accuracy = (float)accuracy; fix.hasBearing = fix.hasSpeed = true;
        fix.hasAltitude = false; fix.satellites = 0; fix.estimated = true;
        // The fix time advances the anchor's UTC time by the sensor time elapsed since the anchor
        // fix.
        fix.timeMillis = anchor.timeMillis + Math.max(0, (latest.elapsedNanos - lastGnssTime) / 1_000_000L);
        state = ESTIMATING;
        reason = "实验性惯性推算；" + outage / 1000L + " 秒，估计误差 " + Math.round(accuracy) + " 米";
        return fix;
    }

    private NmeaCodec.Fix endPrediction(String message) {
        // predictionEnded holds until the next accepted GPS fix clears it in onGnss.
        predictionEnded = true;
        state = BLOCKED;
        reason = message;
        return null;
    }

    /**
     * yawAlignment is not cleared here because it is only read while calibrated is true, and
     * calibration overwrites it first. Callers clear calibrationPoint themselves when needed.
     */
    private void resetAlignment() {
        anchorUsable = calibrated = false;
        alignedAt = 0;
        calibrationWindows = 0;
        accelBiasX = accelBiasY = calibrationExcitation = candidateCos = candidateSin = 0;
    }

    /**
     * Returns false after calling unavailable, which resets everything; callers must then stop. A
     * gap of more than 0.5 s between steps is refused.
     */
    private boolean advance(double ax, double ay, double gyroYawNow, long now) {
        double dt = (now - lastSampleTime) * 1e-9;
        if (dt <= 0) return true;
        if (dt > 0.5) {
            unavailable("惯性积分时间中断，已停止推算");
            return false;
        }
        double gpsYaw = Math.toRadians(anchor.bearing);
        // Target heading is the anchor bearing minus the gyro turn since the anchor; the step uses
        // the heading halfway toward it, then stores the target itself.
        double targetYaw = gpsYaw - (gyroYawNow - gyroYawAtAnchor);
        heading += 0.5 * wrap(targetYaw - heading);
        // Project the aligned, bias-corrected horizontal acceleration onto the heading.
        double c = Math.cos(yawAlignment), s = Math.sin(yawAlignment);
        ax -= accelBiasX; ay -= accelBiasY;
        // Rotating by +yawAlignment maps the IMU vector into the east/north frame, and its dot
        // product with (sin h, cos h) gives the acceleration along the heading.
        double alongSensor = c * ax - s * ay, lateralSensor = s * ax + c * ay;
        double along = alongSensor * Math.sin(heading) + lateralSensor * Math.cos(heading);
        if (!finite(along) || Math.abs(along) > 8.0) {
            unavailable("加速度超出车载推算范围");
            return false;
        }
        // Speed is clamped at zero. For example, 10 m/s with -1 m/s² over 0.02 s gives 9.98 m/s
        // and a trapezoid distance of 0.1998 m.
        double nextSpeed = Math.max(0, speed + along * dt);
        if (nextSpeed > MAX_SPEED) {
            unavailable("速度超出短时推算范围");
            return false;
        }
        double mean = 0.5 * (speed + nextSpeed) * dt;
        east += Math.sin(heading) * mean; north += Math.cos(heading) * mean;
        distance += mean;
        speed = nextSpeed; heading = targetYaw;
        lastSampleTime = now;
        return true;
    }

    /**
     * Returns null before the first history point or more than 150 ms past the newest point.
     * Between two points it interpolates; for example, 1.005 s between points at 1.00 and 1.02 s
     * gives f = 0.25.
     */
    private Point pointAt(long time) {
        if (history.isEmpty()) return null;
        Point before = null;
        for (Point point : history) {
            if (point.time == time) return point;
            if (point.time > time) {
                if (before == null) return null;
                double f = (time - before.time) / (double)(point.time - before.time);
                return new Point(time, lerp(before.ix, point.ix, f), lerp(before.iy, point.iy, f),
                        lerp(before.gameYaw, point.gameYaw, f), lerp(before.gyroYaw, point.gyroYaw, f));
            }
            before = point;
        }
        // Just past the newest point it extrapolates using the last acceleration and vertical turn
        // rate.
        if (before != null && time - before.time <= 150_000_000L) {
            double dt = (time - before.time) * 1e-9;
            return new Point(time, before.ix + lastAx * dt, before.iy + lastAy * dt,
                    before.gameYaw + lastGz * dt, before.gyroYaw + lastGz * dt);
        }
        return null;
    }

    /**
     * The anchor gets its own Fix instance, so later changes to the caller's object do not reach
     * it; the estimated flag is not copied.
     */
    private static NmeaCodec.Fix copy(NmeaCodec.Fix f) {
        NmeaCodec.Fix c = new NmeaCodec.Fix();
        c.latitude = f.latitude; c.longitude = f.longitude; c.altitude = f.altitude;
        c.speedMps = f.speedMps; c.bearing = f.bearing; c.accuracy = f.accuracy;
        c.satellites = f.satellites; c.timeMillis = f.timeMillis;
        c.hasAltitude = f.hasAltitude; c.hasSpeed = f.hasSpeed; c.hasBearing = f.hasBearing;
        return c;
    }
    // Dot product of the 3-element rows starting at index i of a and index j of b.
    private static double dotRow(double[] a, int i, double[] b, int j) {
        return a[i] * b[j] + a[i + 1] * b[j + 1] + a[i + 2] * b[j + 2];
    }
    /**
     * Maps any angle into (-π, π] so that differences across ±π stay small.
     */
    private static double wrap(double a) { return Math.atan2(Math.sin(a), Math.cos(a)); }
    private static boolean finite(double v) { return !Double.isNaN(v) && !Double.isInfinite(v); }
    private static double lerp(double a, double b, double f) { return a + (b - a) * f; }
}
