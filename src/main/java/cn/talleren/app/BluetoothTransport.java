/*
 * Runs one Bluetooth RFCOMM link role chosen at construction. As server it accepts bonded devices,
 * up to four at once; as client it keeps reconnecting to one bonded address. start() validates the
 * adapter and either opens the listening socket or checks the bond, under the lifecycle lock, then
 * hands control to one worker thread running acceptLoop or connectLoop. Each connected socket
 * becomes a LinePeer through attach, which registers it in the shared peers set; its lines reach
 * the listener, and send() writes each framed line to every peer. close() stops the loops by
 * clearing running and closing the sockets they block on, and a closed transport cannot be
 * restarted.
 */
package cn.talleren.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/** Classic Bluetooth SPP server/client transport that can fan out to bonded peers. */
public final class BluetoothTransport implements Transport {
    /**
     * Both sides must use this same service UUID: the server registers it and the client looks it
     * up when creating its socket.
     */
    public static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final BluetoothAdapter adapter;
    private final boolean server;
    private final String address;
    private final Listener listener;
    /**
     * Guards started, closed, the two sockets and peer registration, and serialises line delivery,
     * so no line reaches the listener after close() has returned.
     */
    private final Object lifecycle = new Object();
    /**
     * Copy-on-write so send() and publishPeers can iterate without the lock while peers attach and
     * close on other threads.
     */
    private final CopyOnWriteArraySet<LinePeer> peers = new CopyOnWriteArraySet<>();
    private BluetoothServerSocket acceptSocket;
    /**
     * Kept so close() can close a client socket that is still inside connect() and make that call
     * fail.
     */
    private BluetoothSocket connectingSocket;
    private BluetoothDevice device;
    private Thread worker;
    /**
     * Volatile because the worker and peer threads read it without the lock; it becomes false only
     * in close().
     */
    private volatile boolean running;
    private boolean started;
    /**
     * One-way flag: once set, start() throws instead of reopening.
     */
    private boolean closed;

    public BluetoothTransport(BluetoothAdapter adapter, boolean server, String address,
                              Listener listener) {
        if (adapter == null) throw new IllegalArgumentException("此设备不支持蓝牙");
        if (listener == null) throw new IllegalArgumentException("listener");
        // A client needs a valid address up front because start() resolves it with
        // getRemoteDevice; the server never uses it.
        if (!server && (address == null || !BluetoothAdapter.checkBluetoothAddress(address)))
            throw new IllegalArgumentException("请选择已配对的发送端");
        this.adapter = adapter;
        this.server = server;
        this.address = address;
        this.listener = listener;
    }

    @Override public void start() throws IOException {
        synchronized (lifecycle) {
            if (closed) throw new IOException("传输已关闭，请重新启动");
            // A repeated start() on a live transport does nothing rather than opening a second
            // socket or worker.
            if (started) return;
            try {
                if (!adapter.isEnabled()) throw new IOException("请先开启蓝牙");
                if (server) acceptSocket = adapter.listenUsingRfcommWithServiceRecord(
                        "GPS Share", SPP_UUID);
                else {
                    device = adapter.getRemoteDevice(address);
                    if (device.getBondState() != BluetoothDevice.BOND_BONDED)
                        throw new IOException("请先在系统蓝牙设置中配对两台设备");
                }
            } catch (SecurityException se) {
                // The adapter calls above throw SecurityException when the nearby-devices
                // permission is missing; callers only see IOException.
                throw new IOException("请允许附近设备权限后重试", se);
            }
            // Set before the worker starts so its loop condition is already true.
            started = true; running = true;
            worker = LinePeer.daemon(server ? "gps-bt-accept" : "gps-bt-connect", new Runnable() {
                public void run() { if (server) acceptLoop(); else connectLoop(); }
            });
            status(server ? "等待已配对的蓝牙接收端" : "正在连接蓝牙发送端");
            worker.start();
        }
    }

    private void acceptLoop() {
        while (running) {
            BluetoothSocket socket = null;
            try {
                socket = acceptSocket.accept();
                // A fifth connection, or one from an unbonded device, is closed at once and the
                // loop waits for the next accept.
                if (peers.size() >= 4
                        || socket.getRemoteDevice().getBondState() != BluetoothDevice.BOND_BONDED)
                    LinePeer.closeQuietly(socket);
                else attach(socket);
            } catch (IOException e) {
                LinePeer.closeQuietly(socket);
                // Closing acceptSocket in close() also lands here, so errors are reported, and
                // close() called, only while still running.
                if (running) { error("蓝牙监听失败：" + readable(e)); close(); }
                return;
            } catch (SecurityException e) {
                LinePeer.closeQuietly(socket);
                if (running) { error("蓝牙连接权限已被撤销"); close(); }
                return;
            }
        }
    }

    private void connectLoop() {
        // Reconnect delay in milliseconds, doubling after each wait: 1000, 2000, 4000, 8000, then
        // capped at 15000.
        long delay = 1000L;
        while (running) {
            BluetoothSocket socket = null;
            try {
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                // Pairs with close(): either close() sees this socket and closes it, or this check
                // sees running false and closes it here.
                synchronized (lifecycle) {
                    if (!running) { LinePeer.closeQuietly(socket); return; }
                    connectingSocket = socket;
                }
                LinePeer peer;
                try (LinePeer.ConnectDeadline deadline =
                             new LinePeer.ConnectDeadline(socket, 30_000L)) {
                    socket.connect();
                    // If the deadline reports a timeout, the attempt counts as failed even though
                    // connect() returned.
                    if (deadline.timedOut()) throw new IOException("蓝牙连接超过 30 秒，正在重试");
                }
                peer = attach(socket);
                synchronized (lifecycle) { if (connectingSocket == socket) connectingSocket = null; }
                // Once connected, the next reconnect starts again from the shortest delay.
                delay = 1000L;
                // The worker stays on this connection until await() returns, so the client holds
                // at most one peer; attach returns null when close() won the race.
                if (peer != null) peer.await();
            } catch (IOException e) {
                if (running) error("蓝牙连接失败：" + readable(e));
            } catch (SecurityException e) {
                if (running) { error("蓝牙连接权限已被撤销"); close(); }
                return;
            } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
            finally {
                // Runs after every outcome, including a finished peer, so each attempt's socket is
                // released before the delay and next attempt.
                LinePeer.closeQuietly(socket);
                synchronized (lifecycle) { if (connectingSocket == socket) connectingSocket = null; }
            }
            if (!running) return;
            // The delay is shown in whole seconds, e.g. 15000 ms prints 15.
            status("蓝牙已断开，" + (delay / 1000) + " 秒后重连");
            try { Thread.sleep(delay); } catch (InterruptedException e) {
                Thread.currentThread().interrupt(); return;
            }
            delay = Math.min(15_000L, delay * 2L);
        }
    }

    private LinePeer attach(BluetoothSocket socket) throws IOException {
        final String label;
        try {
            BluetoothDevice remote = socket.getRemoteDevice();
            String name = remote.getName();
            // A missing or blank name falls back to a generic label, so the label is that text, "
            // · " and the address.
            if (name == null || name.trim().isEmpty()) name = "蓝牙设备";
            label = name + " · " + remote.getAddress();
        } catch (SecurityException e) { throw new IOException("附近设备权限已被撤销", e); }
        LinePeer peer = new LinePeer(label, socket.getInputStream(), socket.getOutputStream(),
                socket, new LinePeer.Events() {
                    public void onLine(LinePeer source, String line) {
                        synchronized (lifecycle) {
                            // Lines from a peer already removed or closed, or arriving after
                            // close(), are dropped; listener exceptions are swallowed so they
                            // never reach LinePeer.
                            if (running && peers.contains(source) && !source.isClosed()) {
                                try { listener.onLine(line); } catch (RuntimeException ignored) {}
                            }
                        }
                    }
                    public void onClosed(LinePeer source) {
                        synchronized (lifecycle) {
                            // Publishes only if this call removed the peer, so a peer close()
                            // already cleared triggers no second update.
                            if (peers.remove(source)) publishPeers();
                            if (running && server && peers.isEmpty()) status("等待已配对的蓝牙接收端");
                        }
                    }
                }, server ? 0L : 20_000L, LinePeer.IO_TIMEOUT_MILLIS);
        synchronized (lifecycle) {
            // If close() ran while the socket was being wrapped, the peer is closed and never
            // registered, so nothing outlives the transport.
            if (!running) { peer.close(); return null; }
            peers.add(peer); publishPeers(); status("蓝牙已连接");
            peer.start();
            return peer;
        }
    }

    @Override public void send(String line) {
        // Framed once and the same bytes go to every peer; a null frame or a stopped transport
        // sends nothing.
        byte[] bytes = LinePeer.frame(line);
        if (running && bytes != null)
            for (LinePeer peer : peers) peer.send(bytes);
    }

    private void publishPeers() {
        List<String> items = new ArrayList<>();
        for (LinePeer peer : peers) items.add(peer.address);
        // Sorted so the listener gets a stable order whatever the set's iteration order.
        Collections.sort(items);
        try { listener.onPeers(Collections.unmodifiableList(items)); } catch (RuntimeException ignored) {}
    }
    /**
     * status and error go silent once running is false, which is why close() calls onStatus
     * directly for its final message.
     */
    private void status(String s) { if (running) try { listener.onStatus(s); } catch (RuntimeException ignored) {} }
    private void error(String s) { if (running) try { listener.onError(s); } catch (RuntimeException ignored) {} }
    private static String readable(Exception e) {
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }

    @Override public void close() {
        synchronized (lifecycle) {
            if (closed) return;
            closed = true; running = false;
            LinePeer.closeQuietly(acceptSocket);
            LinePeer.closeQuietly(connectingSocket);
            if (worker != null) worker.interrupt();
            for (LinePeer peer : peers) peer.close();
            peers.clear();
        }
        // Runs outside the lock after the set is cleared, so the listener receives an empty list.
        publishPeers();
        try { listener.onStatus("蓝牙已停止"); } catch (RuntimeException ignored) {}
    }
}
