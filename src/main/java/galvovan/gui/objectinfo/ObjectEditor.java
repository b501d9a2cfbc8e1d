/*
 * A modal dialog that edits the title of a model, symbol or relation. For a symbol whose type has
 * the description attribute type, it also edits the description text, and it lists the revision
 * log. The constructor first normalises the argument: a vertex becomes its symbol with its model
 * kept, headers are expanded into complete objects, and an edge keeps its model. From the complete
 * object it reads the edit state, the type name and the title in the current language, decides
 * whether the fields are editable, builds the tabs and selects the requested one. OK calls save
 * only when the fields are editable, and save writes only what changed.
 */
package galvovan.gui.objectinfo;

import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.text.Document;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEditState;
import se.pelrabex.extensions.store.MTHistoryEnabled;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRevisionLogEntry;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.text.UIDocumentAdapter;

/**
 * The property dialog of a model, a symbol (a vertex stands for its symbol) or a relation, opened on one of
 * its tabs: "general" (the title in the current language and the type), "description" (the symbol's
 * description) and "revisions" (the revision log). OK saves the changes through the store. The fields are
 * read-only where the title tab shows the object as locked: its revision is locked, its model is new, or
 * the user may not edit it.
 */
public class ObjectEditor extends UIDialog {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * Identifies the description attribute type among the repository's attribute types. A symbol
     * type without it gets no description tab.
     */
    private static final String DESCRIPTION_UUID = "f21aef69-9772-49bd-b6c1-4f3e55fc3887";

    private final MTLanguage language = ExtensionFramework.getStore().getCurrentLanguage();
    private final JTabbedPane tabs = new JTabbedPane();
    private final JTextField title = new JTextField(30);
    private final JEditorPane description = new JEditorPane();
    /**
     * The normalised, complete object the dialog edits; save dispatches on its type.
     */
    private final Object edited;
    /**
     * Stays null unless the description tab was built, and save uses that to skip description
     * handling.
     */
    private MTAttribute descriptionAttribute;
    private String oldTitle;
    private String oldDescription;

    /**
     * @param parent the window to show the dialog over
     * @param object the model, symbol, vertex or relation
     * @param tab    the tab to open: "general" (also when empty), "description" or "revisions"
     */
    public ObjectEditor(Frame parent, Object object, String tab) {
        super(parent, true);
        setTitle(langBundle.getString("Properties"));
        // Holds the model whose workflow state decides editability. It stays null for a plain
        // symbol, so only the edit state applies then.
        MTModelHeader model = null;
        if (object instanceof MTCompleteVertex vertex) {
            model = vertex.getModel();
            object = vertex.getSymbol();
        } else if (object instanceof MTSymbolHeader symbol) {
            object = symbol.expand();
        } else if (object instanceof MTModelHeader header) {
            object = model = header.expand();
        } else if (object instanceof MTCompleteEdge edge) {
            model = edge.getModel();
        }
        edited = object;
        MTEditState state = null;
        String type = "";
        if (object instanceof MTCompleteSymbol symbol) {
            state = symbol.getEditState();
            type = symbol.getType().getName();
            oldTitle = symbol.getTitle(language);
        } else if (object instanceof MTCompleteModel complete) {
            state = complete.getEditState();
            type = complete.getType().getName();
            oldTitle = complete.getTitle(language);
        } else if (object instanceof MTCompleteEdge edge) {
            state = edge.getModel().getEditState();
            type = edge.getType().getName();
            oldTitle = edge.getTitle(language);
        }
        // Editing needs a known edit state that allows it and, when a model is involved, a
        // workflow state other than NEW. Any other object type leaves state null, so everything
        // stays read-only.
        boolean editable = state != null && state.isEditable()
                && (model == null || model.getWorkflowState() != WorkflowState.NEW);

        JPanel general = new JPanel(new VerticalLayout(4));
        general.add(new JLabel(langBundle.getString("Title")));
        general.add(title);
        general.add(new JLabel(langBundle.getString("Type")));
        general.add(new JLabel(type));
        title.setText(oldTitle);
        title.setEditable(editable);
        addTab("general", langBundle.getString("General"), general);
        if (object instanceof MTCompleteSymbol symbol) {
            addDescriptionTab(symbol, editable);
        }
        // The revisions tab is added for any object implementing MTHistoryEnabled, whether or not
        // it is editable.
        if (object instanceof MTHistoryEnabled history) {
            addRevisionsTab(history);
        }
        // Tabs are matched by the component name set in addTab. An empty, null or unknown tab name
        // matches nothing and leaves the first tab, general, selected.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabs.getComponentAt(i).getName().equals(tab)) {
                tabs.setSelectedIndex(i);
            }
        }

        JButton okButton = new JButton(langBundle.getString("OK"));
        okButton.addActionListener(e -> {
            // In read-only mode OK only closes the dialog and saves nothing.
            if (editable) {
                save();
            }
            dispose();
        });
        // Models and symbols need a non-blank title, so OK is disabled while the trimmed title is
        // empty, as with "   ". Relations may have an empty title and skip this check.
        if (!(object instanceof MTCompleteEdge)) {
            okButton.setEnabled(!title.getText().trim().isEmpty());
            title.getDocument().addDocumentListener(new UIDocumentAdapter() {
                @Override
                protected void onChange(DocumentEvent e) {
                    okButton.setEnabled(!title.getText().trim().isEmpty());
                }
            });
        }
        JButton cancelButton = new JButton(langBundle.getString("Cancel"));
        cancelButton.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        JPanel content = new JPanel(new BorderLayout(0, 12));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        content.add(tabs, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        getRootPane().setDefaultButton(okButton);
        setSize(480, 360);
        setLocationRelativeTo(parent);
    }

    /**
     * The name set here is what the selection loop in the constructor compares with the requested
     * tab.
     */
    private void addTab(String name, String text, JComponent component) {
        component.setName(name);
        component.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        tabs.addTab(text, component);
    }

    private void addDescriptionTab(MTCompleteSymbol symbol, boolean editable) {
        MTAttributeType type = ExtensionFramework.getStore().getCurrentRepository()
                .findAttributeTypes(symbol.getType()).stream()
                .filter(t -> DESCRIPTION_UUID.equals(t.getUUID())).findFirst().orElse(null);
        if (type == null) {
            return;
        }
        descriptionAttribute = symbol.getAttribute(type);
        // A null data value is shown as empty. Text that starts with "<html" in any case, after
        // any leading whitespace, is shown as HTML; anything else is shown as plain text.
        String data = descriptionAttribute.getData() == null ? "" : descriptionAttribute.getData();
        description.setContentType(data.trim().regionMatches(true, 0, "<html", 0, 5) ? "text/html" : "text/plain");
        description.setText(data);
        description.setEditable(editable);
        // The old value is read back from the pane rather than taken from data, because an HTML
        // editor kit returns regenerated markup. Comparing against the raw data would report a
        // change on every OK.
        oldDescription = description.getText();
        addTab("description", type.getTitle(), new JScrollPane(description));
    }

    private void addRevisionsTab(MTHistoryEnabled history) {
        JPanel log = new JPanel(new VerticalLayout(4));
        // The current revision number comes first, then the log entries, newest first by
        // timestamp. The sort works on a copied list, so the object's own list keeps its order.
        log.add(new JLabel(langBundle.getString("[Revision:]") + " " + history.getRevision().getRevision()));
        List<MTRevisionLogEntry> entries = new ArrayList<>(history.getRevisionLog());
        entries.sort(Comparator.comparing(MTRevisionLogEntry::getTimestamp).reversed());
        for (MTRevisionLogEntry entry : entries) {
            log.add(RevisionTab.createLogLabel(entry));
            JLabel message = RevisionTab.createMessageLabel(entry);
            // An entry without a message yields null and adds only its log line.
            if (message != null) {
                log.add(message);
            }
        }
        addTab("revisions", langBundle.getString("[Revision]"), new JScrollPane(log));
    }

    private void save() {
        String newTitle = title.getText().trim();
        // The trimmed field is compared with the original title, so adding only surrounding spaces
        // counts as no change.
        boolean titleChanged = !newTitle.equals(oldTitle);
        try {
            if (edited instanceof MTCompleteSymbol symbol) {
                // A description change is judged by the pane text against the value captured when
                // the tab was built.
                boolean descriptionChanged = descriptionAttribute != null && !description.getText().equals(oldDescription);
                if (titleChanged) {
                    symbol.setTitle(language, newTitle);
                }
                if (descriptionChanged) {
                    // an HTML description cleared of its text still holds an empty paragraph: store it empty
                    Document text = description.getDocument();
                    descriptionAttribute.setData(language,
                            text.getText(0, text.getLength()).isBlank() ? "" : description.getText());
                }
                // The symbol is saved once for both title and description, and only when one of
                // them changed.
                if (titleChanged || descriptionChanged) {
                    symbol.save();
                }
            } else if (edited instanceof MTCompleteModel model && titleChanged) {
                model.setTitle(language, newTitle);
                model.save();
            } else if (edited instanceof MTCompleteEdge edge && titleChanged) {
                edge.setTitle(language, newTitle);
                edge.save();
            }
        } catch (Exception ex) {
            // Any failure in the setters or save is shown to the user. The dialog still closes,
            // because OK disposes of it after save returns.
            ExceptionHandler.show(ex);
        }
    }
}
