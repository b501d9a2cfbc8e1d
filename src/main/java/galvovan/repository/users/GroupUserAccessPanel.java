/*
 * Builds two checklist selectors over the model's user store: one lists groups together with
 * users, the other groups only. Each selector sits in its own panel, which callers take through
 * the getters. The inner data sources turn the store's groups and users into string IDs, filter
 * them by text and map IDs back to objects, while the item viewers supply icons and titles. Both
 * selectors share the same group data source and viewer instances. The constructor must run
 * initComponents before setupSelectors, because the selectors are added into panels that
 * initComponents creates.
 */
package galvovan.repository.users;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JPanel;

import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.checklist.GroupSelector;
import se.pelrabex.mt.ui.checklist.GroupUserSelector;
import se.pelrabex.mt.ui.checklist.MultiSelector;
import se.pelrabex.mt.ui.checklist.UIChecklistDataSource;
import se.pelrabex.mt.ui.checklist.UIChecklistItemViewer;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class GroupUserAccessPanel extends javax.swing.JPanel
{
    private final MTStore store;
    private final ServerUsersModel model;
    private final MTRepository repository;
    /**
     * Both selectors are created in setupSelectors, so they are null until it runs.
     */
    private MultiSelector<Object, Object> groupUserSelector;
    private MultiSelector<String, MTPermissionGroup> groupSelector;
    private final String groupUserSelectorTitle;
    private final String groupSelectorTitle;

    public GroupUserAccessPanel(MTStore store, ServerUsersModel model, String groupUserSelectorTitle, String groupSelectorTitle,
            MTRepository repository)
    {
        this.store = store;
        this.model = model;
        this.repository = repository;
        this.groupUserSelectorTitle = groupUserSelectorTitle;
        this.groupSelectorTitle = groupSelectorTitle;
        initComponents();
        setupSelectors();
    }
    
    /**
     * Each call creates new selectors and adds them to the existing panels, so a second call
     * leaves two selectors in each panel.
     */
    public void setupSelectors()
    {
        GroupDataSource groupData = new GroupDataSource();
        GroupItemViewer groupViewer = new GroupItemViewer();
        UserDataSource userData = new UserDataSource();
        UserItemViewer userViewer = new UserItemViewer();
        
        groupUserSelector = new MultiSelector<>(new GroupUserSelector(groupData, groupViewer, userData, userViewer),
                groupUserSelectorTitle, new HiDpiIcon(URLS.createURL("icon:t24/object_cube.png")));
        groupUserSelectorPanel.add(groupUserSelector);
        
        groupSelector = new MultiSelector<>(new GroupSelector(groupData, groupViewer),
                groupSelectorTitle, new HiDpiIcon(URLS.createURL("icon:t24/lock_options.png")));
        groupSelectorPanel.add(groupSelector);
    }
    
    public MultiSelector<Object, Object> getGroupUserSelector()
    {
        return groupUserSelector;
    }

    public MultiSelector<String, MTPermissionGroup> getGroupSelector()
    {
        return groupSelector;
    }

    public JPanel getGroupUserSelectorPanel()
    {
        return groupUserSelectorPanel;
    }

    public JPanel getGroupSelectorPanel()
    {
        return groupSelectorPanel;
    }

    private void initComponents()
    {

        // BorderLayout lets the single selector added in setupSelectors fill the whole panel.
        groupUserSelectorPanel = new JPanel();
        groupUserSelectorPanel.setLayout(new BorderLayout());
        GroupLayout groupUserSelectorLayout = new GroupLayout(this);
        this.setLayout(groupUserSelectorLayout);
        // Minimum comes from the component, preferred size is 455 wide and 498 high, and the
        // Short.MAX_VALUE maximum lets it stretch.
        groupUserSelectorLayout.setHorizontalGroup(
            groupUserSelectorLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(groupUserSelectorPanel, GroupLayout.DEFAULT_SIZE, 455, Short.MAX_VALUE)
        );
        groupUserSelectorLayout.setVerticalGroup(
            groupUserSelectorLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(groupUserSelectorPanel, GroupLayout.DEFAULT_SIZE, 498, Short.MAX_VALUE)
        );
        
        groupSelectorPanel = new JPanel();
        groupSelectorPanel.setLayout(new BorderLayout());
        GroupLayout groupSelectorLayout = new GroupLayout(this);
        this.setLayout(groupSelectorLayout);
        groupSelectorLayout.setHorizontalGroup(
            groupSelectorLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(groupSelectorPanel, GroupLayout.DEFAULT_SIZE, 455, Short.MAX_VALUE)
        );
        groupSelectorLayout.setVerticalGroup(
            groupSelectorLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(groupSelectorPanel, GroupLayout.DEFAULT_SIZE, 498, Short.MAX_VALUE)
        );
    }
    
    
    /**
     * Group checklist data, keyed by group UUID.
     */
    private class GroupDataSource implements UIChecklistDataSource<String, MTGroup>
    {

        public GroupDataSource()
        {
        }
        
        @Override
        public List<String> loadAllIDs() throws Exception
        {
            // IDs keep the order in which the store's getGroups returns them.
            List<String> ids = new ArrayList<>();
            
            model.getUserStore().getGroups().forEach(group ->
            {
                ids.add(group.getUUID());
            });
            return ids;
        }

        @Override
        public Set<String> loadSelectedIDs() throws Exception
        {
            // Reports every group ID, so by this source alone every group counts as selected.
            return model.getUserStore().getGroups().stream()
                .map(MTGroupHeader::getUUID).collect(Collectors.toSet());
        }

        @Override
        public Set<String> loadFilteredIDs(String pattern) throws Exception
        {
            Set<String> ids = new HashSet<>();
            model.getUserStore().getGroups().stream()
                .filter((MTGroup group) -> filter(group, pattern))
                .forEach(group -> ids.add(group.getUUID()));
            return ids;
        }
        
        @Override
        public boolean filter(MTGroup group, String pattern)
        {
            // Case-insensitive substring match on the title: "dev" matches "DevOps", and an empty
            // pattern matches every group.
            return group.getTitle().toLowerCase().contains(pattern.toLowerCase());
        }

        @Override
        public List<MTGroup> loadItemsFromIDs(List<String> ids) throws Exception
        {
            List<MTGroup> result = new ArrayList<>();
            // One store lookup per ID; the result keeps the order of ids.
            ids.forEach(id -> result.add(model.getUserStore().getGroup(id)));
            return result;
        }

        @Override
        public String getIDFromItem(MTGroup group)
        {
            return group.getUUID();
        }
    }
    
    /**
     * Same contract as GroupDataSource, keyed by user ID and matched on full name.
     */
    private class UserDataSource implements UIChecklistDataSource<String, MTUser>
    {

        public UserDataSource()
        {
        }
        
        @Override
        public List<String> loadAllIDs() throws Exception
        {
            List<String> ids = new ArrayList<>();
            
            // Each method calls loadUsers again; no user list is kept between calls.
            model.getUserStore().loadUsers().forEach(user ->
            {
                ids.add(user.getUserId());
            });
            
            return ids;
        }

        @Override
        public Set<String> loadSelectedIDs() throws Exception
        {
            // Every user ID is reported as selected, as for groups.
            return model.getUserStore().loadUsers().stream()
                .map(MTUserHeader::getUserId).collect(Collectors.toSet());
        }

        @Override
        public Set<String> loadFilteredIDs(String pattern) throws Exception
        {
            Set<String> ids = new HashSet<>();
            model.getUserStore().loadUsers().stream()
                .filter((MTUser user) -> filter(user, pattern)).
                forEach(user ->
                {
                    ids.add(user.getUserId());
                });
            return ids;
        }

        @Override
        public boolean filter(MTUser user, String pattern)
        {            
            // Case-insensitive substring match on the full name; an empty pattern matches every
            // user.
            return user.getFullName().toLowerCase().contains(pattern.toLowerCase());
        }
        
        @Override
        public List<MTUser> loadItemsFromIDs(List<String> ids) throws Exception
        {
            List<MTUser> result = new ArrayList<>();
            // Result order follows the ids list.
            ids.forEach(id -> result.add(model.getUserStore().getUser(id)));
            return result;
        }

        @Override
        public String getIDFromItem(MTUser user)
        {
            return user.getUserId();
        }
    }
    
    private class GroupItemViewer implements UIChecklistItemViewer<MTGroup>
    {

        public GroupItemViewer()
        {
        }

        @Override
        public Icon getIcon(MTGroup group)
        {
            // A new icon is built on every call, with the same image for every group.
            return new HiDpiIcon(URLS.createURL("icon:t24/users.png"));
        }

        @Override
        public String getTitle(MTGroup group)
        {
            return group.getTitle();
        }

        @Override
        public String getTooltip(MTGroup group)
        {
            // Tooltip and description are both empty, so a group shows only its title.
            return "";
        }
        
        @Override
        public String getDescription(MTGroup group)
        {
            return "";
        }

        @Override
        public boolean isEditable(MTGroup group)
        {
            // Returning false here and in isRemovable marks no group item as editable or
            // removable.
            return false;
        }

        @Override
        public boolean isRemovable(MTGroup item)
        {
            return false;
        }
    }
    
    private class UserItemViewer implements UIChecklistItemViewer<MTUser>
    {

        public UserItemViewer()
        {
        }

        @Override
        public Icon getIcon(MTUser user)
        {
            // Each user shows the 24-pixel avatar.
            return user.getAvatar24();
        }

        @Override
        public String getTitle(MTUser user)
        {
            return user.getFullName();
        }

        @Override
        public String getTooltip(MTUser user)
        {
            // The tooltip repeats the description: the user's global ID, or empty text when the
            // Optional is empty.
            return getDescription(user);
        }
        
        @Override
        public String getDescription(MTUser user)
        {
            return user.getGlobalID().orElse("");
        }

        @Override
        public boolean isEditable(MTUser user)
        {
            return false;
        }

        @Override
        public boolean isRemovable(MTUser item)
        {
            return false;
        }
    }
    
    /**
     * Created in initComponents and filled in setupSelectors; the getters hand out these inner
     * panels, not this panel.
     */
    private JPanel groupUserSelectorPanel;
    private JPanel groupSelectorPanel;
}
