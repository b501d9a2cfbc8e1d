/*
 * Connects the application store to a local repository named "Lite Local Repository", creating
 * that repository from stored configuration content when the source model lacks it. Each connect
 * runs on a private cached thread pool and holds a one-permit semaphore, so overlapping calls run
 * one at a time. If the store is already on that repository, only the id and model types are
 * refreshed on the Swing event thread. If an id is already known, the repository found by name is
 * reattached; otherwise the source model tree is reloaded and awaited before connecting or
 * creating.
 */
package galvovan.repository.manager;

import java.awt.EventQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;

public class LocalLiteRepositoryDataSource extends LiteRepositoryDataSource {

	private static final Logger LOG = Logger.getLogger(LocalLiteRepositoryDataSource.class.getName());
	private static final String LITE_LOCAL_REPOSITORY = "Lite Local Repository";

	private final Semaphore mutex = new Semaphore(1);
	// Not the common ForkJoinPool: a join() there may run another waiting connect on the same thread, which then blocks on the mutex
	private final Executor connectExecutor = Executors.newCachedThreadPool();

	public LocalLiteRepositoryDataSource(RepositorySourceModel repositorySourceModel) {
		super(repositorySourceModel);
	}

	/**
	 * An existing repository is upgraded to the current version before the store is attached;
	 * either path then initializes configuration and returns the repository id.
	 */
	private long connectToLiteRepository() {
		RepositorySourceModel model = getRepositorySourceModel();

		MTRepositoryConnection repositoryConnection = model.getRepositoryByName(LITE_LOCAL_REPOSITORY);
		long repoId;
		if (repositoryConnection != null) {
			if (!repositoryConnection.isCurrentVersion()) {
				repositoryConnection.updateToCurrentVersion();
			}
			ExtensionFramework.getStore().setDataSourceConnection(repositoryConnection);
			repoId = repositoryConnection.getRepositoryID();
		} else {
			RepositorySourceModel.CreateRepositoryResult result = model.createRepository(model.getRootNode(), LITE_LOCAL_REPOSITORY, false,
					model.loadConfigurationContent("f486baf0-c231-11de-8a39-0800200c9a66"));

			ExtensionFramework.getStore().setDataSourceConnection(result.getRepository());
			repoId = result.getRepository().getRepositoryID();
		}
		initConfiguration();
		return repoId;
	}

	private long connectToRepository(long repositoryID) {
		RepositorySourceModel model = getRepositorySourceModel();
		MTRepositoryConnection repositoryConnection = model.getRepositoryById(repositoryID);
		if (repositoryConnection == null) {
			throw new RuntimeException("Could not find repository with id " + repositoryID);
		}

		ExtensionFramework.getStore().setDataSourceConnection(repositoryConnection);
		initConfiguration();

		return repositoryID;
	}

	@Override
	public CompletableFuture<Void> connectToLiteRepositoryAsync() {
		return CompletableFuture.supplyAsync(() -> {
			try {
				// The permit is taken before the try block, so a failed acquire never reaches the
				// release in finally.
				mutex.acquire();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			try {
				MTStore store = ExtensionFramework.getStore();
				final MTRepositoryConnection current = store.getRepositoryConnection();

				// A reconnect is needed when there is no connection, the store is not local, or it
				// is connected to a repository with another name, for example a local repository
				// called "Archive".
				if (current == null || !store.isLocal() || !LITE_LOCAL_REPOSITORY.equals(current.getName())) {
					// A known id means an earlier connect succeeded, so reattaching by name is
					// tried first; if the name is not found, this logs and falls through to the
					// full connect below.
					if (getRepositoryId() != null) {
						MTRepositoryConnection connection = getRepositorySourceModel().getRepositoryByName(LITE_LOCAL_REPOSITORY);
						if (connection != null) {
							store.setDataSourceConnection(connection);
							initConfiguration();
							initState(connection.getRepositoryID());
							// Returning here still runs the finally block, so the permit is
							// released.
							return null;
						} else {
							LOG.log(Level.WARNING, "Could not find the lite repository ''{0}'' in the source model, falling back to a full connect.", LITE_LOCAL_REPOSITORY);
						}
					}
					// join keeps this thread, and the permit, until the reload, the connect and
					// the event-thread update all finish; any failure, including the reload
					// timeout, fails the returned future.
					this.reloadAsync()
							.thenApplyAsync(v -> connectToLiteRepository())
							.thenAcceptAsync(actualRepoId -> {
								setRepositoryId(actualRepoId);
								setModelTypes(findModelTypes());
							}, EventQueue::invokeLater)
							.join();
				} else {
					initState(current.getRepositoryID());
				}

			} finally {
				mutex.release();
			}
			return null;
		}, connectExecutor);
	}

	private void initState(long repositoryId) {
		// join waits until the event thread has applied the id and types, so this must run off the
		// event thread, as it does on connectExecutor.
		CompletableFuture.runAsync(() -> {
			setRepositoryId(repositoryId);
			setModelTypes(findModelTypes());
		}, EventQueue::invokeLater).join();
	}

	private CompletableFuture<Void> reloadAsync() {
		CompletableFuture<Void> future = new CompletableFuture<>();
		// The listener is added before reload is called, so the structure-change event that ends
		// the reload cannot be missed.
		getRepositorySourceModel().addTreeModelListener(new TreeModelListener() {
			@Override
			public void treeNodesChanged(TreeModelEvent e) {
				// not actually interested
			}

			@Override
			public void treeNodesInserted(TreeModelEvent e) {
				// not actually interested
			}

			@Override
			public void treeNodesRemoved(TreeModelEvent e) {
				// not actually interested
			}

			@Override
			public void treeStructureChanged(TreeModelEvent e) {
				// done reloading the source model
				future.complete(null);
				// The listener removes itself after the first structure change, so later reloads
				// do not complete this future again.
				getRepositorySourceModel().removeTreeModelListener(this);
			}
		});
		getRepositorySourceModel().reload();
		// If no structure change arrives within three minutes, the future fails with a
		// TimeoutException.
		return future.orTimeout(3, TimeUnit.MINUTES);
	}

}
