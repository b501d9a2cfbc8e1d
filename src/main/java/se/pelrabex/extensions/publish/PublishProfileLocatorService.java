package se.pelrabex.extensions.publish;

import java.io.IOException;
import java.util.Collection;

import se.pelrabex.extensions.store.MTAccessException;

/**
 * Finds stored publish profiles, for instance those of the current
 * repository.
 */
public interface PublishProfileLocatorService {

    /** Returns the display name of the locator. */
    String getName();

    /** Returns the profiles found. */
    Collection<PublishProfile> findProfiles() throws IOException, MTAccessException;
}
