/*
 * Builds a Swing dialog that shows support contact details and three local locations (settings
 * folder, log file, plugin folder), and lets the user open them or follow links through
 * java.awt.Desktop. The constructor first calls initComponents, which creates the widgets, wires
 * the listeners and lays them out with GroupLayout. It then replaces the placeholder texts with
 * strings from the supplied ResourceBundle and the computed paths. The paths come from two system
 * properties and from LoggZookeeper when the instance is created, and are held in final fields
 * shared by the read-only text fields and the buttons. Each click handler delegates to a Desktop
 * action and logs any IOException instead of reporting it in the dialog.
 */
package se.pelrabex.mt.gui;

import galvovan.logg.LoggZookeeper;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import se.pelrabex.mt.ui.dialog.UIDialog;

public class SupportDialog extends UIDialog {

    /**
     * Source of the localized texts set in the constructor and of the link addresses read at click
     * time; support.helpcenterURL is looked up only on click, so if that key is missing the
     * MissingResourceException comes from the event handler, not from construction.
     */
    private final ResourceBundle resourceBundle;
    /**
     * Base folder named by a system property; the property must be set, because File's constructor
     * throws NullPointerException for a null path, which would abort creation of the dialog. Here
     * it only serves as the parent of pluginFolder.
     */
    private final File local = new File(System.getProperty("2c8.appdata.local"));
    /**
     * Settings folder shown in textFieldSettings and opened by openPelrabexButton; it has the same
     * non-null property requirement as local.
     */
    private final File roaming = new File(System.getProperty("2c8.appdata.roaming"));
    /**
     * Read during instance initialisation, after the UIDialog constructor returns and before the
     * constructor body runs; the log text field and sendLogFileButton both use this single value.
     */
    private final Path logfile = LoggZookeeper.getLogFile();
    /**
     * The ext subfolder of local, e.g. a local value of /data/app gives /data/app/ext; built
     * without checking that the folder exists.
     */
    private final File pluginFolder = new File(local, "ext");

    /**
     * initComponents must run before the setText calls below, because the widget fields stay null
     * until it creates them. Its English texts are placeholders, so the wording users see comes
     * from resourceBundle, apart from the email address and phone number, which are fixed strings
     * here.
     */
    public SupportDialog(java.awt.Frame parent, boolean modal, ResourceBundle resourceBundle) {
        super(parent, modal);
        LoggZookeeper.getLogFile();
        this.resourceBundle = resourceBundle;
        initComponents();
        this.setTitle(resourceBundle.getString("support.title"));
        textFieldSettings.setText(roaming.getAbsolutePath());
        // HTML makes the address render as an underlined link, but JLabel does not follow the href
        // itself; the click is handled by the mouse listener added in initComponents.
        emailInfoLabel.setText("<html><a href=\"mailto:support@vendor.example\">support@vendor.example</a></html>");
        emailLabel.setText(resourceBundle.getString("support.email"));
        textFieldLog.setText(logfile.toAbsolutePath().toString());
        openPelrabexButton.setText(resourceBundle.getString("support.open.2conciliate.folder"));
        openPluginButton.setText(resourceBundle.getString("support.open.plugin.folder"));
        phoneInfoLabel.setText("+00 (0)00 00 00 01");
        phoneLabel.setText(resourceBundle.getString("support.phone"));
        textFieldExtensions.setText(pluginFolder.getAbsolutePath());
        sendLogFileButton.setText(resourceBundle.getString("support.sendlogfile"));
        supportInfoTitel.setText(resourceBundle.getString("support.subheading1"));
        stuffWeMightNeedTitel.setText(resourceBundle.getString("support.subheading2"));
        // The href and the visible text come from separate bundle keys; the href is display markup
        // only, and screenShareLabelMouseReleased reads support.screenshare.adress again to open
        // it.
        screenShareLabel.setText("<html><a href=\"" + resourceBundle.getString("support.screenshare.adress") + "\">" + resourceBundle.getString("support.screenshare.text") + "</a></html>");
        guidesManualsLabel.setText(resourceBundle.getString("support.subheading3"));
        helpCenterLabel.setText("<html><a href=\"" + resourceBundle.getString("support.helpcenterLabel") + " \">" + resourceBundle.getString("support.helpcenterLabel") + "</a></html>");
        // A hand cursor is the only hover cue that these three plain JLabels are clickable.
        this.screenShareLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        this.helpCenterLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        this.emailInfoLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    /**
     * Creates all widgets with English default texts, attaches the listeners, arranges the content
     * pane with GroupLayout and packs the dialog; it runs once, from the constructor.
     */
    private void initComponents() {

        emailLabel = new JLabel();
        emailInfoLabel = new JLabel();
        supportInfoTitel = new JLabel();
        phoneLabel = new JLabel();
        phoneInfoLabel = new JLabel();
        stuffWeMightNeedTitel = new JLabel();
        sendLogFileButton = new JButton();
        openPelrabexButton = new JButton();
        openPluginButton = new JButton();
        spaceLabel = new JLabel();
        textFieldLog = new JTextField();
        textFieldSettings = new JTextField();
        textFieldExtensions = new JTextField();
        screenShareLabel = new JLabel();
        guidesManualsLabel = new JLabel();
        helpCenterLabel = new JLabel();

        // Closing the window disposes it rather than only hiding it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        emailLabel.setText("Email:");

        emailInfoLabel.setText("support@vendor.example");

        supportInfoTitel.setFont(new Font("Tahoma", 1, 12));
        supportInfoTitel.setText("Contact 2conciliate software support");

        phoneLabel.setText("Phone:");

        phoneInfoLabel.setText("+00 (0)000 00 00 02");

        stuffWeMightNeedTitel.setFont(new Font("Tahoma", 1, 12));
        stuffWeMightNeedTitel.setText("Support may ask for the following things");

        sendLogFileButton.setText("Send log file");
        // The anonymous listeners only forward to the private handler methods below, so all the
        // behaviour lives in those methods.
        sendLogFileButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                sendLogFileButtonActionPerformed(evt);
            }
        });

        openPelrabexButton.setText("Open .2conciliate folder");
        openPelrabexButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                openPelrabexButtonActionPerformed(evt);
            }
        });

        openPluginButton.setText("Open plugin folder");
        openPluginButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                openPluginButtonActionPerformed(evt);
            }
        });

        // Six spaces give this label a height; it sits in the last row under the only stretchable
        // vertical gap, so any extra height of the dialog ends up above it.
        spaceLabel.setText("      ");

        // The path fields are read-only so a user can select and copy a path for support but
        // cannot edit it; the buttons use the File and Path fields, not these texts.
        textFieldLog.setEditable(false);

        textFieldSettings.setEditable(false);

        textFieldExtensions.setEditable(false);

        screenShareLabel.setText("<html><a href=\"http://vendor.example/sv/kundtjaenst/instruktionsfilmer/supportform\">Start Screen Sharing</a></html>");
        // Only mouseReleased is handled; Swing delivers the release to the label that got the
        // press, so the link opens even if the pointer has moved off the label.
        screenShareLabel.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent evt) {
                screenShareLabelMouseReleased(evt);
            }
        });
        emailInfoLabel.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent evt) {
                try {
                    sendMailMouseReleased(evt);
                } catch (URISyntaxException e) {
                    // mouseReleased cannot throw checked exceptions, so a URISyntaxException from
                    // building the mailto URI is rethrown unchecked and reaches the event dispatch
                    // thread's uncaught-exception handling.
                    throw new RuntimeException(e);
                }
            }
        });


        // Clicks open the address stored under support.helpcenterURL, which is looked up on every
        // click.
        helpCenterLabel.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent evt) {
                openHelpCenterMouseReleased(evt);
            }
        });

        guidesManualsLabel.setFont(new Font("Tahoma", 1, 12));
        guidesManualsLabel.setText("Guides and manuals");

        helpCenterLabel.setText("Vendor Helpcenter");

        // GroupLayout needs every component in both the horizontal and the vertical group; a
        // component placed in only one of them causes an IllegalStateException when the layout is
        // computed.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The headings sit at the left margin. Below them, after a 10-pixel indent, come two
        // blocks: the buttons and the screen-share link in one column beside a column of the three
        // path fields, and then the caption column, a 30-pixel gap and the value column. The
        // extensions field has a preferred width of 362 and can grow without limit, which widens
        // the whole text-field column.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(guidesManualsLabel)
                                        .addComponent(supportInfoTitel)
                                        .addComponent(stuffWeMightNeedTitel)
                                        .addComponent(spaceLabel)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGap(10, 10, 10)
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                                                        .addComponent(openPluginButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                        .addComponent(openPelrabexButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                        .addComponent(sendLogFileButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                        .addComponent(screenShareLabel, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                        .addComponent(textFieldLog)
                                                                        .addComponent(textFieldSettings)
                                                                        .addComponent(textFieldExtensions, GroupLayout.DEFAULT_SIZE, 362, Short.MAX_VALUE)))
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                        .addComponent(phoneLabel)
                                                                        .addComponent(emailLabel)
                                                                        .addComponent(helpCenterLabel))
                                                                .addGap(30, 30, 30)
                                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                        .addComponent(emailInfoLabel)
                                                                        .addComponent(phoneInfoLabel))
                                                                .addGap(0, 0, Short.MAX_VALUE)))))
                                .addContainerGap())
        );

        // Linked components all take the width of the widest one, so the three buttons form one
        // even column and their path fields start at the same x position.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[]{openPelrabexButton, openPluginButton, sendLogFileButton});

        // Keeps the Email and Phone captions equally wide so their values line up in one column.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[]{emailLabel, phoneLabel});

        // Gives the help-center link the same width as the guides heading above it.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[]{guidesManualsLabel, helpCenterLabel});

        // Keeps the email and phone values equally wide so the value column has one edge.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[]{emailInfoLabel, phoneInfoLabel});

        // Rows from top to bottom: guides heading, help-center link, contact heading, email row,
        // phone row, a 16-pixel gap, second heading, three button rows each baseline-aligned with
        // its path field, the screen-share link, then spaceLabel. Text fields and the screen-share
        // label are fixed at their preferred height, so only the gap before spaceLabel stretches.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(guidesManualsLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(helpCenterLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(supportInfoTitel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(emailLabel)
                                        .addComponent(emailInfoLabel))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(phoneLabel)
                                        .addComponent(phoneInfoLabel))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE))
                                .addGap(16, 16, 16)
                                .addComponent(stuffWeMightNeedTitel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(sendLogFileButton)
                                        .addComponent(textFieldLog, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(openPelrabexButton)
                                        .addComponent(textFieldSettings, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(openPluginButton)
                                        .addComponent(textFieldExtensions, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(screenShareLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(spaceLabel))
        );

        // Sizes the dialog from the placeholder texts set above, because the constructor applies
        // its bundle texts only after this call.
        pack();
    }

    /**
     * Desktop.open hands the log file to the platform's default application for its type. An
     * IOException, e.g. when no application is associated, is logged at SEVERE with a null message
     * and the dialog shows nothing. Desktop.getDesktop throws UnsupportedOperationException where
     * the desktop API is unavailable, and that is not caught here.
     */
    private void sendLogFileButtonActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            Desktop.getDesktop().open(logfile.toFile());
        } catch (MalformedURLException ex) {
            Logger.getLogger(SupportDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(SupportDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Passes the settings folder to Desktop.browse as a file: URI, leaving it to the platform how
     * a folder URI is shown; failures are logged the same way as in the log-file handler.
     */
    private void openPelrabexButtonActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            Desktop.getDesktop().browse(roaming.toURI());
        } catch (MalformedURLException ex) {
            Logger.getLogger(SupportDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(SupportDialog.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Same as the settings handler, but for pluginFolder.
     */
    private void openPluginButtonActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            Desktop.getDesktop().browse(pluginFolder.toURI());
        } catch (MalformedURLException ex) {
            Logger.getLogger(SupportDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(SupportDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Builds the address from the bundle on every click. new URL rejects a string without a known
     * protocol with MalformedURLException, and toURI rejects characters that URI does not allow,
     * e.g. an unencoded space, with URISyntaxException; all three failures are only logged.
     */
    private void screenShareLabelMouseReleased(java.awt.event.MouseEvent evt) {
        try {
            Desktop.getDesktop().browse(new URL(resourceBundle.getString("support.screenshare.adress")).toURI());
        } catch (MalformedURLException ex) {
            Logger.getLogger(SupportDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(SupportDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (URISyntaxException ex) {
            Logger.getLogger(SupportDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Opens the user's mail client with a new message addressed to support. The URI is built here
     * so that its URISyntaxException propagates to the listener, while an IOException from
     * launching the mail client is logged.
     */
    private void sendMailMouseReleased(java.awt.event.MouseEvent evt) throws URISyntaxException {
        URI mailSupport = new URI("mailto:support@vendor.example");
        try {
            Desktop.getDesktop().mail(mailSupport);
        } catch (MalformedURLException ex) {
            Logger.getLogger(SupportDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(SupportDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Works like the screen-share handler, but takes its address from support.helpcenterURL.
     */
    private void openHelpCenterMouseReleased(java.awt.event.MouseEvent evt) {
        try {
            Desktop.getDesktop().browse(new URL(resourceBundle.getString("support.helpcenterURL")).toURI());
        } catch (MalformedURLException ex) {
            Logger.getLogger(SupportDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(SupportDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (URISyntaxException ex) {
            Logger.getLogger(SupportDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Widget fields are assigned in initComponents and are null until it runs.
     */
    private JLabel guidesManualsLabel;
    private JLabel helpCenterLabel;
    private JLabel emailInfoLabel;
    private JLabel emailLabel;
    private JButton openPelrabexButton;
    private JButton openPluginButton;
    private JLabel phoneInfoLabel;
    private JLabel phoneLabel;
    private JLabel screenShareLabel;
    private JButton sendLogFileButton;
    private JLabel spaceLabel;
    private JLabel stuffWeMightNeedTitel;
    private JLabel supportInfoTitel;
    private JTextField textFieldExtensions;
    private JTextField textFieldLog;
    private JTextField textFieldSettings;
}
