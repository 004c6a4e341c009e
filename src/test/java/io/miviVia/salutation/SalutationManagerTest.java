/*
 * Checks that switching a logged-in MiviVia's navigator policy to offLine stops the salutation
 * listener on its IPv4 port and switching back to unrestricted starts it again. awaitAccepting
 * probes the loopback port with plain TCP connects, retrying, until the expected state shows,
 * which gives the listener time to follow each policy change.
 */
package io.miviVia.salutation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.MiviVia;
import io.miviVia.MiviViaLibraryTest;
import io.miviVia.networking.Navigator;
import io.miviVia.networking.NavigatorPolicy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SalutationManagerTest {

    @Test
    void theSalutationServerStopsAcceptingOffLineAndAcceptsAgainOnLine() throws Exception {
        MiviVia ws = MiviViaLibraryTest.loggedIn();
        NavigatorPolicy before = ws.getNavigatorPolicy();
        // The port is read once before the toggling, so the listener must come back on the same
        // port.
        int port = Navigator.getInstance().getSalutationIPV4Port();
        try {
            ws.setNavigatorPolicy(NavigatorPolicy.unrestricted);
            assertTrue(awaitAccepting(port, true), "accepting when unrestricted");
            ws.setNavigatorPolicy(NavigatorPolicy.offLine);
            assertTrue(awaitAccepting(port, false), "still accepting when offLine");
            ws.setNavigatorPolicy(NavigatorPolicy.unrestricted);
            assertTrue(awaitAccepting(port, true), "not accepting again when unrestricted");
        } finally {
            // Restores the policy read before the test even when an assertion fails.
            ws.setNavigatorPolicy(before);
        }
    }

    private static boolean awaitAccepting(int port, boolean accepting) throws InterruptedException {
        // Up to 50 tries 100 ms apart, about five seconds, returning as soon as one connect
        // matches the wanted state.
        for (int i = 0; i < 50; i++) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                if (accepting) {
                    return true;
                }
            } catch (IOException refused) {
                if (!accepting) {
                    return true;
                }
            }
            TimeUnit.MILLISECONDS.sleep(100);
        }
        return false;
    }
}
