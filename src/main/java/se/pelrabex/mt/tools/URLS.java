package se.pelrabex.mt.tools;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * URL helpers.
 */
public final class URLS {

    private URLS() {
    }

    /**
     * Creates a URL from a text known to be valid, such as an {@code icon:}
     * URL (served by {@link galvovan.url.CustomURLStreamHandlerFactory} once
     * the application has installed it).
     *
     * @param spec the URL text
     * @return the URL
     * @throws IllegalArgumentException if the text is not a valid URL
     */
    public static URL createURL(String spec) {
        try {
            return new URL(spec);
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException("Invalid URL: " + spec, ex);
        }
    }
}
