/*
 * Implements a shell Page that searches the current workspace while the user types. Every change
 * in the text field calls search, which cancels the previous SwingWorker and starts a new one.
 * find runs off the EDT: it matches model titles case-insensitively and adds the symbols the
 * workspace finds by name in the current language. done refills the list unless that worker was
 * cancelled. Rows show a title and a _DrawableIcon, and a double-click or Enter opens the selected
 * row through the Shell. The remaining Page methods return fixed values.
 */
package se.pelrabex.mt.shell.binder;

import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.gui._DrawableIcon;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * The search page: the models and symbols of the workspace whose titles contain the text typed. Opening a row
 * (double-click or Enter) opens the model, or the symbol's home model.
 */
public class SearchPage extends JPanel implements Page<String> {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final Shell shell;
    private final JTextField text = new JTextField();
    private final DefaultListModel<MTNamedObject> rows = new DefaultListModel<>();
    private final JList<MTNamedObject> list = new JList<>(rows);
    /**
     * The most recently started worker, kept so that the next change can cancel it.
     */
    private SwingWorker<List<MTNamedObject>, Void> search;

    public SearchPage(Shell shell) {
        super(new BorderLayout(0, 8));
        this.shell = shell;
        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        // All three callbacks start a search, so typing or deleting one character starts a new
        // worker.
        text.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                search();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                search();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                search();
            }
        });
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                // The title is passed in place of the row object, so the label shows the title
                // rather than toString.
                super.getListCellRendererComponent(list, ((MTNamedObject) value).getTitle(), index, isSelected,
                        cellHasFocus);
                // Models get an icon for their type; any other row is cast to MTSymbolHeader and
                // gets an icon for its variant, both at size 16.
                setIcon(value instanceof MTModelHeader model ? new _DrawableIcon(model.getType(), 16)
                        : new _DrawableIcon(((MTSymbolHeader) value).getVariant(), 16));
                return this;
            }
        });
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a double-click opens a row; a single click just selects it.
                if (e.getClickCount() == 2 && list.getSelectedValue() != null) {
                    open(list.getSelectedValue());
                }
            }
        });
        // Enter is bound in the list's focused input map to the same open action as the
        // double-click.
        list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "open");
        list.getActionMap().put("open", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (list.getSelectedValue() != null) {
                    open(list.getSelectedValue());
                }
            }
        });
        // the text field takes the typing whenever the page is shown
        addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorAdded(AncestorEvent event) {
                // The focus request waits for invokeLater because the page has only just been
                // added to its ancestor when this event fires.
                SwingUtilities.invokeLater(text::requestFocusInWindow);
            }

            @Override
            public void ancestorRemoved(AncestorEvent event) {
            }

            @Override
            public void ancestorMoved(AncestorEvent event) {
            }
        });
        add(text, BorderLayout.NORTH);
        add(new JScrollPane(list), BorderLayout.CENTER);
    }

    private void search() {
        if (search != null) {
            // cancel(false) does not interrupt find; the old worker runs to its end, but its done
            // returns early, so only the latest search fills the list.
            search.cancel(false);
        }
        // The text is read here on the EDT and captured, so the background thread never touches
        // the field.
        String wanted = text.getText().trim();
        search = new SwingWorker<>() {
            @Override
            protected List<MTNamedObject> doInBackground() {
                return find(wanted);
            }

            @Override
            protected void done() {
                if (isCancelled()) {
                    return;
                }
                try {
                    // The rows are cleared only when a result arrives, so old rows stay visible
                    // until then; if get() throws, the list is left empty and the error is shown.
                    rows.clear();
                    get().forEach(rows::addElement);
                } catch (Exception ex) {
                    ExceptionHandler.show(ex);
                }
            }
        };
        search.execute();
    }

    private static List<MTNamedObject> find(String wanted) {
        MTStore store = ExtensionFramework.getStore();
        MTWorkspace workspace = store.getCurrentWorkspace();
        List<MTNamedObject> found = new ArrayList<>();
        // Text that is empty after trimming gives no rows without any lookup, so clearing the
        // field empties the list.
        if (wanted.isEmpty()) {
            return found;
        }
        for (MTModelHeader model : store.getModelStore().findModelHeaders(workspace.findModelIDs())) {
            // String.valueOf turns a null title into text instead of throwing; both sides are
            // lowercased with Locale.ROOT, so "Sales" matches a search for "ALE".
            if (String.valueOf(model.getTitle()).toLowerCase(Locale.ROOT).contains(wanted.toLowerCase(Locale.ROOT))) {
                found.add(model);
            }
        }
        // Symbols are added after all matching models and are looked up by name in the current
        // language only.
        found.addAll(store.getSymbolStore().findSymbols(
                workspace.findSymbolsByName(wanted, List.of(store.getCurrentLanguage()), false, true)));
        return found;
    }

    private void open(MTNamedObject row) {
        if (row instanceof MTModelHeader model) {
            shell.open(model);
        } else if (row instanceof MTSymbolHeader symbol) {
            // Opens the first model whose flag is true, or else the first model in the map;
            // nothing opens when the symbol takes part in no model.
            Map<MTModelHeader, Boolean> models = symbol.findParticipatesInModels();
            models.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).findFirst()
                    .or(() -> models.keySet().stream().findFirst())
                    .ifPresent(shell::open);
        }
    }

    @Override
    public Optional<String> getTag() {
        // The tag and the content are the same constant.
        return Optional.of("search-tab");
    }

    @Override
    public String getContent() {
        return "search-tab";
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public String getTitle() {
        return langBundle.getString("DefaultShellActions.search");
    }

    @Override
    public Icon getIcon(int dimension) {
        // A dimension of 24 or more selects the t24 icon, and anything smaller the t16 one; for
        // example, 32 gets t24 and 20 gets t16.
        return new HiDpiIcon(URLS.createURL(dimension >= 24 ? "icon:t24/binocular.png" : "icon:t16/binocular.png"));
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
        // Together with isSaved returning true, no save callable means the page never has anything
        // to save.
        return null;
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
}
