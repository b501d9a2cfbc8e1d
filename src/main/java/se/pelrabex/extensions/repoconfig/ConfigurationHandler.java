package se.pelrabex.extensions.repoconfig;

import se.pelrabex.extensions.store.MTWorkspace;

/**
 * Sets up and removes the repository configuration of the open workspace.
 */
public interface ConfigurationHandler {

    /** Loads the repository configuration of the workspace and publishes it. */
    void setupConfiguration(MTWorkspace workspace);

    /** Removes the current repository configuration; not to be called on the event dispatch thread. */
    void removeConfiguration();
}
