/*
 * Checks, on a real local repository, what sits around the model pages: content languages and the
 * language dialog, colour schemes, the object-info tabs, and the layer sidebar and layer settings
 * dialog. TestProgram starts the program on a temporary home once per class. The store and
 * connection are static and shared by every test, so each test makes its own models and layer
 * types with random UUIDs and puts back the current language and colour scheme it changed. Swing
 * components are built and driven on the event thread through invokeAndWait, and fields and
 * methods the tests can't reach directly are opened by reflection. After all tests, the windows
 * stored in Application's static fields are disposed, then the connection is closed, then the
 * program is stopped.
 */
package galvovan.sidebars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.Application;
import galvovan.ApplicationProperties;
import galvovan.TestProgram;
import galvovan.gui.MainFrame;
import galvovan.gui.objectinfo.ObjectInfoLoader;
import galvovan.gui.objectinfo.OrderedObjectTabType.TabType;
import galvovan.language.Babel;
import galvovan.language.LanguageDialog;
import galvovan.sidebars.layersidebar.LayerSidebar;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.ExtensionsHelperImpl;
import se.pelrabex.extender.UnknownEdgeType;
import se.pelrabex.extender.UnknownModelType;
import se.pelrabex.extender.UnknownSymbolType;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTLocale;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRgbColorTransformer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.tools.URLS;

/**
 * What surrounds the model pages in the workspace window, on a local repository opened as the program
 * opens it: content languages, colour profiles, the properties sidebar's queries and the layers sidebar's
 * reordering.
 */
class WorkspaceSurroundingsTest {

    /**
     * The directory is static because the BeforeAll method that uses it is static; it lives for
     * the whole class.
     */
    @TempDir
    static Path home;

    private static MTStore store;
    private static MTRepositoryConnection connection;

    @BeforeAll
    static void openRepository() throws Exception {
        // start returns the store that every test works on; the repository named Surroundings is
        // then opened in it.
        store = TestProgram.start(home);
        connection = TestProgram.open("Surroundings");
    }

    @AfterAll
    static void closeRepository() throws Exception {
        // the main frame first: a sidebar worker that ends late then finds no window to end its wait cursor on
        for (String name : List.of("mainFrame", "shell")) {
            // Both fields are static, so they are read and written with a null owner.
            Field f = Application.class.getDeclaredField(name);
            f.setAccessible(true);
            // Only a Window is disposed, on the event thread; the field is cleared in either case.
            if (f.get(null) instanceof Window w) {
                SwingUtilities.invokeAndWait(w::dispose);
            }
            f.set(null, null);
        }
        // The connection is closed before the program stops.
        connection.close();
        TestProgram.stop();
    }

    /**
     * A do-nothing callback for the saves that take a progress callback.
     */
    private static final ProgressCallback NO_PROGRESS = TestProgram.nothing(ProgressCallback.class);

    /** Creates a language by copying the given one, as LanguageDialog does. */
    private static MTLanguage createLanguage(String title, MTLocale locale, MTLanguage copyFrom) {
        MTLanguage language = store.getCurrentRepository().createLanguage();
        language.setTitle(title);
        language.setLocale(locale);
        // The copying happens in save: given a source language, the new language keeps its texts,
        // as the first test reads back.
        language.save(NO_PROGRESS, copyFrom);
        return language;
    }

    private static MTCompleteModel savedModel(String title, String... symbols) throws Exception {
        MTWorkspace ws = store.getCurrentWorkspace();
        MTLanguage lang = store.getCurrentLanguage();
        // Each model gets a random UUID, so models from different tests never clash in the shared
        // repository.
        MTCompleteModel model = ws.createModel(new UnknownModelType("GENERAL_MODEL"), UUID.randomUUID().toString());
        model.setTitle(lang, title);
        model.save();
        SymbolVariant variant = new UnknownSymbolType("ACTIVITY").getVariants().get(0);
        for (String name : symbols) {
            MTCompleteSymbol symbol = ws.createSymbol(variant, UUID.randomUUID().toString());
            symbol.setTitle(lang, name);
            symbol.save();
            // The x position comes from the vertex count before adding: the first symbol goes to
            // (10, 20), the second to (210, 20).
            model.addSymbol(symbol, new Point(10 + 200 * model.getVertices().size(), 20));
        }
        // The model was saved once before its symbols and is saved again here with them.
        model.save();
        return model;
    }

    @Test
    void aLanguageCopiedFromTheDefaultOneKeepsTheTextsAndCanBeSwitchedTo() throws Exception {
        MTLanguage english = store.getCurrentLanguage();
        MTCompleteModel model = savedModel("Order handling");

        MTLanguage swedish = createLanguage("Svenska", new MTLocale("sv", "SE"), english);
        store.setCurrentLanguage(swedish);

        assertEquals(swedish, store.getCurrentLanguage());
        // The model is looked up again through the model store and read in the new language.
        assertEquals("Order handling", store.getModelStore().findModel(model.getID()).load().getTitle(swedish));
        // The current language is put back for the tests that follow on the shared store.
        store.setCurrentLanguage(english);
    }

    /** Presses the dialog's remove key on the row of the language and returns the message that answered. */
    private static String removeThroughDialog(MTLanguage language) throws Exception {
        // One-element arrays let lambdas run on the event thread hand their results back.
        LanguageDialog[] dialog = new LanguageDialog[1];
        JTable[] table = new JTable[1];
        SwingUtilities.invokeAndWait(() -> {
            dialog[0] = new LanguageDialog(null, false);
            table[0] = TestProgram.find(dialog[0].getContentPane(), JTable.class);
        });
        // the dialog loads its languages in the background
        int[] rows = new int[1];
        // The table is polled for up to ten seconds, every 20 ms, until it shows as many rows as
        // the store has languages; on timeout the code goes on regardless.
        for (long until = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < until; Thread.sleep(20)) {
            SwingUtilities.invokeAndWait(() -> rows[0] = table[0].getRowCount());
            if (rows[0] == store.getCurrentLanguages().size()) {
                break;
            }
        }
        String[] message = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            for (int row = 0; row < table[0].getRowCount(); row++) {
                // The row whose first column is the language gets selected; if there is no such
                // row, nothing is selected.
                if (language.equals(table[0].getValueAt(row, 0))) {
                    table[0].setRowSelectionInterval(row, row);
                }
            }
            // the answer is a modal message box; close it once it shows
            Timer closer = new Timer(100, null);
            // A Swing Timer fires on the event thread. The modal message box runs its own event
            // loop, so the timer still fires while actionPerformed is blocked below.
            closer.addActionListener(e -> {
                for (Window w : Window.getWindows()) {
                    // The language dialog itself is skipped; any other visible dialog holding an
                    // option pane is the answer.
                    if (w instanceof JDialog d && d.isVisible() && d != dialog[0]) {
                        JOptionPane pane = TestProgram.find(d.getContentPane(), JOptionPane.class);
                        if (pane != null) {
                            message[0] = String.valueOf(pane.getMessage());
                            d.dispose();
                            closer.stop();
                        }
                    }
                }
            });
            closer.start();
            // The remove action is taken from the root pane's action map and run directly, just as
            // its key binding would run it.
            dialog[0].getRootPane().getActionMap().get("remove")
                    .actionPerformed(new ActionEvent(dialog[0], 0, "remove"));
            // Stopping the timer here also covers the case where no message box appeared.
            closer.stop();
            dialog[0].dispose();
        });
        // null if no message box showed.
        return message[0];
    }

    @Test
    void theLanguageDialogRemovesNeitherTheCurrentNorTheDefaultLanguage() throws Exception {
        MTLanguage english = store.getCurrentLanguage();
        MTLanguage deutsch = createLanguage("Deutsch", new MTLocale("de", "DE"), english);

        // English is refused first as the current language; after switching to Deutsch, it is
        // still refused as the default language.
        String current = removeThroughDialog(english);
        store.setCurrentLanguage(deutsch);
        String defaultOne = removeThroughDialog(english);
        // English is made current again for the other tests.
        store.setCurrentLanguage(english);

        assertEquals("The current language can not be removed.", current);
        assertEquals("Cannot remove the default language", defaultOne);
        assertTrue(store.getCurrentLanguages().contains(english));
        assertTrue(english.isDefaultLanguage());
    }

    @Test
    void aColourProfileWithAFillIsChosenForTheRepository() throws Exception {
        // The scheme is created on the server and colours ACTIVITY symbols green.
        MTColorScheme scheme = store.getServer().createColorScheme();
        scheme.setTitle("Green");
        SymbolVariant activity = new UnknownSymbolType("ACTIVITY").getVariants().get(0);
        scheme.setTransformer(activity, new MTRgbColorTransformer(Color.GREEN));
        scheme.save();

        // as ColorProfilesManager's OK does
        MTRepository repository = store.getCurrentRepository();
        // The scheme is looked up by its title.
        repository.setColorScheme(store.getServer().findColorScheme("Green"));
        repository.save();
        store.updateColorScheme();

        assertEquals(store.getServer().findColorScheme("Green"), repository.findColorScheme());
        // The repository's current scheme maps the white input to green for the activity variant.
        assertEquals(Color.GREEN, repository.getCurrentColorScheme().getTransformer(activity).transform(Color.WHITE));
        // The scheme is cleared again so other tests on the shared repository see none.
        repository.setColorScheme(null);
        repository.save();
        store.updateColorScheme();
    }

    @Test
    void theSymbolTabsShowTheModelsAndRelationsSavedSinceTheyWereFirstRead() throws Exception {
        MTCompleteModel model = savedModel("Shipping", "Pack", "Send");
        List<MTCompleteVertex> vertices = model.getVertices();
        MTCompleteSymbol send = vertices.get(1).getSymbol();
        // The loader is made before the edge exists, so its first Relationships read is empty.
        ObjectInfoLoader loader = new ObjectInfoLoader(store, send);
        assertEquals(0, ((List<?>) loader.loadTab(TabType.Relationships, false, true)).size());

        // A FLOW edge runs from Pack (vertex 0) to Send (vertex 1) with two bend points; the edge
        // is saved, then the model.
        model.addEdge(new UnknownEdgeType("FLOW"), vertices.get(0), vertices.get(1),
                List.of(new Point(130, 50), new Point(210, 50))).save();
        model.save();

        // Both tabs are read through the loader made before the edge, which is how the test shows
        // reads picking up later saves.
        List<?> participates = (List<?>) loader.loadTab(TabType.Participates, false, true);
        List<?> relations = (List<?>) loader.loadTab(TabType.Relationships, false, true);
        assertEquals(1, participates.size());
        // getResultSize is read after the Participates tab has just loaded its single entry.
        assertEquals(1, loader.getResultSize());
        assertEquals(1, relations.size());
        ObjectInfoLoader.Relation relation = (ObjectInfoLoader.Relation) relations.get(0);
        assertEquals("Pack", relation.symbol().getTitle());
        // Seen from Send, the edge comes from Pack, so the relation is not outgoing.
        assertTrue(!relation.outgoing());
    }

    /** Builds the shell and the workspace window as Application.startupWorkspace does, with no page open. */
    private static void withWorkspaceWindow() throws Exception {
        // The window size is set before the frame is built.
        ApplicationProperties.setProperty("windowSize", "800x600");
        Object[] built = new Object[2];
        SwingUtilities.invokeAndWait(() -> {
            // The shell and frame are built on the event thread, and the frame is handed to the
            // shell's modeling setup.
            ShellImpl shell = new ShellImpl(false, Babel.getInstance().getLanguageBundle());
            MainFrame frame = new MainFrame(shell.getShellActions());
            shell.initModeling(frame);
            built[0] = shell;
            built[1] = frame;
        });
        // The built objects go into Application's static fields, where the shell is stored at
        // index 0 and the frame at index 1.
        for (String name : List.of("shell", "mainFrame")) {
            Field f = Application.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, built[name.equals("shell") ? 0 : 1]);
        }
    }

    @Test
    void movingALayerSwapsTheZOrdersAndSavesBothLayers() throws Exception {
        ModelType general = new UnknownModelType("GENERAL_MODEL");
        MTRepository repository = store.getCurrentRepository();
        List<MTLayerType> layers = new ArrayList<>();
        for (String title : List.of("Lower", "Upper")) {
            // The z orders come from the list size before each add: Lower gets 0 and Upper gets 1.
            MTLayerType layer = repository.createLayerType(UUID.randomUUID().toString());
            layer.setTitle(title);
            layer.setModelType(general);
            layer.setZOrder(layers.size());
            layer.save();
            layers.add(layer);
        }
        // The sidebar is built after the workspace window and the Application fields exist.
        withWorkspaceWindow();
        LayerSidebar[] sidebar = new LayerSidebar[1];
        SwingUtilities.invokeAndWait(() -> sidebar[0] = new LayerSidebar());
        // the sidebar acts on the model page that is selected
        Field current = LayerSidebar.class.getDeclaredField("currentModel");
        current.setAccessible(true);
        // The sidebar's current model is a proxy that answers only getModelType, with the general
        // model type.
        current.set(sidebar[0], Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ModelingModel.class},
                (proxy, method, args) -> "getModelType".equals(method.getName()) ? general : null));
        // The private method takes a list of layer types and an Integer array.
        Method swap = LayerSidebar.class.getDeclaredMethod("switchLayerTypeZOrders", List.class, Integer[].class);
        swap.setAccessible(true);

        SwingUtilities.invokeAndWait(() -> {
            try {
                // The method is given a copy of the list, so the test's own list is left as it
                // was.
                swap.invoke(sidebar[0], new ArrayList<>(layers), new Integer[]{1, 0});
            } catch (ReflectiveOperationException ex) {
                // The checked exception is wrapped so invokeAndWait can rethrow the failure.
                throw new IllegalStateException(ex);
            }
        });

        Map<String, Integer> stored = new HashMap<>();
        long until = System.currentTimeMillis() + 10_000;
        // The saved z orders are polled from the repository for up to ten seconds, every 50 ms,
        // until the two have swapped.
        while (System.currentTimeMillis() < until) {
            stored.clear();
            for (MTLayerType t : repository.findLayerTypes(general)) {
                stored.put(t.getTitle(), t.getZOrder());
            }
            if (Integer.valueOf(1).equals(stored.get("Lower")) && Integer.valueOf(0).equals(stored.get("Upper"))) {
                break;
            }
            Thread.sleep(50);
        }
        // A missing Lower type fails here, before the equality checks run.
        assertNotNull(stored.get("Lower"));
        assertEquals(1, stored.get("Lower"));
        assertEquals(0, stored.get("Upper"));
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the object's own runtime class, not its superclasses.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    void aTypeOfAnotherLayerStaysLockedAfterSyncingALayer() throws Exception {
        ModelType general = new UnknownModelType("GENERAL_MODEL");
        // The first symbol type from the extension framework is the one that gets taken.
        SymbolType taken = new ExtensionsHelperImpl(ExtensionFramework.getContext()).getSymbolTypes().get(0);
        List<MTLayerType> layers = new ArrayList<>();
        for (String title : List.of("Tasks", "Notes")) {
            MTLayerType layer = store.getCurrentRepository().createLayerType(UUID.randomUUID().toString());
            layer.setTitle(title);
            layer.setModelType(general);
            layer.setIconURL(URLS.createURL("icon:t16/layers.png"));
            // Only Tasks holds the taken type; Notes holds none.
            layer.setSymbolTypes(title.equals("Tasks") ? Set.of(taken) : Set.of());
            layer.save();
            layers.add(layer);
        }
        // The proxy model answers getLayerTypes with both layer types and getModelType with the
        // general type.
        ModelingModel model = (ModelingModel) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ModelingModel.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getLayerTypes" -> layers;
                    case "getModelType" -> general;
                    default -> null;
                });
        Class<?> type = Class.forName("galvovan.sidebars.layersidebar.LayerSettingsDialog");
        Constructor<?> create = type.getDeclaredConstructor(Frame.class, MTLayerType.class, ModelingModel.class, MTStore.class);
        create.setAccessible(true);
        Object[] dialog = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                // The dialog is opened on Notes, the layer that doesn't hold the taken type.
                dialog[0] = create.newInstance(null, layers.get(1), model, store);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
        });
        JButton sync = (JButton) field(dialog[0], "btnSyncLayerRules");
        JButton ok = (JButton) field(dialog[0], "btnOk");
        JPanel choosers = (JPanel) field(dialog[0], "chooserPanel");

        // invokeLater is used because the click opens a modal question, which would block
        // invokeAndWait.
        SwingUtilities.invokeLater(sync::doClick);
        // yes to the question, then close the result
        for (int answer = 0; answer < 2; answer++) {
            // The question and the result message both carry the sync title, and each is answered
            // YES.
            JDialog d = TestProgram.dialog("LayerSettingsDialog.sync.title");
            SwingUtilities.invokeAndWait(() -> TestProgram.find(d.getContentPane(), JOptionPane.class).setValue(JOptionPane.YES_OPTION));
        }
        // OK turns enabled again once the sync is over.
        TestProgram.await(ok::isEnabled);

        List<Boolean> enabled = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            for (Component c : choosers.getComponents()) {
                // Every component of the panel is assumed to be a checkbox; only the one labelled
                // with the taken type is checked.
                if (((JCheckBox) c).getText().equals(taken.getName())) {
                    enabled.add(c.isEnabled());
                }
            }
            ((Window) dialog[0]).dispose();
        });
        // Exactly one matching checkbox is found, and it is disabled because Tasks already holds
        // that type.
        assertEquals(List.of(false), enabled);
    }

    @Test
    void aModelHasEveryLayerTypeOfItsTypeAndABackgroundLayerForTheVerticesOnNone() throws Exception {
        MTCompleteModel model = savedModel("Layered", "Check");
        // made after the model was read, as the layers sidebar's "add" does
        MTLayerType checks = store.getCurrentRepository().createLayerType(UUID.randomUUID().toString());
        checks.setTitle("Checks");
        checks.setModelType(new UnknownModelType("GENERAL_MODEL"));
        checks.save();

        List<MTCompleteLayer> layers = model.getLayers();
        // The background layer is the last one in the list.
        MTCompleteLayer background = layers.get(layers.size() - 1);
        MTCompleteVertex vertex = model.getVertices().get(0);
        assertTrue(layers.stream().anyMatch(layer -> checks.equals(layer.getLayerType())));
        assertTrue(background.isBackgroundLayer());
        assertTrue(background.getLayerType().getZOrder() < 0);
        // The vertex starts out on the background layer.
        assertEquals(background.getLayerType(), vertex.getLayer().getLayerType());

        // Each move is saved through the vertex and checked on a freshly loaded model.
        model.moveVertexToLayerType(vertex, checks);
        vertex.save();
        assertEquals(checks, model.load().getVertices().get(0).getLayer().getLayerType());
        // the background layer's type, as the "Move to layer" menu offers it, takes the vertex off its layer
        model.moveVertexToLayerType(vertex, background.getLayerType());
        vertex.save();
        assertTrue(model.load().getVertices().get(0).getLayer().isBackgroundLayer());
    }

    @Test
    void aSymbolsSavedDescriptionShowsInItsTabAtOnce() throws Exception {
        MTCompleteSymbol invoice = savedModel("Billing", "Invoice").getVertices().get(0).getSymbol();
        ObjectInfoLoader loader = new ObjectInfoLoader(store, invoice);
        // Before any description is saved, the tab shows an empty map.
        assertEquals(Map.of(), loader.loadTab(TabType.Descriptions, false, true));

        // as the object editor's OK does, with the description type a new repository is given
        store.getCurrentRepository().createDefaultDescriptionType();
        MTAttributeType type = store.getCurrentRepository().findAttributeTypes(invoice.getType()).get(0);
        invoice.getAttribute(type).setData(store.getCurrentLanguage(), "Sent monthly");
        invoice.save();

        // The same loader now returns the saved text, keyed by the type's UUID.
        assertEquals(Map.of(type.getUUID(), "Sent monthly"), loader.loadTab(TabType.Descriptions, false, true));
    }
}
