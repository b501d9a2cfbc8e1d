/*
 * Imports a Draft into the local store as a new model, or returns the matching local model to
 * draft state. connectToRepository must run first: it opens the server connection and loads the
 * sorted list of enabled users that getUsers returns, and dispose closes that connection.
 * importDraft writes the draft's export bytes to a temporary file and imports it. Its callback
 * then sets roles, type, titles, workflow state and layers on each created model, and the draft is
 * archived afterwards.
 */
package se.pelrabex.mt.workflow;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.importservice.MTImportCallback;
import se.pelrabex.extensions.importservice.MTImportConfig;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.merge.MTMerger;
import se.pelrabex.extensions.merge.MergeDifferences;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTPermissions;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.connection.DisabledUserException;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.connection.MessageServiceException;
import se.pelrabex.extensions.store.connection.VersionException;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;

public class DraftImporter {

    /**
     * Set by connectToRepository and closed by dispose; null until the first connect.
     */
    private MTRepositoryConnection repoConnection;
    /**
     * Enabled users with access to the repository, sorted by name; null before connectToRepository
     * and after dispose closes an open connection.
     */
    private List<MTUserHeader> users;

    public void connectToRepository(MTRepository repo, MTWorkspaceHeader workspace) throws IOException, VersionException, DisabledUserException, MessageServiceException {
        MTConnectionFactory factory = ExtensionFramework.getService(MTConnectionFactory.class);
        repoConnection = factory.connectToServerRepository(repo);
        if (workspace != null) {
            // The workspace ID is set before open is called; a null workspace leaves it unset.
            repoConnection.setWorkspaceID(workspace.getID());
        }
        repoConnection.open();
        users = repo.findAllUsersWithAccess().stream()
                .filter(MTUserHeader::isEnabled)
                .collect(Collectors.toList());
        // Sorts by last name, then by first name on ties, ignoring case: "smith, Anna" and "Smith,
        // bob" tie on last name, so Anna comes first.
        Collections.sort(users, (a, b) -> {
            int result = a.getLastName().compareToIgnoreCase(b.getLastName());
            return result == 0 ? a.getFirstName().compareToIgnoreCase(b.getFirstName()) : result;
        });
    }

    public void rejectDraft(Draft draft, String message) throws IOException, VersionException, DisabledUserException, MessageServiceException, MTRemoteChangeException {
        MTStore store = ExtensionFramework.getService(MTStore.class);
        MTConnectionFactory factory = ExtensionFramework.getService(MTConnectionFactory.class);

        MTRepository liteRepo = store.getServer().findLiteRepository();
        MTRepositoryConnection conn = factory.connectToServerRepository(liteRepo);

        conn.open();

        // The draft is matched to a local model by UUID; if none is found, the connection is only
        // opened and closed.
        MTModel model = store.getCurrentWorkspace().findModel(draft.getUuid());
        if (model != null) {
            model.setWorkflowState(WorkflowState.DRAFT);
            model.setPermissions(MTPermissions.getPrivate());
            model.save();
            // A revision is performed with the rejection message only when the operation holds
            // locks; otherwise no revision operation runs after the save.
            MTRevisionOperation op = model.changeRevision();
            if (op.hasLocks()) {
                op.performOperation(message);
            }
        }
        conn.close();
    }
    
    public void dispose() {
        // Users are cleared only when an open connection is being closed.
        if (repoConnection != null && repoConnection.isOpen()) {
            repoConnection.close();
            users = null;
        }
    }

    public List<ModelType> getAllowedModelTypes(ModelType modelType) {
        // Keeps every type that its extension defines or that has the same ID as modelType, sorted
        // by name ignoring case into a new mutable list: if that extension defines "Process" and
        // "Flow", the result is [Flow, Process].
        UUID extensionUUID = modelType.definedBy().getUUID();
        return ExtensionFramework.getServices(ModelExtension.class).stream()
                .flatMap(ext -> ext.getModelTypes().stream())
                .filter(t -> t.definedBy().getUUID().equals(extensionUUID) || t.getID().equals(modelType.getID()))
                .sorted((a, b) -> a.getName().compareToIgnoreCase(b.getName()))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Returns the stored list itself, not a copy; null until connectToRepository has run.
     */
    public List<MTUserHeader> getUsers() {
        return users;
    }
    
    public void importDraft(Draft draft, String code, ModelType modelType, String title, 
            Set<MTUserHeader> maintainers, Set<MTUserHeader> reviewers, Set<MTUserHeader> approvers) {

        try {
            Path tmpFile = Files.createTempFile("draft-import", ".bmt");
            // The import service is configured from a file, so the bytes Draft exported are first
            // copied into a fresh temporary file.
            Files.copy(new ByteArrayInputStream(draft.getExportData()), tmpFile, StandardCopyOption.REPLACE_EXISTING);

            MTStore store = ExtensionFramework.getStore();
            MTImportService importService = ExtensionFramework.getService(MTImportService.class);
            MTImportConfig config = importService.createConfig(tmpFile.toFile());
            config.setAlwaysOverwrite(false);
            config.setCreateRevisions(false);
            config.setImportCopies(true);
            config.setKeepUsersFromImportFile(true);
            // Layer types are given an empty mapping here and are set per vertex in the callback
            // instead.
            config.setLayerTypeMapping(new HashMap<>());
            Map<String, MTLanguage> languageMapping = new HashMap<>();
            // Only the first language in the import file is mapped, and it maps to the current
            // language; a file with no languages makes get(0) throw, and that is wrapped by the
            // outer catch.
            languageMapping.put(config.getImportFileLanguages().get(0).getUUID(), store.getCurrentLanguage());
            config.setLanguageMapping(languageMapping);
            importService.runImport(config, new MTImportCallback() {
                @Override
                public <T> void entityCreated(Class<T> type, T entity) {
                    // Called for each created entity, but acts only on complete models.
                    if (entity instanceof MTCompleteModel model) {
                        // Each role is set only when its set is non-empty, so an empty set leaves
                        // that role on the model untouched.
                        if (!maintainers.isEmpty()) {
                            Map<MTModelHeader, Set<? extends MTUserHeader >> maintainerMap = new HashMap<>();
                            maintainerMap.put(model, maintainers);
                            store.getModelStore().setMaintainers(maintainerMap);
                        }
                        if (!reviewers.isEmpty()) {
                            Map<MTModelHeader, Set<? extends MTUserHeader >> reviewerMap = new HashMap<>();
                            reviewerMap.put(model, reviewers);
                            store.getModelStore().setReviewers(reviewerMap);
                        }
                        if (!approvers.isEmpty()) {
                            Map<MTModelHeader, Set<? extends MTUserHeader >> approverMap = new HashMap<>();
                            approverMap.put(model, approvers);
                            store.getModelStore().setApprovers(approverMap);
                        }
                        model.setType(modelType);
                        // The single given title is written for every current language.
                        store.getCurrentLanguages().stream().forEach(language -> model.setTitle(language, title));
                        try {
                            // A MTRemoteChangeException from the state change or the layer lookup
                            // is rethrown unchecked, leaves runImport and is wrapped again by the
                            // outer catch.
                            forceTransitionOfWorkflowState(model);
                            
                            List<MTLayerType> layerTypes = store.getCurrentRepository().findLayerTypes(modelType);
                            if (!layerTypes.isEmpty()) {
                                // Each vertex goes to the first layer type whose symbol types
                                // contain its symbol type; a vertex matching none is not moved,
                                // and addLayerType runs before the move.
                                model.getVertices().forEach(vertex -> {
                                    Optional<MTLayerType> layer = layerTypes.stream().filter(layerType -> layerType.getSymbolTypes().contains(vertex.getSymbol().getType())).findFirst();
                                    if (layer.isPresent()) {
                                        try {
                                            model.addLayerType(layer.get());
                                            model.moveVertexToLayerType(vertex, layer.get());
                                            vertex.save();
                                        } catch (MTAccessException | MTRemoteChangeException ex) {
                                            // A failure on one vertex is logged, and the loop goes
                                            // on to the next vertex.
                                            Logger.getLogger(DraftImporter.class.getName()).log(Level.SEVERE, null, ex);
                                        }
                                    }
                                });
                            }
                        } catch (MTRemoteChangeException ex) {
                            throw new RuntimeException(ex);
                        }
                    }

                }

                // Progress reports are ignored.
                @Override
                public void update(String message, boolean indeterminate, int percent) {
                }

                @Override
                public <T> MTMerger.MergeResult conflict(MTMerger merger, Class<T> type, MergeDifferences<T> differences) {
                    // Every merge conflict is answered with SKIPPED, so no differences are merged.
                    return MTMerger.MergeResult.SKIPPED;
                }
            });
            
            // Reached only when runImport returns without an exception, so the draft is archived
            // under the given code only after a successful import.
            store.getServer().archiveDraft(draft.getId(), code);
            
        } catch (Exception ex) {
            // Any failure, including those thrown out of the callback, leaves as a
            // RuntimeException.
            throw new RuntimeException(ex);
        }

    }
    
    private void forceTransitionOfWorkflowState(MTCompleteModel model) throws MTRemoteChangeException {
        // Saving after each assignment stores NEW before EDITABLE, so the model goes through both
        // states in that order rather than being set straight to EDITABLE.
        model.setWorkflowState(WorkflowState.NEW);
        model.save();
        model.setWorkflowState(WorkflowState.EDITABLE);
        model.save();
    }
}
