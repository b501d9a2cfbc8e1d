/*
 * Panel that shows a repository's title above one or two action buttons, with the layout chosen by
 * Type. The constructor stores the repository, store and model, then dispatches to an init method.
 * That method builds the label and places it with the buttons in a GridBagLayout. Each button gets
 * a listener built from the button itself and the same store, model and repository.
 */
package galvovan.repository.users;

import galvovan.language.Babel;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.buttons.UILoadButton;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public abstract class BaseRepoPanel extends JPanel {

    public enum Type {
        REPO_ACCESS,
        PERM_GROUP,
        REPO_ROOT ;
    }

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * Shared size passed to both kinds of action button.
     */
    private final Dimension buttonDimension = new Dimension(24, 24);

    private MTRepository repository;
    private MTStore store;
    private ServerUsersModel model;
    private JLabel label;

    public BaseRepoPanel(
            MTRepository repository,
            MTStore store,
            ServerUsersModel model,
            Type type
    ) {
        this.model = model;
        this.store = store;
        this.repository = repository;

        // The fields are assigned first because every init method reads repository, and the
        // buttons also need store and model.
        switch (type){
            case REPO_ACCESS: initRepoAccess();
                break;
            case PERM_GROUP: initPermGroup();
                break;
            case REPO_ROOT: initRepoRoot();
        }
    }

    private void initPermGroup() {
        // The title is wrapped in bold tags and inserted into a localized format string; the tags
        // render because initLabel wraps the text in html.
        String title = "<b>" + repository.getTitle() + "</b>";

        initLabel(String.format(langBundle.getString("RepoPermGroupNodePanel.Title"), title));

        setSingleButtonConstraints(label, createAddPermGroupButton());
    }

    private void initRepoAccess() {
        String title = "<b>" + repository.getTitle() + "</b>";

        initLabel(String.format(langBundle.getString("RepoAccessNodePanel.Title"), title));

        setSingleButtonConstraints(label, createGiveAccessButton());
    }

    private void initRepoRoot() {
        String repoName = "<b>" + repository.getTitle() + "</b>";
        initLabel(String.format(langBundle.getString("RepositoryPanel.Title"), repoName));

        // give access button
        // add group button

        GridBagLayout layout = new GridBagLayout();
        // Equal weights split the width in half: the give-access button hugs the right edge of
        // column 0 and the permission-group button the left edge of column 1, so with 2-pixel
        // insets on each side the pair sits 4 pixels apart around the centre.
        layout.columnWeights = new double[] {0.5, 0.5};
        setLayout(layout);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // The label spans both button columns so it stays centred above them.
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new Insets(65,0,100, 0);
        add(label, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.insets = new Insets(0,0,0, 2);
        add(createGiveAccessButton(), gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0,2,0, 0);
        // Row 1 takes all extra vertical space, which keeps the label and buttons pushed to the
        // top of the panel.
        gridBagConstraints.weighty = 1.0;
        add(createAddPermGroupButton(), gridBagConstraints);
    }

    private void initLabel(String title) {
        label = new JLabel("<html>" + title + "</html>");
        // Keeps the current font name and style and only raises the size to 16.
        label.setFont(new java.awt.Font(
                label.getFont().getFontName(),
                label.getFont().getStyle(),
                16));
    }

    /**
     * Single-column layout: the label on top with 65 pixels above and 100 below, and the button
     * beneath it.
     */
    private void setSingleButtonConstraints(JLabel label, JButton button) {
        GridBagLayout layout = new GridBagLayout();
        setLayout(layout);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new Insets(65,0,100, 0);
        add(label, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        // The button row absorbs leftover height so the content stays anchored to the top.
        gridBagConstraints.weighty = 1.0;
        add(button, gridBagConstraints);
    }

    private UILoadButton createGiveAccessButton() {
        UILoadButton repoAccessButton = new UILoadButton(
                langBundle.getString("GiveAccessButton"), buttonDimension);
        repoAccessButton.setIcon(new HiDpiIcon(URLS.createURL("icon:t24/object_cube.png")));
        // The listener receives the button itself along with the store, model and repository.
        repoAccessButton.addActionListener(new GroupUserRepoAccessButtonListener(
                repoAccessButton, store, model, repository));

        return repoAccessButton;
    }

    private UILoadButton createAddPermGroupButton() {
        UILoadButton permGroupButton = new UILoadButton(
                langBundle.getString("AddPermGroupButton"), buttonDimension);
        permGroupButton.setIcon(new HiDpiIcon(URLS.createURL("icon:t24/lock_options.png")));
        permGroupButton.addActionListener(new GroupPermissionGroupButtonListener(
                permGroupButton, store, model, repository));
        return permGroupButton;
    }

}
