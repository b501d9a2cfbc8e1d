package se.pelrabex.extensions.store;

import java.net.URL;
import java.util.Locale;
import java.util.Objects;

import se.pelrabex.mt.tools.URLS;

/**
 * The locale of a content language: an ISO 639 language code and an ISO 3166 country code, shown with the
 * country's flag.
 */
public final class MTLocale {

    private static final int DEFAULT_ICON_SIZE = 16;

    private final String languageISOCode;
    private final String countryISOCode;

    /**
     * Creates a locale.
     *
     * @param languageISOCode the ISO 639 code of the language, such as "sv"
     * @param countryISOCode the ISO 3166 code of the country, such as "SE"
     */
    public MTLocale(String languageISOCode, String countryISOCode) {
        this.languageISOCode = Objects.requireNonNull(languageISOCode).toLowerCase(Locale.ROOT);
        this.countryISOCode = Objects.requireNonNull(countryISOCode).toUpperCase(Locale.ROOT);
    }

    /** Returns the ISO 639 code of the language, in lower case. */
    public String getLanguageISOCode() {
        return languageISOCode;
    }

    /** Returns the ISO 3166 code of the country, in upper case. */
    public String getCountryISOCode() {
        return countryISOCode;
    }

    /** Returns the URL of the country's flag icon, 16 pixels high. */
    public URL getIconURL() {
        return getIconURL(DEFAULT_ICON_SIZE);
    }

    /** Returns the URL of the country's flag icon of the given height in pixels. */
    public URL getIconURL(int size) {
        return URLS.createURL("icon:" + size + "/flags/" + countryISOCode.toLowerCase(Locale.ROOT) + ".png");
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MTLocale other
                && languageISOCode.equals(other.languageISOCode)
                && countryISOCode.equals(other.countryISOCode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(languageISOCode, countryISOCode);
    }

    @Override
    public String toString() {
        return languageISOCode + "_" + countryISOCode;
    }
}
