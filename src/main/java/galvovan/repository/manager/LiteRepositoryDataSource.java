/*
 * Lists, opens, creates, finds, removes and imports models in a repository, leaving the connection
 * step to a subclass through connectToLiteRepositoryAsync. Nearly every async operation chains on
 * that connect future and then does its store work on the default async pool; opening moves its
 * last step onto the Swing event thread. Model extensions arrive through an OSGi service binding
 * made in the constructor, and findModelTypes adapts them into type references that subclasses
 * store with setModelTypes alongside the repository id. Failures inside stages are wrapped in
 * RuntimeException and fail the returned future, except opening, which logs and completes with
 * null.
 */
package galvovan.repository.manager;

import galvovan.Application;
import galvovan.RepositoryConfigurationDudemeister;
import galvovan.language.Babel;

import java.awt.Component;
import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.xml.stream.XMLStreamException;

import org.dynamicjava.osgi.service_binding_utils.OsgiServiceBinder;
import org.dynamicjava.osgi.service_binding_utils.ServiceFilter;
import org.xml.sax.SAXException;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.importservice.MTImportCallback;
import se.pelrabex.extensions.importservice.MTImportConfig;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.merge.MTMerger;
import se.pelrabex.extensions.merge.MergeDifferences;
import se.pelrabex.extensions.repoconfig.ConfigurationHandler;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTPermissions;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.ModelReference;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public abstract class LiteRepositoryDataSource {

	protected static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
	private static final List<String> MODEL_TYPES_PRIORITY = Arrays.asList("GENERAL_MODEL", "PROCESS_MODEL");
	private static final Logger LOG = Logger.getLogger(LiteRepositoryDataSource.class.getName());

	private final RepositorySourceModel repositorySourceModel;

	/**
	 * Volatile so that an id or type list written on one thread is seen by async stages running on
	 * other threads.
	 */
	private volatile Long repositoryId;
	private volatile List<TypeReference> modelTypes;


	private final List<ModelExtension> modelExtensions = new ArrayList<>();

	public LiteRepositoryDataSource(RepositorySourceModel repositorySourceModel) {
		this.repositorySourceModel = repositorySourceModel;
		// Runs before any subclass constructor body, so the binder can call setModelExtensions
		// with the matching ModelExtension services as soon as the instance exists.
		listen(this, "setModelExtensions", ModelExtension.class);
	}

	public Long getRepositoryId() {
		return repositoryId;
	}

	protected void setRepositoryId(long repositoryId) {
		this.repositoryId = repositoryId;
	}

	protected void setModelTypes(List<TypeReference> modelTypes) {
		this.modelTypes = modelTypes;
	}

	protected RepositorySourceModel getRepositorySourceModel() {
		return repositorySourceModel;
	}

	public void setModelExtensions(ModelExtension[] extensions) {
		// Holding the list's lock makes the clear and refill one step for any other code that
		// synchronizes on the same list.
		synchronized (this.modelExtensions) {
			this.modelExtensions.clear();
			Collections.addAll(this.modelExtensions, extensions);
		}
	}

	protected abstract CompletableFuture<Void> connectToLiteRepositoryAsync();

	/**
	 * Picks the first workspace, in findWorkspaces order, that is both unlocked and active, and
	 * returns its models sorted by title; with no such workspace it logs and returns an empty
	 * modifiable list.
	 */
	public CompletableFuture<List<MTModel>> loadModelsAsync() {
		return connectToLiteRepositoryAsync().thenApplyAsync(v -> {
			return ExtensionFramework.getStore().getServer().findRepository(getRepositoryId()).findWorkspaces().stream()
				.filter(workspace -> !workspace.isLocked())
				.filter(MTWorkspaceHeader::isActive)
				.findFirst().map(workspace -> {
					List<MTModel> models = ExtensionFramework.getStore().getModelStore().findModels(workspace.findModelIDs());
					// Sorting happens in place, so this relies on findModels returning a
					// modifiable list.
					models.sort(Comparator.comparing(MTNamedObject::getTitle));
					return models;
				}).orElseGet(() -> {
					LOG.log(Level.WARNING, "Couldn't find a workspace to load models.");
					return new ArrayList<>();
				});
		});
	}

	/**
	 * Takes the connect future as a parameter, so this chain runs only after the subclass has
	 * connected.
	 */
	private CompletableFuture<UUID> openModelAsync(CompletableFuture<Void> connected, UUID uuid) {
		return connected.
			thenRunAsync(() -> {
				try {
					Application.getShell().ifPresent(shell -> shell.setBusy(true));
					// Any existing configuration is removed before the connection is opened, so
					// the newly opened repository does not keep it.
					if (RepositoryConfigurationDudemeister.instance() != null) {
						ExtensionFramework.getService(ConfigurationHandler.class).removeConfiguration();
					}
					ExtensionFramework.getStore().getRepositoryConnection().open();
					ExtensionFramework.getStore().getCurrentRepository().createDefaultDescriptionType();
				} catch (Exception ex) {
					throw new RuntimeException("failed to open repository connection", ex);
				} finally {
					// Runs even when opening fails, so the busy indicator is cleared on both
					// paths.
					Application.getShell().ifPresent(shell -> shell.setBusy(false));
				}
			})
			.thenApplyAsync(v -> {
				// This stage runs through EventQueue.invokeLater, so recording the opened UUID and
				// starting the workspace happen on the Swing event thread.
				ExtensionFramework.getStore().getRepositoryConnection().setStringProperty("openedModelsUUID", uuid.toString());
				Application.startupWorkspace(false, true);
				return uuid;
			}, EventQueue::invokeLater)
			.exceptionally(ex -> {
				// Failures from earlier stages arrive wrapped in a CompletionException, so
				// getCause logs the underlying exception, such as the "failed to open repository
				// connection" wrapper; the future then completes with null rather than
				// exceptionally.
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex.getCause());
				return null;
			});
	}

	public CompletableFuture<UUID> openModelAsync(UUID uuid) {
		return openModelAsync(connectToLiteRepositoryAsync(), uuid);
	}

	public CompletableFuture<MTModel> createModelAsync(ModelType type, String modelName) {
		// Checked before connecting, so a null type throws straight to the caller instead of
		// failing the future.
		if (type == null) {
			throw new IllegalStateException("model type can not be null");
		}

		return connectToLiteRepositoryAsync().thenApplyAsync(v -> {
			// The model gets a random UUID string, and the loop below gives it the same title in
			// every current language.
			MTModel model = ExtensionFramework.getStore().getCurrentWorkspace().createModel(type, UUID.randomUUID().toString());
			for (MTLanguage lang : ExtensionFramework.getStore().getCurrentLanguages()) {
				model.setTitle(lang, modelName);
			}

			// New models start as private drafts; a remote-change failure on save fails the
			// future.
			model.setWorkflowState(WorkflowState.DRAFT);
			model.setPermissions(MTPermissions.getPrivate());
			try {
				model.save();
				return model;
			} catch (MTRemoteChangeException e) {
				throw new RuntimeException(e);
			}
		});
	}

	public CompletableFuture<MTModel> findModelByUUIDAsync(String uuid) {
		return connectToLiteRepositoryAsync().thenApplyAsync(v -> {
			MTModel model = ExtensionFramework.getStore().getCurrentWorkspace().findModel(uuid);
			// A missing model is logged and completes the future with null, not an exception.
			if (model == null) {
				LOG.warning("Could not find model with uuid '" + uuid + "'");
			}

			return model;
		});
	}

	public CompletableFuture<Boolean> removeModelAsync(ModelReference modelReference, boolean removeUnusedObjects, Component invoker) {
		// The lookup by id runs on the common pool without connecting first; the composed overload
		// then connects before removing.
		return CompletableFuture.supplyAsync(() -> ExtensionFramework.getStore().getModelStore().findModel(modelReference.getID()))
			.thenCompose(model -> removeModelAsync(model, removeUnusedObjects, invoker));
	}

	public CompletableFuture<Boolean> removeModelAsync(MTModelHeader model, boolean removeUnusedObjects, Component invoker) {
		// Starts the worker with an empty callback and blocks this pool thread on get until it
		// delivers its Boolean; interruption or a worker failure becomes a RuntimeException that
		// fails the future.
		return connectToLiteRepositoryAsync().thenApplyAsync(v -> {
			RemoveModelWorker worker = new RemoveModelWorker(model,
					removeUnusedObjects, () -> {
					}, invoker);
			worker.execute();
			try {
				return worker.get();
			} catch (Exception ex) {
				throw new RuntimeException("Failed to remove model", ex);
			}
		});
	}

	/**
	 * Runs synchronously without connecting; it only builds an import config from the file, and
	 * parse or I/O errors propagate to the caller.
	 */
	public Optional<Integer> getModelCount(File file) throws XMLStreamException, IOException, SAXException {
		MTImportService importService = ExtensionFramework
				.getService(MTImportService.class);

		MTImportConfig config = importService.createConfig(file);
		return config.getModelCount();
	}

	public List<MTLanguage> getLanguages(File file) throws
			XMLStreamException, IOException, SAXException {

		MTImportService importService = ExtensionFramework
				.getService(MTImportService.class);

		MTImportConfig config = importService.createConfig(file);
		// Configured like importModelsAsync except that copies are not imported, and only the
		// file's languages are read.
		config.setAlwaysOverwrite(true);
		config.setCreateRevisions(false);
		config.setImportCopies(false);
		config.setKeepUsersFromImportFile(false);
		return config.getImportFileLanguages();
	}

	/**
	 * Imports every model in the file into the current workspace, then reloads each one and saves
	 * it as a private draft.
	 */
	public CompletableFuture<List<MTCompleteModel>> importModelsAsync(File file, MTLanguage lang) {
		return connectToLiteRepositoryAsync().thenApplyAsync(v -> {
			try {
				MTImportService importService = ExtensionFramework
					.getService(MTImportService.class);

				MTImportConfig config;
				config = importService.createConfig(file);
				config.setAlwaysOverwrite(true);
				config.setCreateRevisions(false);
				config.setImportCopies(true);
				config.setKeepUsersFromImportFile(false);

				Map<String, MTLanguage> langMap = new HashMap<>();
				// Only the chosen file language is mapped: content under that language's UUID is
				// imported into the store's current language.
				langMap.put(lang.getUUID(), ExtensionFramework.getStore().getCurrentLanguage());
				config.setLanguageMapping(langMap);

				HashMap<String, MTLayerType> layerMap = new HashMap<>();
				// Maps each layer type in the file to itself by UUID; if two share a UUID, the
				// later one wins.
				for (MTLayerType mTLayerType : config.getImportFileLayerTypes()) {
					layerMap.put(mTLayerType.getUUID(), mTLayerType);
				}
				config.setLayerTypeMapping(layerMap);
				// Validation runs before runImport, so a malformed file fails the future before
				// anything is imported.
				config.validateXMLFiles();

				final List<MTModel> importedModels = new ArrayList<>();
				importService.runImport(config, new MTImportCallback() {
					@Override
					public void update(String string, boolean bln, int i) {
					}

					@Override
					public <T> MTMerger.MergeResult conflict(MTMerger merger,
						Class<T> type,
						MergeDifferences<T> mergeDifferences) {
						// Every merge conflict is resolved by skipping, so existing entities are
						// never merged with imported data.
						return MTMerger.MergeResult.SKIPPED;
					}

					@Override
					public <T> void entityCreated(Class<T> clazz, T entity) {
						// isAssignableFrom also collects entities whose class is a subtype of
						// MTModel.
						if (MTModel.class.isAssignableFrom(clazz)) {
							importedModels.add((MTModel) entity);
						}
					}
				});

				List<MTCompleteModel> importedCompleteModels = new ArrayList<>();
				for (MTModel importedModel : importedModels) {
					// Each imported model is looked up again by UUID and fully loaded before its
					// state and permissions are changed.
					MTCompleteModel model = ExtensionFramework.getStore().getCurrentWorkspace()
						.findModel(importedModel.getUUID())
						.load();
					model.setWorkflowState(WorkflowState.DRAFT);
					model.setPermissions(MTPermissions.getPrivate());
					model.save();
					importedCompleteModels.add(model);
				}

				return importedCompleteModels;
			} catch (MTRemoteChangeException e) {
				throw new RuntimeException(e);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	protected List<TypeReference> findModelTypes() {
		ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
		// Flattens the types of every bound extension into adapters and sorts them
		// case-insensitively by display name.
		List<TypeReference> types = modelExtensions.stream()
			.flatMap(ext -> ext.getModelTypes().stream())
			.map(type1 -> {
				// Both icon sizes are created once per type when the list is built, not each time
				// an icon is requested.
				Icon icon24 = new HiDpiIcon(URLS.createURL("icon:model/24/" + type1.getID()));
				Icon icon32 = new HiDpiIcon(URLS.createURL("icon:model/32/" + type1.getID()));
				return new TypeReference() {

					@Override
					public String getID() {
						return type1.getID();
					}

					public String getName() {
						if ("GENERAL_MODEL".equals(getID())) {
							// GENERAL_MODEL shows a localized label from the language bundle
							// instead of its own name.
							return langBundle.getString("ServerSingleRepositoryDashboard.businessModel");
						}
						return type1.getName();
					}

					public Icon getIcon(int size) {
						// Sizes of 32 and above get the 32-pixel icon, so a request for 48 returns
						// icon32 and a request for 16 returns icon24.
						return size >= 32 ? icon32 : icon24;
					}

					@Override
					public String getFamilyId() {
						return type1.getFamily().getID();
					}
				};
			})
			.sorted((a, b) -> a.getName().compareToIgnoreCase(b.getName()))
			.collect(Collectors.toList());

		TypeReference defaultType = null;
		int index = Integer.MAX_VALUE;
		for (TypeReference type : types) {
			// only in core family we have default types
			if (!"CORE".equals(type.getFamilyId())) {
				continue;
			}
			if (defaultType == null) {
				defaultType = type;
			}
			int i = MODEL_TYPES_PRIORITY.indexOf(type.getID());
			if (i == -1 || i >= index) {
				continue;
			}
			index = i;
			defaultType = type;
			if (index == 0) {
				break;
			}
		}

		return types;
	}

	protected List<TypeReference> getModelTypes() {
		// setModelTypes must have run first, since Collections.unmodifiableList throws on a null
		// list.
		return Collections.unmodifiableList(modelTypes);
	}

	private static void listen(Object serviceConsumer, String setterMethodName, Class serviceClass) {
		OsgiServiceBinder binder = new OsgiServiceBinder(ExtensionFramework.getContext());
		// The filter matches on the interface's fully qualified name, and the framework's bundle
		// context is used for the lookup.
		binder.bind(serviceConsumer, setterMethodName, ServiceFilter.forInterface(serviceClass.getName()));
	}

	/**
	 * Skips setup with a warning when there is no current workspace; otherwise it removes any
	 * existing configuration before setting one up for the workspace and refreshing the color
	 * scheme.
	 */
	protected void initConfiguration() {
		MTWorkspace workspace = ExtensionFramework.getStore().getCurrentWorkspace();
		if (workspace == null) {
			// no workspace to configure, skip the setup
			LOG.warning("No current workspace when initializing the lite repository configuration, skipping setup.");
			return;
		}
		if (RepositoryConfigurationDudemeister.instance() != null) {
			ExtensionFramework.getService(ConfigurationHandler.class).removeConfiguration();
		}
		ExtensionFramework.getService(ConfigurationHandler.class).setupConfiguration(workspace);
		ExtensionFramework.getStore().updateColorScheme();
	}

	private interface TypeReference {
		String getID();

		String getFamilyId();

	}

}
