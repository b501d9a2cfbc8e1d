package se.pelrabex.mt.shell.modeling.impl;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.attribute.AttributeWidget;
import se.pelrabex.extensions.attribute.Edit;
import se.pelrabex.extensions.attribute.EditCallback;
import se.pelrabex.extensions.attribute.PreparedAttribute;

/**
 * System-bundle activator of the attribute table's plain widgets: the text data types ("text", and "html"
 * as the descriptions are stored), a presenter that shows their values as one line of text and an editor
 * that edits that line in a table cell.
 */
public class TextAttributeWidgets implements BundleActivator {

    /** The data types the widgets handle. */
    static final List<String> DATA_TYPES = List.of("text", "html");

    private final List<ServiceRegistration<?>> registrations = new ArrayList<>();

    @Override
    public void start(BundleContext context) {
        for (String id : DATA_TYPES) {
            registrations.add(context.registerService(AttributeDataType.class, () -> id, null));
        }
        registrations.add(context.registerService(AttributePresenter.class, new Presenter(), null));
        registrations.add(context.registerService(AttributeEditor.class, new Editor(), null));
    }

    @Override
    public void stop(BundleContext context) {
        registrations.forEach(ServiceRegistration::unregister);
        registrations.clear();
    }

    /** Returns the stored value as one line of plain text. */
    static String toText(String value, String dataType) {
        if (value == null) {
            return "";
        }
        String text = "html".equals(dataType) ? value.replaceAll("<[^>]*>", " ").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&") : value;
        return text.replaceAll("\\s+", " ").trim();
    }

    /** Returns the text as the value to store for the data type; empty text stays empty. */
    static String toValue(String text, String dataType) {
        if (!"html".equals(dataType) || text.isEmpty()) {
            return text;
        }
        String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<html><body><p>" + escaped + "</p></body></html>";
    }

    /** A value prepared for showing or editing: its text and its data type. */
    private record Prepared(String text, String dataType) implements PreparedAttribute {
    }

    private abstract static class Widget {

        public boolean isSupported(AttributeDataType dataType) {
            return dataType != null && DATA_TYPES.contains(dataType.getID());
        }

        public Set<AttributeWidget.WidgetType> getSupportedWidgetTypes() {
            return EnumSet.of(AttributeWidget.WidgetType.CELL);
        }

        public PreparedAttribute prepare(String value, String refinement, AttributeDataType dataType,
                String valueHolderUUID) {
            String type = dataType == null ? "text" : dataType.getID();
            return new Prepared(toText(value, type), type);
        }
    }

    /** Shows a value as a line of text. */
    private static final class Presenter extends Widget implements AttributePresenter<JLabel> {

        @Override
        public String getID() {
            return "se.pelrabex.attribute.text.presenter";
        }

        @Override
        public String getName() {
            return "Text";
        }

        @Override
        public JLabel createSwingPresenter(PreparedAttribute attribute, WidgetType type) {
            return new JLabel(stringPresentation(attribute));
        }

        @Override
        public String stringPresentation(PreparedAttribute attribute) {
            return attribute instanceof Prepared p ? p.text() : "";
        }
    }

    /** Edits a value in a text field: Enter or leaving the field keeps it, Escape cancels. */
    private static final class Editor extends Widget implements AttributeEditor {

        @Override
        public String getID() {
            return "se.pelrabex.attribute.text.editor";
        }

        @Override
        public String getName() {
            return "Text";
        }

        @Override
        public JComponent createSwingEditor(Edit edit, EditCallback callback, WidgetType type) {
            Prepared prepared = edit.getPreparedAttribute() instanceof Prepared p ? p : new Prepared("", "text");
            JTextField field = new JTextField(prepared.text());
            boolean[] done = new boolean[1];
            Runnable keep = () -> {
                if (!done[0]) {
                    done[0] = true;
                    edit.setValue(toValue(field.getText().trim(), prepared.dataType()));
                    callback.stopped();
                }
            };
            field.addActionListener(e -> keep.run());
            field.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    if (!e.isTemporary()) {
                        keep.run();
                    }
                }
            });
            field.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ESCAPE && !done[0]) {
                        done[0] = true;
                        callback.cancelled();
                    }
                }
            });
            callback.started();
            return field;
        }
    }
}
