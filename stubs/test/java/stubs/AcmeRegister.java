// Stand-in for the Acme Register web API: an HTTPS server on 127.0.0.1, port 443, that answers
// GET /api/callerid/callrequest with 200 and keeps each request's query. The hosts file in stubs/
// points api.acme-register.example here, and it serves the keystore that the test JVM trusts.
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AcmeRegister {
    private static final BlockingQueue<String> queries = new LinkedBlockingQueue<>();
    private static final AtomicInteger received = new AtomicInteger();
    private static HttpsServer server;

    public static void start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        queries.clear();
        received.set(0);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/callerid/callrequest", exchange -> {
            queries.add(exchange.getRequestURI().getRawQuery());
            received.incrementAndGet();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    public static void stop() {
        server.stop(0);
    }

    /** The oldest request's query that was not taken yet, or null. */
    public static String nextQuery() {
        return queries.poll();
    }

    /** How many requests came since the start, taken or not. */
    public static int received() {
        return received.get();
    }
}
