/*
 * Starts an HTTPS RESTShell on a free port and opens a client TLS socket that offers only TLS 1.3
 * and only the x25519mlkem768 hybrid key exchange group, so the handshake can complete only if the
 * shell accepts that protocol and group. The client uses the BouncyCastle JSSE provider and a
 * trust manager that accepts the shell's self-signed certificate. The shell is stopped in finally,
 * even when the handshake fails.
 */
package io.miviVia.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;
import org.junit.jupiter.api.Test;

class RESTShellTLSTest {

    /** Trusts the shell's self-signed certificate. */
    private static final TrustManager TRUST_ALL = new X509TrustManager() {
        // The check methods do nothing and accept any chain, so the handshake tests only protocol
        // and group, not the certificate.
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    @Test
    void httpsShellCompletesTls13HandshakeWithHybridGroupOnly() throws Exception {
        // Port 0 lets the shell take a free port, which getPort then reports.
        RESTShell shell = new RESTShell(new CommandTable(), List.of("test"), 0, "/api", new RESTShell.HTTPSSettings(), null);
        shell.start();
        try {
            SSLContext context = SSLContext.getInstance("TLS", new BouncyCastleJsseProvider());
            context.init(null, new TrustManager[]{TRUST_ALL}, null);
            try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), shell.getPort())) {
                SSLParameters parameters = socket.getSSLParameters();
                parameters.setProtocols(new String[]{"TLSv1.3"});
                // With only this group offered, a server without it can not agree on a key
                // exchange and the handshake fails.
                parameters.setNamedGroups(new String[]{"x25519mlkem768"});
                socket.setSSLParameters(parameters);
                socket.startHandshake();
                assertEquals("TLSv1.3", socket.getSession().getProtocol());
            }
        } finally {
            shell.stop(0);
        }
    }
}
