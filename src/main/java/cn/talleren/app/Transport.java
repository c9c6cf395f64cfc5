/*
 * A line-based channel: start opens it, send writes one line, close ends it, and Listener receives
 * status, errors, peers and lines.
 */
package cn.talleren.app;

import java.io.Closeable;
import java.util.List;

/** 按行收发的传输通道的统一抽象。 */
public interface Transport extends Closeable {
    interface Listener {
        void onStatus(String status);
        void onError(String error);
        void onPeers(List<String> peers);
        void onLine(String line);
    }

    void start() throws Exception;
    void send(String line);
    @Override void close();
}
