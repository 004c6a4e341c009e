package io.miviVia.subscription;

import io.miviVia.MiviVia;
import io.miviVia.endpoint.Signet;
import io.miviVia.json.JSONObject;
import io.miviVia.networking.Constants;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands a validation request to the Core's email validation server, which mails the activation
 * link. The server opens with its signet (one JSON line); the request goes back encrypted for that
 * signet (one Base64 line) and the server acknowledges a request it could read.
 */
public final class EmailValidationClient {
    private static final Logger LOG = Logger.getLogger(EmailValidationClient.class.getSimpleName());

    /** Port of the email validation server at the Core */
    public static final int EMAIL_VALIDATION_PORT = 42429;

    /**
     * @param validationRequest The request to send
     * @return The Core's signet once the Core has accepted the request, otherwise null
     */
    public Signet sendEmailValidationRequest(final ValidationRequest validationRequest) {
        // try-with-resources closes the socket, and with it both streams, on every return path.
        try (Socket socket = new Socket()) {
            // The same timeout, in milliseconds, bounds the connect and, through setSoTimeout,
            // each readLine.
            socket.connect(new InetSocketAddress(MiviVia.getCoreURL(), EMAIL_VALIDATION_PORT),
                    Constants.TIME_TO_WAIT_FOR_TCP_CONNECTIONS);
            socket.setSoTimeout(Constants.TIME_TO_WAIT_FOR_TCP_CONNECTIONS);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // Autoflush only applies to println, printf and format, so the print below needs its
            // explicit flush.
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);

            String line = in.readLine();
            // An empty first line is treated the same as the server closing the stream.
            if (line == null || line.isEmpty()) {
                LOG.log(Level.WARNING, "Core sent no signet");
                return null;
            }
            Signet coreSignet = Signet.fromJSON(new JSONObject(line));

            // CRLF is written explicitly, because println's line separator depends on the
            // platform.
            out.print(validationRequest.toEncrypted(coreSignet) + "\r\n");
            out.flush();

            // A null (stream closed) or any other reply counts as a refusal.
            if (Constants.ACK_RX.equals(in.readLine())) {
                return coreSignet;
            }
            LOG.log(Level.WARNING, "Core did not accept the email validation request");
        } catch (Exception e) {
            // Every failure, including a read timeout or a signet that does not parse, is logged
            // and leads to null.
            LOG.log(Level.SEVERE, "Error sending the email validation request", e);
        }
        return null;
    }
}
