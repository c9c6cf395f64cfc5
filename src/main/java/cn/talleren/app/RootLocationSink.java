/*
 * Sends validated fixes to a bridge binder that the system location service hands back through a
 * GPS provider extra command, under one random session id per instance. Every binder exchange runs
 * on this instance's RootBridgeWorker thread, which alone touches the bridge state. Public entry
 * points refuse the main looper. The session opens lazily on the first prepare or push. Each push
 * sends one fix, close sends OP_CLEAR for a prepared session, and dispose sends OP_CLOSE and shuts
 * the worker down. The worker's cleanup is releaseBridge, so a timed-out call also ends the
 * session.
 */
package cn.talleren.app;

import android.content.Context;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;

import java.security.SecureRandom;

public final class RootLocationSink implements AutoCloseable {
    public static final class Status {
        public final int status;
        public final boolean supported;
        public final String message;
        public final long acceptedCount;

        /**
         * supported is true only for OK and BUSY; a null message becomes empty, which requireOk
         * tests with isEmpty.
         */
        Status(int status, String message, long acceptedCount) {
            this.status = status;
            supported = status == RootBridgeProtocol.STATUS_OK
                    || status == RootBridgeProtocol.STATUS_BUSY;
            this.message = message == null ? "" : message;
            this.acceptedCount = acceptedCount;
        }
    }

    private final Context context;
    private final RootBridgeWorker ipc;
    /**
     * Sent only with OP_OPEN and never replaced, so every open from this instance passes the same
     * object.
     */
    private final IBinder lifetime = new Binder();
    private final long session;
    private IBinder bridge;
    /**
     * openAttempted, prepared and bridge are read and written only on the worker thread.
     */
    private boolean openAttempted;
    private boolean prepared;
    private boolean disposed;
    /**
     * Volatile because the death callback sets it on a binder thread while isDisconnected reads it
     * from any thread; it is never reset.
     */
    private volatile boolean bridgeDied;
    private final IBinder.DeathRecipient deathRecipient = () -> bridgeDied = true;

    public RootLocationSink(Context context) {
        this.context = context.getApplicationContext();
        long value = new SecureRandom().nextLong();
        // Session zero 保留，不用作真实会话。
        this.session = value == 0 ? 1 : value;
        // If the worker closes after a timeout or interrupt, this callback releases the session on
        // the worker thread once the stuck task returns.
        this.ipc = new RootBridgeWorker(this::releaseBridge);
    }

    /**
     * Uses a throwaway worker with no-op cleanup, so a hung query is still bounded by the timeout.
     * Any runtime failure, including main-thread use or no free worker permit, becomes an
     * UNSUPPORTED status carrying the error text.
     */
    public static Status queryStatus(Context context) {
        try {
            requireWorker();
            try (RootBridgeWorker worker = new RootBridgeWorker(() -> {
            })) {
                return worker.call(() -> transact(findBridge(context),
                        RootBridgeProtocol.OP_INFO, 0, null, null, 0));
            }
        } catch (RuntimeException error) {
            return new Status(RootBridgeProtocol.STATUS_UNSUPPORTED,
                    message(error), 0);
        }
    }

    public void prepare() {
        requireUsable();
        ipc.call(() -> {
            prepareBridge();
            return null;
        });
    }

    /**
     * bridgeDied is never cleared and a closed worker cannot reopen, so once this returns true a
     * new instance is needed.
     */
    public boolean isDisconnected() {
        return bridgeDied || ipc.isClosed();
    }

    /** 仅允许由本类的串行 IPC 线程调用。 */
    private void prepareBridge() {
        // Once prepared, a dead bridge fails here instead of being silently reopened.
        if (prepared) {
            if (bridgeDied) {
                throw new IllegalStateException("系统定位模块已断开，请重新启动接收");
            }
            return;
        }
        bridge = findBridge(context);
        try {
            // Linked before OP_OPEN, so a death during the open still sets bridgeDied.
            bridge.linkToDeath(deathRecipient, 0);
        } catch (RemoteException error) {
            throw new IllegalStateException("系统定位模块已断开", error);
        }
        try {
            // Set before the transaction, so releaseBridge sends OP_CLOSE even if OP_OPEN failed
            // after reaching the peer.
            openAttempted = true;
            requireOk(transact(bridge, RootBridgeProtocol.OP_OPEN, session,
                    lifetime, null, 0));
            prepared = true;
        } catch (RuntimeException error) {
            releaseBridge();
            throw error;
        }
    }

    public boolean push(NmeaCodec.Fix fix) {
        requireUsable();
        // Validation runs on the caller's thread, so a bad fix never takes the worker or opens a
        // session.
        if (fix == null || !RootBridgeProtocol.isValidFix(fix.latitude,
                fix.longitude, fix.altitude, fix.speedMps, fix.bearing,
                fix.accuracy, RootBridgeProtocol.flags(fix), fix.satellites,
                fix.timeMillis)) {
            throw new IllegalArgumentException("接收定位数据无效，已取消系统写入");
        }
        // Sampled before the fix is queued to the worker and sent with it.
        long deliveryElapsed = SystemClock.elapsedRealtime();
        return ipc.call(() -> {
            prepareBridge();
            Status status = transact(bridge, RootBridgeProtocol.OP_PUSH, session,
                    null, fix, deliveryElapsed);
            // IGNORED is a normal outcome reported as false; every other non-OK status throws.
            if (status.status == RootBridgeProtocol.STATUS_IGNORED) {
                return false;
            }
            requireOk(status);
            return true;
        });
    }

    @Override
    public void close() {
        // Does not set disposed, so it may run repeatedly; failures are reported, not thrown.
        if (disposed) {
            return;
        }
        requireWorker();
        try {
            ipc.call(() -> {
                if (prepared) {
                    requireOk(transact(bridge, RootBridgeProtocol.OP_CLEAR, session,
                            null, null, 0));
                }
                return null;
            });
        } catch (RuntimeException error) {
            AppState.reportError("通知系统停止接收失败：" + message(error)
                    + "；模块会在最后有效定位超过 10 秒后恢复本机 GPS");
        }
    }

    public void dispose() {
        if (disposed) {
            return;
        }
        requireWorker();
        // Set before the call, so prepare and push fail at once even if the release below fails.
        disposed = true;
        try {
            ipc.call(() -> {
                releaseBridge();
                return null;
            });
        } catch (RuntimeException error) {
            AppState.reportError("释放系统定位会话失败：" + message(error)
                    + "；模块会在最后有效定位超过 10 秒后恢复本机 GPS");
        } finally {
            // Queues releaseBridge again as cleanup; openAttempted is false and bridge null by
            // then, so it only clears fields.
            ipc.close();
        }
    }

    /** 仅允许由本类的串行 IPC 线程调用。 */
    private void releaseBridge() {
        try {
            if (openAttempted) {
                requireOk(transact(bridge, RootBridgeProtocol.OP_CLOSE,
                        session, null, null, 0));
            }
        } catch (RuntimeException error) {
            AppState.reportError("释放系统定位会话失败：" + message(error)
                    + "；模块会在最后有效定位超过 10 秒后恢复本机 GPS");
        } finally {
            // Reset even when OP_CLOSE fails, so the next prepareBridge starts again with
            // findBridge.
            prepared = false;
            openAttempted = false;
            if (bridge != null) {
                try {
                    bridge.unlinkToDeath(deathRecipient, 0);
                } catch (RuntimeException error) {
                    // Binder 已死亡时可能无法注销。
                }
            }
            bridge = null;
        }
    }

    private static IBinder findBridge(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(
                Context.LOCATION_SERVICE);
        if (manager == null) {
            throw new IllegalStateException("本设备没有系统定位服务");
        }
        Bundle extras = new Bundle();
        // The service fills extras in place; the bridge binder is then read back under BRIDGE_KEY.
        manager.sendExtraCommand(LocationManager.GPS_PROVIDER,
                RootBridgeProtocol.BRIDGE_COMMAND, extras);
        IBinder result = extras.getBinder(RootBridgeProtocol.BRIDGE_KEY);
        if (result != null && result.isBinderAlive()) {
            return result;
        }
        throw new IllegalStateException("系统定位模块未就绪：请在 LSPosed 启用 GPS共享"
                + "并勾选系统框架，然后重启设备");
    }

    private static Status transact(IBinder binder, int operation, long callSession,
                                   IBinder lifetimeBinder, NmeaCodec.Fix fix,
                                   long deliveryElapsedMillis) {
        if (binder == null || !binder.isBinderAlive()) {
            throw new IllegalStateException("系统定位模块连接已断开");
        }
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // Layout is token, version, operation and session, then the lifetime binder for
            // OP_OPEN or ten fix fields for OP_PUSH; the peer must read the same order.
            request.writeInterfaceToken(RootBridgeProtocol.DESCRIPTOR);
            request.writeInt(RootBridgeProtocol.VERSION);
            request.writeInt(operation);
            request.writeLong(callSession);
            if (operation == RootBridgeProtocol.OP_OPEN) {
                request.writeStrongBinder(lifetimeBinder);
            }
            if (operation == RootBridgeProtocol.OP_PUSH) {
                request.writeDouble(fix.latitude);
                request.writeDouble(fix.longitude);
                // Unset optional fields go out as zero, and flags tells the peer which ones to
                // use.
                request.writeDouble(fix.hasAltitude ? fix.altitude : 0.0);
                request.writeFloat(fix.hasSpeed ? fix.speedMps : 0f);
                request.writeFloat(fix.hasBearing ? fix.bearing : 0f);
                request.writeFloat(fix.accuracy);
                request.writeInt(RootBridgeProtocol.flags(fix));
                request.writeInt(fix.satellites);
                request.writeLong(fix.timeMillis);
                request.writeLong(deliveryElapsedMillis);
            }
            // A false result means the peer did not handle this transaction code.
            if (!binder.transact(RootBridgeProtocol.TRANSACTION, request, reply, 0)) {
                throw new IllegalStateException("系统定位模块不支持当前通信协议");
            }
            // Checked before parsing, so an oversized reply is rejected without reading it.
            if (reply.dataSize() > RootBridgeProtocol.MAX_REPLY_BYTES) {
                throw new IllegalStateException("系统定位模块返回了过大的响应");
            }
            // Rethrows any exception the peer wrote into the reply before the status fields are
            // read.
            reply.readException();
            int protocolVersion = reply.readInt();
            int status = reply.readInt();
            String message = reply.readString();
            long lifetimeAccepted = reply.readLong();
            if (!RootBridgeProtocol.isValidReply(protocolVersion, status, message,
                    lifetimeAccepted, reply.dataAvail())) {
                throw new IllegalStateException("系统定位模块返回了不兼容的响应");
            }
            return new Status(status, message, lifetimeAccepted);
        } catch (RemoteException error) {
            throw new IllegalStateException("系统定位模块连接已断开", error);
        } finally {
            // Both parcels go back to the pool on every path, including the throwing ones.
            reply.recycle();
            request.recycle();
        }
    }

    private static void requireOk(Status status) {
        if (status.status != RootBridgeProtocol.STATUS_OK) {
            // An empty peer message falls back to a generic rejection text.
            throw new IllegalStateException(status.message.isEmpty()
                    ? "系统定位模块拒绝当前操作" : status.message);
        }
    }

    private void requireUsable() {
        requireWorker();
        if (disposed) {
            throw new IllegalStateException("系统定位会话已释放");
        }
    }

    private static void requireWorker() {
        // Looper.myLooper is null on plain threads, which pass this check.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("请在后台线程检查或使用系统定位模块");
        }
    }

    private static String message(Throwable error) {
        // Exceptions without a message show their simple class name instead.
        return error.getMessage() == null
                ? error.getClass().getSimpleName() : error.getMessage();
    }
}
