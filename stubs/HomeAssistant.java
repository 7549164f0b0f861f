/*
 * Stand-in for Home Assistant, which can't be had here: a small in-memory server of the two REST
 * calls that the app makes (HaClient). It is not Home Assistant; it keeps each entity's state in
 * memory and nothing else.
 *
 *   java stubs/HomeAssistant.java [--https] PORT TOKEN ENTITY[=STATE]...
 *
 * GET /api/states/<id>; POST /api/services/<domain>/turn_on|turn_off with {"entity_id": "<id>"}.
 * Every request needs "Authorization: Bearer TOKEN". With --https it serves a fresh self-signed
 * certificate made by the JDK's keytool at start.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HomeAssistant {
    private static final Pattern ENTITY_ID = Pattern.compile("\"entity_id\"\\s*:\\s*\"([^\"]*)\"");

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java stubs/HomeAssistant.java [--https] PORT TOKEN ENTITY[=STATE]...");
            System.exit(2);
        }
        HttpServer s = start(args);
        System.out.println("Home Assistant stand-in on " + (s instanceof HttpsServer ? "https" : "http")
                + "://127.0.0.1:" + s.getAddress().getPort());
    }

    /** Starts the server as main does; PORT 0 takes a free port. */
    public static HttpServer start(String... args) throws Exception {
        boolean https = args[0].equals("--https");
        int i = https ? 1 : 0;
        InetSocketAddress at = new InetSocketAddress("127.0.0.1", Integer.parseInt(args[i]));
        String auth = "Bearer " + args[i + 1];
        Map<String, String> states = new ConcurrentHashMap<>();
        for (int k = i + 2; k < args.length; k++) {
            int eq = args[k].indexOf('=');
            states.put(eq < 0 ? args[k] : args[k].substring(0, eq), eq < 0 ? "off" : args[k].substring(eq + 1));
        }
        HttpServer s;
        if (https) {
            HttpsServer hs = HttpsServer.create(at, 0);
            hs.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
            s = hs;
        } else {
            s = HttpServer.create(at, 0);
        }
        s.createContext("/api/", ex -> {
            String path = ex.getRequestURI().getPath();
            int code = 404;
            String out = "{\"message\": \"not found\"}";
            if (!auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                code = 401; out = "{\"message\": \"401: Unauthorized\"}";
            } else if (path.startsWith("/api/states/") && states.containsKey(path.substring(12))) {
                code = 200; out = json(path.substring(12), states.get(path.substring(12)));
            } else if (path.startsWith("/api/services/") && ex.getRequestMethod().equals("POST")) {
                String domain = path.substring(14, Math.max(14, path.lastIndexOf('/')));
                String svc = path.substring(path.lastIndexOf('/') + 1);
                Matcher m = ENTITY_ID.matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // Only turn_on and turn_off exist here, and any other name gets 400; Home
                // Assistant has many more services, such as toggle.
                if (!svc.equals("turn_on") && !svc.equals("turn_off")) {
                    code = 400; out = "{\"message\": \"unknown service " + svc + "\"}";
                } else {
                    // Answers the states that changed: the body's entity, where it is known and in
                    // the service's domain (light.turn_on leaves switch.fan alone).
                    String id = m.find() ? m.group(1) : "";
                    String st = svc.equals("turn_on") ? "on" : "off";
                    boolean changed = id.startsWith(domain + ".") && states.replace(id, st) != null;
                    code = 200; out = changed ? "[" + json(id, st) + "]" : "[]";
                }
            }
            System.out.println(ex.getRequestMethod() + " " + path + " -> " + code);
            byte[] b = out.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(code, b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        });
        s.start();
        return s;
    }

    private static String json(String id, String state) {
        // States here carry only entity_id and state; Home Assistant's state objects also carry
        // attributes, last_changed, last_updated and context.
        return "{\"entity_id\": \"" + id + "\", \"state\": \"" + state + "\"}";
    }

    /** A fresh self-signed certificate for 127.0.0.1, made with the JDK's keytool. */
    private static SSLContext selfSigned() throws Exception {
        File ks = File.createTempFile("ha-standin", ".p12");
        ks.delete();
        ks.deleteOnExit();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "ha", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "standin", "-keypass", "standin")
                .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) { store.load(in, "standin".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "standin".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }
}
