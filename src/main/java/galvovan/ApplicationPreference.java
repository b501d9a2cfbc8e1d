package galvovan;

/**
 * The user preferences an application profile may set and lock (see
 * {@link ApplicationProfileDudemeister}). A preference is editable only if it
 * and the group it belongs to are not locked. The constant's name is the name
 * of its property change events.
 */
public enum ApplicationPreference {

    ApplicationLanguage,
    SaveSession,
    InternationalFont,
    DrawShadows,
    UseMessenger,
    UseObjectIdentity,
    ObjectInfoPanel,
    OrderedObjectTabTypes(ObjectInfoPanel),
    LocalRepository,
    LocalRepositoryPath(LocalRepository),
    LocalRepositoryFolderView(LocalRepository),
    LocalRepositoryBackup(LocalRepository),
    LocalRepositoryRestore(LocalRepository),
    LocalRepositoryRestoreDemo(LocalRepository),
    LocalRepositoryDefaultUser(LocalRepository),
    LocalRepositoryDefaultUserUsername(LocalRepositoryDefaultUser);

    private final ApplicationPreference group;

    ApplicationPreference() {
        this(null);
    }

    ApplicationPreference(ApplicationPreference group) {
        this.group = group;
    }

    /**
     * @return the preference group this one belongs to, null for none
     */
    public ApplicationPreference getGroup() {
        return group;
    }
}
