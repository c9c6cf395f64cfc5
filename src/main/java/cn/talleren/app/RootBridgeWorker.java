/*
 * Runs callables one at a time on a single daemon thread and waits a fixed time for each, so a
 * stalled call cannot block the caller without limit. A static semaphore caps live workers at
 * four. Each worker takes a permit when it is built and returns it only when its executor fully
 * terminates. A timeout or interrupt in call triggers close, which queues the cleanup callback
 * behind any running task and shuts the executor down.
 */
package cn.talleren.app;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

final class RootBridgeWorker implements AutoCloseable {
    /**
     * Shared by every instance; a thread stuck in a call never lets its executor terminate, so
     * repeated hangs use up all four permits and the constructor then throws.
     */
    private static final Semaphore AVAILABLE_WORKERS = new Semaphore(4);

    private final long timeoutMillis;
    private final Runnable cleanup;
    private final ThreadPoolExecutor executor;
    private final AtomicBoolean calling = new AtomicBoolean();
    private boolean closed;

    RootBridgeWorker(Runnable cleanup) {
        this(RootBridgeProtocol.MAX_PUSH_AGE_MS, cleanup);
    }

    RootBridgeWorker(long timeoutMillis, Runnable cleanup) {
        if (timeoutMillis <= 0 || cleanup == null) {
            throw new IllegalArgumentException();
        }
        // Taken only after the argument check, so a bad argument never holds a permit.
        if (!AVAILABLE_WORKERS.tryAcquire()) {
            throw new IllegalStateException("系统定位模块多次未响应，请重启设备后重试");
        }
        this.timeoutMillis = timeoutMillis;
        this.cleanup = cleanup;
        // One thread runs tasks in submission order, so cleanup queued by close runs after any
        // operation still in progress.
        executor = new ThreadPoolExecutor(
                1,
                1,
                0L,
                TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(2),
                runnable -> {
                    Thread thread = new Thread(runnable, "TalleRenRootBridge");
                    thread.setDaemon(true);
                    return thread;
                }) {
            @Override
            protected void terminated() {
                AVAILABLE_WORKERS.release();
            }
        };
    }

    <T> T call(Callable<T> operation) {
        // Overlapping calls fail instead of waiting; the flag is cleared in finally even after a
        // timeout, while the timed-out task may still be running.
        if (!calling.compareAndSet(false, true)) {
            throw new IllegalStateException("系统定位通信正在进行");
        }
        try {
            Future<T> future;
            // Shares the monitor with close, so nothing is submitted once close has queued cleanup
            // and shut down.
            synchronized (this) {
                if (closed) {
                    throw new IllegalStateException("系统定位会话已释放，请重新启动接收");
                }
                future = executor.submit(operation);
            }
            try {
                return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
            } catch (TimeoutException exception) {
                // The stuck task is not cancelled; cleanup waits behind it and runs only if it
                // eventually returns.
                close();
                throw new IllegalStateException("系统定位模块响应超时，已停止本次接收",
                        exception);
            } catch (InterruptedException exception) {
                close();
                Thread.currentThread().interrupt();
                throw new IllegalStateException("系统定位通信已中断，已停止本次接收",
                        exception);
            } catch (ExecutionException exception) {
                Throwable cause = exception.getCause();
                // Unwraps the task's own exception so callers see it unchanged rather than
                // wrapped.
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new IllegalStateException("系统定位通信失败", cause);
            }
        } finally {
            calling.set(false);
        }
    }

    synchronized boolean isClosed() {
        return closed;
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            // Queued before shutdown so the executor still accepts it; finally shuts down even if
            // execute throws.
            executor.execute(cleanup);
        } finally {
            executor.shutdown();
        }
    }
}
