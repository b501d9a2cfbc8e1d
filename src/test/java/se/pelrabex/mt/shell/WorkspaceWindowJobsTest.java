/*
 * Drives the workspace window's jobs end to end on a real display. Before any test, one test
 * program starts in a temporary home, a local repository named Logistics opens with the standard
 * configuration, a process model Delivery with two activities is built, and a shell with its menu
 * bar is set up on the event thread. Tests share that store, model, shell and frame as static
 * state. Tests that open pages end with closeAll so pages do not carry over. Services are
 * registered through the framework context and unregistered in finally, and closeRepository
 * disposes the window, closes the connection, removes the configuration and stops the program.
 */
package se.pelrabex.mt.shell;

import static galvovan.TestProgram.await;
import static galvovan.TestProgram.dialog;
import static galvovan.TestProgram.find;
import static galvovan.TestProgram.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import galvovan.RepositoryConfigurationDudemeister;
import galvovan.TestProgram;
import galvovan.gui.WorkspaceMenu;
import galvovan.language.Babel;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.ServiceRegistration;
import org.w3c.dom.Document;

import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.ExtensionsHelperImpl;
import se.pelrabex.extensions.exportservice.ExportService;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.repoconfig.ConfigurationHandler;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.HelpActionProvider;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.features.Features;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.shell.binder.SearchPage;

/**
 * The workspace window's jobs with the extension framework started as the program starts it and a local
 * repository open: a model exported through the registered image exporters, Export to image and the export
 * services in the File menu under the demo licence and a licence, a help action provider's entry in the Help menu,
 * a model page opened in its own window and closed with Close all, the switch of workspace from the File menu, the object editor saving a symbol, the SQL editor
 * of its shortcut, Tools &gt; Validation, a colour profile copied in Tools &gt; Color profiles, and the search page opening the model of a symbol it finds.
 */
class WorkspaceWindowJobsTest {

    /**
     * Because the field is static, JUnit creates this directory once for the whole class and
     * removes it after all tests. It is the home the test program starts in.
     */
    @TempDir
    static Path home;

    private static MTStore store;
    private static MTCompleteModel model;
    private static ShellImpl shell;
    private static JFrame frame;

    @BeforeAll
    static void openRepository() throws Exception {
        // Without a display the class is skipped rather than failed. AfterAll still runs in that
        // case, which is why closeRepository checks each field for null.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the workspace window needs a display");
        store = TestProgram.start(home);
        RepositoryConfigurationDudemeister.init(store);
        // A new local repository of the standard configuration, as the repository manager creates one
        MTRepositoryConnection connection = TestProgram.open("Logistics");
        // The configuration is saved on the workspace first. Closing and reopening the connection
        // then makes the open repository start from that saved configuration.
        store.getCurrentWorkspace().setConfiguration(RepositoryConfigurationFactory.getStandardConfiguration());
        store.getCurrentWorkspace().save();
        connection.close();
        connection.open();

        model = processModel("Delivery", "Pick goods", "Ship goods");

        // The shell, frame and menu bar are built on the event dispatch thread. invokeAndWait
        // makes that setup finish before the first test runs.
        SwingUtilities.invokeAndWait(() -> {
            shell = new ShellImpl(false, Babel.getInstance().getLanguageBundle());
            frame = new JFrame();
            shell.setShellFrame(frame);
            shell.setupMenuBar(false, false);
            // the workspace window always shows its start page
            ExtensionFramework.getService(Binder.class).openAttachedPage(page("start", "Start page"), 0);
        });
    }

    /** A process model with activities side by side, as the modeling canvas makes them. */
    private static MTCompleteModel processModel(String title, String... activities) throws Exception {
        ExtensionsHelperImpl helper = new ExtensionsHelperImpl(ExtensionFramework.getContext());
        MTLanguage language = store.getCurrentLanguage();
        MTWorkspace ws = store.getCurrentWorkspace();
        // Random ids keep the models and symbols that several tests create from clashing in the
        // shared repository.
        MTCompleteModel created = ws.createModel(helper.getModelType("PROCESS_MODEL"), UUID.randomUUID().toString());
        created.setTitle(language, title);
        created.save();
        SymbolVariant activity = helper.getSymbolType("ACTIVITY").getVariants().get(0);
        // x starts at 20 and steps by 200, and each symbol is 120 by 60. So the first activity
        // spans x 20 to 140 and the second 220 to 340, both at y 20 to 80. The PNG size check and
        // the edge points in the fixer test follow from these numbers.
        int x = 20;
        for (String name : activities) {
            MTCompleteSymbol symbol = ws.createSymbol(activity, UUID.randomUUID().toString());
            symbol.setTitle(language, name);
            symbol.save();
            MTCompleteVertex vertex = created.addSymbol(symbol, new Point(x, 20));
            Rectangle bounds = new Rectangle(x, 20, 120, 60);
            vertex.setBounds(bounds);
            // The label bounds are the same rectangle as the symbol, so the title is laid out
            // inside the box.
            vertex.setLabelBounds(language, bounds);
            // The vertex from addSymbol is inserted into the model only after its bounds are set.
            created.insertVertex(vertex);
            x += 200;
        }
        return created;
    }

    @AfterAll
    static void closeRepository() throws Exception {
        if (frame != null) {
            SwingUtilities.invokeAndWait(() -> {
                // The shell's actions are disposed before the frame they belong to. Both happen on
                // the event thread.
                shell.getShellActions().dispose();
                frame.dispose();
            });
        }
        if (store != null && store.getRepositoryConnection() != null) {
            store.getRepositoryConnection().close();
            // the configuration is the program's one, not the framework's: let the next test start without it
            ExtensionFramework.getService(ConfigurationHandler.class).removeConfiguration();
        }
        TestProgram.stop();
    }

    /**
     * The first registered exporter whose MIME type matches is used. If none matches, the test
     * fails with an AssertionError naming the type.
     */
    private static ModelImageExporter exporter(String mimeType) {
        return ExtensionFramework.getServices(ModelImageExporter.class).stream()
                .filter(e -> mimeType.equals(e.getMimeType()))
                .findFirst().orElseThrow(() -> new AssertionError("No exporter for " + mimeType));
    }

    private static byte[] export(String mimeType, String fileName) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Shadows are turned off through the options map.
        exporter(mimeType).write(model, store.getCurrentLanguage(), out, Map.of("use.shadows", "false"));
        // The directory is created if it is missing. The returned bytes are the same ones written
        // to the file.
        Path dir = Files.createDirectories(Path.of("target", "image-export"));
        Files.write(dir.resolve(fileName), out.toByteArray()); // to look at
        return out.toByteArray();
    }

    @Test
    void aModelIsExportedToPngWithItsSymbolsDrawn() throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(export("image/png", "Delivery.png")));

        assertNotNull(image);
        // The second activity ends at x 340 and both end at y 80, so any smaller image could not
        // hold them.
        assertTrue(image.getWidth() >= 340 && image.getHeight() >= 80, image.getWidth() + "x" + image.getHeight());
        // the outline of the first activity is drawn on the white background
        boolean outline = false;
        // The loop scans column x 20, the left edge of the first activity, from y 15 to 89. The
        // first pixel with red below 200 counts as a drawn line on the white background, and the
        // loop stops there.
        for (int y = 15; y < 90 && !outline; y++) {
            outline = new Color(image.getRGB(20, y)).getRed() < 200;
        }
        assertTrue(outline);
    }

    @Test
    void aModelIsExportedToSvgWithTheTitlesOfItsSymbols() throws Exception {
        byte[] svg = export("image/svg+xml", "Delivery.svg");

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Loading of an external DTD that an SVG may declare is turned off, so parsing reads only
        // the exported bytes. The feature name is the one the JDK's built-in parser understands.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(svg));
        assertEquals("svg", document.getDocumentElement().getTagName());
        String text = new String(svg, StandardCharsets.UTF_8);
        // The titles are searched in the raw text, so the check does not depend on which SVG
        // elements hold them.
        assertTrue(text.contains("Pick goods") && text.contains("Ship goods"), "the symbol titles are written");
    }

    @Test
    void aModelIsExportedToEmfAndEps() throws Exception {
        byte[] emf = export("image/emf", "Delivery.emf");
        assertEquals(1, emf[0]); // EMR_HEADER
        // Bytes 40 to 43 of an EMF header hold its signature field, which must read " EMF".
        assertEquals(" EMF", new String(emf, 40, 4, StandardCharsets.US_ASCII));

        String eps = new String(export("application/postscript", "Delivery.eps"), StandardCharsets.US_ASCII);
        // On failure, the message shows at most the first 40 characters of the output.
        assertTrue(eps.startsWith("%!PS-Adobe-3.0 EPSF"), eps.substring(0, Math.min(40, eps.length())));
    }

    /** A page showing the model, as a model tab does. */
    private static Page<MTModelHeader> modelPage() {
        // The page's content is the model itself, which is what findPageByContent matches on
        // later.
        return page(model, model.getTitle());
    }

    /**
     * Each page gets one panel, created once, so getComponent returns the same component on every
     * call. canClose and isSaved both return true, so Close all never waits on a save for these
     * pages.
     */
    private static <T> Page<T> page(T content, String title) {
        JPanel component = new JPanel();
        return new Page<>() {
            @Override
            public T getContent() {
                return content;
            }

            @Override
            public JComponent getComponent() {
                return component;
            }

            @Override
            public String getTitle() {
                return title;
            }

            @Override
            public Icon getIcon(int dimension) {
                return null;
            }

            @Override
            public boolean canClose() {
                return true;
            }

            @Override
            public boolean isSaved() {
                return true;
            }

            @Override
            public Callable<Boolean> getSaveCallable() {
                return () -> true;
            }

            @Override
            public void dispose() {
            }

            @Override
            public void addChangeListener(ChangeListener listener) {
            }

            @Override
            public void removeChangeListener(ChangeListener listener) {
            }

            @Override
            public void setLanguage(MTLanguage language) {
            }
        };
    }

    private static Binder binder() {
        return ExtensionFramework.getService(Binder.class);
    }

    private static Action exportToImage() {
        // The shell action is a wrapper. Unwrapping it gives the Swing Action whose enabled state
        // is checked.
        return ((DefaultShellActions.SwingActionWrapper) shell.getShellActions()
                .getAction(DefaultShellActions.ActionID.EXPORT_TO_IMAGE)).getAction();
    }

    private static void closeAll() throws Exception {
        // invokeAndWait only starts closing on the event thread. The callback counts the latch
        // down, and the test thread waits up to ten seconds for that before failing.
        CountDownLatch closed = new CountDownLatch(1);
        SwingUtilities.invokeAndWait(() -> binder().closeAllPages(true, closed::countDown));
        assertTrue(closed.await(10, TimeUnit.SECONDS));
    }

    @Test
    void exportToImageStaysOffForAModelPageOnTheDemoLicence() throws Exception {
        // Opening the page selects it, which is why Close current page must be enabled. The
        // demo-licence assertion makes the disabled Export to image mean what the message says.
        SwingUtilities.invokeAndWait(() -> binder().openPage(modelPage()));

        Action close = ((DefaultShellActions.SwingActionWrapper) shell.getShellActions()
                .getAction(DefaultShellActions.ActionID.CLOSE_CURRENT_PAGE)).getAction();
        assertTrue(close.isEnabled(), "the model page is the selected page");
        assertTrue(ExtensionFramework.getService(Features.class).isDemoLicense());
        assertFalse(exportToImage().isEnabled(), "the demo licence keeps Export to image off");
        closeAll();
    }

    @Test
    void anExportServiceIsInTheExportMenuForAUserWithTheExportPrivilegeButOffOnTheDemoLicence() throws Exception {
        // A dynamic proxy implements ExportService with a title and nothing else. equals and
        // hashCode use identity so the service registry can hold and remove it, and every other
        // call returns null.
        ExportService service = (ExportService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ExportService.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getTitle" -> "Export to spreadsheet";
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> null;
                });
        ServiceRegistration<ExportService> registration = ExtensionFramework.getContext()
                .registerService(ExportService.class, service, null);
        try {
            AtomicReference<JMenuItem> item = new AtomicReference<>();
            SwingUtilities.invokeAndWait(() -> {
                // Menu 0 is File. The Export submenu is found by its localised text, and the item
                // inside it by the proxy's title.
                JMenu file = frame.getJMenuBar().getMenu(0);
                for (int i = 0; i < file.getItemCount(); i++) {
                    if (file.getItem(i) instanceof JMenu export
                            && Babel.getInstance().getLanguageBundle().getString("Export2").equals(export.getText())) {
                        for (int j = 0; j < export.getItemCount(); j++) {
                            if ("Export to spreadsheet".equals(export.getItem(j).getText())) {
                                item.set(export.getItem(j));
                            }
                        }
                    }
                }
            });
            // The user does hold the export privilege. So the disabled item can only come from the
            // demo licence, not from missing rights.
            assertTrue(store.getCurrentUser().hasPrivileges(
                    MTUserHeader.RepositoryPrivilege.EXPORT_DATA));
            assertNotNull(item.get(), "the repository's administrator may export data");
            assertFalse(item.get().isEnabled(), "the demo licence keeps the export off");
        } finally {
            // Unregistering in finally keeps the proxy out of later tests even when an assertion
            // above fails.
            registration.unregister();
        }
    }

    @Test
    void theActionOfAHelpActionProviderIsInTheHelpMenu() throws Exception {
        Action guide = new AbstractAction("Modeling guide") {
            @Override
            public void actionPerformed(ActionEvent e) {
            }
        };
        ServiceRegistration<HelpActionProvider> registration = ExtensionFramework.getContext()
                .registerService(HelpActionProvider.class, () -> List.of(guide), null);
        try {
            // The condition is polled through await instead of checked once. Null items are
            // skipped because JMenu.getItem returns null for separators, and the match is on the
            // identical Action object.
            await(() -> {
                JMenu help = frame.getJMenuBar().getMenu(frame.getJMenuBar().getMenuCount() - 1);
                return Babel.getInstance().getLanguageBundle().getString("Help").equals(help.getText())
                        && IntStream.range(0, help.getItemCount())
                                .anyMatch(i -> help.getItem(i) != null && help.getItem(i).getAction() == guide);
            });
        } finally {
            registration.unregister();
        }
    }

    @Test
    void aModelPageOpensInItsOwnWindowAndCloseAllClosesIt() throws Exception {
        Page<MTModelHeader> page = modelPage();
        SwingUtilities.invokeAndWait(() -> binder().openPage(page));
        // The page is opened in the tab set first, then moved into a window of its own.
        SwingUtilities.invokeAndWait(() -> binder().openPageInNewWindow(page));

        AtomicReference<Window> window = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            // The model's window is found as a showing JFrame titled with the model title,
            // Delivery.
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JFrame f && "Delivery".equals(f.getTitle())) {
                    window.set(w);
                }
            }
        });
        assertNotNull(window.get(), "the model has a window of its own");
        assertTrue(binder().findAllPages().contains(page));

        closeAll();
        assertFalse(binder().findAllPages().contains(page));
        // After Close all, a window that is no longer displayable has been disposed, not merely
        // hidden.
        assertFalse(window.get().isDisplayable());
    }

    @Test
    void theBrokenEdgesFixerMovesTheEdgesOfTheSelectedModelBackOntoTheirSymbols() throws Exception {
        MTCompleteModel returns = processModel("Returns", "Receive parcel", "Refund");
        MTCompleteVertex from = returns.getVertices().get(0);
        MTCompleteVertex to = returns.getVertices().get(1);
        // the edge from the right side of the first activity to the left side of the second, moved off by (30, 40)
        MTCompleteEdge edge = returns.addEdge(new ExtensionsHelperImpl(ExtensionFramework.getContext()).getEdgeType("FLOW"),
                from, to, List.of(new Point(170, 90), new Point(250, 90)));
        returns.insertEdge(edge);
        edge.save();
        SwingUtilities.invokeAndWait(() -> binder().openPage(page(returns, "Returns")));

        // The fixer works on the model of the selected page, which is the Returns page just
        // opened.
        SwingUtilities.invokeAndWait(() -> new BrokenEdgesFixer(shell).run());

        MTCompleteEdge fixed = returns.getEdges().get(0);
        assertEquals(new Point(140, 50), fixed.getPath().getFirstControlPoint());
        assertEquals(new Point(220, 50), fixed.getPath().getLastControlPoint());
        closeAll();
    }

    @Test
    void theFileMenuSwitchesToAnotherActiveWorkspace() throws Exception {
        model.setWorkflowState(WorkflowState.APPROVED);
        model.save();
        MTWorkspace snapshot = store.getCurrentWorkspace().createSnapshot("Release 1");
        AtomicReference<MTWorkspace> switchedTo = new AtomicReference<>();
        // The proxy shell only records the workspace passed to switchWorkspace and returns null
        // for every call, so no real switch takes place.
        Shell recording = (Shell) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Shell.class},
                (proxy, method, args) -> {
                    if ("switchWorkspace".equals(method.getName())) {
                        switchedTo.set((MTWorkspace) args[0]);
                    }
                    return null;
                });
        WorkspaceMenu menu = new WorkspaceMenu(store, recording);

        SwingUtilities.invokeAndWait(() -> menu.setPopupMenuVisible(true)); // loads the workspaces
        // The items appear after the popup is shown, so the count is polled until both are there.
        await(() -> menu.getItemCount() >= 2);
        List<JMenuItem> items = IntStream.range(0, menu.getItemCount()).mapToObj(menu::getItem).toList();
        // Exactly two items are expected: the open workspace and the Release 1 snapshot.
        assertEquals(2, items.size());
        JMenuItem current = items.stream()
                .filter(i -> i.getText().equals(store.getCurrentWorkspace().getTitle())).findFirst().orElseThrow();
        JMenuItem release = items.stream()
                .filter(i -> i.getText().equals("Release 1")).findFirst().orElseThrow();
        assertFalse(current.isEnabled(), "the open workspace is not offered");

        SwingUtilities.invokeAndWait(release::doClick);
        // The clicked item must pass the same workspace that createSnapshot returned.
        assertEquals(snapshot, switchedTo.get());
    }

    @Test
    void theEditorSavesANewTitleAndADescriptionOfASymbol() throws Exception {
        store.getCurrentRepository().createDefaultDescriptionType(); // as opening the repository does
        MTCompleteVertex vertex = processModel("Orders", "Take order").getVertices().get(0);
        // invokeLater lets the test thread go on to look up the Properties dialog. The last
        // argument is the tab that must be selected.
        SwingUtilities.invokeLater(() -> shell.edit(vertex, 0, 0, "description"));
        JDialog editor = dialog("Properties");

        SwingUtilities.invokeAndWait(() -> {
            assertEquals("description", find(editor, JTabbedPane.class).getSelectedComponent().getName());
            find(editor, JTextField.class).setText("Take and check order");
            find(editor, JEditorPane.class).setText("The order is checked against the stock.");
            // The default button of the root pane saves the edits and closes the editor.
            editor.getRootPane().getDefaultButton().doClick();
        });

        // The symbol is fetched again from the symbol store by its id, so the assertions see what
        // was stored, not the edited object.
        MTCompleteSymbol saved = (MTCompleteSymbol) store.getSymbolStore().findSymbol(vertex.getSymbol().getID());
        assertEquals("Take and check order", saved.getTitle(store.getCurrentLanguage()));
        // The first non-empty attribute holds the description. It is checked with contains rather
        // than equals.
        assertTrue(saved.getAttributes(a -> !a.isEmpty()).get(0).getData().contains("checked against the stock"));
    }

    /** Types the statement in the SQL editor and presses Run; gives the table of rows. */
    private static JTable runSql(JDialog editor, String sql) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            find(editor, JTextArea.class).setText(sql);
            ((JButton) find(editor.getContentPane(), JPanel.class).getComponent(1)).doClick(); // beside the statement
        });
        // The result table is looked up only after Run has been pressed on the event thread.
        return find(editor, JTable.class);
    }

    @Test
    void theSqlEditorOfTheShortcutShowsTheRowsOfASelectAfterAnUpdate() throws Exception {
        SwingUtilities.invokeAndWait(() -> ((DefaultShellActions.SwingActionWrapper) shell.getShellActions()
                .getAction(DefaultShellActions.ActionID.SQL_EDITOR)).getAction().actionPerformed(null));
        JDialog editor = dialog("SQLEditor.title");

        // Setting all_write to 0 on every model row makes the value the select must show known in
        // advance.
        runSql(editor, "UPDATE model SET all_write = 0");
        JTable rows = runSql(editor, "SELECT id, all_write FROM model WHERE id = " + model.getID());

        SwingUtilities.invokeAndWait(() -> {
            // The column header is expected in upper case, although the statement wrote the name
            // in lower case.
            assertEquals("ALL_WRITE", rows.getColumnName(1));
            assertEquals(1, rows.getRowCount());
            assertEquals(0, ((Number) rows.getValueAt(0, 1)).intValue());
            editor.dispose();
        });
    }

    @Test
    void validationInTheToolsMenuListsARelationTheConfigurationForbids() throws Exception {
        // An activity-to-activity RACI responsible edge is made with no bend points. This is the
        // one relation validation must report.
        MTCompleteModel staffing = processModel("Staffing", "Clerk", "Manager");
        staffing.insertEdge(staffing.addEdge(new ExtensionsHelperImpl(ExtensionFramework.getContext())
                .getEdgeType("RACI_RESPONSIBLE"), staffing.getVertices().get(0), staffing.getVertices().get(1), List.of()));
        staffing.save();
        AtomicReference<JMenuItem> validation = new AtomicReference<>();
        ResourceBundle texts = Babel.getInstance().getLanguageBundle();
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
                JMenu menu = frame.getJMenuBar().getMenu(i);
                // The loop condition stops at once for any menu whose text is not the localised
                // Tools, so only that menu's items are searched.
                for (int j = 0; j < menu.getItemCount() && texts.getString("Tools").equals(menu.getText()); j++) {
                    if (menu.getItem(j) != null && texts.getString("Validation").equals(menu.getItem(j).getText())) {
                        validation.set(menu.getItem(j));
                    }
                }
            }
        });

        // The click is queued with invokeLater, and the problems dialog is then looked up by its
        // title key.
        SwingUtilities.invokeLater(validation.get()::doClick);
        JDialog problems = dialog("Validation");

        String text = find(problems, JTextArea.class).getText();
        SwingUtilities.invokeAndWait(problems::dispose);
        // Exactly one problem line is expected. It starts with the model title, names both
        // symbols, and contains no line break.
        assertTrue(text.startsWith("Staffing:") && text.contains("from \"Clerk\" to \"Manager\"") && !text.contains("\n"), text);
    }

    @Test
    void aColourProfileCopiedInColourProfilesAfterAnEditHasTheEditedColours() throws Exception {
        MTColorScheme blue = store.getServer().createColorScheme();
        blue.setTitle("Blue");
        blue.setColorSchemeData("fill.process.main=#0000ff\n");
        blue.save();
        SwingUtilities.invokeLater(() -> ((DefaultShellActions.SwingActionWrapper) shell.getShellActions()
                .getAction(DefaultShellActions.ActionID.COLORS)).getAction().actionPerformed(null));
        JDialog manager = dialog("Color_profiles");
        JList<?> profiles = find(manager, JList.class);
        // The profile list fills after the dialog opens, so its size is polled until the one
        // profile appears.
        await(() -> profiles.getModel().getSize() == 1);
        // edited after the list was loaded, as the colour editor saves it
        MTColorScheme edited = store.getServer().findColorScheme("Blue").expand();
        edited.setColorSchemeData("fill.process.main=#ff0000\n");
        edited.save();

        SwingUtilities.invokeAndWait(() -> profiles.setSelectedIndex(0));
        press(manager, "Make_a_Copy");
        JDialog name = dialog("Copy_profile");
        SwingUtilities.invokeAndWait(() -> find(name, JButton.class).doClick()); // OK to "Copy of Blue"
        await(() -> profiles.getModel().getSize() == 2);
        SwingUtilities.invokeAndWait(manager::dispose);

        // The copy must carry the red data saved after the list was loaded, not the blue data the
        // list was filled with.
        assertEquals("fill.process.main=#ff0000\n",
                store.getServer().findColorScheme("Copy of Blue").expand().getColorSchemeData());
    }

    @Test
    void theSearchPageFindsASymbolByPartOfItsTitleAndOpensItsModel() throws Exception {
        // No page shows the model yet, so the final check proves that the search opened it.
        assertFalse(binder().findPageByContent(model).isPresent());
        SwingUtilities.invokeAndWait(() -> {
            // The search page is attached at index 0, and the Search action then makes it the
            // selected page read below.
            binder().openAttachedPage(new SearchPage(shell), 0);
            ((DefaultShellActions.SwingActionWrapper) shell.getShellActions()
                    .getAction(DefaultShellActions.ActionID.SEARCH)).getAction().actionPerformed(null);
        });
        JComponent search = binder().getSelectedPage().orElseThrow().getComponent();
        JList<?> list = find(search, JList.class);

        // Mixed case and a partial title check that the query "ship G" matches Ship goods and
        // nothing else.
        SwingUtilities.invokeAndWait(() -> find(search, JTextField.class).setText("ship G"));
        await(() -> list.getModel().getSize() == 1);
        SwingUtilities.invokeAndWait(() -> {
            assertEquals("Ship goods", ((MTCompleteSymbol) list.getModel().getElementAt(0)).getTitle());
            list.setSelectedIndex(0);
            // A MOUSE_CLICKED event with click count 2 at (5, 5) is dispatched straight to the
            // list as a double click on the selected row.
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED,
                    System.currentTimeMillis(), 0, 5, 5, 2, false));
        });

        // Opening the model is polled, since the page may appear after the click has been handled.
        await(() -> binder().findPageByContent(model).isPresent());
        closeAll();
    }
}
