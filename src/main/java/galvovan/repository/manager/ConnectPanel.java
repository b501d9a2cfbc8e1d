/*
 * Login screen for a single server, showing a logo, the server name, a login button and an error
 * line. Clicking the button, or pressing Enter while focus is inside the panel, calls doLogin.
 * doLogin puts the button into a loading state and hands the server to the onLogin callback. The
 * outcome comes back through setLoginResult, which hides the working glass pane, restores the
 * button and turns the result into a message. connect() starts the same login from code, after
 * hiding the button and showing the glass pane, so the panel must already be inside a root pane.
 */
package galvovan.repository.manager;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.auth.Server;
import se.pelrabex.mt.ui.UIWorkingGlassPane;
import se.pelrabex.mt.ui.buttons.UILoadButton;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class ConnectPanel extends JPanel {

    /**
     * ResourceBundle.getBundle loads "LangBundle" for the JVM's default locale.
     */
    private final ResourceBundle langBundle = ResourceBundle.getBundle("LangBundle");

    private final Server server;
    private final Consumer<Server> onLogin;

    private UILoadButton connectButton;
    private JLabel errorMessage;

    /**
     * Created once and reused for every login attempt; setLoginResult hides it again.
     */
    private UIWorkingGlassPane wgp = new UIWorkingGlassPane(UIWorkingGlassPane.TickerType.MEDIUM);

    public ConnectPanel(Server server, Consumer<Server> onLogin) {
        this.server = server;
        this.onLogin = onLogin;

        initComponents();

        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Enter start a login whenever any component
        // inside this panel has focus.
        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "connect");
        getActionMap().put("connect", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doLogin();
            }
        });
    }

    private void setWorkingGlassPane() {
        // getRootPane is null until the panel is placed in a window, so calling connect() before
        // then fails here.
        getRootPane().setGlassPane(wgp);
        if(!wgp.isVisible()) {
            wgp.setVisible(true);
        }
    }

    /**
     * true both disables and hides the login button; false brings it back.
     */
    public void setConnected(boolean connected) {
        connectButton.setEnabled(!connected);
        connectButton.setVisible(!connected);
    }

    public void connect() {
        setConnected(true);
        setWorkingGlassPane();
        doLogin();
    }

    public void setLoginResult(ServerRepositorySourceModel.LoginResult result) {
        wgp.setVisible(false);
        connectButton.setLoading(false);
        connectButton.setEnabled(true);
        connectButton.setVisible(true);
        switch (result.getMessage()) {
            case LOGGED_ON:
                // A single space, as at creation, keeps the label's height so the layout does not
                // shift.
                errorMessage.setText(" ");
                break;
            case FAILED_CREDENTIALS:
                errorMessage.setText(langBundle.getString("galvovan.repository.viewer.invalidCredentials"));
                break;
            case FAILED_TO_CONNECT:
                String msg = langBundle.getString("galvovan.repository.viewer.failedToConnect");
                // When the port verifier supplies a message, it replaces the generic connection
                // failure text.
                if (result.getPortVerifierErrorMessage() != null) {
                    msg = result.getPortVerifierErrorMessage();
                }
                errorMessage.setText(msg);
                break;
            case INCORRECT_VERSION:
                String message;
                // A server version of 0.0 is treated as unknown.
                if (result.getServerVersion().getMajor() == 0 && result.getServerVersion().getMinor() == 0) {
                    message = langBundle.getString("incompatible_unknown_server_version");
                } else {
                    // compareTo above zero means the client is newer; for example, client 5.2
                    // against server 5.1 selects the newer-client text. The format then receives
                    // the client version first and the server version second.
                    String compare = result.getClientVersion().compareTo(result.getServerVersion()) > 0 ?
                            langBundle.getString("galvovan.repository.viewer.clientIsNewerVersion") :
                            langBundle.getString("galvovan.repository.viewer.clientIsOlderVersion");
                    message = String.format(compare, result.getClientVersion(), result.getServerVersion());
                }
                errorMessage.setText(message);
                break;
            case SERVER_NOT_DEPLOYED:
                errorMessage.setText(langBundle.getString("galvovan.repository.viewer.serverNotDeployed"));
                break;
            case DISABLED_USER:
                errorMessage.setText(langBundle.getString("galvovan.repository.viewer.disabledUserCannotLogin"));
                break;
            case MESSAGE_SERVICE_FAILED:
                errorMessage.setText(langBundle.getString("galvovan.repository.viewer.failedMessageService"));
                break;
            case UNKNOWN_EXCEPTION:
                errorMessage.setText(langBundle.getString("Unknown_error."));
                break;
        }
    }

    private void initComponents() {
        JLabel logo = new JLabel("");
        logo.setIcon(new HiDpiIcon(getClass().getResource("/images/logo_5.png")));
        JLabel serverNameLabel = new JLabel(server.getName(), JLabel.CENTER);
        serverNameLabel.setFont(serverNameLabel.getFont().deriveFont(20f));
        connectButton = new UILoadButton();
        connectButton.setAction(new AbstractAction(langBundle.getString("LoginPanel.login")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                doLogin();
            }
        });
        connectButton.setFont(connectButton.getFont().deriveFont(16f));
        errorMessage = new JLabel(" ", JLabel.CENTER);
        errorMessage.setForeground(Color.RED);
        // The two outer columns share size group grp1 and grow, which centres the middle column.
        // The first and last rows share size group grp2 and take spare height, with a 30-pixel gap
        // above the button row and a 10-pixel gap below it.
        MigLayout layout = new MigLayout("", "[grow, sg grp1][][grow, sg grp1]", "[grow 30, sg grp2][][]30[]10[][grow 100, sg grp2]");
        setLayout(layout);
        add(logo, "cell 1 1, w 128!, h 128!, align center");
        add(serverNameLabel, "cell 1 2, w 250!, h 25!, align center");
        add(connectButton, "cell 1 3, w 150!, h 25!, align center");
        add(errorMessage, "cell 1 4, w 400!, h 15!, align center");
    }

    private void doLogin() {
        // The loading state stays on until setLoginResult switches it off.
        connectButton.setLoading(true);
        onLogin.accept(server);
    }


}
