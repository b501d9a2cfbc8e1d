package galvovan;

import se.pelrabex.extensions.configuration.ApplicationSettings;

/**
 * The application settings service that the extension framework publishes for
 * plug-ins.
 */
public class ApplicationSettingsService implements ApplicationSettings {
}
