/*
 * Builds a panel with a large heading naming a user and a button that opens a dialog for granting
 * that user access to repositories. When the button is clicked, it switches to a loading state and
 * fetches all repositories from the model. An asynchronous stage then picks out the repositories
 * whose initial users contain this user. Completion runs back on the Swing thread through
 * invokeLater, where the error is either rethrown on the event thread or the dialog opens listing
 * every repository with the user's current ones preselected.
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

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.concurrent.Exceptions;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.buttons.UILoadButton;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class UserPanel extends JPanel {
        
    public UserPanel(MTUser user, ServerUsersModel model) {

        ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
        // The bold tags only take effect because the label below wraps the formatted title in html
        // tags.
        String fullName = "<b>"+user.getFullName()+"</b>";
        
        final UILoadButton repoAccessButton = new UILoadButton(langBundle.getString("GiveAccessButton"), new Dimension(24, 24));
        repoAccessButton.setIcon(new HiDpiIcon(URLS.createURL("icon:t24/object_cube.png")));
        repoAccessButton.addActionListener( e -> {
            repoAccessButton.setLoading(true);
            // This list is filled inside the apply stage and read in the completion callback,
            // which runs after that stage, so it is populated whenever no exception occurred.
            List<MTRepository> allRepositories = new ArrayList<>();
            model.getRepositories().thenApplyAsync(repositories -> {
                allRepositories.addAll(repositories);
                List<MTRepository> userRepositories = new ArrayList<>();
                repositories.forEach(repo -> {
                    // Membership is decided by contains, so it depends on how MTUser defines
                    // equality.
                    if (model.getInitialUsers(repo).contains(user)) {
                        userRepositories.add(repo);
                    }
                });
                return userRepositories;
            }).whenCompleteAsync((userRepositories, exception) -> {
                // This runs on the event thread because SwingUtilities::invokeLater is the
                // executor. Loading is cleared first so the button recovers on both success and
                // failure.
                repoAccessButton.setLoading(false);
                if (exception != null) {
                    Exceptions.rethrowExceptionOnEDT("failed to load repositories", exception);
                } else {
                    AddAccessorsDialog dialog = new AddAccessorsDialog(model, MTUser.class, List.of(user), allRepositories);
                    dialog.setPreferredArrowDirection(ShapeTools.Direction.TOP);
                    dialog.setCloseOnValidationError(false);
                    dialog.preSelectRepositories(userRepositories);
                    // The dialog is anchored an eighth of the way across the button and at its
                    // bottom edge; for example, a button laid out 24 pixels wide anchors at x = 3,
                    // y = 24.
                    dialog.show(repoAccessButton, repoAccessButton.getWidth() / 8, repoAccessButton.getHeight(), true);
                }
            }, SwingUtilities::invokeLater);
        });
        
        final JLabel label = new JLabel("<html>"+String.format(langBundle.getString("UserPanel.Title"), fullName)+"</html>");
        // Keeps the label's font family and style and only raises the size to 16.
        label.setFont(new Font(label.getFont().getFontName(), label.getFont().getStyle(), 16));
        GridBagLayout layout = new GridBagLayout();
        setLayout(layout);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        // The 65-pixel top and 100-pixel bottom insets push the heading down and leave a gap above
        // the button.
        gridBagConstraints.insets = new Insets(65, 0, 100, 0);
        add(label, gridBagConstraints);
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        // Weight 1 gives this row all spare vertical space, and the NORTH anchor keeps the button
        // just under the heading with the empty space below it.
        gridBagConstraints.weighty = 1;
        add(repoAccessButton, gridBagConstraints);
    }
    
}
