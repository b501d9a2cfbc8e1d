package galvovan.repository.manager;

import java.awt.EventQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTRepository;

/**
 * <p>
 * <b>Description:</b><br>
 * LiteRepositoryDataSource for server dashboard usggae
 * </p>
 */
public class ServerLiteRepositoryDataSource extends LiteRepositoryDataSource {

  /**
   * A single permit, so connection attempts run one at a time.
   */
  private final Semaphore mutex = new Semaphore(1);

  /**
   * Constructor
   * @param repositorySourceModel the ServerRepositorySourceModel
   */
  public ServerLiteRepositoryDataSource(RepositorySourceModel repositorySourceModel) {
    super(repositorySourceModel);
  }

  /**
   * Connect to the lite repository and get its id
   * @return the id of the repository
   */
  private long connectToLiteRepository() {
    // Assumes the source model passed to the constructor is a ServerRepositorySourceModel.
    ServerRepositorySourceModel sourceModel = (ServerRepositorySourceModel)getRepositorySourceModel();
    // Order matters: the store uses the server connection to find the lite repository, and only
    // then is the global store switched to that repository's connection.
    sourceModel.getStore().setDataSourceConnection(sourceModel.getConnection());
    MTRepository repository = sourceModel.getStore().getServer().findLiteRepository();
    ExtensionFramework.getStore().setDataSourceConnection(sourceModel.connectTo(repository));
    initConfiguration();
    return repository.getID();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public CompletableFuture<Void> connectToLiteRepositoryAsync() {
    // Runs on the common fork-join pool.
    return CompletableFuture.supplyAsync(() -> {
      try {
        // Acquired before the try block, so release happens only after a successful acquire.
        mutex.acquire();
      } catch (InterruptedException e) {
        // Restores the interrupt flag before failing the future.
        Thread.currentThread().interrupt();
        throw new RuntimeException(e);
      }
      try {
        // Check if there is a session already
        if (ExtensionFramework.getStore().getRepositoryConnection() != null &&
          ExtensionFramework.getStore().isRemote()) {
          initState(ExtensionFramework.getStore().getRepositoryConnection().getRepositoryID());
        } else {
          initState(connectToLiteRepository());
        }
      } finally {
        mutex.release();
      }
      return null;
    });
  }

  /**
   * Iitalize the state
   * @param repositoryId the id of the repository
   */
  private void initState(long repositoryId) {
    // Runs on the event dispatch thread and blocks the caller until it is done. Calling this from
    // the event dispatch thread would wait on itself.
    CompletableFuture.runAsync(() -> {
      setRepositoryId(repositoryId);
      setModelTypes(findModelTypes());
    }, EventQueue::invokeLater)
      .join();
  }
}
