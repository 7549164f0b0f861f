/*
 * Runs HaClient against a local HomeAssistant server. It checks that a rejected token is reported
 * with its HTTP status, and that a self-signed https server is refused by default but accepted
 * with trust set.
 */
package com.draderia.homepanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

import javax.net.ssl.SSLException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.HomeAssistant;

@RunWith(RobolectricTestRunner.class)
public class HaClientTest {
    @Test public void wrongTokenThrowsWithTheCode() throws Exception {
        // Port "0" takes a free port, which is read back from the server address.
        HttpServer ha = HomeAssistant.start("0", "tok", "light.a");
        try {
            String base = "http://127.0.0.1:" + ha.getAddress().getPort();
            IOException e = assertThrows(IOException.class,
                    () -> HaClient.callService(base, "bad", "light", "turn_on", "light.a", false));
            assertEquals("HTTP 401", e.getMessage());
        } finally { ha.stop(0); }
    }

    @Test public void trustAllAcceptsSelfSignedHttpsOnly() throws Exception {
        HttpServer ha = HomeAssistant.start("--https", "0", "tok", "light.a=on");
        try {
            // The trailing '/' also checks that request strips it before appending the path.
            String base = "https://127.0.0.1:" + ha.getAddress().getPort() + "/";
            // Without trust, the default checks reject the server's fresh self-signed certificate
            // during the handshake.
            assertThrows(SSLException.class, () -> HaClient.fetchState(base, "tok", "light.a", false));
            assertEquals("on", HaClient.fetchState(base, "tok", "light.a", true));
        } finally { ha.stop(0); }
    }
}
