package se.pelrabex.extensions.configuration;

/**
 * The application settings, published as a service for plug-ins.
 */
public interface ApplicationSettings {
}
