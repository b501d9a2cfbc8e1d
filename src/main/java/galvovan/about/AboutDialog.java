/*
 * Builds a fixed, non-resizable about window. It shows a column of labels: the product logo and
 * title from the Features service when one is registered, then the application version, the Java
 * version and vendor, and the operating system name, version and architecture. A right-aligned
 * Close button sits below the column. All content is set up in the constructor, and both Close and
 * Enter dispose of the dialog.
 */
package galvovan.about;

import galvovan.Application;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.features.Features;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Shows the product, its logo and version, and the Java runtime it runs on.
 */
public class AboutDialog extends UIDialog {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    public AboutDialog(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle(langBundle.getString("About"));

        // The service lookup may return null. In that case the logo and the larger title are left
        // out, and the column starts with the version line.
        Features features = ExtensionFramework.getService(Features.class);
        JPanel info = new JPanel(new VerticalLayout(6));
        if (features != null) {
            info.add(new JLabel(features.getProductVariantLogo()));
            JLabel title = new JLabel(features.getProductTitle());
            title.setFont(title.getFont().deriveFont(18f));
            info.add(title);
        }
        info.add(new JLabel("Version " + Application.getVersionName()));
        info.add(new JLabel("Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")"));
        info.add(new JLabel(System.getProperty("os.name") + " " + System.getProperty("os.version")
                + " (" + System.getProperty("os.arch") + ")"));

        JButton close = new JButton(langBundle.getString("Close"));
        close.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(close);

        JPanel content = new JPanel(new BorderLayout(0, 12));
        content.setBorder(BorderFactory.createEmptyBorder(16, 16, 12, 16));
        content.add(info, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        // Making Close the default button lets Enter dismiss the dialog. pack sizes the dialog to
        // its labels before resizing is turned off, so it keeps the size of its content.
        getRootPane().setDefaultButton(close);
        pack();
        setResizable(false);
    }
}
