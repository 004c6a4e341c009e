/*
 * Acts as an SSLContext implementation that creates nothing itself and forwards every JSSE call to
 * a real SSLContext from another installed provider. engineInit picks that delegate. If the
 * thread's named-group hint contains an ML-KEM or Kyber group, BC-JSSE is the only candidate, and
 * only after it passes a capability check. Otherwise the first registered TLS-capable provider
 * other than OpenSSL and BC-JSSE is tried first, then BC-JSSE. Every other engine method reads the
 * volatile delegate and fails with IllegalStateException until init has succeeded.
 */
package io.miviVia.security.miviViaSSL;

import io.miviVia.security.bouncyCastle.BouncyCastleTLSCapabilities;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * JSSE entry point for the OpenSSL-backed provider.
 *
 * <p>JSSE object creation is delegated to a JSSE provider already available in the process.
 *
 * <p>When post-quantum named groups are requested, only BC-JSSE is used as the delegate,
 * and only if it supports the requested groups.
 *
 */
public final class OpenSSLBridgeSSLContextSpi extends SSLContextSpi {
    private static final Logger LOG = Logger.getLogger(OpenSSLBridgeSSLContextSpi.class.getSimpleName());
    private static final String TLS_CONTEXT_PROTOCOL = "TLS";
    private static final String BC_JSSE_PROVIDER_NAME = "BCJSSE";
    /**
     * Written once per engineInit; a later init replaces it for all subsequent factory and engine
     * calls.
     */
    private volatile SSLContext delegate;

    @Override
    protected void engineInit(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom secureRandom)
            throws KeyManagementException {
        // The hint is read on the calling thread, so any named-group hint must be set on this same
        // thread before SSLContext.init.
        delegate = initializeDelegate(keyManagers, trustManagers, secureRandom);
    }

    @Override
    protected SSLSocketFactory engineGetSocketFactory() {
        return initializedDelegate().getSocketFactory();
    }

    @Override
    protected SSLServerSocketFactory engineGetServerSocketFactory() {
        return initializedDelegate().getServerSocketFactory();
    }

    @Override
    protected SSLEngine engineCreateSSLEngine() {
        return initializedDelegate().createSSLEngine();
    }

    @Override
    protected SSLEngine engineCreateSSLEngine(String host, int port) {
        return initializedDelegate().createSSLEngine(host, port);
    }

    @Override
    protected SSLSessionContext engineGetServerSessionContext() {
        return initializedDelegate().getServerSessionContext();
    }

    @Override
    protected SSLSessionContext engineGetClientSessionContext() {
        return initializedDelegate().getClientSessionContext();
    }

    @Override
    protected SSLParameters engineGetDefaultSSLParameters() {
        return initializedDelegate().getDefaultSSLParameters();
    }

    @Override
    protected SSLParameters engineGetSupportedSSLParameters() {
        return initializedDelegate().getSupportedSSLParameters();
    }

    private SSLContext initializedDelegate() {
        // The field is read once into a local so the null check and the returned value refer to
        // the same context.
        SSLContext current = delegate;
        if (current == null) {
            throw new IllegalStateException("OpenSSL JSSE bridge SSLContext is not initialized");
        }
        return current;
    }

    private static SSLContext initializeDelegate(KeyManager[] keyManagers, TrustManager[] trustManagers,
                                                 SecureRandom secureRandom) throws KeyManagementException {
        List<String> candidates = delegateProviderCandidates();
        // Created up front so each candidate's failure can be attached as a suppressed exception;
        // with no candidates it is thrown with nothing attached.
        KeyManagementException failure =
                new KeyManagementException("Unable to initialize OpenSSL JSSE bridge delegate SSLContext");
        for (String candidate : candidates) {
            try {
                SSLContext context = SSLContext.getInstance(TLS_CONTEXT_PROTOCOL, candidate);
                // A candidate counts only when both lookup and init succeed; the first such
                // provider wins and the rest are not tried.
                context.init(keyManagers, trustManagers, secureRandom);
                LOG.log(Level.FINE, "OpenSSL JSSE bridge delegated SSLContext to provider {0}", candidate);
                return context;
            } catch (GeneralSecurityException failureEntry) {
                failure.addSuppressed(failureEntry);
                LOG.log(Level.FINE, "OpenSSL JSSE bridge failed delegate provider " + candidate, failureEntry);
            }
        }
        throw failure;
    }

    private static List<String> delegateProviderCandidates() {
        boolean postQuantumRequested =
                containsPostQuantumNamedGroup(OpenSSLJsseBridgeHints.getNamedGroupsHint());
        List<String> providers = new ArrayList<>(4);
        String defaultJsseProvider = firstAvailableJsseProvider(false);
        if (postQuantumRequested) {
            Provider bcJsseProvider = Security.getProvider(BC_JSSE_PROVIDER_NAME);
            BouncyCastleTLSCapabilities.advertiseOn(bcJsseProvider);
            if (BouncyCastleTLSCapabilities.supportsRequestedNamedGroups(
                    bcJsseProvider, OpenSSLJsseBridgeHints.getNamedGroupsHint())) {
                addProviderCandidate(providers, BC_JSSE_PROVIDER_NAME);
            }
            // In the post-quantum branch the list holds BC-JSSE or is empty; empty makes
            // initialization fail rather than use a provider without the groups.
            return providers;
        }
        // The default provider comes first; addProviderCandidate skips a null name and removes
        // duplicates.
        addProviderCandidate(providers, defaultJsseProvider);
        addProviderCandidate(providers, BC_JSSE_PROVIDER_NAME);
        return providers;
    }

    private static String firstAvailableJsseProvider(boolean includeBcJsse) {
        for (Provider provider : Security.getProviders()) {
            if (provider == null) {
                continue;
            }
            String name = provider.getName();
            // && binds tighter than ||, so OpenSSL is always skipped and BC-JSSE only when
            // includeBcJsse is false.
            if ("OpenSSL".equals(name) || !includeBcJsse && BC_JSSE_PROVIDER_NAME.equals(name)) {
                continue;
            }
            Provider.Service tlsService = provider.getService("SSLContext", TLS_CONTEXT_PROTOCOL);
            if (tlsService != null) {
                return name;
            }
        }
        return null;
    }

    private static void addProviderCandidate(List<String> providers, String providerName) {
        // Blank names, the OpenSSL provider itself, names not currently registered, and names
        // already listed are all dropped.
        if (providerName == null || providerName.isBlank()) {
            return;
        }
        if ("OpenSSL".equals(providerName)) {
            return;
        }
        if (Security.getProvider(providerName) == null) {
            return;
        }
        if (!providers.contains(providerName)) {
            providers.add(providerName);
        }
    }

    private static boolean containsPostQuantumNamedGroup(String[] configuredNamedGroups) {
        if (configuredNamedGroups == null) {
            return false;
        }
        for (String group : configuredNamedGroups) {
            if (group == null) {
                continue;
            }
            // The match is a case-insensitive substring test, with Locale.ROOT keeping lowercasing
            // independent of the default locale.
            String normalized = group.toLowerCase(Locale.ROOT);
            if (normalized.contains("mlkem") || normalized.contains("kyber")) {
                return true;
            }
        }
        return false;
    }
}
