package se.pelrabex.mt.gui;

import galvovan.Application;
import galvovan.RepositoryConfigurationDudemeister;
import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.List;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.features.Features;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Asks for the name (and, when there is a choice, the type) of a new model.
 * Either the caller creates the model from the answer, or the dialog creates
 * it in the store's current workspace and opens it.
 */
public class NewModelDialog extends UIDialog {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final JTextField nameField = new JTextField(28);
    private final JComboBox<ModelType> typeCombo = new JComboBox<>();
    private final JButton okButton = new JButton(langBundle.getString("Create"));

    /**
     * A dialog whose answer is handed to the caller.
     *
     * @param parent     the window to show the dialog over
     * @param modelTypes the types to choose from, or null when the caller decides the type
     * @param onConfirm  called with the chosen type (null when there was no choice) and the name
     */
    public NewModelDialog(Frame parent, List<ModelType> modelTypes, BiConsumer<ModelType, String> onConfirm) {
        super(parent, true);
        init(modelTypes, null);
        okButton.addActionListener(e -> {
            ModelType type = modelTypes == null ? null : (ModelType) typeCombo.getSelectedItem();
            String name = nameField.getText().trim();
            dispose();
            if (isModelRestriction()) {
                return;
            }
            onConfirm.accept(type, name);
        });
    }

    /**
     * A dialog that creates the model in the current workspace of the store
     * and opens it.
     *
     * @param parent    the window to show the dialog over
     * @param store     the store
     * @param modelType the type to preselect, or null
     * @param onCreated called on the event dispatch thread with the new model
     */
    public NewModelDialog(Frame parent, MTStore store, ModelType modelType, Consumer<MTModel> onCreated) {
        super(parent, true);
        init(RepositoryConfigurationDudemeister.instance().getAllowedModels(), modelType);
        okButton.addActionListener(e -> {
            ModelType type = (ModelType) typeCombo.getSelectedItem();
            String name = nameField.getText().trim();
            dispose();
            if (isModelRestriction()) {
                return;
            }
            new SwingWorker<MTModel, Void>() {
                @Override
                protected MTModel doInBackground() throws Exception {
                    MTModel model = store.getCurrentWorkspace().createModel(type, UUID.randomUUID().toString());
                    for (MTLanguage language : store.getCurrentLanguages()) {
                        model.setTitle(language, name);
                    }
                    model.save();
                    return model;
                }

                @Override
                protected void done() {
                    try {
                        MTModel model = get();
                        Application.open(model);
                        onCreated.accept(model);
                    } catch (Exception ex) {
                        ExceptionHandler.show(ex);
                    }
                }
            }.execute();
        });
    }

    /** Under the demo licence, shows the demo message and answers true when the repository holds all the models it allows. */
    private boolean isModelRestriction() {
        Features features = ExtensionFramework.getService(Features.class);
        if (features.isDemoLicense()
                && ExtensionFramework.getStore().getCurrentRepository().findModelCount() >= features.getModelLimits()) {
            JOptionPane.showMessageDialog(getParent(),
                    String.format(langBundle.getString("Demo_license_model.message"), features.getModelLimits()),
                    langBundle.getString("Demo_license_restriction.title"), JOptionPane.OK_OPTION);
            return true;
        }
        return false;
    }

    private void init(List<ModelType> modelTypes, ModelType selected) {
        setTitle(langBundle.getString("Create_New_Model"));
        JPanel fields = new JPanel(new VerticalLayout(4));
        fields.add(new JLabel(langBundle.getString("Name")));
        fields.add(nameField);
        if (modelTypes != null && modelTypes.size() > 1) {
            modelTypes.forEach(typeCombo::addItem);
            typeCombo.setRenderer(new DefaultListCellRenderer() {
                @Override
                public java.awt.Component getListCellRendererComponent(JList<?> list, Object value, int index,
                        boolean isSelected, boolean cellHasFocus) {
                    Object text = value instanceof ModelType type ? type.getName() : value;
                    return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
                }
            });
            if (selected != null) {
                typeCombo.setSelectedItem(selected);
            }
            fields.add(new JLabel(langBundle.getString("Model")));
            fields.add(typeCombo);
        } else if (modelTypes != null && !modelTypes.isEmpty()) {
            typeCombo.addItem(modelTypes.get(0));
        }

        okButton.setEnabled(false);
        nameField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                update();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                update();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                update();
            }

            private void update() {
                okButton.setEnabled(!nameField.getText().trim().isEmpty()
                        && (modelTypes == null || typeCombo.getSelectedItem() != null));
            }
        });
        JButton cancelButton = new JButton(langBundle.getString("Cancel"));
        cancelButton.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);

        JPanel content = new JPanel(new BorderLayout(0, 12));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        content.add(fields, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        getRootPane().setDefaultButton(okButton);
        pack();
    }
}
