/*
 * Shows the current language's flag in the shell status bar and opens a language-switching popup
 * when clicked. The constructor reads the store's current language and language count, subscribes
 * to repository and language events, and registers a ShellAction with id set-current-language and
 * Ctrl+L as its key stroke. Store events call updateIcon or updateClickable, which refresh the
 * cached state and notify shell listeners through property changes named icon and clickable.
 * dispose undoes the service registration and both store subscriptions, so it should be called
 * once the icon is taken out of use.
 */
package galvovan.gui;

import galvovan.Application;
import galvovan.language.Babel;

import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.KeyStroke;

import org.osgi.framework.ServiceRegistration;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.Shell.PopupUtil;
import se.pelrabex.extensions.ui.Shell.StatusIcon;
import se.pelrabex.extensions.ui.ShellAction;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class StatusLanguageIcon implements StatusIcon {
    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final MTStore store;
    private final ShellImpl shell;
    /**
     * Carries icon and clickable change events to the listeners added through
     * addPropertyChangeListener.
     */
    private final PropertyChangeSupport pcs;
    /**
     * True only while the store reports more than one current language; for example, two languages
     * give true and one gives false.
     */
    private boolean clickable;
    private Icon icon;
    /**
     * The listener instances are kept so that dispose can remove exactly the objects that were
     * added.
     */
    private MTRepositoryStateListener repoListener;
    private MTLanguageListener langListener;
    
    private ShellAction switchAction;
    /**
     * Set by the shell through setPopupUtil; run reads its component and location to place the
     * popup, so it must be set before the action runs.
     */
    private PopupUtil popupUtil;
    private ServiceRegistration serviceReg;
    
    public StatusLanguageIcon(MTStore store, ShellImpl shell) {
        this.store = store;
        this.shell = shell;
        
        this.pcs = new PropertyChangeSupport(this);
        // The first icon uses the 24-pixel flag URL, while updateIcon later uses the no-argument
        // getIconURL.
        this.icon = new HiDpiIcon(
                store.getCurrentLanguage().getLocale().getIconURL(24));
        
        this.clickable = store.getCurrentLanguages().size() > 1;
        store.addRepositoryStateListener(repoListener = new MTRepositoryStateListener() {
            @Override
            public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
                // Noop
            }

            @Override
            public void workspaceOpened(MTWorkspaceHeader workspace) {
                // Once a workspace is open, the icon is rebuilt from whatever language the store
                // then reports as current.
                updateIcon();
            }

            @Override
            public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
                // Noop
            }
        });
        store.addLanguageListener(langListener = new MTLanguageListener() {
            @Override
            public void languageAdded(MTLanguage language) {
                // Adding or removing a language can cross the more-than-one threshold that decides
                // clickability.
                updateClickable();
            }

            @Override
            public void languageEdited(MTLanguage language) {
                // Edits to other languages are ignored, because only the current language's flag
                // is displayed.
                if (language.equals(store.getCurrentLanguage())) {
                    updateIcon();
                }
            }

            @Override
            public void languageRemoved(MTLanguage language) {
                updateClickable();
            }

            @Override
            public void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage) {
                updateIcon();
            }
        });
        
        this.switchAction = new ShellAction() {
            @Override
            public String getID() {
                return "set-current-language";
            }

            @Override
            public boolean isRunnable() {
                // The action runs only in modeling state; clicked checks this before calling run.
                return (shell.getState() == Shell.ShellState.MODELING);
            }

            @Override
            public void run() {
                // With a single language there is nothing to switch to, so no popup opens; this
                // guard also covers callers that run the action without checking isClickable.
                if (store.getCurrentLanguages().size() > 1) {
                    SwitchLanguagePopup popup = new SwitchLanguagePopup(
                            Application.getMainFrame(), store);
                    // The popup is anchored at the component and point supplied through
                    // setPopupUtil.
                    popup.show(popupUtil.getComponent(), popupUtil.getLocation().x, 
                            popupUtil.getLocation().y);
                }
            }

            @Override
            public void setEnabled(boolean bln) {
                // Enabledness is controlled by isRunnable
            }

            @Override
            public void setSelected(boolean bln) {
                // Noop
            }

            @Override
            public KeyStroke getKeyStroke() {
                return KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.CTRL_DOWN_MASK);
            }
        };
        // The registration is kept so that dispose can unregister the action from the extension
        // framework.
        this.serviceReg = ExtensionFramework.registerService(ShellAction.class.getName(), switchAction, null);
    }
    
    public void dispose() {
        if (this.serviceReg != null) {
            this.serviceReg.unregister();
        }
        store.removeLanguageListener(langListener);
        store.removeRepositoryStateListener(repoListener);
    }
    
    @Override
	public void setPopupUtil(PopupUtil popupUtil) {
		this.popupUtil = popupUtil;
	}

    @Override
    public void addPropertyChangeListener(PropertyChangeListener pl) {
        pcs.addPropertyChangeListener(pl);
    }

    @Override
    public void clicked() {
        // Clicks made outside modeling state are dropped without feedback.
        if (switchAction.isRunnable()) {
            switchAction.run();
        }
    }

    @Override
    public Icon getIcon() {
        return icon;
    }

    @Override
    public Optional<String> getToolTipText() {
        // The tooltip is a fixed bundle string that does not vary with the current language.
        return Optional.of(langBundle.getString("StatusLanguageIcon.tooltip"));
    }

    @Override
    public boolean isClickable() {
        return clickable;
    }

    @Override
    public boolean isVisible() {
        // The entry stays visible even when there is only one language and it is not clickable.
        return true;
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener pl) {
        pcs.removePropertyChangeListener(pl);
    }
    
    private void updateIcon() {
        MTLanguage language = store.getCurrentLanguage();
        // If there is no current language, the previous icon stays and only a warning is logged.
        if (language != null) {
            Icon oldIcon = this.icon;
            this.icon = new HiDpiIcon(language.getLocale().getIconURL());
            // Registered listeners receive the icon property with its old and new values.
            pcs.firePropertyChange("icon", oldIcon, this.icon);
        } else {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "Language is null in StatusLanguageIcon");
        }
    }
    
    private void updateClickable() {
        boolean old = this.clickable;
        this.clickable = store.getCurrentLanguages().size() > 1;
        // Only a real transition fires an event; for example, going from two languages to three
        // keeps clickable true and fires nothing.
        if (old != this.clickable) {
            pcs.firePropertyChange("clickable", old, this.clickable);
        }
    }
}
