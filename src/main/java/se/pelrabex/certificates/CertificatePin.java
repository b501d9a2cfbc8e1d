package se.pelrabex.certificates;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;

/**
 * A certificate pin: for a host and, optionally, its subdomains, the SHA-256
 * hashes (Base64) of the public keys of which one must appear in the server's
 * certificate chain. A pin without hashes constrains nothing.
 */
public final class CertificatePin {

    private final String host;
    private final boolean includeSubdomains;
    private final Set<String> sha256Hashes;

    /**
     * @param host              the pinned host
     * @param includeSubdomains whether the pin also holds for the host's subdomains
     * @param sha256Hashes      the Base64 SHA-256 hashes of the accepted public keys
     *                          (SubjectPublicKeyInfo); a "sha256/" prefix is allowed
     */
    public CertificatePin(String host, boolean includeSubdomains, Collection<String> sha256Hashes) {
        this.host = host.toLowerCase(Locale.ROOT);
        this.includeSubdomains = includeSubdomains;
        this.sha256Hashes = Set.copyOf(sha256Hashes.stream()
                .map(String::trim)
                .map(h -> h.startsWith("sha256/") ? h.substring("sha256/".length()) : h)
                .filter(h -> !h.isEmpty())
                .toList());
    }

    /**
     * @param peerHost the host connected to
     * @return whether the pin holds for the host
     */
    public boolean appliesTo(String peerHost) {
        if (peerHost == null) {
            return false;
        }
        String h = peerHost.toLowerCase(Locale.ROOT);
        return h.equals(host) || (includeSubdomains && h.endsWith("." + host));
    }

    /**
     * @param chain the server's certificate chain
     * @return whether the chain holds one of the pinned keys; true when the
     * pin has no hashes
     */
    public boolean isSatisfiedBy(X509Certificate[] chain) {
        if (sha256Hashes.isEmpty()) {
            return true;
        }
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            for (X509Certificate certificate : chain) {
                String hash = Base64.getEncoder().encodeToString(
                        sha256.digest(certificate.getPublicKey().getEncoded()));
                if (sha256Hashes.contains(hash)) {
                    return true;
                }
            }
            return false;
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public String toString() {
        return "CertificatePin[" + (includeSubdomains ? "*." : "") + host + ", " + sha256Hashes.size() + " hashes]";
    }
}
