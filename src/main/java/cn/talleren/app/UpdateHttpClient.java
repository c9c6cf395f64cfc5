/*
 * Fetches one small UTF-8 JSON document over HTTPS on a background worker while the caller waits
 * with a deadline. fetch validates the URL and settings, then builds a Transfer (cancel flag plus
 * the live connection and stream) and a Budget (deadline shared with the worker), and submits read
 * to the FETCHES pool. read follows redirects itself and checks each hop's URL, status, encoding
 * and length. It copies the body up to the cap, then decodes it as strict UTF-8. On timeout or
 * interrupt, cancel sets the flag, interrupts the worker and closes the live connection from the
 * CANCELLATIONS pool, so a blocked read is torn down.
 */
package cn.talleren.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** Bounded HTTPS fetcher for small update metadata documents. */
public final class UpdateHttpClient {
    /**
     * Body cap of 64 KiB, also reused by UpdateInfo as its JSON size limit.
     */
    static final int MAX_BODY_BYTES = 64 * 1024;
    private static final int MAX_REDIRECTS = 3;
    /**
     * Length cap applied both to the starting URL and to each Location header.
     */
    private static final int MAX_URL_LENGTH = 2048;
    /**
     * Ceiling for a whole fetch including every redirect hop; the package-private fetch rejects
     * any larger totalMillis.
     */
    private static final long OVERALL_TIMEOUT_MILLIS = 20_000L;
    /**
     * Upper bound on each connect or read timeout; Budget lowers it as the deadline nears.
     */
    private static final int IO_TIMEOUT_MILLIS = 7_000;

    /**
     * Separate pools keep teardown tasks from queueing behind fetch workers; each allows at most
     * two threads and a SynchronousQueue, so a third concurrent task is rejected instead of
     * waiting.
     */
    private static final ThreadPoolExecutor FETCHES = pool("TalleRenUpdateFetch");
    private static final ThreadPoolExecutor CANCELLATIONS = pool("TalleRenUpdateCancel");

    /**
     * Opens the connection for a URL; the public fetch casts URL.openConnection, and other callers
     * can supply their own connections.
     */
    interface ConnectionFactory {
        HttpURLConnection open(URL url) throws IOException;
    }

    /**
     * Nanosecond time source; only differences between readings are used.
     */
    interface Clock {
        long nanoTime();
    }

    /**
     * State shared by the worker thread and a cancelling caller; the atomics let either side find
     * and close the current connection and stream.
     */
    private static final class Transfer {
        final AtomicBoolean cancelled = new AtomicBoolean();
        final AtomicReference<HttpURLConnection> connection = new AtomicReference<>();
        final AtomicReference<InputStream> input = new AtomicReference<>();

        /**
         * Publishes the connection before checking the flag: if cancel ran closeCurrent before
         * this set, it found nothing, so this side closes the connection and aborts.
         */
        void attach(HttpURLConnection next) throws IOException {
            connection.set(next);
            if (cancelled.get()) {
                closeCurrent();
                throw new InterruptedIOException("检查更新已取消");
            }
        }

        void attach(InputStream next) throws IOException {
            input.set(next);
            if (cancelled.get()) {
                closeCurrent();
                throw new InterruptedIOException("检查更新已取消");
            }
        }

        /**
         * getAndSet(null) hands each connection and stream to only one closer, even when the
         * worker's finally and the cancel task run at the same time.
         */
        void closeCurrent() {
            HttpURLConnection c = connection.getAndSet(null);
            if (c != null) {
                try {
                    c.disconnect();
                } catch (RuntimeException ignored) {
                    // Best-effort teardown.
                }
            }
            InputStream stream = input.getAndSet(null);
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException | RuntimeException ignored) {
                    // Best-effort teardown.
                }
            }
        }
    }

    /**
     * Deadline shared by every step of one fetch, measured from construction.
     */
    private static final class Budget {
        final Clock clock;
        final long started;
        final long maximumNanos;
        final Transfer transfer;

        Budget(Clock clock, long total, Transfer transfer) {
            this.clock = clock;
            started = clock.nanoTime();
            maximumNanos = TimeUnit.MILLISECONDS.toNanos(total);
            this.transfer = transfer;
        }

        /**
         * Called at each step boundary; cancellation or interrupt is reported as
         * InterruptedIOException, and a negative elapsed value is treated as timed out.
         */
        void check() throws IOException {
            if (transfer.cancelled.get() || Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("检查更新已取消");
            }
            long elapsed = clock.nanoTime() - started;
            if (elapsed < 0 || elapsed >= maximumNanos) {
                throw new SocketTimeoutException("检查更新超时，请稍后重试");
            }
        }

        /**
         * Rounds the remaining time up to whole milliseconds and clamps it to 1..7000, so a
         * timeout of 0, which HttpURLConnection treats as infinite, is never set. For example, 2.5
         * ms left gives 3; 15 s left gives 7000.
         */
        int ioTimeoutMillis() throws IOException {
            check();
            long remaining = maximumNanos - (clock.nanoTime() - started);
            long millis = (remaining + 999_999L) / 1_000_000L;
            return (int) Math.max(1, Math.min(IO_TIMEOUT_MILLIS, millis));
        }
    }

    private UpdateHttpClient() {}

    /**
     * Reports whether raw passes checkedUri's HTTPS rules, turning its IOException into false.
     */
    public static boolean isHttpsUrl(String raw) {
        try {
            checkedUri(raw);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /** Fetches plain JSON over HTTPS. Up to three HTTPS redirects are followed; compressed bodies are rejected. */
    public static String fetch(String url) throws IOException {
        return fetch(url, u -> (HttpURLConnection) u.openConnection(),
                System::nanoTime, OVERALL_TIMEOUT_MILLIS);
    }

    /**
     * totalMillis must be in 1..20000, and all validation runs on the caller thread before a
     * worker is used. The caller waits in future.get for totalMillis while the worker's Budget
     * uses the same limit, so both sides time out around the same moment.
     */
    static String fetch(String rawUrl, ConnectionFactory factory, Clock clock, long totalMillis)
            throws IOException {
        URI start = checkedUri(rawUrl);
        if (factory == null || clock == null || totalMillis <= 0 || totalMillis > OVERALL_TIMEOUT_MILLIS) {
            throw new IllegalArgumentException("update fetch configuration");
        }
        // An already-interrupted caller fails here without submitting any work.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("检查更新已取消");
        Transfer transfer = new Transfer();
        Budget budget = new Budget(clock, totalMillis, transfer);
        Future<String> future;
        try {
            // The finally closes whatever the worker left attached, even when read throws.
            future = FETCHES.submit(() -> {
                try {
                    return read(start, factory, budget, transfer);
                } finally {
                    transfer.closeCurrent();
                }
            });
        } catch (RejectedExecutionException rejected) {
            // Both pool threads are busy, for example with fetches still running after a cancel,
            // so this request fails at once.
            throw new IOException("更新连接仍在关闭，请稍后重试", rejected);
        }
        try {
            return future.get(totalMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Cancels the worker, then restores the interrupt flag so the caller's code still sees
            // it.
            cancel(future, transfer);
            Thread.currentThread().interrupt();
            InterruptedIOException interrupted = new InterruptedIOException("检查更新已取消");
            interrupted.initCause(e);
            throw interrupted;
        } catch (TimeoutException e) {
            cancel(future, transfer);
            SocketTimeoutException timeout = new SocketTimeoutException("检查更新超时，请稍后重试");
            timeout.initCause(e);
            throw timeout;
        } catch (ExecutionException e) {
            // An IOException from the worker is rethrown unchanged so its message reaches the
            // caller; any other cause is wrapped.
            Throwable cause = e.getCause();
            if (cause instanceof IOException) throw (IOException) cause;
            throw new IOException("无法读取更新信息，请稍后重试", cause);
        }
    }

    /**
     * Each loop pass handles one request; redirects counts the redirects already followed.
     */
    private static String read(URI start, ConnectionFactory factory, Budget budget, Transfer transfer)
            throws IOException {
        URI current = start;
        // Holds a normalized key for every URI visited; revisiting one fails before a new
        // connection is opened.
        Set<String> cycleKeys = new HashSet<>();
        for (int redirects = 0; ; redirects++) {
            budget.check();
            String cycleKey = cycleKey(current);
            if (!cycleKeys.add(cycleKey)) throw new IOException("更新地址发生循环跳转");
            HttpURLConnection c = factory.open(current.toURL());
            if (c == null) throw new IOException("无法创建更新连接");
            // Attached immediately so a concurrent cancel can close it.
            transfer.attach(c);
            try {
                // Redirects are followed by hand so each Location goes through checkedUri and the
                // cycle and count limits.
                c.setInstanceFollowRedirects(false);
                c.setUseCaches(false);
                // Each timeout comes from the remaining budget; the read timeout is set again
                // after connect because connecting used part of it.
                c.setConnectTimeout(budget.ioTimeoutMillis());
                c.setReadTimeout(budget.ioTimeoutMillis());
                c.setRequestMethod("GET");
                c.setRequestProperty("Accept", "application/json");
                c.setRequestProperty("Accept-Encoding", "identity");
                c.setRequestProperty("Cache-Control", "no-cache");
                c.connect();
                c.setReadTimeout(budget.ioTimeoutMillis());
                int status = c.getResponseCode();
                budget.check();
                if (redirect(status)) {
                    // With MAX_REDIRECTS at 3, responses 0 through 2 may redirect; a redirect on
                    // the fourth response fails, so at most four requests are made.
                    if (redirects >= MAX_REDIRECTS) throw new IOException("更新地址跳转次数过多");
                    String location = c.getHeaderField("Location");
                    if (location == null || location.length() > MAX_URL_LENGTH
                            || location.trim().isEmpty()) {
                        throw new IOException("更新地址跳转无效");
                    }
                    try {
                        // A relative Location is resolved against the current URI, then the result
                        // must again pass the HTTPS checks.
                        current = checkedUri(current.resolve(new URI(location.trim())).toASCIIString());
                    } catch (URISyntaxException e) {
                        throw new IOException("更新地址跳转无效", e);
                    }
                    // continue still runs the finally, closing this hop's connection before the
                    // next one opens.
                    continue;
                }
                // Only 200 is accepted; other success codes such as 204 fail as well.
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("更新服务器返回 HTTP " + status);
                }
                String encoding = c.getHeaderField("Content-Encoding");
                // Absent, blank or identity encoding passes; any other value, such as gzip, is
                // rejected, matching the identity-only Accept-Encoding sent.
                if (encoding != null && !encoding.trim().isEmpty()
                        && !"identity".equalsIgnoreCase(encoding.trim())) {
                    throw new IOException("更新信息使用了不支持的压缩格式");
                }
                // Rejects early from the header; the read loop enforces the cap anyway, since the
                // header may be absent.
                checkLength(c.getHeaderField("Content-Length"));
                InputStream in = c.getInputStream();
                if (in == null) throw new IOException("更新服务器没有返回内容");
                transfer.attach(in);
                ByteArrayOutputStream out = new ByteArrayOutputStream(4 * 1024);
                byte[] buffer = new byte[4 * 1024];
                while (true) {
                    // Each read gets a fresh timeout from what remains of the budget.
                    c.setReadTimeout(budget.ioTimeoutMillis());
                    int read = in.read(buffer);
                    budget.check();
                    if (read < 0) break;
                    // A zero-length read into this non-empty buffer is treated as malformed rather
                    // than looped on.
                    if (read == 0) throw new IOException("更新服务器返回了无效内容");
                    // Compares against the room left instead of adding to the size; with 65,000
                    // bytes stored, a 4,096-byte read exceeds the 536 bytes left and fails.
                    if (read > MAX_BODY_BYTES - out.size()) throw new IOException("更新信息超过 64 KiB 限制");
                    out.write(buffer, 0, read);
                }
                try {
                    // REPORT makes malformed or unmappable bytes throw instead of being replaced.
                    String text = StandardCharsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(out.toByteArray())).toString();
                    budget.check();
                    // Strip a leading byte order mark.
                    return text.startsWith("\uFEFF") ? text.substring(1) : text;
                } catch (CharacterCodingException e) {
                    throw new IOException("更新信息不是有效的 UTF-8", e);
                }
            } finally {
                // Runs on return, redirect and error alike, so no hop leaves a connection or
                // stream open.
                transfer.closeCurrent();
            }
        }
    }

    /**
     * Accepts 301, 302, 303, 307 and 308; each is followed with a new GET.
     */
    private static boolean redirect(int status) {
        return status == HttpURLConnection.HTTP_MOVED_PERM
                || status == HttpURLConnection.HTTP_MOVED_TEMP
                || status == HttpURLConnection.HTTP_SEE_OTHER
                || status == 307 || status == 308;
    }

    /**
     * A missing header is allowed. Signs, inner spaces and comma lists fail the pattern. A
     * 19-digit value above Long.MAX_VALUE, such as 9999999999999999999, passes it but fails
     * parseLong and is reported as invalid.
     */
    private static void checkLength(String raw) throws IOException {
        if (raw == null) return;
        String trimmed = raw.trim();
        if (!trimmed.matches("[0-9]{1,19}")) throw new IOException("更新信息长度无效");
        try {
            if (Long.parseLong(trimmed) > MAX_BODY_BYTES) {
                throw new IOException("更新信息超过 64 KiB 限制");
            }
        } catch (NumberFormatException e) {
            throw new IOException("更新信息长度无效", e);
        }
    }

    /**
     * Rejects control characters, space, DEL and unpaired surrogates before parsing. The parsed
     * URI is normalized, and then the checks require an https scheme, a hierarchical form, a valid
     * host, no user info and no fragment. The port must be absent (-1) or 1..65535, and the
     * authority must not end with an empty port.
     */
    private static URI checkedUri(String raw) throws IOException {
        if (raw == null || raw.isEmpty() || raw.length() > MAX_URL_LENGTH) {
            throw new IOException("请使用有效的 HTTPS 更新地址");
        }
        for (int i = 0; i < raw.length(); i++) {
            char value = raw.charAt(i);
            if (value <= 0x20 || value == 0x7F) throw new IOException("更新地址包含无效字符");
            if (Character.isHighSurrogate(value)) {
                // A high surrogate must be directly followed by a low one; ++i skips past the
                // pair.
                if (++i >= raw.length() || !Character.isLowSurrogate(raw.charAt(i))) {
                    throw new IOException("更新地址包含无效字符");
                }
            } else if (Character.isLowSurrogate(value)) {
                throw new IOException("更新地址包含无效字符");
            }
        }
        try {
            URI parsed = new URI(raw).normalize();
            String host = parsed.getHost();
            if (!"https".equalsIgnoreCase(parsed.getScheme()) || parsed.isOpaque()
                    || host == null || !validHost(host) || parsed.getRawUserInfo() != null
                    || parsed.getRawFragment() != null || parsed.getPort() == 0
                    || parsed.getPort() > 65_535 || parsed.getPort() < -1
                    || parsed.getRawAuthority() == null || parsed.getRawAuthority().endsWith(":")) {
                throw new IOException("请使用不带凭据和片段的有效 HTTPS 更新地址");
            }
            // Re-parse the ASCII form so non-ASCII characters end up percent-encoded.
            return new URI(parsed.toASCIIString());
        } catch (URISyntaxException e) {
            throw new IOException("更新地址格式无效", e);
        }
    }

    /**
     * A bracketed IPv6 literal passes unless it has a zone marker. Otherwise one trailing dot is
     * dropped, the name must be at most 253 characters, and every label must be 1 to 63 letters,
     * digits or inner hyphens; the -1 split keeps empty labels, so a name with two dots in a row
     * fails.
     */
    private static boolean validHost(String host) {
        if (host.startsWith("[") && host.endsWith("]")) return host.indexOf('%') < 0;
        String value = host.endsWith(".") ? host.substring(0, host.length() - 1) : host;
        if (value.isEmpty() || value.length() > 253) return false;
        for (String label : value.split("\\.", -1)) {
            if (!label.matches("[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?")) return false;
        }
        return true;
    }

    private static String cycleKey(URI uri) {
        int port = uri.getPort() == -1 ? 443 : uri.getPort();
        String path = uri.getRawPath();
        String query = uri.getRawQuery();
        return uri.getHost().toLowerCase(Locale.US) + ":" + port
                + (path == null || path.isEmpty() ? "/" : path)
                + (query == null ? "" : "?" + query);
    }

    /**
     * The flag is set first so the worker's next check or attach sees it. cancel(true) interrupts
     * the worker, and the close runs on the other pool so the caller does not wait on teardown.
     */
    private static void cancel(Future<?> future, Transfer transfer) {
        transfer.cancelled.set(true);
        future.cancel(true);
        try {
            CANCELLATIONS.execute(transfer::closeCurrent);
        } catch (RejectedExecutionException ignored) {
            // The worker will notice cancellation at its next boundary and close the connection.
        }
    }

    /**
     * Core size 0 with a 30 s keep-alive lets idle threads exit, and daemon threads do not keep
     * the JVM running.
     */
    private static ThreadPoolExecutor pool(String name) {
        return new ThreadPoolExecutor(0, 2, 30, TimeUnit.SECONDS, new SynchronousQueue<>(), r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        });
    }
}
