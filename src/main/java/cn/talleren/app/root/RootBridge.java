package cn.talleren.app.root;

import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;

import cn.talleren.app.RootBridgeProtocol;

/**
 * The module's binder in the system process. It speaks RootBridgeProtocol to the app's
 * RootLocationSink and reports accepted fixes as the system GPS, one session at a time.
 */
public final class RootBridge extends Binder {
    /** Hands an accepted fix to the system GPS provider. */
    public interface Reporter {
        void report(Location location);
    }

    private final RootSessionState state;
    private final Reporter reporter;

    public RootBridge(RootSessionState state, Reporter reporter) {
        this.state = state;
        this.reporter = reporter;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        if (code != RootBridgeProtocol.TRANSACTION) return super.onTransact(code, data, reply, flags);
        try {
            data.enforceInterface(RootBridgeProtocol.DESCRIPTOR);
        } catch (SecurityException wrongToken) {
            return reply(reply, RootBridgeProtocol.STATUS_UNSUPPORTED, "系统定位模块与应用的通信协议不兼容");
        }
        if (data.readInt() != RootBridgeProtocol.VERSION) {
            return reply(reply, RootBridgeProtocol.STATUS_UNSUPPORTED, "系统定位模块版本不兼容，请同时更新应用与模块");
        }
        int op = data.readInt();
        long session = data.readLong();
        int uid = Binder.getCallingUid();
        switch (op) {
            case RootBridgeProtocol.OP_INFO:
                return reply(reply, RootBridgeProtocol.STATUS_OK, "系统定位模块已就绪");
            case RootBridgeProtocol.OP_OPEN:
                return open(reply, uid, session, data.readStrongBinder());
            case RootBridgeProtocol.OP_PUSH:
                return push(reply, uid, session, data);
            case RootBridgeProtocol.OP_CLEAR:
                state.clear(uid, session);
                return reply(reply, RootBridgeProtocol.STATUS_OK, "已恢复本机 GPS");
            case RootBridgeProtocol.OP_CLOSE:
                state.close(uid, session);
                return reply(reply, RootBridgeProtocol.STATUS_OK, "会话已关闭");
            default:
                return reply(reply, RootBridgeProtocol.STATUS_UNSUPPORTED, "系统定位模块不支持此操作");
        }
    }

    private boolean open(Parcel reply, int uid, long session, IBinder lifetime) throws RemoteException {
        if (!state.open(uid, session)) {
            return reply(reply, RootBridgeProtocol.STATUS_BUSY, "系统定位模块正被另一个接收会话使用");
        }
        // The session ends with the app process that holds the lifetime binder.
        if (lifetime != null) lifetime.linkToDeath(() -> state.close(uid, session), 0);
        return reply(reply, RootBridgeProtocol.STATUS_OK, "系统定位会话已建立");
    }

    private boolean push(Parcel reply, int uid, long session, Parcel data) {
        double latitude = data.readDouble();
        double longitude = data.readDouble();
        double altitude = data.readDouble();
        float speed = data.readFloat();
        float bearing = data.readFloat();
        float accuracy = data.readFloat();
        int fixFlags = data.readInt();
        int satellites = data.readInt();
        long sourceUtc = data.readLong();
        long senderElapsed = data.readLong();
        if (!RootBridgeProtocol.isValidFix(latitude, longitude, altitude, speed, bearing, accuracy,
                fixFlags, satellites, sourceUtc)) {
            return reply(reply, RootBridgeProtocol.STATUS_BAD_FIX, "定位数据无效，已拒绝写入");
        }
        int result = state.accept(uid, session, sourceUtc, senderElapsed, SystemClock.elapsedRealtime());
        if (result == RootSessionState.REJECTED) {
            return reply(reply, RootBridgeProtocol.STATUS_IGNORED, "重复、过期或不属于当前会话的定位已忽略");
        }
        // Every accepted fix is reported: a FUSED one is the same epoch's later sentence.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        if ((fixFlags & RootBridgeProtocol.FLAG_ALTITUDE) != 0) location.setAltitude(altitude);
        if ((fixFlags & RootBridgeProtocol.FLAG_SPEED) != 0) location.setSpeed(speed);
        if ((fixFlags & RootBridgeProtocol.FLAG_BEARING) != 0) location.setBearing(bearing);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Bundle extras = new Bundle();
        extras.putBoolean(RootBridgeProtocol.EXTRA_REMOTE, true);
        extras.putBoolean(RootBridgeProtocol.EXTRA_ESTIMATED,
                (fixFlags & RootBridgeProtocol.FLAG_ESTIMATED) != 0);
        extras.putInt("satellites", satellites);
        extras.putLong("sourceUtcMillis", sourceUtc);
        location.setExtras(extras);
        reporter.report(location);
        return reply(reply, RootBridgeProtocol.STATUS_OK, "已写入系统定位");
    }

    private boolean reply(Parcel reply, int status, String message) {
        reply.writeNoException();
        reply.writeInt(RootBridgeProtocol.VERSION);
        reply.writeInt(status);
        reply.writeString(message);
        reply.writeLong(state.acceptedCount());
        return true;
    }
}
