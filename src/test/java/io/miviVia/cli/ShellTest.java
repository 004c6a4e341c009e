/*
 * Drives a socket-backed Shell end to end over a loopback connection: the shell runs its command
 * loop on a virtual thread against the accepted socket, while the test writes command lines
 * through the client socket and reads the replies. Every reply after the greeting starts with the
 * prompt, because the prompt is printed without a newline before the next command is read.
 */
package io.miviVia.cli;

import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ShellTest {
    @Test
    void socketShellSession() throws Exception {
        // Backlog 1 on an ephemeral loopback port lets the client connect before accept() is
        // called on the same thread.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
             Socket accepted = server.accept()) {
            Shell shell = ShellFactory.createSocketShell("HyperSpace", "Welcome", new TestCommands(), accepted);
            Thread loop = Thread.ofVirtual().start(() -> {
                try {
                    shell.commandLoop();
                    // Closing the server side once the loop returns gives the client end of
                    // stream, which lets in.lines() below finish.
                    accepted.close();
                } catch (IOException ignored) {
                }
            });
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8);

            assertEquals("Welcome", in.readLine());
            out.println("add 1 2");
            assertEquals("HyperSpace> 3", in.readLine());
            out.println("status");
            assertEquals("HyperSpace> {\"s\":\"ok\",\"count\":3}", in.readLine());
            out.println("nope");
            assertEquals("HyperSpace> Error: Unknown command: nope", in.readLine());
            out.println("add 1 x");
            assertTrue(in.readLine().startsWith("HyperSpace> Error: "));
            // The listing printed by ?l is read only after exit, once the loop has ended and the
            // stream is closed.
            out.println("?l");
            out.println("exit");
            loop.join(5000);
            String listing = in.lines().collect(Collectors.joining("\n"));
            assertTrue(listing.contains("greet <name> - Greet someone"), listing);
        }
    }
}
