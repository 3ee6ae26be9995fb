// Stand-in for github.com, raw.githubusercontent.com, api.github.com and the mirrors in
// UpdatePolicy.BUILTIN_PROXIES, which these machines cannot reach: an HTTPS file server on
// 127.0.0.1:443 with the self-signed key in stubs/release/stub.p12 (password changeit). The test
// JVM maps those host names to 127.0.0.1 with -Djdk.net.hosts.file=stubs/release/hosts, trusts
// stub.p12 as its trust store and caches no failed lookup (stubs/release/java.security), all set by
// surefire's argLine in pom.xml. A request for the mirror form
// https://<mirror>/<full original URL> and one for the plain URL both answer the file
// root/<original host>/<original path> (the query is ignored), or 404 when it is absent.
package rocks.aston.hongguotv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReleaseServer {
    private final File root;
    private final List<String> requests = new ArrayList<>();
    private final HttpsServer server;

    private ReleaseServer(File root, HttpsServer server) {
        this.root = root;
        this.server = server;
    }

    public static ReleaseServer start(File root) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream("stubs/release/stub.p12")) {
            keys.load(input, password);
        }
        // The default providers: under Robolectric Conscrypt comes first, and the JDK's own TLS
        // server then fails its handshakes.
        KeyManagerFactory factory =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        HttpsServer server = null;
        // Port 443 is shared by every run on the machine: wait up to a minute for another to end.
        for (int attempt = 0; server == null; attempt++) {
            try {
                server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            } catch (BindException busy) {
                if (attempt == 240) throw busy;
                Thread.sleep(250);
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        // A thread per exchange: a client stuck in its handshake (left from an earlier test or
        // another run) must not hold up the others.
        server.setExecutor(Executors.newCachedThreadPool());
        ReleaseServer release = new ReleaseServer(root, server);
        server.createContext("/", release::answer);
        server.start();
        return release;
    }

    private void answer(HttpExchange exchange) throws java.io.IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":443$", "");
        String path = exchange.getRequestURI().getRawPath();
        synchronized (requests) {
            requests.add("https://" + host + exchange.getRequestURI());
        }
        // The mirror form's path is "/https://<original host>/<original path>".
        String name = path.startsWith("/https://") ? path.substring(9) : host + path;
        File file = new File(root, name);
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        }
        exchange.close();
    }

    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void close() {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }
}
