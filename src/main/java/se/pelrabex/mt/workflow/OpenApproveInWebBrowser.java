package se.pelrabex.mt.workflow;

import java.awt.Desktop;
import java.net.URI;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.mt.tools.ApproveWebURL;
import se.pelrabex.mt.tools.concurrent.Exceptions;

/**
 * Builds the Approve web URL for a model and opens it in the system browser.
 */
public class OpenApproveInWebBrowser {

    /**
     * Opens Model in the 2c8 Approve tool on the web.
     *
     * @param repoID       The ID of the model's repository.
     * @param modelID      The ID of the model.
     * @param workSpaceID  The workspace's ID.
     * @param server       The server
     */
    public static void open(Long repoID, Long modelID, Long workSpaceID, MTServer server) {
        CompletableFuture.supplyAsync(() -> {
            String domain = server.getServerDomain();

            // A null server ID makes orElseThrow fail. That failure reaches the error branch below
            // and is rethrown on the Swing thread.
            Optional<String> serverID = Optional.ofNullable(server.getServerID());
            return serverID.map(s -> ApproveWebURL.getURL(domain, s, repoID, workSpaceID, modelID))
                           .orElseThrow();
        }).whenCompleteAsync((url, error) -> {
            if (error == null) {
                try {
                    Desktop.getDesktop().browse(new URI(url));
                } catch (Exception e) {
                    Logger.getLogger(OpenApproveInWebBrowser.class.getName()).log(Level.SEVERE,
                            "Could not open 2c8 Approve in browser", e);
                }
            } else {
                Exceptions.rethrowExceptionOnEDT("modelOpener threw exception", error);
            }
        });
    }
}
