package galvovan.publish.wizard;

import static galvovan.TestProgram.await;
import static galvovan.TestProgram.dialog;
import static galvovan.TestProgram.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import galvovan.TestProgram;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileLocatorService;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.ui.buttons.UIDropDownButton;

/**
 * The publish wizard's profiles panel, with the extension framework started as the program starts it: a web
 * pages profile created, copied, exported and imported through the panel's buttons and dialogs, as the user
 * does, and kept in the repository.
 */
class WebPagesPublishTest {

    @TempDir
    static Path home;

    private static MTRepositoryConnection connection;
    private static PublishWizard wizard;

    @BeforeAll
    static void openRepository() throws Exception {
        // On a headless machine the whole class is skipped before anything is started or opened.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the publish wizard needs a display");
        TestProgram.start(home);
        connection = TestProgram.open("Web");
        // The wizard is built and shown on the event thread, and invokeAndWait returns only once
        // it is assigned.
        SwingUtilities.invokeAndWait(() -> {
            wizard = new PublishWizard(null, TestProgram.nothing(Shell.class), false);
            wizard.setVisible(true);
        });
    }

    @AfterAll
    static void closeRepository() throws Exception {
        // wizard is null when the class was skipped, and then no connection was opened.
        if (wizard != null) {
            SwingUtilities.invokeAndWait(wizard::dispose);
            connection.close();
        }
        TestProgram.stop();
    }

    private static List<String> storedTitles() throws Exception {
        List<String> titles = new ArrayList<>();
        for (PublishProfile profile : ExtensionFramework.getService(PublishProfileLocatorService.class).findProfiles()) {
            titles.add(profile.getTitle() + "/" + profile.getDescription());
        }
        return titles;
    }

    /** Clicks the panel's button of the action named by the key, once its profile is the selected one. */
    private static void press(String actionKey, String selectedTitle) throws Exception {
        JList<?> profiles = find(wizard, JList.class);
        // The button acts on the selected profile, so the click waits until the list shows that
        // profile as selected.
        await(() -> profiles.getSelectedValue() instanceof PublishProfile p && selectedTitle.equals(p.getTitle()));
        TestProgram.press(wizard, actionKey);
    }

    /** Fills in the dialog of the title key, once it shows, and answers OK (or approves the file chooser's file). */
    private static void answer(String titleKey, Consumer<JDialog> fill) throws Exception {
        JDialog dialog = dialog(titleKey);
        // Filling and answering run on the event thread, as Swing components require.
        SwingUtilities.invokeAndWait(() -> {
            fill.accept(dialog);
            JOptionPane pane = find(dialog, JOptionPane.class);
            if (pane == null) {
                find(dialog, JFileChooser.class).approveSelection();
            } else {
                // A pane with an initial value is answered with it. Otherwise it is answered with
                // OK_OPTION.
                pane.setValue(pane.getInitialValue() != null ? pane.getInitialValue() : JOptionPane.OK_OPTION);
            }
        });
    }

    @Test
    void aProfileIsCreatedCopiedExportedAndImportedThroughTheProfilesPanel() throws Exception {
        File exported = home.resolve("intranet.publishx").toFile();
        // The click is queued, not waited for. It can open a dialog that blocks until answered,
        // and answer below is what fills that dialog in.
        SwingUtilities.invokeLater(() -> {
            find(wizard, UIDropDownButton.class).doClick(); // the menu of the kinds of profile that can be created
            for (Window w : Window.getWindows()) {
                JPopupMenu kinds = find(w, JPopupMenu.class);
                // The first kind in the menu is the one created.
                if (kinds != null && kinds.isShowing()) {
                    ((JMenuItem) kinds.getComponent(0)).doClick();
                }
            }
        });
        answer("Edit_Profile", d -> {
            find(d, JTextField.class).setText("Intranet");
            find(d, JTextArea.class).setText("Our processes");
        });
        press("ProfilesPanel.copyProfile", "Intranet");
        answer("Copy_profile", d -> { }); // as offered: "Copy of Intranet"
        press("ProfilesPanel.exportProfile", "Copy of Intranet");
        answer("Export_profile", d -> find(d, JFileChooser.class).setSelectedFile(exported));
        answer("Done", d -> { });
        // The import runs with the copy selected, and the imported profile keeps the title "Copy
        // of Intranet", so there are two of them.
        press("ProfilesPanel.importProfile", "Copy of Intranet");
        answer("Import_profile", d -> find(d, JFileChooser.class).setSelectedFile(exported));

        // Three of the six were made here: "Intranet", its copy and the imported copy.
        await(() -> find(wizard, JList.class).getModel().getSize() == 6); // with the web, report and Excel profiles
        // The titles are sorted because the order findProfiles returns is not relied on.
        assertEquals(List.of("Copy of Intranet/Our processes", "Copy of Intranet/Our processes", "Intranet/Our processes"),
                storedTitles().stream().filter(t -> t.endsWith("/Our processes")).sorted().toList());
    }
}
