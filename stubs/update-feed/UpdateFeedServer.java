/*
 * Stand-in for the maker's update feed, which can't be had here: a small HTTPS server for
 * localhost that serves one feed file, read anew for each request. At start it makes a certificate
 * for localhost with the JDK's keytool and a trust store holding it, for the app's JVM.
 *
 *   java stubs/update-feed/UpdateFeedServer.java FEED.json [PORT] [DIR]
 *
 * PORT 0 takes a free one (default 8443); DIR holds the key and trust stores (default
 * target/update-feed). It prints the feed address, to enter as 设置's update address, and the
 * javax.net.ssl options that give the app's JVM the trust store.
 */

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateFeedServer {
    private static final String PASSWORD = "changeit";

    public static void main(String[] args) throws Exception {
        Path feed = Path.of(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
        Path dir = Path.of(args.length > 2 ? args[2] : "target/update-feed");
        Files.createDirectories(dir);
        Path keys = dir.resolve("server.p12");
        Path trust = dir.resolve("truststore.p12");
        Path certificate = dir.resolve("server.cer");
        for (Path old : List.of(keys, trust, certificate)) Files.deleteIfExists(old);
        keytool("-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "30", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keys.toString());
        keytool("-exportcert", "-alias", "localhost", "-keystore", keys.toString(),
                "-file", certificate.toString());
        keytool("-importcert", "-noprompt", "-alias", "localhost", "-file", certificate.toString(),
                "-storetype", "PKCS12", "-keystore", trust.toString());

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys.toFile())) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            byte[] body = Files.readAllBytes(feed);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("https://localhost:" + server.getAddress().getPort() + "/update.json");
        System.out.println("-Djavax.net.ssl.trustStore=" + trust.toAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
        System.out.flush();
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(Arrays.asList(args));
        command.addAll(List.of("-storepass", PASSWORD));
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (process.waitFor() != 0) throw new IllegalStateException("keytool failed: " + command);
    }
}
