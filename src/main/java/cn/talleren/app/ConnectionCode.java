package cn.talleren.app;

import java.util.Locale;

/** LAN 连接码编解码器。 */
public final class ConnectionCode {
    public static final String PREFIX = "talleren://wifi/v1?host=";
    /**
     * Upper bound on the whole code text, checked before any substring work so oversized input is
     * rejected cheaply.
     */
    public static final int MAX_TEXT_LENGTH = 160;

    public final String host;
    public final int port;

    private ConnectionCode(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static String encode(String host, int port) {
        if (!isLanAddress(host) || port < 1 || port > 65535) {
            throw new IllegalArgumentException("连接地址或端口无效");
        }
        return PREFIX + host.toLowerCase(Locale.ROOT) + "&port=" + port;
    }

    public static ConnectionCode parse(String value) {
        if (value == null || value.length() > MAX_TEXT_LENGTH
                || !value.startsWith(PREFIX)) {
            throw new IllegalArgumentException("不是支持的 GPS共享连接码");
        }
        // The search starts after the prefix, so the separator is always the first `&port=`
        // following the host.
        int separator = value.indexOf("&port=", PREFIX.length());
        if (separator < 0) throw new IllegalArgumentException("连接码缺少端口");
        String host = value.substring(PREFIX.length(), separator);
        String portText = value.substring(separator + "&port=".length());
        // Port text must be 1–5 digits with no leading zero. For example, `8080` yields 8080 and
        // `08` is rejected, so each port has exactly one spelling and the digit loop cannot
        // overflow an int.
        if (portText.length() < 1 || portText.length() > 5
                || (portText.length() > 1 && portText.charAt(0) == '0')) {
            throw new IllegalArgumentException("连接码端口无效");
        }
        int port = 0;
        for (int i = 0; i < portText.length(); i++) {
            char item = portText.charAt(i);
            if (item < '0' || item > '9') {
                throw new IllegalArgumentException("连接码包含不支持的参数");
            }
            port = port * 10 + (item - '0');
        }
        if (!isLanAddress(host) || port < 1 || port > 65535) {
            throw new IllegalArgumentException("连接码必须使用有效的局域网 IP 和端口");
        }
        return new ConnectionCode(host.toLowerCase(Locale.ROOT), port);
    }

    /**
     * Re-encodes through `encode`, so the result goes through the same validation as a freshly
     * built code.
     */
    public String toUri() {
        return encode(host, port);
    }

    public static boolean isLanAddress(String host) {
        // Any host longer than 39 characters is rejected outright; that is the length of a fully
        // written IPv6 address.
        if (host == null || host.length() < 3 || host.length() > 39) return false;
        if (host.indexOf(':') >= 0) return isUniqueLocalV6(host);

        // The limit of -1 keeps empty trailing parts, so a host ending in a dot gives an empty
        // part and is rejected.
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4) return false;
        int[] values = new int[4];
        for (int i = 0; i < 4; i++) {
            String part = parts[i];
            if (part.length() < 1 || part.length() > 3
                    || part.length() > 1 && part.charAt(0) == '0') return false;
            int value = 0;
            for (int j = 0; j < part.length(); j++) {
                char item = part.charAt(j);
                if (item < '0' || item > '9') return false;
                value = value * 10 + (item - '0');
            }
            if (value > 255) return false;
            values[i] = value;
        }
        // Accepted ranges are 10/8, 172.16–172.31, 192.168/16 and link-local 169.254/16. For
        // example, a second octet of 20 under 172 passes and 40 fails.
        int a = values[0];
        return a == 10
                || a == 172 && values[1] >= 16 && values[1] <= 31
                || a == 192 && values[1] == 168
                || a == 169 && values[1] == 254;
    }

    private static boolean isUniqueLocalV6(String host) {
        // A `::` may appear at most once, and it stands for one or more zero groups. Without it
        // there must be exactly eight groups; with it, fewer than eight. A host that starts with
        // `::` leaves no left groups and is rejected.
        int collapsed = host.indexOf("::");
        if (collapsed != host.lastIndexOf("::")) return false;
        String left = collapsed < 0 ? host : host.substring(0, collapsed);
        String right = collapsed < 0 ? "" : host.substring(collapsed + 2);
        String[] leftParts = left.length() == 0 ? new String[0] : left.split(":", -1);
        String[] rightParts = right.length() == 0 ? new String[0] : right.split(":", -1);
        int total = leftParts.length + rightParts.length;
        if (collapsed < 0 && total != 8 || collapsed >= 0 && total >= 8
                || leftParts.length == 0) return false;

        int first = group(leftParts[0]);
        // Masking with `0xfe00` keeps the top seven bits, so only the fc00::/7 unique-local range
        // passes. For example, `fd12` gives `0xfc00` and passes, while `fe80` gives `0xfe00` and
        // fails.
        if (first < 0 || (first & 0xfe00) != 0xfc00) return false;
        for (String part : leftParts) if (group(part) < 0) return false;
        for (String part : rightParts) if (group(part) < 0) return false;
        return true;
    }

    /**
     * Returns the 16-bit value of one hex group of 1–4 digits in either case, or -1 for empty,
     * overlong or non-hex text. Callers treat any negative result as invalid.
     */
    private static int group(String value) {
        if (value.length() < 1 || value.length() > 4) return -1;
        int result = 0;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            int digit = ch >= '0' && ch <= '9' ? ch - '0'
                    : ch >= 'a' && ch <= 'f' ? ch - 'a' + 10
                    : ch >= 'A' && ch <= 'F' ? ch - 'A' + 10 : -1;
            if (digit < 0) return -1;
            result = (result << 4) | digit;
        }
        return result;
    }
}
