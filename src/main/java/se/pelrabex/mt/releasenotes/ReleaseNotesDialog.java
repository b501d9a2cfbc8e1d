/*
 * Shows a dialog with a heading naming the application version, a link to the release-notes
 * address from the language bundle, and a Close button. Outside code reaches it only through
 * showIfNeeded, which asks Tutorials whether Tutorial.RELEASE_NOTES should be shown and records it
 * as shown before building the dialog. The private constructor builds the whole layout, sizes the
 * window and places it over the parent.
 */
package se.pelrabex.mt.releasenotes;

import galvovan.Application;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.mt.tutorial.Tutorial;
import se.pelrabex.mt.tutorial.Tutorials;
import se.pelrabex.mt.ui.UIHyperlinkLabel;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Tells the user, once per release-notes version, what is new, with a link
 * to the release notes.
 */
public class ReleaseNotesDialog extends UIDialog {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private ReleaseNotesDialog(Frame parent) {
        super(parent, true);
        setTitle(langBundle.getString("ReleaseNote.title"));

        JPanel info = new JPanel(new VerticalLayout(8));
        // The bundle's title text is used twice: as the window title and, followed by
        // Application.getVersionName(), as the larger heading.
        JLabel heading = new JLabel(langBundle.getString("ReleaseNote.title") + " " + Application.getVersionName());
        heading.setFont(heading.getFont().deriveFont(16f));
        info.add(heading);
        // One bundle string serves as the link text, the action name and the address opened, so it
        // must parse as a URI or the click only logs an error.
        String url = langBundle.getString("ReleaseNote.URL");
        UIHyperlinkLabel link = new UIHyperlinkLabel(url);
        link.setAction(new AbstractAction(url) {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI(url));
                } catch (URISyntaxException | IOException | UnsupportedOperationException ex) {
                    Logger.getLogger(ReleaseNotesDialog.class.getName()).log(Level.WARNING, null, ex);
                }
            }
        });
        info.add(link);

        JButton close = new JButton(langBundle.getString("Close"));
        // Close only disposes the dialog, because showIfNeeded has already recorded the notes as
        // seen.
        close.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(close);

        JPanel content = new JPanel(new BorderLayout(0, 12));
        content.setBorder(BorderFactory.createEmptyBorder(16, 16, 12, 16));
        content.add(info, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        // With Close as the default button, Enter closes the dialog.
        getRootPane().setDefaultButton(close);
        // pack runs before setLocationRelativeTo so that centring over the parent uses the final
        // size.
        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * Shows the dialog if the user has not seen these release notes yet.
     *
     * @param parent the window to show it over
     */
    public static void showIfNeeded(Frame parent) {
        Tutorials tutorials = new Tutorials();
        if (tutorials.shouldShow(Tutorial.RELEASE_NOTES)) {
            // The flag is set before the dialog is shown, so the notes count as seen even if the
            // dialog is dismissed at once.
            tutorials.setBeenShown(Tutorial.RELEASE_NOTES, true);
            new ReleaseNotesDialog(parent).setVisible(true);
        }
    }
}
