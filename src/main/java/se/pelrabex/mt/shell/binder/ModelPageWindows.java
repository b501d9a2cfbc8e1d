/*
 * Tracks the detached windows that show model pages in tabs, opens them at a saved size and
 * position, and answers page lookups across all of them. openNewWindow builds a ModelPageFrame,
 * which reports window closing and focus gains back to the binder, and adds it to a shared list
 * that every query and removal walks. A focus gain records the latest selected frame and tells the
 * binder which page is selected. When removing a page empties a frame, the frame is disposed,
 * after saving its size if it is the latest selected one. A "suspend" change from the shell shows
 * or hides a working overlay on every open frame.
 */
package se.pelrabex.mt.shell.binder;

import galvovan.Application;
import galvovan.ApplicationProperties;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.tools.graphics.GraphicsUtil;
import se.pelrabex.mt.ui.UIBlurFrame;
import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.UIUtil;
import se.pelrabex.mt.ui.UIWorkingGlassPane;

public class ModelPageWindows implements PropertyChangeListener {

    /**
     * Frames in the order they were opened, so lookups that stop at the first match favor earlier
     * windows; frames join in openNewWindow and leave through removeFrame.
     */
    private final List<ModelPageFrame> openedModelFrames = new ArrayList<>();
    private final BinderImpl binder;
    private ModelPageFrame latestSelectedFrame = null;

    /**
     * Registering with the shell is what routes suspend changes to propertyChange.
     */
    public ModelPageWindows(BinderImpl binder, ShellImpl shell) {
        this.binder = binder;
        shell.addPropertyChangeListener(this);
    }

    /**
     * The saved size string is read once so that both the initial frame size and the later
     * maximize decision come from the same value.
     */
    public void openNewWindow(Page<MTModelHeader> modelHeaderPage, Component invoker, Point point, Consumer<List<Page>> closePages) {
        String sizeString = ApplicationProperties.getProperty("modelWindowSize", null);
        // Runs on every focus gain of the new frame: it becomes the latest selected frame and its
        // selected tab, if any, is announced through the binder.
        Consumer<ModelPageFrame> frameSelected = selectedFrame -> {
            latestSelectedFrame = selectedFrame;
            selectedFrame.getSelectedPage().ifPresent(page -> binder.firePageSelected(page));
        };
        ModelPageFrame frame = new ModelPageFrame(modelHeaderPage, binder, closePages, frameSelected, getSavedFrameSize(sizeString, invoker));
        if (point == null) {
            // Maximizing waits until centering completes, so the window is placed on the main
            // frame's screen before it is maximized.
            UISwingUtils.centerOnScreen(frame, UISwingUtils.getScreen(Application.getMainFrame())).whenComplete((nil, ex) -> {
                if (sizeString != null && sizeString.equals("maximized")) {
                    UISwingUtils.setMaximized(frame, true);
                }
            });
            frame.setVisible(true);
        } else {
            // With an explicit point, placement and showing are deferred to the event thread,
            // while the frame is still added to the list right away below.
            SwingUtilities.invokeLater(() -> {
                frame.setLocation(point);
                frame.setVisible(true);
                frame.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mousePressed(MouseEvent e) {
                        super.mousePressed(e);
                    }
                });
                frame.addMouseMotionListener(new MouseAdapter() {
                    @Override
                    public void mouseMoved(MouseEvent e) {
                        super.mouseMoved(e);
                    }
                });
            });
        }

        openedModelFrames.add(frame);
    }

    public void removeFrame(ModelPageFrame frame) {
        openedModelFrames.remove(frame);
        frame.dispose();
    }

    /**
     * Matches by identity against each frame's selected tab, so a frame showing the page only in a
     * background tab keeps its title.
     */
    public void refreshWindow(Page page) {
        openedModelFrames.stream()
                .filter(openedModelFrame -> openedModelFrame.tabbedPagePane.getSelectedPage().orElse(null) == page)
                .findAny()
                .ifPresent(frame -> frame.setTitle(page.getTitle()));

    }

    public Optional<ModelPageFrame> findFrameByPage(Page page) {
        return openedModelFrames.stream().filter(openedFrame -> openedFrame.tabbedPagePane.findPage(page).isPresent()).findFirst();
    }

    public List<TabbedPagePane> getOpenedTabbedPagePanes() {
        return openedModelFrames.stream().map(ModelPageFrame::getTabbedPagePane).collect(Collectors.toList());
    }

    /**
     * True when some frame holds the page as its only tab, so removing it would leave that window
     * empty.
     */
    public boolean isLastTabPage(Page page) {
        return openedModelFrames.stream().anyMatch(openedFrame -> openedFrame.tabbedPagePane.findPage(page).isPresent() && openedFrame.tabbedPagePane.getTabCount() == 1);
    }

    /**
     * Returns the argument itself when any frame's tab list contains an equal page, not the
     * instance held by that frame.
     */
    public Optional<Page<?>> findPage(Page<?> page) {
        return openedModelFrames.stream().anyMatch(openedPage -> openedPage.getOpenedTabs().contains(page)) ?
                Optional.of(page) : Optional.empty();
    }

    /**
     * Only model headers are searched; any other content gives empty at once, and the first frame
     * with a match wins.
     */
    public Optional<Page<?>> findPageByContent(Object content) {
        if(content instanceof MTModelHeader) {
            for(ModelPageFrame modelPageFrame : openedModelFrames) {
                Optional<Page<?>> found = modelPageFrame.findPageByContent(content);
                if (found.isPresent()) {
                    return found;
                }
            }
        }
        return Optional.empty();
    }

    private Dimension getSavedFrameSize(String sizeString, Component invoker) {
        // Accepts only two digit runs joined by "x": "1200x800" gives width 1200 and height 800,
        // while "maximized", null or any other text falls back to the default size for the
        // invoker.
        if (sizeString != null && sizeString.matches("\\d+x\\d+")) {
            String[] kv = sizeString.split("x");
            int width = Integer.parseInt(kv[0]);
            int height = Integer.parseInt(kv[1]);
            return new Dimension(width, height);
        }
        return UIUtil.getDefaultWindowSize(invoker);
    }

    /**
     * The page is removed from each frame that contains it, until one frame is left with no tabs;
     * that frame is removed and the loop returns at once, so the iterator is never advanced after
     * the list has changed.
     */
    public void removeTabFromWindow(Page page) {
        for (Iterator<ModelPageFrame> iterator = openedModelFrames.iterator(); iterator.hasNext(); ) {
            ModelPageFrame openedFrame = iterator.next();
            if (openedFrame.getOpenedTabs().contains(page)) {
                openedFrame.getTabbedPagePane().removePageFromTab(page);
                if (openedFrame.getTabbedPagePane().getTabCount() < 1) {
                    // Size is saved only for the most recently focused frame, so the remembered
                    // size follows the window last in use.
                    if (latestSelectedFrame == openedFrame) {
                        latestSelectedFrame.saveWindowSize();
                    }
                    removeFrame(openedFrame);
                    return;
                }
            }
        }
    }

    public Optional<Page<?>> getFocusedPage() {
        return getFocusedFrame().flatMap(ModelPageFrame::getSelectedPage);
    }

    /**
     * Relies on each frame's isFocused, which is true only for the window that holds keyboard
     * focus.
     */
    public Optional<ModelPageFrame> getFocusedFrame() {
        for (ModelPageFrame modelPageFrame : openedModelFrames) {
            if (modelPageFrame.isFocused()) {
                return Optional.of(modelPageFrame);
            }
        }
        return Optional.empty();
    }

    public Set<Page> getOpenedPages() {
        Set<Page> result = new HashSet<>();
        for (ModelPageFrame modelPageFrame : openedModelFrames) {
            result.addAll(modelPageFrame.getOpenedTabs());
        }
        return result;
    }

    /**
     * Brings forward any frame containing the page and selects its tab; if none contains it, the
     * problem is logged as severe and nothing else happens.
     */
    public void focus(Page page) {
        openedModelFrames.stream()
                .filter(openedModelFrame -> openedModelFrame.getOpenedTabs().contains(page))
                .findAny()
                .ifPresentOrElse(frame -> {
                    frame.requestFocus();
                    frame.getTabbedPagePane().setSelectedPage(page);
                }, () -> Logger.getLogger(BinderImpl.class.getName()).log(Level.SEVERE, "Could not find requested Page window."));
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Acts only on a "suspend" event whose new value is a Boolean; other events are ignored.
        if (evt.getPropertyName().equals("suspend")
                && evt.getNewValue() instanceof Boolean newValue) {
            openedModelFrames.forEach(openedModelFrame -> openedModelFrame.showSuspendTicker(newValue));
        }
    }

    public void focusAll() {
        openedModelFrames.forEach(Component::requestFocus);
    }
    /**
     * Window whose content is a single tabbed page pane, with a glass pane that covers it while
     * the shell is suspended.
     */
    public static class ModelPageFrame extends UIBlurFrame {

        private final UIWorkingGlassPane workingGlassPane = new UIWorkingGlassPane();
        private final TabbedPagePane tabbedPagePane;

        public ModelPageFrame(Page<MTModelHeader> modelHeaderPage, BinderImpl binder, Consumer<List<Page>> closePages, Consumer<ModelPageFrame> frameSelected, Dimension frameSize) {
            // The pane receives setTitle as its title callback, so the window title can follow the
            // pane.
            tabbedPagePane = new TabbedPagePane(binder, this::setTitle, closePages);
            setTitle(modelHeaderPage.getTitle());
            setGlassPane(workingGlassPane);
            setJMenuBar(new JMenuBar());

            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent aEvent) {
                    closePages.accept(tabbedPagePane.getMTModelPages());
                    binder.removeFrame(ModelPageFrame.this);
                    saveWindowSize();
                }
            });

            this.addWindowFocusListener(new WindowAdapter() {
                @Override
                public void windowGainedFocus(WindowEvent e) {
                    super.windowGainedFocus(e);
                    // Forwards the focus gain to the owner's callback, which updates the latest
                    // selected frame and the selected page.
                    frameSelected.accept(ModelPageFrame.this);
                }
            });

            this.setSize(frameSize);

            List<Image> icons = new ArrayList<>();
            // Loads logo_0 through logo_9, ten icons, and passes them all to setIconImages.
            for (int i = 0; i <= 9; i++) {
                icons.add(GraphicsUtil.getLoadedImage(
                        this.getClass().getResource("/images/logo_" + i + ".png")));
            }

            setIconImages(icons);
            // The header page becomes the first tab, and closing it asks the binder to close that
            // page.
            tabbedPagePane.openPageAt(modelHeaderPage, 0, false, true, () -> binder.closePage(modelHeaderPage, true, null, false));
            add(tabbedPagePane);
        }

        private void showSuspendTicker(boolean show) {
            workingGlassPane.setVisible(show);
        }

        public List<Page> getOpenedTabs() {
            return tabbedPagePane.getMTModelPages();
        }

        public TabbedPagePane getTabbedPagePane() {
            return tabbedPagePane;
        }

        public Optional<Page<?>> getSelectedPage() {
            return tabbedPagePane.getSelectedPage();
        }

        public Optional<Page<?>> findPageByContent(Object content) {
            // Pages are matched by comparing the IDs of their model headers, not by object
            // identity, so an equal header from another source still finds its tab.
            if(content instanceof MTModelHeader modelHeader) {
                for(Page<?> page : tabbedPagePane.getMTModelPages()){
                    Object pageContent = page.getContent();
                    if(pageContent instanceof MTModelHeader mtModelHeader) {
                        if(mtModelHeader.getID() == modelHeader.getID()) {
                            return Optional.of(page);
                        }
                    }
                }
            }
            return Optional.empty();
        }

        public Optional<Point> getWindowDragOffset() {
            // Gives the center of the first tab in frame coordinates: a 120x30 tab gives (60,15)
            // in the pane, which is then converted to the frame; empty when there is no tab
            // component at index 0.
            if (tabbedPagePane.getTabComponentAt(0) != null) {
                Rectangle tabBounds = tabbedPagePane.getTabComponentAt(0).getBounds();
                // We convert the point that is halfway through the tabs bounding rect
                Point tabOffset = new Point(tabBounds.width / 2, tabBounds.height / 2);
                Point relativeOffset = SwingUtilities.convertPoint(tabbedPagePane, tabOffset, this);
                return Optional.of(relativeOffset);
            }
            return Optional.empty();
        }

        private void saveWindowSize() {
            if (UISwingUtils.isMaximized(this)) {
                ApplicationProperties.setProperty("modelWindowSize", "maximized");
            } else {
                // Each dimension is raised to the minimum savable size: a 300x200 window with a
                // 400x300 minimum is stored as "400x300".
                Dimension minWindowSize = UIUtil.getMinSavableWindowSize(this);
                ApplicationProperties.setProperty("modelWindowSize",
                        Math.max(getWidth(), minWindowSize.width) + "x" + Math.max(getHeight(), minWindowSize.height));
            }
        }
    }
}
