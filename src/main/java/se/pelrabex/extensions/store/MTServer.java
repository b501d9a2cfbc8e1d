package se.pelrabex.extensions.store;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The repository server the store is connected to: its repositories, directories, users, groups, color
 * schemes, publish templates, drafts and the models on the dashboard.
 */
public interface MTServer {

    /** Returns the server's name. */
    String getName();

    /** Returns the server's ID, or null when it has none. */
    String getServerID();

    /** Returns the domain (host name) the server's web pages are served from. */
    String getServerDomain();

    /** Returns true when repositories can be created from templates on this server. */
    boolean isRepositoryTemplatesEnabled();

    /** Returns true when the server can send mail. */
    boolean isMailEnabled();

    /** Returns the repositories the current user can see, with their model count when asked for. */
    List<MTRepository> findRepositories(boolean withModelCount);

    /** Returns the headers of the repositories the current user can see. */
    List<MTRepositoryHeader> findRepositoryHeaders();

    /** Returns the headers of the repository templates. */
    List<MTRepositoryHeader> findRepositoryTemplateHeaders();

    /** Returns the repository with the given ID, or null. */
    MTRepository findRepository(long id);

    /** Returns the repository that holds the drafts of Lite users. */
    MTRepository findLiteRepository();

    /** Starts creating a repository at the top from the template with the given ID, with the given languages. */
    void createRepository(String name, long templateId, Collection<Long> languageIds, long defaultLanguageId);

    /** Starts creating a repository in the given directory from the template with the given ID, with the given languages. */
    void createRepository(String name, long directoryId, long templateId, Collection<Long> languageIds, long defaultLanguageId);

    /** Creates a repository (or a template) at the top with the given configuration XML; it is stored on {@link MTRepository#save()}. */
    MTRepository createRepository(String name, boolean template, String configXML);

    /** Creates a repository (or a template) in the given directory with the given configuration XML; it is stored on {@link MTRepository#save()}. */
    MTRepository createRepository(String name, boolean template, long directoryId, String configXML);

    /** Returns the directories the repositories are sorted in. */
    List<MTDirectory> findDirectories();

    /** Creates a directory in the directory with the given ID (null for the top); it is stored on {@link MTDirectory#save()}. */
    MTDirectory createDirectory(String name, Long parentId);

    /** Returns the users of the server; only the enabled ones when asked for. */
    List<MTUser> findUsers(boolean onlyEnabled);

    /** Returns the header of the user with the given user name, or null. */
    MTUserHeader findUser(String userId);

    /** Returns the groups of the server. */
    List<MTGroup> findGroups();

    /** Returns the headers of the server's color schemes. */
    List<MTColorSchemeHeader> findColorSchemes();

    /** Returns the header of the color scheme with the given title, or null. */
    MTColorSchemeHeader findColorScheme(String title);

    /** Creates a new color scheme; it is stored on {@link MTColorScheme#save()}. */
    MTColorScheme createColorScheme();

    /** Returns the server's default publish template of the given kind, or null. */
    MTPublishTemplate getDefaultPublishTemplate(String type);

    /** Returns the models on the current user's dashboard, by workflow state. */
    Map<WorkflowState, List<? extends ModelReference>> findDashboardModels();

    /** Returns the models the current user maintains. */
    List<ModelReference> findModelsByMaintainer();

    /** Returns the models the current user reviews. */
    List<ModelReference> findModelsByReviewer();

    /** Returns the models the current user approves. */
    List<ModelReference> findModelsByApprover();

    /** Archives the draft with the given ID, marked with the given code (such as the reason it was handled). */
    void archiveDraft(long draftId, String code);
}
