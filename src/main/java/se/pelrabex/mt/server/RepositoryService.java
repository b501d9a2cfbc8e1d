package se.pelrabex.mt.server;

import java.util.List;

/**
 * The repository server's repository service, reached through {@code MTStore.service(RepositoryService.class)}
 * while the store works on a server.
 */
public interface RepositoryService {

    /**
     * Returns the repository configurations kept on the server as templates, each with the values
     * {@code name}, {@code uuid} and {@code configuration} (the configuration XML).
     */
    List<ValueMap> getConfigurationTemplates();
}
