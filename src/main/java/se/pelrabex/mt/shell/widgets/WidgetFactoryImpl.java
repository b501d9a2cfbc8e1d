/*
 * Registers itself as the WidgetFactory service when the bundle starts and unregisters when it
 * stops. Its chooser accepts only MTModelHeader: it collects the headers of the current
 * workspace's models from the store, applies the caller's filter and sorts them case-insensitively
 * by title in the current language. ChooserDialog then lists them with an optional live search and
 * reports the outcome to the callback once, either done with the selection or cancelled.
 */
package se.pelrabex.mt.shell.widgets;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.widgets.ChooserDialogCallback;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;

/**
 * The shared dialogs of the modeling tool, registered as the WidgetFactory
 * service by this system-bundle activator. Chooser dialogs offer the model
 * headers of the open workspace.
 */
public class WidgetFactoryImpl implements WidgetFactory, BundleActivator {

    /**
     * Set by start and read by stop, so stop relies on start having run first.
     */
    private ServiceRegistration<WidgetFactory> registration;

    @Override
    public void start(BundleContext context) throws Exception {
        // Registered with no service properties.
        registration = context.registerService(WidgetFactory.class, this, null);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        registration.unregister();
    }

    @Override
    public <T> JDialog createChooserDialog(Class<T> type, boolean multipleSelection, Predicate<? super T> filter,
            ChooserDialogCallback<T> callback, Window owner, boolean modal, boolean searchable) {
        // Any type other than MTModelHeader is rejected before the store is touched.
        if (!MTModelHeader.class.equals(type)) {
            throw new IllegalArgumentException("No chooser for " + type.getName());
        }
        MTStore store = ExtensionFramework.getStore();
        MTLanguage language = store.getCurrentLanguage();
        // The cast cannot fail, because the check above fixed T to MTModelHeader. A null filter
        // keeps every header.
        List<T> values = store.getModelStore().findModelHeaders(store.getCurrentWorkspace().findModelIDs()).stream()
                .map(type::cast)
                .filter(v -> filter == null || filter.test(v))
                .collect(Collectors.toList());
        // The language is captured once, so sorting, cell text and search all use the titles of
        // the language current when the dialog was created.
        Function<T, String> label = v -> ((MTModelHeader) v).getTitle(language);
        // String.valueOf turns a null title into "null", so the comparator never sees null. For
        // example, the titles "beta", "Alpha" and a null title sort as Alpha, beta, then the null
        // title.
        values.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(label.apply(a)),
                String.valueOf(label.apply(b))));
        return new ChooserDialog<>(owner, modal, values, label, multipleSelection, searchable, callback);
    }

    /**
     * A list of values to choose from, with an optional search field.
     */
    private static final class ChooserDialog<T> extends JDialog {

        private final ChooserDialogCallback<T> callback;
        private final JList<T> list;
        /**
         * Set by choose and cancel before they dispose, so the windowClosed handler that the
         * dispose triggers does not report a second outcome.
         */
        private boolean answered;

        ChooserDialog(Window owner, boolean modal, List<T> values, Function<T, String> label,
                boolean multipleSelection, boolean searchable, ChooserDialogCallback<T> callback) {
            // When modal, the dialog blocks every window of the application; otherwise it blocks
            // none.
            super(owner, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
            this.callback = callback;
            ResourceBundle bundle = Babel.getInstance().getLanguageBundle();

            DefaultListModel<T> model = new DefaultListModel<>();
            // The list model holds a working copy. values stays the full list that the search
            // rebuilds the model from.
            model.addAll(values);
            list = new JList<>(model);
            list.setSelectionMode(multipleSelection
                    ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
            // Draws each entry with its label rather than its toString.
            list.setCellRenderer(new DefaultListCellRenderer() {
                @Override
                public java.awt.Component getListCellRendererComponent(JList<?> l, Object value, int index,
                        boolean isSelected, boolean cellHasFocus) {
                    @SuppressWarnings("unchecked")
                    String text = label.apply((T) value);
                    return super.getListCellRendererComponent(l, text, index, isSelected, cellHasFocus);
                }
            });

            JButton ok = new JButton(bundle.getString("OK"));
            // OK starts disabled, and the selection listener below enables it whenever at least
            // one row is selected.
            ok.setEnabled(false);
            ok.addActionListener(e -> choose());
            JButton cancel = new JButton(bundle.getString("Cancel"));
            cancel.addActionListener(e -> cancel());
            list.addListSelectionListener(e -> ok.setEnabled(!list.isSelectionEmpty()));
            list.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // A double-click only chooses when something is selected.
                    if (e.getClickCount() == 2 && !list.isSelectionEmpty()) {
                        choose();
                    }
                }
            });

            JPanel content = new JPanel(new BorderLayout(0, 8));
            content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
            if (searchable) {
                JTextField search = new JTextField();
                search.getDocument().addDocumentListener(new DocumentListener() {
                    @Override
                    public void insertUpdate(DocumentEvent e) {
                        filter(search.getText());
                    }

                    @Override
                    public void removeUpdate(DocumentEvent e) {
                        filter(search.getText());
                    }

                    @Override
                    public void changedUpdate(DocumentEvent e) {
                        filter(search.getText());
                    }

                    private void filter(String text) {
                        // The needle is trimmed and lowercased with the root locale, and the model
                        // is rebuilt from the full list on every keystroke. An empty needle
                        // matches every value, so clearing the field restores the whole list. For
                        // example, " ar " matches "Car" and "Archive".
                        String needle = text.trim().toLowerCase(Locale.ROOT);
                        model.clear();
                        values.stream()
                                .filter(v -> String.valueOf(label.apply(v)).toLowerCase(Locale.ROOT).contains(needle))
                                .forEach(model::addElement);
                    }
                });
                content.add(search, BorderLayout.NORTH);
            }
            JScrollPane scroll = new JScrollPane(list);
            scroll.setPreferredSize(new Dimension(360, 320));
            content.add(scroll, BorderLayout.CENTER);
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttons.add(ok);
            buttons.add(cancel);
            content.add(buttons, BorderLayout.SOUTH);
            setContentPane(content);
            getRootPane().setDefaultButton(ok);

            setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            // Closing through the window frame only disposes the dialog, and this handler turns
            // that into a cancellation unless choose or cancel has already answered.
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    if (!answered) {
                        answered = true;
                        callback.cancelled();
                    }
                }
            });
            pack();
            setLocationRelativeTo(owner);
        }

        private void choose() {
            answered = true;
            // The selection is read before dispose, and the callback runs after it, so the dialog
            // is already gone when done is called.
            List<T> chosen = list.getSelectedValuesList();
            dispose();
            callback.done(chosen);
        }

        private void cancel() {
            answered = true;
            dispose();
            callback.cancelled();
        }
    }
}
