/*
 * Common part of the local stand-in servers (stubs/host) that play the outside hosts the app talks
 * to: the web portal, Amazon SNS, the firmware server and the weather and geocoding services. Each
 * runs the JDK's com.sun.net.httpserver.HttpServer on 127.0.0.1 only, keeps its state in memory and
 * computes every answer from the request.
 */
package host.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

public abstract class LocalServer {

    private final int mPort;
    private HttpServer mServer;
    private ExecutorService mExecutor;
    private volatile BooleanSupplier mReachable = () -> true;

    protected LocalServer(int port) {
        mPort = port;
    }

    /** Answers one request. Runs on the server's own threads. */
    protected abstract void handle(HttpExchange exchange) throws IOException;

    /** Starts listening on 127.0.0.1 at the port; a stopped server can be started again. */
    public synchronized LocalServer start() {
        if (mServer != null) {
            return this;
        }
        try {
            HttpServer server = bind();
            server.createContext("/", exchange -> {
                try {
                    if (!mReachable.getAsBoolean()) {
                        // The phone's data connection is off: the connection drops without an answer.
                        return;
                    }
                    handle(exchange);
                } catch (Throwable t) {
                    t.printStackTrace();
                    send(exchange, 500, "text/plain", String.valueOf(t));
                } finally {
                    exchange.close();
                }
            });
            mExecutor = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, getClass().getSimpleName() + ":" + mPort);
                thread.setDaemon(true);
                return thread;
            });
            server.setExecutor(mExecutor);
            server.start();
            mServer = server;
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot listen on 127.0.0.1:" + mPort, e);
        }
        return this;
    }

    /** Binds the port; another run on this machine may hold it for a while, so waits up to 5 minutes for it. */
    private HttpServer bind() throws IOException {
        long giveUp = System.currentTimeMillis() + 300_000;
        while (true) {
            try {
                return HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), mPort), 0);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > giveUp) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException interrupted) {
                    throw new IOException(interrupted);
                }
            }
        }
    }

    /** Stops listening: the host is down (connections are refused) until start() is called again. */
    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mExecutor.shutdownNow();
            mServer = null;
            mExecutor = null;
        }
    }

    /** Whether the phone can reach this host now (e.g. the host's `network on|off`); reachable by default. */
    public void setReachable(BooleanSupplier reachable) {
        mReachable = reachable;
    }

    public synchronized boolean isRunning() {
        return mServer != null;
    }

    public int getPort() {
        return mPort;
    }

    /** http://127.0.0.1:PORT/ */
    public String getUrl() {
        return "http://127.0.0.1:" + mPort + "/";
    }

    // ---- helpers for the servers ----

    static Map<String, String> parseForm(String raw) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty()) {
            return result;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    static Map<String, String> query(HttpExchange exchange) {
        return parseForm(exchange.getRequestURI().getRawQuery());
    }

    static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8), Collections.<String, List<String>>emptyMap());
    }

    /**
     * extraHeaders are copied with putAll, which on this JDK keeps the names' case as given
     * ("Set-Cookie"); a single add would write them as "Set-cookie".
     */
    static void send(HttpExchange exchange, int status, String contentType, byte[] body,
                     Map<String, List<String>> extraHeaders) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.getResponseHeaders().putAll(extraHeaders);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.flush();
        }
    }

    static String escapeXml(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
