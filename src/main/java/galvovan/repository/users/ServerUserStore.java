/*
 * Caches the server's users, groups and repositories from an MTStore, loading each map lazily on
 * first access and returning newly sorted lists. Lookups by id call the matching loader first so
 * the map exists. Repository accessors combine the repository's users, resolved through the user
 * cache, with its access groups, and are cached per repository id until a forced refetch. The
 * user, group and repository maps are never cleared, so later server changes stay hidden.
 */
package galvovan.repository.users;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;

public class ServerUserStore {
	private final MTStore store;
	private Map<String, MTUser> users;
	private Map<String, MTGroup> groups;
	private Map<Long, MTRepository> repositories;
	/**
	 * Per repository id, the last sorted accessor list built by getAccessors.
	 */
	private final Map<Long, List<RepoAccessor>> repoAccessors = new HashMap<>();

	public ServerUserStore(MTStore store) {
		this.store = store;
	}

	public List<MTGroup> getGroups() {
		if (groups == null) {
			// Collectors.toMap throws IllegalStateException if two groups share a UUID.
			groups = store.getServer().findGroups().stream().collect(Collectors.toMap(MTGroupHeader::getUUID, Function.identity()));
		}
		return groups.values().stream().sorted(groupComp()).collect(Collectors.toList());
	}

	public MTGroup getGroup(String uuid) {
		// Called only to make sure the groups map is filled.
		getGroups();
		return groups.get(uuid);
	}

	public MTUser getUser(String username) {
		loadUsers();
		return users.get(username);
	}

	public List<MTUser> loadUsers() {
		if (users == null) {
			// Keyed by user id, which getUser and getAccessors look up by; duplicate ids make
			// toMap throw.
			users = store.getServer().findUsers(false).stream().collect(Collectors.toMap(MTUserHeader::getUserId, Function.identity()));
		}
		return users.values().stream().sorted(userComp()).collect(Collectors.toList());
	}

	public List<MTRepository> loadRepositories() {
		// The filter runs once, for whoever is current user at first load; a later change of user
		// keeps that result.
		if (repositories == null) {
			// Only repositories the current user is allowed to manage users in
			repositories = store.getServer().findRepositories(false).stream().filter(r -> store.getCurrentUser().hasPrivileges(r, MTUserHeader.RepositoryPrivilege.MANAGE_USERS)).collect(Collectors.toMap(MTRepositoryHeader::getID, Function.identity()));
		}
		return repositories.values().stream().sorted(repoComp()).collect(Collectors.toList());
	}

	public MTRepository getRepository(long id) {
		loadRepositories();
		return repositories.get(id);
	}

	public List<RepoAccessor> getAccessors(final MTRepository repository, boolean alwaysFetchFromDB) {
		// Example: the first call for id 7 builds and stores the list; later calls reuse it unless
		// alwaysFetchFromDB is true.
		if (alwaysFetchFromDB || !repoAccessors.containsKey(repository.getID())) {
			// Users missing from the cached user map come back null from getUser and are dropped.
			List<RepoAccessor> result = repository.findUsers().stream().map(u -> getUser(u.getUserId())).filter(Objects::nonNull).map(RepoAccessor::new).collect(Collectors.toList());
			result.addAll(repository.findAccessGroups().stream().filter(Objects::nonNull).map(RepoAccessor::new).toList());
			// Uses RepoAccessor's natural ordering, so users and groups may interleave.
			Collections.sort(result);
			repoAccessors.put(repository.getID(), result);
		}
		// A copy, so callers can change the list without altering the cache.
		return new ArrayList<>(repoAccessors.get(repository.getID()));
	}

	public List<RepoAccessor> getAccessors(final MTRepository repository) {
		return getAccessors(repository, false);
	}

	public List<MTPermissionGroup> getPermissionGroups(final MTRepository repository) {
		return repository.findPermissionGroups().stream().sorted(groupComp()).toList();
	}

	public void updateContentPermissions(final MTPermissionGroup group, final Consumer<Integer> progress) {
		// Reports -1 before the update starts; no other progress value is sent here.
		progress.accept(-1);
		group.updateContentPermissions();
	}

	private Comparator<MTRepository> repoComp() {
		// Case-insensitive by title; a null title would throw NullPointerException.
		return (o1, o2) -> o1.getTitle().compareToIgnoreCase(o2.getTitle());
	}

	private Comparator<MTGroup> groupComp() {
		return (o1, o2) -> o1.getTitle().compareToIgnoreCase(o2.getTitle());
	}

	private Comparator<MTUser> userComp() {
		return (o1, o2) -> o1.getFullName().compareToIgnoreCase(o2.getFullName());
	}

}
