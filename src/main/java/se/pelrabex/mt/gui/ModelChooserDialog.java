/*
 * Builds a filter field, a single-selection list of model headers shown by title, and OK and
 * Cancel buttons, then loads the current workspace's headers on a SwingWorker so the store is not
 * queried on the event dispatch thread. When loading ends the sorted headers are kept in models,
 * and filter rebuilds the visible list from them on every edit of the field. OK, Enter or a
 * double-click stores the selected header and closes the dialog; Cancel closes it with nothing
 * stored, and the caller reads the result from getSelectedModel afterwards.
 */
package se.pelrabex.mt.gui;

import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Lets the user choose a model of the current workspace, filtered by the
 * text typed above the list.
 */
public class ModelChooserDialog extends UIDialog {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final JTextField filterField = new JTextField();
    private final DefaultListModel<MTModelHeader> listModel = new DefaultListModel<>();
    private final JList<MTModelHeader> list = new JList<>(listModel);
    private final JButton okButton = new JButton(langBundle.getString("OK"));
    /**
     * Every loaded header, sorted by title, while the list model holds only those matching the
     * filter; filled once, on the event dispatch thread, when loading ends.
     */
    private final List<MTModelHeader> models = new ArrayList<>();
    private MTModelHeader selectedModel;

    /**
     * @param parent    the window to show the dialog over
     * @param modal     whether the dialog blocks its parent
     * @param modelType only models of this type are offered; null for all
     */
    public ModelChooserDialog(Frame parent, boolean modal, ModelType modelType) {
        super(parent, modal);
        setTitle(langBundle.getString("Open_Model..."));

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> l, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                Object text = value instanceof MTModelHeader model ? model.getTitle() : value;
                return super.getListCellRendererComponent(l, text, index, isSelected, cellHasFocus);
            }
        });
        // OK is enabled only while a row is selected, so filter selecting the first match is what
        // turns it on, and an empty result leaves it off.
        list.addListSelectionListener(e -> okButton.setEnabled(list.getSelectedValue() != null));
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The second click of a double-click acts like OK, but only while a row is
                // selected.
                if (e.getClickCount() == 2 && list.getSelectedValue() != null) {
                    choose();
                }
            }
        });
        filterField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                filter();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                filter();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                filter();
            }
        });

        okButton.setEnabled(false);
        okButton.addActionListener(e -> choose());
        JButton cancelButton = new JButton(langBundle.getString("Cancel"));
        cancelButton.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);

        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        content.add(filterField, BorderLayout.NORTH);
        content.add(new JScrollPane(list), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        // Enter in the filter field presses OK, so typing part of a title and pressing Enter
        // chooses the first match.
        getRootPane().setDefaultButton(okButton);
        setSize(420, 480);

        load(modelType);
    }

    private void load(ModelType modelType) {
        // The store is fetched on the event dispatch thread; only the header queries run in the
        // background.
        MTStore store = ExtensionFramework.getStore();
        new SwingWorker<List<MTModelHeader>, Void>() {
            @Override
            protected List<MTModelHeader> doInBackground() throws Exception {
                List<MTModelHeader> headers = new ArrayList<>(
                        store.getModelStore().findModelHeaders(store.getCurrentWorkspace().findModelIDs()));
                if (modelType != null) {
                    // With a type given, a header is kept only when the type's ID equals its type
                    // ID, so headers with no type ID are dropped as well.
                    headers.removeIf(h -> !modelType.getID().equals(h.getTypeID()));
                }
                headers.sort(Comparator.comparing(MTModelHeader::getTitle, String.CASE_INSENSITIVE_ORDER));
                return headers;
            }

            @Override
            protected void done() {
                try {
                    // done runs on the event dispatch thread, so models and the list are only
                    // touched there; if loading failed, get throws, the error is shown and the
                    // list stays empty.
                    models.addAll(get());
                    filter();
                } catch (Exception ex) {
                    ExceptionHandler.show(ex);
                }
            }
        }.execute();
    }

    private void filter() {
        // Matching ignores case and surrounding spaces and looks anywhere in the title: " ORD "
        // becomes "ord" and keeps a model titled "Order flow". Text typed before loading ends
        // filters an empty list, and the call from done applies it.
        String text = filterField.getText().trim().toLowerCase();
        // Clearing drops the selection, which disables OK until a match is selected again.
        listModel.clear();
        for (MTModelHeader model : models) {
            if (text.isEmpty() || model.getTitle().toLowerCase().contains(text)) {
                listModel.addElement(model);
            }
        }
        if (!listModel.isEmpty()) {
            list.setSelectedIndex(0);
        }
    }

    private void choose() {
        selectedModel = list.getSelectedValue();
        dispose();
    }

    /**
     * @return the chosen model, or null when the dialog was cancelled
     */
    public MTModelHeader getSelectedModel() {
        return selectedModel;
    }
}
