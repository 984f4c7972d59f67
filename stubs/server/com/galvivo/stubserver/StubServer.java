// Stand-in for the platform's HTTP servers: one small in-process server on 127.0.0.1 and a free
// port. The first path segment names the UrlManager.UrlKeys value; endpoints are registered per
// (url key, rest of path). Requests marked ISCRYPT: 1 are decrypted and their replies encrypted
// with the project's own Crypto, the key being the hash of the URL's path (as HttpClient does).
package com.galvivo.stubserver;

import com.galvivo.base.Crypto;
import com.galvivo.base.UrlManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    /** One request as the endpoint sees it, already decrypted. */
    public static class Request {
        public UrlManager.UrlKeys key;
        /** The path after the key segment, "" for the key's base URL. */
        public String path;
        public String body;
        /** The body as JSON, null when it does not parse. */
        public JSONObject json;
        public Map<String, List<String>> headers;
        /** The raw query string, null when there is none. */
        public String query;

        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }
    }

    /** What an endpoint answers: status, body (encrypted when the request was) and headers. */
    public static class Reply {
        public int status;
        public String body;
        public Map<String, String> headers = new LinkedHashMap<>();

        public Reply(String body) {
            this(200, body);
        }

        public Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    public interface Endpoint {
        Reply handle(Request request) throws Exception;
    }

    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    public synchronized StubServer start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** path is what follows the key's base URL, e.g. "/gateway.php", or "" for the base itself. */
    public void register(UrlManager.UrlKeys key, String path, Endpoint endpoint) {
        endpoints.put(key.getValue() + path, endpoint);
    }

    /** Points every URL key of the zone configured now at this server. */
    public void pointUrls() {
        for (UrlManager.UrlKeys key : UrlManager.UrlKeys.values()) {
            UrlManager.getInstance().setUrl(key, "http://127.0.0.1:" + getPort() + "/" + key.getValue());
        }
    }

    private void serve(HttpExchange exchange) {
        try {
            String fullPath = exchange.getRequestURI().getRawPath();
            String rest = fullPath.length() > 0 ? fullPath.substring(1) : "";
            int slash = rest.indexOf('/');
            String keyValue = slash < 0 ? rest : rest.substring(0, slash);

            Request request = new Request();
            request.path = slash < 0 ? "" : rest.substring(slash);
            request.query = exchange.getRequestURI().getRawQuery();
            request.headers = exchange.getRequestHeaders();
            for (UrlManager.UrlKeys key : UrlManager.UrlKeys.values()) {
                if (key.getValue().equals(keyValue)) request.key = key;
            }

            String body = readAll(exchange.getRequestBody());
            Crypto.CryptoHashType hashType = null;
            if ("1".equals(request.header("ISCRYPT"))) {
                for (Crypto.CryptoHashType type : Crypto.CryptoHashType.values()) {
                    try {
                        String plain = Crypto.decryptAES(type, keyFor(type, fullPath), body);
                        new JSONObject(plain);
                        body = plain;
                        hashType = type;
                        break;
                    } catch (Exception wrongType) {
                        // the key of the other hash type may fit
                    }
                }
            }
            request.body = body;
            try {
                request.json = new JSONObject(body);
            } catch (Exception notJson) {
                request.json = null;
            }

            Endpoint endpoint = endpoints.get(keyValue + request.path);
            Reply reply = endpoint != null ? endpoint.handle(request)
                    : new Reply(404, "{\"errno\":-1,\"error\":\"no stand-in endpoint for " + fullPath + "\"}");

            String replyBody = reply.body == null ? "" : reply.body;
            if (hashType != null) {
                replyBody = Crypto.encryptAES(hashType, keyFor(hashType, fullPath), replyBody);
                exchange.getResponseHeaders().set("ISCRYPT", "1");
            }
            for (Map.Entry<String, String> header : reply.headers.entrySet()) {
                exchange.getResponseHeaders().set(header.getKey(), header.getValue());
            }
            byte[] bytes = replyBody.getBytes("UTF-8");
            exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignore) {
            }
        } finally {
            exchange.close();
        }
    }

    private static String keyFor(Crypto.CryptoHashType type, String path) throws Exception {
        return Crypto.createHash(type, path.getBytes("UTF-8"));
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
