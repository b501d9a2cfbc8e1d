package se.pelrabex.mt.tools;

/**
 * Builds the address of a model in the web approval page of a server.
 */
public final class ApproveWebURL {

    private ApproveWebURL() {
    }

    /**
     * @param domain      the server's domain, with or without a scheme (https is used when none is given)
     * @param serverID    the server's id
     * @param repoID      the repository id
     * @param workspaceID the workspace id
     * @param modelID     the model id
     * @return the address of the model in the approval page
     */
    public static String getURL(String domain, String serverID, Long repoID, Long workspaceID, Long modelID) {
        // A domain with no "://" is treated as schemeless and gets https; any scheme already
        // present is kept as given.
        String base = domain.contains("://") ? domain : "https://" + domain;
        // Only one trailing slash is dropped, so the path joins as "/approve" rather than
        // "//approve".
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + "/approve/" + serverID + "/repositories/" + repoID + "/workspaces/" + workspaceID
                + "/models/" + modelID;
    }
}
