/*
 * Runs one two-way text connection on three daemon threads. A reader splits incoming bytes into
 * printable ASCII lines and passes each to Events.onLine. A writer drains a bounded queue of
 * framed messages to the output stream. A watchdog closes the peer when no line arrives within the
 * read idle time or one write blocks past the write timeout. send never blocks, and when the queue
 * is full the oldest message is dropped. close runs its teardown once, whether the reader or
 * writer exits or the watchdog fires; it closes the streams, releases await and reports onClosed.
 * ConnectDeadline separately bounds a blocking connect by closing the socket when time runs out.
 */
package cn.talleren.app;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 按有界长度的 ASCII 行读取对端输入，同时在后台写入器排空前保留最近的 128 条消息。
 */
final class LinePeer implements Closeable {
    interface Events {
        void onLine(LinePeer peer, String line);
        void onClosed(LinePeer peer);
    }

    static final int MAX_LINE = 1024;
    static final long IO_TIMEOUT_MILLIS = 20_000L;

    final String address;
    private final InputStream input;
    private final OutputStream output;
    private final Closeable socket;
    private final Events events;
    /**
     * Capacity 128; send evicts the oldest entry rather than waiting when the queue is full.
     */
    private final ArrayBlockingQueue<byte[]> pending = new ArrayBlockingQueue<>(128);
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final CountDownLatch ended = new CountDownLatch(1);
    private final long readIdleNanos;
    private final long writeTimeoutNanos;
    private final long watchdogIntervalMillis;
    /**
     * Updated only when a complete, valid line is delivered, so partial or discarded input does
     * not keep the peer alive.
     */
    private volatile long lastLineNanos;
    /**
     * Written before writing is set, so a watchdog that sees writing as true also sees this
     * write's start time.
     */
    private volatile long writeStartedNanos;
    private volatile boolean writing;
    /**
     * Assigned in start. close reads these fields and finds null if it runs before start.
     */
    private Thread writer;
    private Thread reader;
    private Thread watchdog;

    LinePeer(String address, InputStream input, OutputStream output, Closeable socket,
             Events events) {
        // A read idle time of 0 disables the idle check, leaving only the 20 s write timeout.
        this(address, input, output, socket, events, 0, IO_TIMEOUT_MILLIS);
    }

    LinePeer(String address, InputStream input, OutputStream output, Closeable socket,
             Events events, long readIdleMillis, long writeTimeoutMillis) {
        if (readIdleMillis < 0 || writeTimeoutMillis <= 0
                || readIdleMillis > 600_000L || writeTimeoutMillis > 600_000L) {
            throw new IllegalArgumentException("peer timeout");
        }
        this.address = address;
        this.input = input;
        this.output = output;
        this.socket = socket;
        this.events = events;
        readIdleNanos = TimeUnit.MILLISECONDS.toNanos(readIdleMillis);
        writeTimeoutNanos = TimeUnit.MILLISECONDS.toNanos(writeTimeoutMillis);
        // The watchdog polls at a quarter of the shortest active timeout, clamped to 10..1000 ms.
        // Defaults give 20000/4 = 5000, clamped to 1000 ms, while a read idle time of 200 ms gives
        // 50 ms.
        watchdogIntervalMillis = Math.max(10L, Math.min(1_000L,
                (readIdleMillis != 0 ? Math.min(readIdleMillis, writeTimeoutMillis)
                        : writeTimeoutMillis) / 4L));
    }

    void start() {
        // Set before the threads start, so idle time is measured from start rather than from zero.
        lastLineNanos = System.nanoTime();
        writer = daemon("gps-writer", new Runnable() {
            @Override public void run() { writeLoop(); }
        });
        reader = daemon("gps-reader", new Runnable() {
            @Override public void run() { readLoop(); }
        });
        watchdog = daemon("gps-peer-watchdog", new Runnable() {
            @Override public void run() { watchLoop(); }
        });
        writer.start();
        reader.start();
        watchdog.start();
    }

    static Thread daemon(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }

    static void closeQuietly(Closeable value) {
        if (value == null) return;
        try {
            value.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Strips trailing CR and LF, rejects empty, over-1024 or non-printable content (space is
     * allowed) and adds one CRLF. "ok\n" becomes the bytes of "ok\r\n", while "\r\n" alone yields
     * null.
     */
    static byte[] frame(String message) {
        if (message == null) return null;
        int end = message.length();
        while (end > 0 && (message.charAt(end - 1) == '\r'
                || message.charAt(end - 1) == '\n')) {
            end--;
        }
        if (end == 0 || end > MAX_LINE) return null;
        for (int i = 0; i < end; i++) {
            char current = message.charAt(i);
            if (current < 0x20 || current > 0x7E) return null;
        }
        return (message.substring(0, end) + "\r\n").getBytes(StandardCharsets.US_ASCII);
    }

    void send(byte[] payload) {
        if (payload == null || closed.get()) return;
        // When full, drops the oldest queued message to make room for the new one.
        if (!pending.offer(payload)) {
            pending.poll();
            pending.offer(payload);
        }
    }

    void await() throws InterruptedException {
        ended.await();
    }

    boolean isClosed() {
        return closed.get();
    }

    private void writeLoop() {
        try {
            while (!closed.get()) {
                // take blocks until a message arrives; the interrupt from close ends this wait.
                byte[] message = pending.take();
                writeStartedNanos = System.nanoTime();
                writing = true;
                try {
                    output.write(message);
                    output.flush();
                } finally {
                    writing = false;
                }
            }
        } catch (IOException ignored) {
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } finally {
            // Any write failure or interruption ends the whole peer.
            close();
        }
    }

    private void readLoop() {
        byte[] buffer = new byte[512];
        StringBuilder line = new StringBuilder(96);
        boolean discarding = false;
        try {
            while (!closed.get()) {
                int count = input.read(buffer);
                // End of stream leaves through finally, which closes the peer.
                if (count == -1) return;
                for (int i = 0; i < count; i++) {
                    int character = buffer[i] & 0xff;
                    // LF ends a line, and CR is skipped wherever it appears. Empty lines and
                    // discarded lines are not delivered, and a handler exception is swallowed so
                    // it cannot stop reading.
                    if (character == '\n') {
                        if (!discarding && line.length() > 0 && !closed.get()) {
                            lastLineNanos = System.nanoTime();
                            try {
                                events.onLine(this, line.toString());
                            } catch (RuntimeException ignored) {
                            }
                        }
                        line.setLength(0);
                        discarding = false;
                    } else if (character == '\r') {
                        // Ignored. 一些命令行客户端使用 CRLF 终止行。
                    } else if (discarding) {
                        // 丢弃无效或超限行的剩余部分。
                    } else if (character < 0x20 || character > 0x7e
                            || line.length() >= MAX_LINE) {
                        // A control byte, a non-ASCII byte or a 1025th character empties the
                        // buffer and skips the rest of the line up to the next LF.
                        line.setLength(0);
                        discarding = true;
                    } else {
                        line.append((char) character);
                    }
                }
            }
        } catch (IOException ignored) {
        } finally {
            close();
        }
    }

    private void watchLoop() {
        try {
            while (!closed.get()) {
                long now = System.nanoTime();
                // Idle time counts from the last delivered line; the write check applies only
                // while a write is in progress.
                if ((readIdleNanos > 0 && now - lastLineNanos >= readIdleNanos)
                        || (writing && now - writeStartedNanos >= writeTimeoutNanos)) {
                    close();
                    return;
                }
                Thread.sleep(watchdogIntervalMillis);
            }
        } catch (InterruptedException ignored) {
            // The interrupt from close lands here and ends the loop.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        // compareAndSet lets only the first caller, on any thread, perform the teardown.
        if (!closed.compareAndSet(false, true)) return;
        // The reader thread is not interrupted; it stops when its read fails, returns end of
        // stream, or its loop next sees closed.
        closeQuietly(socket);
        closeQuietly(input);
        closeQuietly(output);
        // Queued messages are discarded, not flushed.
        pending.clear();
        Thread currentWriter = writer;
        if (currentWriter != null) currentWriter.interrupt();
        Thread currentWatchdog = watchdog;
        if (currentWatchdog != null) currentWatchdog.interrupt();
        // Releases await before onClosed runs.
        ended.countDown();
        try {
            events.onClosed(this);
        } catch (RuntimeException ignored) {
        }
    }

    /** 超时后关闭同步 connect() 中的 Socket，并记录是否已超时。 */
    static final class ConnectDeadline implements AutoCloseable {
        private final CountDownLatch cancelled = new CountDownLatch(1);
        private final Thread watchdog;
        private volatile boolean timedOut;

        ConnectDeadline(final Closeable socket, final long timeoutMillis) {
            if (socket == null || timeoutMillis <= 0 || timeoutMillis > 600_000L) {
                throw new IllegalArgumentException("connect timeout");
            }
            watchdog = daemon("gps-connect-timeout", new Runnable() {
                @Override public void run() {
                    try {
                        // await returns false only if the whole timeout passed without close. The
                        // socket is then closed, which makes a blocked Socket.connect throw, and
                        // timedOut records the cause.
                        if (!cancelled.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                            timedOut = true;
                            closeQuietly(socket);
                        }
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                    }
                }
            });
            watchdog.start();
        }

        /**
         * True once the watchdog has closed the socket; stays false if close ran first.
         */
        boolean timedOut() {
            return timedOut;
        }

        @Override
        public void close() {
            // Cancels the pending deadline; if it already fired, the socket remains closed.
            cancelled.countDown();
            watchdog.interrupt();
        }
    }
}
