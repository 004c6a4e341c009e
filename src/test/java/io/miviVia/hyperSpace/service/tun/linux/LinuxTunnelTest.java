package io.miviVia.hyperSpace.service.tun.linux;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import inet.ipaddr.IPAddress;
import inet.ipaddr.IPAddressString;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Routes go through ip on the interface name alone, so they are set even while NetworkManager has
 * no UUID for the interface (here: no NetworkManager at all). Needs root, /dev/net/tun and
 * iproute2; skipped where nmcli or firewall-cmd is installed, since startup would then delete
 * NetworkManager "tun0" connections and reload firewalld on this host.
 */
class LinuxTunnelTest {

    @Test
    void routesAreSetWithoutNetworkManager() throws Exception {
        // Opening /dev/net/tun and adding routes need root, so without it the test is skipped
        // rather than failed.
        assumeTrue(new File("/dev/net/tun").exists() && "root".equals(System.getProperty("user.name")),
            "needs root and /dev/net/tun");
        assumeTrue(new File("/sbin/ip").canExecute(), "needs /sbin/ip (iproute2)");
        assumeTrue(!new File("/usr/bin/nmcli").exists() && !new File("/usr/bin/firewall-cmd").exists(),
            "runs only where NetworkManager and firewalld are absent");

        LinuxTunnel tunnel = LinuxTunnel.getInstance();
        tunnel.startup(new IPAddressString("10.213.8.1/32").getAddress());
        try {
            String ifName = tunnel.getTunnelInterfaceName();
            List<IPAddress> route = List.of(new IPAddressString("10.213.9.0/24").getAddress());
            tunnel.addRoutes(route);
            assertTrue(routes(ifName).contains("10.213.8.1 "), "own address route");
            assertTrue(routes(ifName).contains("10.213.9.0/24"), "added route");
            tunnel.deleteRoutes(route);
            assertFalse(routes(ifName).contains("10.213.9.0/24"), "deleted route");
        } finally {
            tunnel.shutdown();
        }
    }

    private static String routes(String ifName) throws Exception {
        Process process = new ProcessBuilder("/sbin/ip", "route", "show", "dev", ifName).start();
        // The output is read to the end before waitFor, so ip never blocks on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
        process.waitFor();
        return output;
    }
}
