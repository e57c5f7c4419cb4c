// Stand-in for the update server at https://steps.example (default port), which has no server
// here. It serves the files of one folder under /updates/ over TLS on this machine's loopback,
// port 443, with the certificate that the build makes (system properties updates.keystore and
// updates.password); any other path answers 404. The build's settings map steps.example to
// 127.0.0.1 and trust that certificate.
package stubs.updates;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer implements AutoCloseable {
    private final HttpsServer server;

    public UpdateServer(Path folder) throws Exception {
        Path root = folder.toAbsolutePath().normalize();
        char[] password = System.getProperty("updates.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("updates.keystore")))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = path.startsWith("/updates/") ? root.resolve(path.substring(9)).normalize() : null;
            if (file == null || !file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            }
            exchange.close();
        });
        server.start();
    }

    @Override
    public void close() { server.stop(0); }
}
