package se.pelrabex.extensions.ui;

import java.awt.Component;
import java.awt.Point;
import java.beans.PropertyChangeListener;
import java.util.Optional;
import java.util.concurrent.Future;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;

import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTWorkspace;

/**
 * The shell: the main window of the application with its status bar, busy
 * state and notifications, and the entry to open and edit objects.
 */
public interface Shell {

    /** What the shell shows. */
    enum ShellState {
        /** A repository is open for modeling. */
        MODELING
    }

    /**
     * A task shown with a progress bar in the status bar. It fires the
     * properties "text", "progress" (-1 when unknown) and "complete" (true
     * once done).
     */
    interface StatusProgress {

        /** Returns the text describing the task. */
        String getText();

        /** Returns the progress in percent, or -1 when unknown. */
        int getProgress();

        /** Adds a listener to the properties of the task. */
        void addPropertyChangeListener(PropertyChangeListener listener);

        /** Removes a property listener. */
        void removePropertyChangeListener(PropertyChangeListener listener);

        /** Returns the action run when the progress is clicked, or null; none by default. */
        default Action getOnClickAction() {
            return null;
        }

        /** Tells whether the user may abort the task; not by default. */
        default boolean isAbortable() {
            return false;
        }

        /** Aborts the task; does nothing by default. */
        default void abort() {
        }
    }

    /**
     * Where a popup of a status icon is shown: over a component, at a point
     * relative to it.
     */
    interface PopupUtil {

        /** Returns the component showing the icon. */
        Component getComponent();

        /** Returns where the popup points to, relative to the component. */
        Point getLocation();
    }

    /**
     * An icon of the status bar. It fires the properties "icon", "visible"
     * and "clickable" when they change.
     */
    interface StatusIcon {

        /** Returns the icon. */
        Icon getIcon();

        /** Tells whether the icon reacts to clicks. */
        boolean isClickable();

        /** Tells whether the icon is shown. */
        boolean isVisible();

        /** Called when the icon is clicked. */
        void clicked();

        /** Sets where popups of the icon are shown. */
        void setPopupUtil(PopupUtil popupUtil);

        /** Adds a listener to the properties of the icon. */
        void addPropertyChangeListener(PropertyChangeListener listener);

        /** Removes a property listener. */
        void removePropertyChangeListener(PropertyChangeListener listener);

        /** Returns the tool tip of the icon; none by default. */
        default Optional<String> getToolTipText() {
            return Optional.empty();
        }
    }

    /** Returns the main frame of the shell. */
    JFrame getShellFrame();

    /** Shows or hides the busy state of the shell. */
    void setBusy(boolean busy);

    /** Shows a notification. */
    void addNotification(ShellNotification notification);

    /** Shows the progress of a task in the status bar until it completes. */
    void showProgress(StatusProgress progress);

    /** Shows an indeterminate progress with the text in the status bar until the future is done. */
    void showProgress(Future<?> future, String text);

    /** Shows an icon in the status bar. */
    void showIcon(StatusIcon icon);

    /** Removes an icon from the status bar. */
    void removeIcon(StatusIcon icon);

    /** Opens the model in a page of the binder. */
    void open(MTModelHeader model);

    /** Opens the symbol: its home model, with the symbol selected. */
    void open(MTSymbolHeader symbol);

    /** Opens the extension document. */
    void open(MTDocumentHeader document);

    /** Opens the properties editor of the object at the position, on the named tab. */
    void edit(Object object, int x, int y, String tab);

    /** Opens the properties editor of the object on the named tab. */
    void edit(Object object, String tab);

    /** Runs the task after asking the user to save unsaved changes; the reason is shown in the question. */
    void runWithCheckForUnsavedChanges(String reason, Runnable task);

    /** Switches to another workspace of the open repository. */
    void switchWorkspace(MTWorkspace workspace);

    /** Draws attention to the component with the message, for the given time in milliseconds. */
    void highlightComponent(JComponent component, String message, int duration);
}
