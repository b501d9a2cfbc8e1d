/*
 * Builds an SSLContext whose only trust manager wraps the first X509ExtendedTrustManager the
 * Builder collected and adds certificate pin checks. The Builder gathers trust managers from the
 * JDK default trust store and collects CertificatePin objects; build then creates a TLS context
 * around a PinningTrustManager. During a server handshake the delegate validates the chain first.
 * Only if that passes are the pins for the peer host checked, and a pin that applies but finds
 * none of its keys in the chain fails the handshake with a CertificateException.
 */
package se.pelrabex.certificates;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * A TLS context built from trust material and certificate pins: the server's
 * chain must be trusted by the trust material and, for a pinned host, hold one
 * of the pinned keys.
 */
public final class SSLFactory {

    /**
     * Initialised once in Builder.build and shared by both getters, so sockets from
     * getSSLSocketFactory apply the same pins.
     */
    private final SSLContext sslContext;

    private SSLFactory(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    public static Builder builder() {
        return new Builder();
    }

    public SSLContext getSSLContext() {
        return sslContext;
    }

    public SSLSocketFactory getSSLSocketFactory() {
        return sslContext.getSocketFactory();
    }

    /**
     * Builds an {@link SSLFactory}.
     */
    public static final class Builder {

        /**
         * Filled by withDefaultTrustMaterial; build uses only its first element and fails when the
         * list is empty.
         */
        private final List<X509ExtendedTrustManager> trustManagers = new ArrayList<>();
        private final List<CertificatePin> pins = new ArrayList<>();

        private Builder() {
        }

        /**
         * Trusts what the JDK trusts by default (the default trust store, or the
         * one javax.net.ssl.trustStore names).
         */
        public Builder withDefaultTrustMaterial() {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory load the JDK default trust store.
                factory.init((KeyStore) null);
                for (TrustManager tm : factory.getTrustManagers()) {
                    // Only extended trust managers are kept, because the pinning manager delegates
                    // the socket and engine overloads that supply the peer host.
                    if (tm instanceof X509ExtendedTrustManager x509) {
                        trustManagers.add(x509);
                    }
                }
                return this;
            } catch (GeneralSecurityException ex) {
                throw new IllegalStateException("Could not load the default trust material", ex);
            }
        }

        public Builder withPin(CertificatePin pin) {
            pins.add(pin);
            return this;
        }

        public SSLFactory build() {
            // Without trust material nothing could validate the chain, so build refuses;
            // withDefaultTrustMaterial must be called first.
            if (trustManagers.isEmpty()) {
                throw new IllegalStateException("No trust material");
            }
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                // List.copyOf takes a snapshot of the pins, so withPin calls after build do not
                // change this context. Null key managers mean no client certificate is offered,
                // and null randomness selects the default source.
                context.init(null, new TrustManager[]{new PinningTrustManager(trustManagers.getFirst(), List.copyOf(pins))}, null);
                return new SSLFactory(context);
            } catch (GeneralSecurityException ex) {
                throw new IllegalStateException("Could not create the TLS context", ex);
            }
        }
    }

    /**
     * Checks the chain with the trust material, then the pins of the peer host.
     */
    private static final class PinningTrustManager extends X509ExtendedTrustManager {

        private final X509ExtendedTrustManager delegate;
        private final List<CertificatePin> pins;

        PinningTrustManager(X509ExtendedTrustManager delegate, List<CertificatePin> pins) {
            this.delegate = delegate;
            this.pins = pins;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            delegate.checkClientTrusted(chain, authType, socket);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            delegate.checkClientTrusted(chain, authType, engine);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            delegate.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            // The delegate runs first, so an untrusted chain throws here and the pins are never
            // consulted.
            delegate.checkServerTrusted(chain, authType, socket);
            String host = null;
            if (socket instanceof SSLSocket sslSocket) {
                // The handshake session is read because the handshake is still in progress. With
                // no session, or with a socket that is not an SSLSocket, the host stays null.
                SSLSession session = sslSocket.getHandshakeSession();
                host = session != null ? session.getPeerHost() : null;
            }
            checkPins(host, chain);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            delegate.checkServerTrusted(chain, authType, engine);
            checkPins(engine != null ? engine.getPeerHost() : null, chain);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            delegate.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return delegate.getAcceptedIssuers();
        }

        /**
         * Every pin that applies must be satisfied. For example, a pin for 2c8.com that includes
         * subdomains also covers api.2c8.com. A null host matches no pin and so passes, and a pin
         * without hashes is always satisfied.
         */
        private void checkPins(String host, X509Certificate[] chain) throws CertificateException {
            for (CertificatePin pin : pins) {
                if (pin.appliesTo(host) && !pin.isSatisfiedBy(chain)) {
                    throw new CertificateException("The certificate of " + host + " does not match " + pin);
                }
            }
        }
    }
}
