/*
 * Menu that lists the active workspaces of the current repository and switches the shell to the
 * one chosen. When its popup is requested and a load is due, setPopupMenuVisible starts a
 * LoadWorker that queries and sorts workspaces off the event thread, while an animated loading
 * icon and a grey overlay are shown. done passes the result to a callback that rebuilds the menu
 * items and reapplies the most recently requested popup state. The isLoading, needsLoad and
 * isActive flags coordinate these steps across threads and repeated requests.
 */
package galvovan.gui;

import galvovan.language.Babel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.icons.UIAnimatedIcon;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class WorkspaceMenu extends JMenu {

	private final MTStore store;
    private final Shell shell;
    private final Icon defaultIcon;

    private final UIBarsLoadIcon loadIcon = new UIBarsLoadIcon(new Dimension(24, 24), 3);
    /**
     * isLoading blocks a second load while one is running and drives the overlay; needsLoad is
     * cleared during a load and set again after a non-empty result, so each later opening reloads;
     * isActive records the latest requested popup visibility.
     */
    private boolean isLoading = false;
    private boolean needsLoad = true;
    private boolean isActive = false;

    public WorkspaceMenu(MTStore store, Shell shell) {
        super(Babel.getInstance().getLanguageBundle().getString("ShellActions.switchWorkspace"));
        this.store = store;
        this.shell = shell;
        this.defaultIcon = new HiDpiIcon(URLS.createURL("icon:t24/elements_tree.png"));
        setIcon(defaultIcon);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (isLoading) {
            Graphics2D g2 = (Graphics2D) g.create();
            // A translucent grey with alpha 60 of 255 dims the menu while loading.
            g2.setColor(new Color(127, 127, 127, 60));
            g2.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    @Override
    public void setPopupMenuVisible(boolean b) {
        this.isActive = b;
        // A load starts only when the popup is being shown on an enabled menu and no load is
        // running; every other request goes straight to JMenu.
        if (b && isEnabled() && needsLoad && !isLoading) {
            isLoading = true;
            needsLoad = false;

            UIAnimatedIcon ai = new UIAnimatedIcon(loadIcon);
            setIcon(ai);
            setDisabledIcon(ai);
            loadIcon.start(new Component[]{this});

			new LoadWorker(store, (workspaces) -> {
				if (workspaces.isEmpty()) {
					// An empty result disables the menu, and because needsLoad is not restored, no
					// later load starts from here.
					setEnabled(false);
				} else {
					removeAll();
					workspaces.forEach((ws) -> {
						Action switchAction = new AbstractAction(ws.getTitle(),
								new HiDpiIcon(URLS.createURL("icon:t24/elements_branch.png"))) {
							@Override
							public void actionPerformed(ActionEvent e) {
								shell.switchWorkspace(ws);	
							}										
						};
						// The item for the current workspace is disabled, so only other workspaces
						// can be chosen.
						switchAction.setEnabled(!ws.equals(store.getCurrentWorkspace()));
						add(switchAction);
					});
					// Reapplies the latest requested visibility; isLoading is still true here, so
					// this call takes the else branch and shows or hides the rebuilt popup
					// directly.
					setPopupMenuVisible(isActive);
					needsLoad = true;
					isLoading = false;
				}
			}).execute();
        } else {
            super.setPopupMenuVisible(b);
        }
    }

	private class LoadWorker extends SwingWorker<List<MTWorkspace>, Void> {
		private final MTStore store;
		private final Consumer<List<MTWorkspace>> consumer;

		public LoadWorker(MTStore store, Consumer<List<MTWorkspace>> consumer) {
			this.store = store;
			this.consumer = consumer;
		}

		@Override
		protected List<MTWorkspace> doInBackground() throws Exception {
			// Runs on a worker thread, keeps only active workspaces and orders them newest
			// creation date first by negating the comparison.
			return store.getCurrentRepository().findWorkspaces().stream()
					.filter(ws -> ws.isActive())
					.sorted((a, b) -> -a.getCreationDate().compareTo(b.getCreationDate()))
					.collect(Collectors.toList());
		}

		@Override
		protected void done() {
			try {
				// get rethrows any failure from doInBackground wrapped in ExecutionException,
				// which is then rewrapped as unchecked.
				consumer.accept(get());
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			} finally {
				// Cleared in finally so that a failed load does not leave the overlay painted.
				isLoading = false;
				// The default icons are restored only through the stop callback, replacing the
				// animated icon set when the load began.
				loadIcon.stop(300, new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						setIcon(defaultIcon);
						setDisabledIcon(defaultIcon);
					}
				});
			}
		}
	}
}
