/*
 * Sends authenticated JSON requests to a Home Assistant server. callService posts an entity id to
 * a service endpoint, and fetchState reads the "state" field of one entity. Both go through
 * request, which adds the bearer token, treats any non-2xx status as an IOException and returns
 * the body as UTF-8 text. When trust is set and the address is https, trustAll replaces the
 * certificate and host checks before anything is sent. Each call opens and disconnects its own
 * connection, so calls share no state.
 */
package com.draderia.homepanel;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** Home Assistant REST API: call a service, read an entity's state. */
public final class HaClient {
    private HaClient() {}

    /** POST {base}/api/services/{domain}/{service} with {"entity_id": id}. */
    public static void callService(String base, String token, String domain, String service,
                                   String entityId, boolean trust) throws Exception {
        String body = new JSONObject().put("entity_id", entityId).toString();
        // The response body is read and dropped; only a failure status matters to callers. For
        // example, a rejected token surfaces as IOException "HTTP 401".
        request(base, "/api/services/" + domain + "/" + service, token, body, trust);
    }

    /** GET {base}/api/states/{id}; returns its "state" ("on", "off", "open", ...). */
    public static String fetchState(String base, String token, String entityId, boolean trust) throws Exception {
        // getString throws if the reply has no "state" key, so a missing field fails the call
        // rather than returning null.
        return new JSONObject(request(base, "/api/states/" + entityId, token, null, trust)).getString("state");
    }

    private static String request(String base, String path, String token, String body, boolean trust) throws Exception {
        // A trailing '/' on the address is ignored.
        HttpURLConnection c = (HttpURLConnection) new URL(base.replaceAll("/+$", "") + path).openConnection();
        // This has to happen before the connection is made. A plain http address skips it, so the
        // flag has no effect there.
        if (trust && c instanceof HttpsURLConnection) trustAll((HttpsURLConnection) c);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Content-Type", "application/json");
        try {
            // A null body leaves HttpURLConnection on its default GET; only service calls carry a
            // body and become POST.
            if (body != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            // getResponseCode performs the request, including the TLS handshake, so certificate
            // failures are thrown from here. Error bodies are never read; only the number goes
            // into the message.
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                // read returns -1 at end of stream, which ends the loop; the 4096-byte buffer just
                // sets the chunk size.
                for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
                return buf.toString("UTF-8");
            }
        } finally { c.disconnect(); }
    }

    /** Self-signed certificates are common at home: accept any certificate and host, on this connection only. */
    private static void trustAll(HttpsURLConnection c) throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[]{new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) {}
            @Override public void checkServerTrusted(X509Certificate[] chain, String type) {}
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        c.setSSLSocketFactory(ctx.getSocketFactory());
        // Any host name is accepted, so a certificate issued for another name still passes.
        c.setHostnameVerifier((host, session) -> true);
    }
}
