package se.pelrabex.auth;

import java.util.Arrays;

import se.pelrabex.certificates.CertificatePin;

/**
 * Creates the certificate pins of the vendor's hosts.
 */
public final class CertificatePinner {

    private static final String HOST_2C8 = "2c8.com";

    private CertificatePinner() {
    }

    /**
     * Creates the pin of 2c8.com and its subdomains.
     *
     * @param pins the Base64 SHA-256 hashes of the accepted public keys, comma
     *             separated; empty for none, which leaves the host unconstrained
     * @return the pin
     */
    public static CertificatePin createPinFor2c8DotCom(String pins) {
        return new CertificatePin(HOST_2C8, true, Arrays.asList(pins == null ? new String[0] : pins.split(",")));
    }
}
