/*
 * Carries text lines over TCP in one of two modes. In server mode a worker thread accepts up to
 * MAX_PEERS clients. In client mode it connects to host:port and reconnects after each loss, with
 * the delay doubling from 1 s to 15 s. Each socket is wrapped in a LinePeer: received lines reach
 * the Listener only while running and while the peer is still registered, and send() writes each
 * framed record to every registered peer. The lifecycle lock guards start, close, the pending
 * connect socket and peer registration. start() works once, and after close() it throws.
 */
package cn.talleren.app;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/** TCP 服务端可多端接收；客户端连接断开后自动重连。 */
public final class TcpTransport implements Transport {
    /**
     * Connections beyond this count are accepted and closed immediately.
     */
    private static final int MAX_PEERS = 8;

    private final boolean server;
    private final String host;
    private final int port;
    private final int receiveTimeoutMs;
    private final Listener listener;
    private final Object lifecycle = new Object();
    /**
     * Copy-on-write lets send() and publishPeers() iterate without the lock while callbacks add
     * and remove peers.
     */
    private final CopyOnWriteArraySet<LinePeer> peers = new CopyOnWriteArraySet<LinePeer>();
    private ServerSocket acceptSocket;
    /**
     * Kept so close() can abort a connect that is blocked in the worker.
     */
    private Socket connectingSocket;
    private Thread worker;
    /**
     * Volatile because the worker loops and send() read it without the lock; started and closed
     * are only touched under the lock.
     */
    private volatile boolean running;
    private boolean started;
    private boolean closed;

    public TcpTransport(boolean server, String host, int port, Listener listener) {
        this(server, host, port, listener, 20000);
    }

    TcpTransport(boolean server, String host, int port, Listener listener, int receiveTimeoutMs) {
        // The host is required only for a client. The server binds the wildcard address on this
        // port and ignores host.
        if (port < 1 || port > 65535) throw new IllegalArgumentException("端口须为 1–65535");
        if (receiveTimeoutMs < 1) throw new IllegalArgumentException("receiveTimeoutMs");
        if (!server && (host == null || host.trim().isEmpty())) {
            throw new IllegalArgumentException("请填写发送端地址");
        }
        if (listener == null) throw new IllegalArgumentException("listener");
        this.server = server;
        this.host = host == null ? "" : host.trim();
        this.port = port;
        this.receiveTimeoutMs = receiveTimeoutMs;
        this.listener = listener;
    }

    @Override public void start() throws IOException {
        synchronized (lifecycle) {
            // Closing is permanent; a new instance is needed to run again.
            if (closed) throw new IOException("传输已关闭，请重新启动");
            if (started) return;
            if (server) {
                // Binding happens before started is set, so a bind failure closes the socket and
                // leaves the transport startable again.
                ServerSocket socket = new ServerSocket();
                try {
                    socket.setReuseAddress(true);
                    socket.bind(new InetSocketAddress(port), 8);
                    acceptSocket = socket;
                } catch (IOException error) {
                    LinePeer.closeQuietly(socket);
                    throw error;
                }
            }
            started = true;
            // running must be true before the status call and the worker start, because status()
            // and both loops do nothing while it is false.
            running = true;
            worker = LinePeer.daemon(server ? "gps-tcp-accept" : "gps-tcp-connect",
                    new Runnable() { public void run() {
                        if (server) acceptLoop(); else connectLoop();
                    }});
            status(server ? "等待 TCP 接收端连接" : "正在连接 TCP 发送端");
            worker.start();
        }
    }

    private void acceptLoop() {
        while (running) {
            Socket socket = null;
            try {
                // close() closes acceptSocket, which makes accept throw. Since running is already
                // false, the loop then exits without reporting an error.
                socket = acceptSocket.accept();
                if (peers.size() >= MAX_PEERS) {
                    LinePeer.closeQuietly(socket);
                    continue;
                }
                attach(socket);
            } catch (IOException error) {
                LinePeer.closeQuietly(socket);
                // Any other accept failure is reported and shuts down the whole transport.
                if (running) {
                    error("TCP 监听失败：" + readable(error));
                    close();
                }
                break;
            }
        }
    }

    private void connectLoop() {
        long retryMs = 1000L;
        while (running) {
            Socket socket = new Socket();
            LinePeer peer = null;
            try {
                // running is checked and connectingSocket set under the same lock as close().
                // Either close sees the socket and closes it, or this loop sees running false, so
                // a connect can never be left unclosable.
                synchronized (lifecycle) {
                    if (!running) {
                        LinePeer.closeQuietly(socket);
                        break;
                    }
                    connectingSocket = socket;
                }
                socket.connect(new InetSocketAddress(host, port), 7000);
                peer = attach(socket);
                synchronized (lifecycle) {
                    if (connectingSocket == socket) connectingSocket = null;
                }
                // Once connected, the next retry starts from the shortest delay again
                retryMs = 1000L;
                // After connecting, the thread waits in peer.await(). When that returns, finally
                // closes the socket and the loop schedules a reconnect.
                if (peer != null) peer.await();
            } catch (InterruptedException stop) {
                // The interrupt comes from close(); the flag is restored and the loop ends.
                Thread.currentThread().interrupt();
                break;
            } catch (IOException error) {
                if (running) error("TCP 连接失败：" + readable(error));
            } finally {
                LinePeer.closeQuietly(socket);
                synchronized (lifecycle) {
                    if (connectingSocket == socket) connectingSocket = null;
                }
            }
            if (running) {
                status("TCP 已断开，" + retryMs / 1000L + " 秒后重连");
                try {
                    Thread.sleep(retryMs);
                } catch (InterruptedException stop) {
                    Thread.currentThread().interrupt();
                    break;
                }
                // Successive failures wait 1, 2, 4, 8, then 15 s and stay at 15 s. Any successful
                // connect resets the delay to 1 s.
                retryMs = Math.min(15000L, retryMs * 2L);
            }
        }
    }

    private LinePeer attach(Socket socket) throws IOException {
        socket.setTcpNoDelay(true);
        socket.setKeepAlive(true);
        // Server sockets never time out on reads. A client read that stalls past receiveTimeoutMs
        // raises SocketTimeoutException, which lets a silent sender be dropped and reconnected.
        socket.setSoTimeout(server ? 0 : receiveTimeoutMs);
        LinePeer peer = new LinePeer(socket.getInetAddress().getHostAddress() + ":"
                + socket.getPort(), socket.getInputStream(), socket.getOutputStream(), socket,
                new LinePeer.Events() {
                    public void onLine(LinePeer source, String line) {
                        synchronized (lifecycle) {
                            // The check drops lines that arrive after close or from an already
                            // removed peer. Listener exceptions are swallowed so they cannot end
                            // the reader.
                            if (running && peers.contains(source) && !source.isClosed()) {
                                try { listener.onLine(line); } catch (RuntimeException ignored) {}
                            }
                        }
                    }
                    public void onClosed(LinePeer source) {
                        synchronized (lifecycle) {
                            if (peers.remove(source)) publishPeers();
                            if (running && server && peers.isEmpty()) {
                                status("等待 TCP 接收端连接");
                            }
                        }
                    }
                }, server ? 0L : receiveTimeoutMs, LinePeer.IO_TIMEOUT_MILLIS);
        // If close() ran while the socket was being set up, the peer is closed and null is
        // returned, so connectLoop skips await.
        synchronized (lifecycle) {
            if (!running) {
                peer.close();
                return null;
            }
            peers.add(peer);
            publishPeers();
            status("TCP 已连接");
            // Reading starts only after the peer is in peers, since onLine drops lines from
            // unregistered peers.
            peer.start();
        }
        return peer;
    }

    @Override public void send(String record) {
        // The record is framed once and the same bytes go to every peer. A null frame or a stopped
        // transport sends nothing.
        byte[] bytes = LinePeer.frame(record);
        if (running && bytes != null) {
            for (LinePeer peer : peers) peer.send(bytes);
        }
    }

    private void publishPeers() {
        List<String> addresses = new ArrayList<String>();
        for (LinePeer peer : peers) addresses.add(peer.address);
        // Sorting gives the listener a stable order regardless of set iteration.
        Collections.sort(addresses);
        try { listener.onPeers(Collections.unmodifiableList(addresses)); }
        catch (RuntimeException ignored) {}
    }

    private void status(String text) {
        // status() and error() fall silent once running is false, which is why close() calls
        // onStatus directly for its final message.
        if (running) try { listener.onStatus(text); } catch (RuntimeException ignored) {}
    }

    private void error(String text) {
        if (running) try { listener.onError(text); } catch (RuntimeException ignored) {}
    }

    private static String readable(Exception error) {
        return error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
    }

    @Override public void close() {
        synchronized (lifecycle) {
            if (closed) return;
            closed = true;
            running = false;
            // Closing both sockets unblocks accept or connect, and the interrupt wakes sleep or
            // await in the worker.
            LinePeer.closeQuietly(acceptSocket);
            LinePeer.closeQuietly(connectingSocket);
            if (worker != null) worker.interrupt();
            for (LinePeer peer : peers) peer.close();
            peers.clear();
        }
        // Runs after the peers are cleared, so the listener receives an empty list.
        publishPeers();
        try { listener.onStatus("TCP 已停止"); } catch (RuntimeException ignored) {}
    }
}
