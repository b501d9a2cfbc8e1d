/*
 * Builds a panel that shows a group's title above two buttons, each opening a dialog that attaches
 * the group to repositories: one grants access, the other uses the group as a permission group.
 * Both buttons follow one path. The clicked button shows as loading and the other is disabled, so
 * the two loads cannot overlap. All repositories are fetched off the event thread and those
 * already linked to the group are kept. Back on the event thread, both buttons are restored and
 * either the failure is reported or the dialog opens with the linked repositories preselected.
 */
package galvovan.repository.users;

import galvovan.language.Babel;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.store.MTAccessGroup;
import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.concurrent.Exceptions;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.buttons.UILoadButton;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class GroupPanel extends JPanel
{
    /**
     * Creates a new instance of GroupPanel
     */
    public GroupPanel(MTGroup group, ServerUsersModel model)
    {
        ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

        // The bold HTML title goes into the localized GroupPanel.Title pattern below, and the
        // label wraps the result in html tags so Swing renders the bold.
        String groupName = "<b>" + group.getTitle() + "</b>";
        UILoadButton repoAccessButton = new UILoadButton(langBundle.getString("GiveAccessButton"), new Dimension(24, 24));
        repoAccessButton.setIcon(new HiDpiIcon(URLS.createURL("icon:t24/object_cube.png")));
        UILoadButton permGroupButton = new UILoadButton(langBundle.getString("UseAsPermGroupButton"), new Dimension(24, 24));
        permGroupButton.setIcon(new HiDpiIcon(URLS.createURL("icon:t24/object_cube.png")));

        // allRepositories is filled inside the async stage and read in the completion stage; the
        // chained CompletableFuture stages make the write visible before the read.
        repoAccessButton.addActionListener(l ->
        {
            repoAccessButton.setLoading(true);
            permGroupButton.setEnabled(false);

            List<MTRepository> allRepositories = new ArrayList<>();
            model.getRepositories().thenApplyAsync((List<MTRepository> repositories) ->
            {
                allRepositories.addAll(repositories);
                List<MTRepository> groupRepositories = new ArrayList<>();
                repositories.forEach(repo ->
                {
                    // The cast requires the group to be an MTAccessGroup; any other group makes it
                    // throw ClassCastException, which skips the dialog and reaches the completion
                    // handler as its exception.
                    if(model.getInitialGroups(repo).contains((MTAccessGroup) group))
                        groupRepositories.add(repo);
                });
                return groupRepositories;
            }).whenCompleteAsync((List<MTRepository> groupRepositories, Throwable exception) ->
            {
                // Using SwingUtilities::invokeLater as the executor runs this handler on the event
                // thread, where Swing components may be touched; both buttons are restored on
                // success and on failure.
                repoAccessButton.setLoading(false);
                permGroupButton.setEnabled(true);

                if(exception != null)
                    Exceptions.rethrowExceptionOnEDT("failed to load repositories", exception);
                else
                {
                    AddAccessorsDialog dialog = new AddAccessorsDialog(model, MTAccessGroup.class,
                                                                       List.of((MTAccessGroup) group), allRepositories);
                    dialog.setPreferredArrowDirection(ShapeTools.Direction.TOP);
                    dialog.setCloseOnValidationError(false);
                    dialog.preSelectRepositories(groupRepositories);
                    
                    // Passes one eighth of the button width and its full height as offsets; a
                    // 96-pixel-wide, 24-pixel-tall button gives 12 and 24.
                    dialog.show(repoAccessButton, repoAccessButton.getWidth() / 8, repoAccessButton.getHeight(), true);
                }
            }, SwingUtilities::invokeLater);
        });

        permGroupButton.addActionListener(l ->
        {
            permGroupButton.setLoading(true);
            repoAccessButton.setEnabled(false);

            List<MTRepository> allRepositories = new ArrayList<>();
            model.getRepositories().thenApplyAsync((List<MTRepository> repositories) ->
            {
                allRepositories.addAll(repositories);
                List<MTRepository> groupRepositories = new ArrayList<>();
                repositories.forEach(repo ->
                {
                    // join() blocks the pool thread until each repository's permission groups
                    // arrive, one repository after another; a failed lookup throws
                    // CompletionException, which ends the stage and reaches the handler below as
                    // its exception.
                    if(model.getPermissionGroupsBy(repo).join().contains((MTPermissionGroup) group))
                        groupRepositories.add(repo);
                });
                return groupRepositories;
            }).whenCompleteAsync((List<MTRepository> groupRepositories, Throwable exception) ->
            {
                permGroupButton.setLoading(false);
                repoAccessButton.setEnabled(true);
                if(exception != null)
                    Exceptions.rethrowExceptionOnEDT("failed to load repositories", exception);
                else
                {
                    AddPermGroupsDialog dialog = new AddPermGroupsDialog(model, List.of((MTPermissionGroup) group), allRepositories);
                    dialog.setDescription(Babel.getInstance().getLanguageBundle().getString("UseAsPermGroup"));
                    dialog.setPreferredArrowDirection(ShapeTools.Direction.TOP);
                    dialog.setCloseOnValidationError(false);
                    dialog.preSelectRepositories(groupRepositories);
                    
                    dialog.show(permGroupButton, permGroupButton.getWidth() / 8, permGroupButton.getHeight(), true);
                }
            }, SwingUtilities::invokeLater);
        });

        JLabel label = new JLabel("<html>" + String.format(langBundle.getString(
                "GroupPanel.Title"), groupName) + "</html>");

        // Keeps the default font family and style and only raises the size to 16.
        label.setFont(new Font(label.getFont().getFontName(), label.getFont().getStyle(), 16));

        GridBagLayout layout = new GridBagLayout();
        // Equal weights split any extra width evenly, so the two buttons meet at the panel's
        // centre line.
        layout.columnWeights = new double[]
        { 0.5, 0.5 };
        setLayout(layout);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        // The label spans both columns; 65 pixels above and 100 below set the buttons well under
        // the title.
        gridBagConstraints.insets = new Insets(65, 0, 100, 0);
        add(label, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        // The 2-pixel right inset here and the 2-pixel left inset on the other button leave a
        // 4-pixel gap at the centre.
        gridBagConstraints.insets = new Insets(0, 0, 0, 2);
        add(repoAccessButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 2, 0, 0);
        // Only this cell has vertical weight, so row 1 takes all spare height and, with the NORTH
        // anchors, both rows stay at the top.
        gridBagConstraints.weighty = 1;
        add(permGroupButton, gridBagConstraints);
    }
}
