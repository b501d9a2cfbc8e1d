/*
 * Keeps track of pages shown either as tabs in one main tabbed pane or in separate model page
 * windows. It maps each page's component to the page, listens for changes on every page it opens,
 * and tells registered binder listeners when a page is opened, selected or closed. Opening a page
 * either focuses the page where it already is or adds it as a new tab or window. Every close
 * request ends in closePages: it drops pages that may not close, asks about unsaved changes on the
 * calling thread, saves on a single-thread executor, and removes the pages in the worker's done
 * step. Store language events close or refresh pages, and drag handling moves a page between tab
 * panes.
 */
package se.pelrabex.mt.shell.binder;

import galvovan.util.ExceptionHandler;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.IntPredicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.BinderEvent;
import se.pelrabex.extensions.ui.BinderListener;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.ShellAction;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.shell.DefaultShellActions;
import se.pelrabex.mt.shell.ShellActions;
import se.pelrabex.mt.ui.dialog.CloseWindowDialog;
import se.pelrabex.mt.ui.tabs.nicetabs.MouseDragEventSupport;

/**
 * Implementation of the Binder.
 *
 */
public class BinderImpl implements Binder, ChangeListener {
    /** Mapping of Components in the main TabbedPagePane or in ModelPageWindow.TabbedPagePanes to Pages. */
    private final Map<Component, Page<?>> pageMap = new HashMap<>();
    /**
     * Close workers run here one at a time in submission order, so the saves from two close
     * requests never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final ShellActions actions;
    private final ModelPageWindows modelPageWindows;
    private final TabbedPagePane mainTabbedPagePane;
    /**
     * The fire methods loop over this list directly, so a listener must not add or remove
     * listeners while it is being notified.
     */
    private final List<BinderListener> binderListeners = new ArrayList<>();

    /**
     * Adding or removing a language closes every closable page and discards unsaved changes.
     * Editing a language is ignored. Switching language only refreshes each page's tab or window.
     */
    public BinderImpl(MTStore store, ShellActions actions, ShellImpl shell) {
        this.actions = actions;
        store.addLanguageListener(new MTLanguageListener() {

            @Override
            public void languageAdded(MTLanguage language) {
                closeAllPages(false, null);
            }

            @Override
            public void languageEdited(MTLanguage language) {
            }

            @Override
            public void languageRemoved(MTLanguage language) {
                closeAllPages(false, null);
            }

            @Override
            public void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage) {
                // Pages are refreshed in the order findAllPages returns them, which follows the
                // main pane's tab order.
                findAllPages().forEach(BinderImpl.this::refreshPage);
            }
        });
        // The second callback closes the page through closePages with the unsaved-changes prompt
        // and without forcing. The first callback does nothing.
        this.mainTabbedPagePane = new TabbedPagePane(this, t -> {
        }, page -> closePages(page, true, null, false));
        this.modelPageWindows = new ModelPageWindows(this, shell);
    }
    
    /**
     * Find the frame associated with the page
     */
    public Optional<ModelPageWindows.ModelPageFrame> findFrame(Page page) {
        return modelPageWindows.findFrameByPage(page);
    }

    @Override
    public void addBinderListener(BinderListener l) {
        binderListeners.add(l);
    }

    @Override
    public void removeBinderListener(BinderListener l) {
        binderListeners.remove(l);
    }

    @Override
    public final void stateChanged(ChangeEvent e) {
        // This binder registers itself as change listener on every page it opens, so page changes
        // arrive here. Events whose source is not a Page are ignored.
        if (e.getSource() instanceof Page page) {
            refreshPage(page);
        }
    }

    /**
     * Both the main pane and the windows are asked to refresh, since the page may live in either.
     */
    private void refreshPage(Page page) {
        mainTabbedPagePane.refreshPane(page);
        modelPageWindows.refreshWindow(page);
    }

    @Override
    public List<Page<?>> findAllPages() {
        // The comparator is a plain three-way compare of orderOfPage. For example, orders 3 and 1
        // return 1, so the second page sorts first.
        List<Page<?>> result = new ArrayList<>(pageMap.values());

        result.sort((o1, o2) -> {
            if (mainTabbedPagePane.orderOfPage(o1) > mainTabbedPagePane.orderOfPage(o2)) {
                return 1;
            } else if (mainTabbedPagePane.orderOfPage(o1) < mainTabbedPagePane.orderOfPage(o2)) {
                return -1;
            } else {
                return 0;
            }
        });

        return result;
    }

    @Override
    public Optional<Page<?>> getSelectedPage() {
        // A page focused in a model window wins over the main pane's selected tab.
        return modelPageWindows.getFocusedPage().or(mainTabbedPagePane::getSelectedPage);
    }

    public Optional<Page<?>> findPage(Page<?> page) {
        // The main pane is searched before the windows; findPageByContent searches in the opposite
        // order.
        return mainTabbedPagePane.findPage(page).or(() -> modelPageWindows.findPage(page));
    }
    
    public boolean isAttached(Page page) {
        return mainTabbedPagePane.isAttached(page);
    }

    @Override
    public Optional<Page<?>> findPageByContent(Object content) {
        return modelPageWindows.findPageByContent(content).or(() -> mainTabbedPagePane.findPageByContent(content));
    }

    @Override
    public Optional<Page<?>> findPageByTag(String tag) {
        // Pages without a tag never match. If two pages share a tag, HashMap iteration order
        // decides which one is returned.
        return pageMap.values().stream()
                      .filter(page -> page.getTag().map(tag::equals).orElse(false))
                      .findFirst();
    }

    @Override
    public void closePage(Page page, boolean checkForUnsavedChanges, Runnable callback) {
        // Without forcing, closePages drops main-pane pages whose canClose is false.
        closePage(page, checkForUnsavedChanges, callback, false);
    }

    public void closePage(Page page, boolean checkForUnsavedChanges, Runnable callback, boolean forceClose) {
        closePages(List.of(page), checkForUnsavedChanges, callback, forceClose);
    }

    @Override
    public void closeCurrentPage(boolean checkForUnsavedChanges, Runnable callback) {
        // Only the main pane's selected tab is considered, not a page focused in a model window,
        // and only when that tab is user-closable.
        if (mainTabbedPagePane.isTabComponentUserClosable(mainTabbedPagePane.getSelectedIndex())) {
            getPage(mainTabbedPagePane.getSelectedComponent()).ifPresent(page -> {
                Collection<Page> pages = new ArrayList<>();
                pages.add(page);
                closePages(pages, checkForUnsavedChanges, callback, false);
            });
        }

    }

    @Override
    public void closeAllPages(boolean checkForUnsavedChanges, Runnable callback) {
        closeAllPages(checkForUnsavedChanges, callback, false, false);
    }

    @Override
    public void closeOtherPages(boolean checkForUnsavedChanges, Runnable callback) {
        // Collects every user-closable main-pane tab except the selected one. Pages in model
        // windows are left open.
        Collection<Page> pages = new ArrayList<>();
        for (int i = 0; i < mainTabbedPagePane.getTabCount(); i++) {
            if (i != mainTabbedPagePane.getSelectedIndex() && mainTabbedPagePane.isTabComponentUserClosable(i)) {
                getPage(mainTabbedPagePane.getComponentAt(i)).ifPresent(pages::add);
            }
        }
        closePages(pages, checkForUnsavedChanges, callback, false);
    }

    final public void openPageAt(Page page, int position) {
    	openPageAt(page, position, false, true);
    }

    @Override
    final public void openPage(Page page) {
        openPageAt(page, Integer.MAX_VALUE);
    }
    
    @Override
    public void openPageInNewWindow(Page page) {
        // Only pages whose content is an MTModelHeader may go into a window. Any other page is
        // only logged.
        if (page.getContent() instanceof MTModelHeader) {

            // A tab already in the main pane is moved into a window rather than opened a second
            // time.
            if (isPageOpenInMainTabPane(page)) {
                /*
                 * Page is open in the main TabbedPageWindow. Directly transform
                 * it into a window.
                 */
                openTabInWindow(page);
                return;
            }

            if (isPageOpenInWindow(page)) {

                // If some frame is focused, a new window for the page opens only when that frame
                // holds more than one tab; a single-tab frame leaves everything as it is. If no
                // frame is focused, the frame holding the page is focused.
                modelPageWindows.getFocusedFrame().ifPresentOrElse(focusedFrame -> {
                    if (focusedFrame.getOpenedTabs().size() > 1) {
                        openNewPageInWindow(page);
                    }
                }, () -> {
                    /* ModelPageFrame not already focused */
                    modelPageWindows.focus(page);
                });
                return;
            }

            /*
             * If page is not already open in any window or maintabbedpagepane
             * we open a new window.
             */
            openNewPageInWindow(page);
            return;
        }

        Logger.getLogger(BinderImpl.class.getName()).log(Level.SEVERE, "Trying to open non MTModelHeaderPage in a window.");
    }
    
    public void openAttachedPage(Page page) {
        openAttachedPage(page, Integer.MAX_VALUE);
    }
    
    @Override
    public void openAttachedPage(Page page, int relativePosition) {
        // Same as openPageAt with the attached flag set and select-on-open on.
        openPageAt(page, relativePosition, true, true);
    }   
    
    public void openTabInWindow(Page page, Point point) {
        if (page.getContent() instanceof MTModelHeader) {
            // Unlike openNewPageInWindow, this neither adds the change listener nor puts the page
            // into pageMap. The page keeps whatever registration it got when it was opened in the
            // main pane. Pages that are not MTModelHeader are silently ignored.
            modelPageWindows.openNewWindow(page, mainTabbedPagePane, point, p -> closePages(p,true,null,false));
            /* focus the new tab */
            firePageSelected(page);
            firePageOpened(page);
            
        }
    }

    private boolean isPageOpenInMainTabPane(Page page) {
        // indexOfPage returns -1 when the pane holds no tab for the page.
        return mainTabbedPagePane.indexOfPage(page) != -1;
    }

    private boolean isPageOpenInWindow(Page page) {
        return modelPageWindows.findPage(page).isPresent();
    }

    @SuppressWarnings("unchecked")
    private void openTabInWindow(@SuppressWarnings("rawtypes") Page page) {
        openTabInWindow(page,null);
    }
    
    @SuppressWarnings("unchecked")
    private void openNewPageInWindow(Page page) {
        // The page is registered in pageMap and as a change source after the window is created, so
        // close requests, unsaved-change checks and tag lookups can see it.
        modelPageWindows.openNewWindow(page, mainTabbedPagePane, null, p -> closePages(p,true,null,false));        
        page.addChangeListener(this);
        pageMap.put(page.getComponent(), page);       
        firePageSelected(page);
        firePageOpened(page);
    }

    public void closeAllPages(boolean checkForUnsavedChanges, Runnable callback, boolean forceClose, boolean closeUncloseable) {
        // collect the pages of all extra windows and the closable pages of the main pane
        Collection<Page> pages = new ArrayList<>(modelPageWindows.getOpenedPages());
        for (int i = 0; i < mainTabbedPagePane.getTabCount(); i++) {
            // closeUncloseable only widens what is collected here. closePages still drops
            // main-pane pages whose canClose is false unless forceClose is also true.
            if (mainTabbedPagePane.isTabComponentUserClosable(i) || closeUncloseable) {
                getPage(mainTabbedPagePane.getComponentAt(i)).ifPresent(pages::add);
            }
        }
        closePages(pages, checkForUnsavedChanges, callback, forceClose);
    }

    public boolean hasUnsavedChanges() {
        // Looks at every registered page, whether in a window or the main pane, and ignores
        // isAskBeforeClosingUnsaved.
        for (Page page : pageMap.values()) {
            if (!page.isSaved()) {
                return true;
            }
        }
        return false;
    }
    
    public void removeFrame(ModelPageWindows.ModelPageFrame frame) {
        modelPageWindows.removeFrame(frame);
    }

    public void setLanguage(MTLanguage language) {
        // Unlike the store listener, which closes pages on language add or remove, this sets the
        // language on every page and refreshes it in place.
        for (Page p : pageMap.values()) {
            p.setLanguage(language);
            refreshPage(p);
        }
    }

    public void openPageAtNoSelect(Page page, int position) {
    	// With selectOnOpen false, openPageAt skips the already-in-main-pane check.
    	openPageAt(page, position, false, false);
    }

    public void reFocusTabPage() {
        // Fires pageSelected again for the main pane's current tab, if it has one.
        mainTabbedPagePane.getSelectedPage().ifPresent(this::firePageSelected);
    }

    /**
     * The main pane requests focus first, then every open model window is focused.
     */
    public void reFocusAllFrames() {
        //focus on our mainwindow
        mainTabbedPagePane.requestFocus();
        //fire selection on all opened windows
        modelPageWindows.focusAll();
    }

    private void openPageAt(Page page, int position, boolean attached, boolean selectOnOpen) {
    	// Windows are checked first, so a page that lives in a window is focused there and never
    	// added to the main pane.
    	if (isPageOpenInWindow(page)) {
    		/*
    		 * Page is already open in a ModelPageWindow.
    		 */
    		modelPageWindows.focus(page);
    		return;
    	}

        // The early select-and-return happens only when selectOnOpen is true. Otherwise the page
        // goes on through registration and the pane's openPageAt, and firePageOpened fires again.
        if (isPageOpenInMainTabPane(page) && selectOnOpen) {
            mainTabbedPagePane.setSelectedIndex(mainTabbedPagePane.indexOfPage(page));
            return;
        }
        // The listener and the map entry are set up before the tab is added, so findAllPages,
        // getPage, hasUnsavedChanges and the close path all see the page.
        page.addChangeListener(this);
        pageMap.put(page.getComponent(), page);
        mainTabbedPagePane.openPageAt(page, position, attached, selectOnOpen, () -> closePages(List.of(page), true, null, false));
        firePageOpened(page);
    }

    public ShellActions getShellActions() {
        return actions;
    }

    protected void reactToNewSelection(Page page) {
        // Example: with three tabs where only index 2 is closable and index 2 is selected,
        // currentClosable and hasClosable are true and othersClosable is false. Close current and
        // close all are then enabled, and close others is disabled.
        IntPredicate closable = mainTabbedPagePane::isTabComponentUserClosable;
        boolean currentClosable = closable.test(mainTabbedPagePane.getSelectedIndex());
        boolean hasClosable = IntStream.range(0, mainTabbedPagePane.getTabCount()).anyMatch(closable);
        boolean othersClosable = IntStream.range(0, mainTabbedPagePane.getTabCount()).anyMatch(index ->
                index != mainTabbedPagePane.getSelectedIndex() && closable.test(index));

        setActionEnabled(DefaultShellActions.ActionID.CLOSE_CURRENT_PAGE, currentClosable);
        setActionEnabled(DefaultShellActions.ActionID.CLOSE_ALL, hasClosable);
        setActionEnabled(DefaultShellActions.ActionID.CLOSE_OTHERS, othersClosable);
    }

    private void setActionEnabled(DefaultShellActions.ActionID id, boolean enabled) {
        // If the shell actions hold no action for this id, nothing is changed.
        ShellAction action = actions.getAction(id);
        if (action != null) {
            action.setEnabled(enabled);
        }
    }

    /**
     * Close the given pages. Pages not open in this Binder are ignored.
     *
     * @param pages          the pages to close
     * @param saveChanges    <code>true</code> to ask about and save unsaved changes, <code>false</code> to discard changes
     * @param callback       called after pages have been closed if saving was successful
     * @param forceClose     true to close pages in the main pane even if they cannot normally be closed
     */
    private void closePages(Collection<Page> pages, boolean saveChanges, Runnable callback, boolean forceClose) {
        // An empty request runs the callback at once on the calling thread, without going through
        // a worker.
        if (!pages.isEmpty()) {
            // The collection is copied before it.remove is used, because callers pass List.of
            // results, which cannot be modified, and the caller's collection must stay untouched.
            pages = new ArrayList<>(pages);
            for (Iterator<Page> it = pages.iterator(); it.hasNext();) {
                final Page page = it.next();

                // Window pages are always kept. Main-pane pages are kept only when forced or when
                // canClose allows. Pages open in neither place are dropped.
                if (isPageOpenInWindow(page) || (isPageOpenInMainTabPane(page) && (forceClose || page.canClose()))) {
                    // valid page, keep it
                } else {
                    it.remove();
                }
            }
            
            // The dialog runs synchronously here, before anything is submitted. Cancel stops the
            // whole request and the callback never runs. If filtering left no pages, the worker
            // still runs and the callback fires from done.
            ClosePagesWorker worker = new ClosePagesWorker(pages, saveChanges, callback);
            worker.checkUnsavedChanges();
            if (worker.shouldExecute()) {
                executor.submit(worker);
            }
        } else if (callback != null) {
            callback.run();
        }
    }
    
    public List<TabbedPagePane> getAllOpenedTabPanes() {
        List<TabbedPagePane> result = new ArrayList<>(modelPageWindows.getOpenedTabbedPagePanes());
        result.add(mainTabbedPagePane);
        return result;
    } 

    private class ClosePagesWorker extends SwingWorker<Boolean, Void> {
        private Collection<Page> allPages;
        private Collection<Page> unsavedPages;
        private boolean saveChanges;
        private Runnable callback;
        /**
         * Starts at NO_OPTION, so when no dialog is shown doInBackground saves nothing and returns
         * true, and the pages are just closed.
         */
        private int userOption = JOptionPane.NO_OPTION;

        public ClosePagesWorker(Collection<Page> allPages, boolean saveChanges, Runnable callback) {
            this.allPages = allPages;
            this.saveChanges = saveChanges;
            this.callback = callback;
        }

        public boolean shouldExecute() {
            return userOption != JOptionPane.CANCEL_OPTION;
        }
        
        public void checkUnsavedChanges() {
            // When saveChanges is false, unsavedPages stays null. doInBackground only reads it
            // when userOption is YES, which needs the dialog.
            if (saveChanges) {
                unsavedPages = new ArrayList<>(allPages);
                for (final Iterator<Page> it = unsavedPages.iterator(); it.hasNext();) {
                    Page page = it.next();

                    // Pages that are already saved, or that opted out of the prompt, are neither
                    // asked about nor saved.
                    if (page.isSaved() || !page.isAskBeforeClosingUnsaved()) {
                        it.remove();
                    }
                }
                if (!unsavedPages.isEmpty()) {
                    // The dialog's parent is the main pane's window when that window is a JFrame,
                    // otherwise null.
                    Window w = SwingUtilities.getWindowAncestor(mainTabbedPagePane);
                    JFrame frame = w instanceof JFrame ? (JFrame) w : null;
                    userOption = CloseWindowDialog.showDialog(frame);
                }
            }
        }
        
        @Override
        protected Boolean doInBackground() throws Exception {
            // Saves run on the executor thread in list order. A null save callable counts as
            // success. The first false result stops the loop, so later pages stay unsaved and no
            // page is closed. A thrown exception reaches done through get.
            if (userOption == JOptionPane.YES_OPTION) {
                for (final Page page : unsavedPages) {
                    Callable<Boolean> saveCode = page.getSaveCallable();
                    if (saveCode != null && !saveCode.call().booleanValue()) {
                        return false;
                    }
                }
            }
            return true;
        }
        
        @Override
        protected void done() {
            try {
                // On false nothing is removed and the callback is skipped. On an exception the
                // handler shows it, and likewise nothing is closed.
                if (get()) {
                    // all pages saved successfully or did not ask to be saved - remove them
                    for (Page page : allPages) {
                        // Every page in the request is removed, including the ones that never
                        // needed saving.
                        removePage(page);
                    }
                    if (callback != null) {
                        callback.run();
                    }
                }
            } catch (Exception ex) {
                ExceptionHandler.show(ex);
            }
        }
    }

    public Map<Component, Page<?>> getPageMap() {
        // The wrapper is a read-only view, so it reflects later opens and closes.
        return Collections.unmodifiableMap(pageMap);
    }

    private void removePage(Page page) {
        // A page is removed from the main pane if it is there; only otherwise is it removed from
        // its window.
        if (isPageOpenInMainTabPane(page)) {
            mainTabbedPagePane.removePageFromTab(page);
        } else if (isPageOpenInWindow(page)) {
            modelPageWindows.removeTabFromWindow(page);
        }
        // The page is unmapped and unsubscribed before listeners hear pageClosed, and dispose runs
        // last so listeners still get a page that has not been disposed.
        pageMap.remove(page.getComponent());
        page.removeChangeListener(this);
        firePageClosed(page);
        page.dispose();
    }

    protected void firePageSelected(Page page) {
        BinderEvent evt = new BinderEvent(this, 2, page);
        for (BinderListener l : binderListeners) {
            l.pageSelected(evt);
        }
    }

    private void firePageOpened(Page page) {
        BinderEvent evt = new BinderEvent(this, 0, page);
        for (BinderListener l : binderListeners) {
            l.pageOpened(evt);
        }
    }

    private void firePageClosed(Page page) {
        BinderEvent evt = new BinderEvent(this, 1, page);
        for (BinderListener l : binderListeners) {
            l.pageClosed(evt);
        }
    }

    protected Optional<Page<?>> getPage(Component c) {
        // Empty when the component belongs to no page registered here.
        return Optional.ofNullable(pageMap.get(c));
    }
    
    public TabbedPagePane getMainTabbedPagePane() {
        return mainTabbedPagePane;
    }
    
    public boolean isLastTabPage(Page page) {
        return modelPageWindows.isLastTabPage(page);
    }
    
    /**
     * Transform the drag event into a MouseEvent for a new tabbedPagePane.
     * 
     * @param dragEvent
     * @param dragPoint
     * @param hoveredTab
     * @return the transformed event.
     */
    private MouseDragEventSupport transformDragEvent(MouseDragEventSupport dragEvent, Point dragPoint, Component hoveredTab) {
        // The point is copied because convertPointFromScreen rewrites its argument in place, and
        // the caller's dragPoint must stay in screen coordinates.
        Point relPoint = new Point(dragPoint);

        SwingUtilities.convertPointFromScreen(relPoint, hoveredTab);

        // The new event has the hovered pane as its source and coordinates relative to it. Every
        // other field is copied from the original drag event.
        MouseEvent e = new MouseEvent(hoveredTab, dragEvent.getID(), dragEvent.getWhen(), dragEvent.getModifiersEx(),
                relPoint.x, relPoint.y, dragEvent.getClickCount(), dragEvent.isPopupTrigger(),
                dragEvent.getButton());

        return new MouseDragEventSupport(e, dragEvent.getNiceTabPage());
    }
    
    /**
     * Handles a dragged page window: transfers the page to a hovered tab pane,
     * or back to the originating pane when none is hovered.
     */
    public void windowDragged(Point dragPoint, ModelPageWindows.ModelPageFrame draggedFrame, BinderDragHandler.TransferablePageComponent draggedPageComponent, MouseDragEventSupport dragEvent, Consumer<Boolean> draggableWindowVisibility) {

        /*
         * Find all visible tabbedPaneWindows connected to Binder that are hovered over
         */
        Optional<TabbedPagePane> hoveredTabFound = getAllOpenedTabPanes().stream().filter(t -> {
            /*
             * don't include the dragged frame's own pane
             */
            if (t != draggedFrame.getTabbedPagePane()) {
                //check if hovered
                return t.isWithinDropBounds(dragPoint);
            }
            // The dragged frame's own pane is never a drop target, so letting go over it falls
            // through to the transfer-back branch.
            return false;
        }).findAny();

        /*
         * hoveredTabFound is any tabbedPaneWindow that is hovered over, or main window.
         */
        hoveredTabFound.ifPresentOrElse(hoveredTab -> {
            // hide the DraggableFrame
            draggableWindowVisibility.accept(false);

            // When several panes overlap the point, findAny picks one of them without a set order.
            // After the transfer, the rewritten drag event is dispatched to the original event's
            // component with the hovered pane as its source.
            hoveredTab.requestFocus();
            //find out if the page is already open in the hovered tab
            var op = hoveredTab.findPage(draggedPageComponent.getPage());
            //transfer page from this tabpane to another tabpane
            if (op.isEmpty()) {
                // The page is transferred only if the pane does not already hold it, so repeated
                // drag events over the same pane do not add it twice.
                hoveredTab.transferPage(dragPoint, draggedPageComponent.getPage(), dragEvent);
            }

            // dispatch the event to the hovered tab
            dragEvent.getComponent().dispatchEvent(transformDragEvent(dragEvent ,dragPoint, hoveredTab));
        }, () -> {
            /*
             * Did not find any tabpane to drop our tab on, so transfer it back to originating TabbedPagePane
             */
            var op = draggedFrame.getTabbedPagePane().findPage(draggedPageComponent.getPage());
            // The same presence check guards the transfer back to the originating pane, after
            // which the draggable window is shown again.
            if (op.isEmpty()) {
                draggedFrame.getTabbedPagePane().transferPage(dragPoint, draggedPageComponent.getPage(), dragEvent);
            }
            // show the DraggableFrame instead
            draggableWindowVisibility.accept(true);
        });
    }

    public void enableDNDTabHighlight(boolean enable, TabbedPagePane excludedTab) {
        // Every open pane except excludedTab is switched; when excludedTab is null, no pane is
        // skipped.
        getAllOpenedTabPanes().stream()
                .filter(t -> t!=excludedTab)
                .forEach(tabbedPagePane -> {
                    tabbedPagePane.highlightDNDTabContainer(enable);
                });

    }
}
