/*
 * Lets the user edit a color scheme for each symbol variant and edge type. The types come from the
 * registered extensions and appear in a list beside tabbed editors for fill, label color and
 * stroke, a live preview and an optional field-drawable editor. Selecting an entry loads its
 * stored values into the editors through setCurrentTransformer while suppressUpdate is set. Editor
 * property events then go through transformerChanged, labelColorChanged or strokeChanged, which
 * write to the scheme, or to the field-drawable editor when a decorator is active, and refresh the
 * preview. changeMade marks unsaved edits: closing asks whether to save, and saving runs the
 * scheme save on a background worker that disposes the dialog on success.
 */
package se.pelrabex.mt.colors;

import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTRgbColorTransformer;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.extensions.ui.fielddrawables.FieldDrawablesEditor;
import se.pelrabex.mt.gui._DrawableIcon;
import se.pelrabex.mt.ui.dialog.CloseWindowDialog;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

/**
 * Color scheme editor dialog.
 */
public class ColorSchemeEditor extends JDialog {

    /**
     * Every visible text in the dialog, including the dialog and popup labels, is looked up by key
     * in this bundle.
     */
    private static final ResourceBundle langBundle = Babel.getInstance()
            .getLanguageBundle();
    /**
     * Edited in place: every change is written straight into this scheme and is persisted only
     * when save runs.
     */
    private final MTColorScheme colorScheme;
    private final ColorTransformerEditor transformerEditor;
    private final TextColorEditor textColorEditor;
    private StrokeEditor strokeEditor;
    private final ColorTransformerPreview preview;
    private final JTabbedPane tabs;
    /**
     * True while setCurrentTransformer pushes stored values into the editors, so the three
     * property listeners ignore the events those setters fire. Without it, loading an entry would
     * write its values back and set changeMade.
     */
    private boolean suppressUpdate;
    /**
     * Set by every user edit, copy, clear and reset; tryClose reads it to decide whether to ask
     * about saving before closing.
     */
    private boolean changeMade = false;

    /**
     * Obtained as a service and may be null; every use below checks for null, so the dialog also
     * works without it.
     */
    private final FieldDrawablesEditor fieldDrawableEditor;
    /**
     * Hosts the field-drawable editor UI; hidden while an edge type is selected.
     */
    private final JPanel pnlFieldDrawableEditor = new JPanel();
    private JButton btnCancel;
    private JButton btnOk;
    private JButton btnReset;
    private JScrollPane jScrollPane1;
    private JPanel pnlPreview;
    private JPanel pnlTransformer;
    private JList typeList;

    /**
     * Editor with specific color scheme.
     *
     * @param parent      parent.
     * @param modal       modal dialog yes/no
     * @param colorScheme loaded color scheme.
     */
    public ColorSchemeEditor(final JDialog parent, final boolean modal,
            final MTColorScheme colorScheme) {
        super(parent, modal);
        this.colorScheme = colorScheme;
        this.fieldDrawableEditor = ExtensionFramework
                .getService(FieldDrawablesEditor.class);

        // Must run first: it creates the buttons, panels and list that the following lines use.
        initComponents();

        // Replaces the fixed English button texts that initComponents sets.
        btnReset.setText(langBundle.getString("ColorSchemeEditor.resetToDefaults"));
        btnOk.setText(langBundle.getString("Ok"));
        btnCancel.setText(langBundle.getString("Cancel"));

        setTitle(colorScheme.getTitle());

        this.transformerEditor = new ColorTransformerEditor();
        this.textColorEditor = new TextColorEditor();
        this.strokeEditor = new StrokeEditor(true);
        this.tabs = new JTabbedPane();

        pnlTransformer.add(this.tabs, BorderLayout.CENTER);

        pnlFieldDrawableEditor.setLayout(new MigLayout("insets 0, fill"));

        // The preview shares the edited scheme, so it shows changes as soon as they are written
        // and the preview is updated.
        pnlPreview.add(preview = new ColorTransformerPreview(colorScheme,
                this.fieldDrawableEditor));

        // Fill edits from the transformer editor; the new transformer, possibly null for the
        // default, arrives as the event's new value.
        this.transformerEditor.addPropertyChangeListener(
                "transformer", new PropertyChangeListener() {
                    @Override
                    public void propertyChange(final PropertyChangeEvent evt) {
                        // Skip events caused by loading an entry in setCurrentTransformer.
                        if (!suppressUpdate) {
                            transformerChanged(
                                    (MTColorTransformer) evt.getNewValue());
                            changeMade = true;
                        }
                    }
                });

        this.textColorEditor.addPropertyChangeListener("color",
                new PropertyChangeListener() {
                    @Override
                    public void propertyChange(final PropertyChangeEvent evt) {
                        if (!suppressUpdate) {
                            // A null color here means the label is back to its default and is
                            // removed from the scheme.
                            labelColorChanged((Color) evt.getNewValue());
                            changeMade = true;
                        }
                    }
                });

        // The stroke editor fires "custom-stroke", and the handler reads both color and stroke
        // back from the editor rather than from the event.
        this.strokeEditor
                .addPropertyChangeListener("custom-stroke",
                        new PropertyChangeListener() {
                            @Override
                            public void propertyChange(
                                    final PropertyChangeEvent evt) {
                                if (!suppressUpdate) {
                                    strokeChanged(ColorSchemeEditor.this.strokeEditor
                                            .getColor(),
                                            ColorSchemeEditor.this.strokeEditor
                                                    .getStroke());
                                    changeMade = true;
                                }
                            }
                        });

        // Overrides the DISPOSE_ON_CLOSE set in initComponents, so the window's close button goes
        // through tryClose and can ask about unsaved changes.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(final WindowEvent e) {
                // Same path as the Cancel button.
                tryClose();
            }

        });

        // The list must be filled before the first entry can be selected. Selecting it fires the
        // selection listener, which already loads that entry.
        setupTypes();
        // With no transformable types the list stays empty, nothing is selected, and
        // setCurrentTransformer later adds no tabs.
        if (typeList.getModel().getSize() > 0) {
            typeList.setSelectedIndex(0);
        }

        setupFieldDrawableEditor();

        // Needed even after the selection above, because setupFieldDrawableEditor resets the field
        // editor's symbol type to null. This call sets it again for the selected variant.
        setCurrentTransformer();

        setupContextMenu();

        pack();
    }

    /**
     * Gathers, from every ModelExtension, the symbol variants and edge types whose drawable has a
     * fill or stroke that can be transformed, and installs them as the list model.
     */
    private void setupTypes() {
        final List<SymbolVariant> symbolVariants = new ArrayList<>();
        final List<EdgeType> edgeTypes = new ArrayList<>();

        final List<ModelExtension> extensions = ExtensionFramework
                .getServices(ModelExtension.class);
        for (final ModelExtension ext : extensions) {
            for (final SymbolType type : ext.getSymbolTypes()) {
                for (final SymbolVariant variant : type.getVariants()) {
                    if (isColorTransformable(variant)) {
                        symbolVariants.add(variant);
                    }
                }
            }
            for (final EdgeType type : ext.getEdgeTypes()) {
                if (isColorTransformable(type)) {
                    edgeTypes.add(type);
                }
            }
        }

        // Variants are sorted by their symbol type's name, not their own name. Because the sort is
        // stable, variants of one symbol type keep the order the extension returned them in.
        Collections.sort(symbolVariants, new Comparator<SymbolVariant>() {

            @Override
            public int compare(final SymbolVariant o1, final SymbolVariant o2) {
                return o1.getType().getName()
                        .compareToIgnoreCase(o2.getType().getName());
            }

        });
        Collections.sort(edgeTypes, new Comparator<EdgeType>() {

            @Override
            public int compare(final EdgeType o1, final EdgeType o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }

        });
        // A DefaultComboBoxModel also serves as a list model. Variants go first, then edge types,
        // so the two groups never interleave.
        final DefaultComboBoxModel model = new DefaultComboBoxModel<>();
        for (final SymbolVariant variant : symbolVariants) {
            model.addElement(variant);
        }
        for (final EdgeType type : edgeTypes) {
            model.addElement(type);
        }

        typeList.setModel(model);
        // Renders each entry with its name and a 16-pixel icon, in bold when it differs from the
        // scheme's defaults.
        typeList.setCellRenderer(new UIListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(final JList list,
                    final Object value, final int index,
                    final boolean isSelected, final boolean cellHasFocus) {
                // The renderer is reused for every cell. Deriving with an explicit BOLD or PLAIN
                // style keeps a bold font from carrying over to the next cell.
                final Font font = getFont();

                super.getListCellRendererComponent(list, value, index,
                        isSelected, cellHasFocus);

                if (value instanceof SymbolVariant) {
                    final SymbolVariant variant = (SymbolVariant) value;

                    setText(variant.getName());
                    setIcon(new _DrawableIcon(variant, 16));

                    // Wider than isDefaultSettings: a variant is also bold when the field-drawable
                    // editor has decorators for its symbol type, even if all scheme values are
                    // default.
                    final boolean edited = !colorScheme
                            .isDefaultTransformer(variant)
                            || !colorScheme.isDefaultLabelTransformer(variant)
                            || colorScheme.getBorderColor(variant) != null
                            || colorScheme.getBorderStroke(variant) != null
                            || (fieldDrawableEditor != null
                                    && fieldDrawableEditor.isDecoratorsAvailableFor(
                                            variant.getType()));

                    setFont(font.deriveFont(edited ? Font.BOLD : Font.PLAIN));
                } else if (value instanceof EdgeType) {
                    final EdgeType type = (EdgeType) value;

                    setText(type.getName());
                    setIcon(new _DrawableIcon(type, 16));

                    final boolean edited = !colorScheme
                            .isDefaultLabelTransformer(type)
                            || colorScheme.getStrokeColor(type) != null
                            || colorScheme.getStroke(type) != null;

                    setFont(font.deriveFont(edited ? Font.BOLD : Font.PLAIN));
                }

                return this;
            }
        });
        // Loads the editors only once the selection settles, not on each intermediate event while
        // the mouse drags over the list.
        typeList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(final ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    setCurrentTransformer();
                }
            }
        });
    }

    /**
     * Loads the selected entry's stored settings into the editors, with events suppressed, then
     * rebuilds the tabs and refreshes the preview. With no selection the tabs stay empty and the
     * editors are cleared with nulls.
     */
    private void setCurrentTransformer() {
        suppressUpdate = true;
        final Object currentObject = typeList.getSelectedValue();
        setTabs(currentObject);

        MTColorTransformer transformer = null;
        Color labelColor = null;
        Color strokeColor = null;
        BasicStroke stroke = null;
        if (currentObject instanceof SymbolVariant) {
            final SymbolVariant variant = (SymbolVariant) currentObject;
            // A default fill is handed to the editor as null, and transformerChanged maps a null
            // coming back to removeTransformer, so the two stay consistent.
            transformer = colorScheme.isDefaultTransformer(variant)
                    ? null
                    : colorScheme.getTransformer(variant);

            labelColor = colorScheme.getLabelColor(variant);
            stroke = colorScheme.getBorderStroke(variant);
            strokeColor = colorScheme.getBorderColor(variant);

            // One stroke editor serves both the variant border and the edge appearance, so its
            // title and whether a color is required switch with the selection.
            this.strokeEditor
                    .setTitle(langBundle.getString("BorderEditor.heading"));
            this.strokeEditor.setColorMandatory(true);

            // The field-drawable editor follows the selected variant's symbol type.
            if (this.fieldDrawableEditor != null) {
                this.fieldDrawableEditor.setSymbolType(variant.getType());
                pnlFieldDrawableEditor.setVisible(true);
            }
        } else if (currentObject instanceof EdgeType) {
            final EdgeType edgeType = (EdgeType) currentObject;
            // Edge types have no fill, so the transformer editor is cleared; setTabs gives edges
            // no fill tab at all.
            transformer = null;
            labelColor = colorScheme.getLabelColor(edgeType);
            stroke = colorScheme.getStroke(edgeType);
            strokeColor = colorScheme.getStrokeColor(edgeType);

            this.strokeEditor.setTitle(langBundle.getString("EdgeAppearanceEditor.title"));
            this.strokeEditor.setColorMandatory(false);

            pnlFieldDrawableEditor.setVisible(false);
        }

        transformerEditor.setTransformer(transformer);
        textColorEditor.setColor(labelColor);
        this.strokeEditor.setStroke(strokeColor, stroke);

        // Guard for an empty tab set, such as when nothing is selected.
        if (tabs.getTabCount() > 0) {
            this.tabs.setSelectedComponent(this.tabs.getSelectedComponent());
            this.tabs.getSelectedComponent().setVisible(true);
        }

        updatePreview();
        // Cleared only after every editor and the preview are loaded, so none of the events fired
        // above reach the scheme.
        suppressUpdate = false;
    }

    /**
     * Rebuilt on every selection change. Variants get fill, label and border tabs; edge types get
     * the stroke editor under the color title plus the label tab; anything else gets none.
     */
    private void setTabs(final Object object) {
        tabs.removeAll();

        if (object instanceof SymbolVariant) {
            tabs.addTab(langBundle.getString("ColorTransformerEditor.color"),
                    this.transformerEditor);
            tabs.addTab(langBundle.getString("TextColorEditor.textColor"),
                    this.textColorEditor);
            tabs.addTab(langBundle.getString("StrokeEditor.title"),
                    strokeEditor);
        } else if (object instanceof EdgeType) {
            tabs.addTab(langBundle.getString("ColorTransformerEditor.color"),
                    strokeEditor);
            tabs.addTab(langBundle.getString("TextColorEditor.textColor"),
                    this.textColorEditor);
        }
    }

    /**
     * Does nothing when no field-drawable editor service exists; otherwise it embeds the editor UI
     * and wires decorator changes back into this dialog's editors.
     */
    private void setupFieldDrawableEditor() {
        if (this.fieldDrawableEditor != null) {
            this.fieldDrawableEditor.init(colorScheme.getTitle());
            pnlFieldDrawableEditor.add(this.fieldDrawableEditor.getUI(),
                    "cell 0 0, grow, gapbefore push");
            // Starts with no symbol type; the constructor's later setCurrentTransformer call sets
            // the selected variant's type.
            this.fieldDrawableEditor.setSymbolType(null);

            // While a decorator is active, the editors show the decorator's fill, stroke and label
            // color instead of the scheme's. When it turns inactive, the scheme values are
            // reloaded.
            this.fieldDrawableEditor
                    .setDecoratorChangeListener(() -> {
                            if (fieldDrawableEditor.isDecoratorActive()) {
                                transformerEditor.setTransformer(
                                        fieldDrawableEditor.getFill());
                                strokeEditor.setStroke(
                                        fieldDrawableEditor.getStrokeColor(),
                                        fieldDrawableEditor.getStroke());
                                final MTColorTransformer labelTransformer = fieldDrawableEditor
                                        .getLabelColor();
                                // The label editor only holds plain colors, so a label transformer
                                // that is not an MTRgbColorTransformer is shown as no color.
                                textColorEditor.setColor(
                                       labelTransformer instanceof MTRgbColorTransformer
                                               ? ((MTRgbColorTransformer) labelTransformer)
                                                       .getColor()
                                               : null);
                            } else {
                                setCurrentTransformer();
                            }
                            updatePreview();
                    });
        }
    }

    /**
     * Applies a fill edit to the selected variant. An active decorator takes it instead of the
     * scheme, and null removes the scheme's custom fill. For edge types nothing is stored, but the
     * preview is still refreshed.
     */
    private void transformerChanged(final MTColorTransformer newTransformer) {
        final Object currentObject = typeList.getSelectedValue();
        if (currentObject instanceof SymbolVariant) {
            final SymbolVariant variant = (SymbolVariant) currentObject;
            if (this.fieldDrawableEditor != null
                    && this.fieldDrawableEditor.isDecoratorActive()) {
                this.fieldDrawableEditor.setFill(newTransformer);
            } else if (newTransformer == null) {
                colorScheme.removeTransformer(variant);
            } else {
                colorScheme.setTransformer(variant, newTransformer);
            }
        }
        updatePreview();
    }

    /**
     * Color and stroke are handled independently: for example, a color with a null stroke sets the
     * border color and removes only the custom border stroke.
     */
    private void strokeChanged(final Color strokeColor,
            final BasicStroke stroke) {
        final Object currentObject = typeList.getSelectedValue();
        if (currentObject instanceof SymbolVariant) {
            final SymbolVariant variant = (SymbolVariant) currentObject;

            if (this.fieldDrawableEditor != null
                    && this.fieldDrawableEditor.isDecoratorActive()) {
                // With an active decorator, the variant's scheme border is left untouched.
                this.fieldDrawableEditor.setStroke(stroke);
                this.fieldDrawableEditor.setStrokeColor(strokeColor);
            } else {
                if (strokeColor == null) {
                    colorScheme.removeBorderColor(variant);
                } else {
                    colorScheme.setBorderColor(variant, strokeColor);
                }
                if (stroke == null) {
                    colorScheme.removeBorderStroke(variant);
                } else {
                    colorScheme.setBorderStroke(variant, stroke);
                }
            }

            updatePreview();
        } else if (currentObject instanceof EdgeType) {
            // Edge types ignore the decorator state and always write to the scheme.
            final EdgeType type = (EdgeType) currentObject;

            if (strokeColor == null) {
                colorScheme.removeStrokeColor(type);
            } else {
                colorScheme.setStrokeColor(type, strokeColor);
            }
            if (stroke == null) {
                colorScheme.removeStroke(type);
            } else {
                colorScheme.setStroke(type, stroke);
            }
            updatePreview();
        }
    }

    /**
     * Writes a label color for the selected entry. A null color removes the custom label, and for
     * a variant with an active decorator the color goes to the decorator.
     */
    private void labelColorChanged(final Color newColor) {
        final Object currentObject = typeList.getSelectedValue();
        if (currentObject instanceof SymbolVariant) {
            final SymbolVariant variant = (SymbolVariant) currentObject;
            if (this.fieldDrawableEditor != null
                    && this.fieldDrawableEditor.isDecoratorActive()) {
                this.fieldDrawableEditor.setLabelColor(newColor);
            } else if (newColor == null) {
                colorScheme.removeLabelColor(variant);
            } else {
                colorScheme.setLabelColor(variant, newColor);
            }
        } else if (currentObject instanceof EdgeType) {
            final EdgeType edgeType = (EdgeType) currentObject;
            if (newColor == null) {
                colorScheme.removeLabelColor(edgeType);
            } else {
                colorScheme.setLabelColor(edgeType, newColor);
            }
        }
        updatePreview();
    }

    /**
     * Does nothing when no entry is selected.
     */
    private void updatePreview() {
        final Object currentObject = typeList.getSelectedValue();
        if (currentObject instanceof SymbolVariant) {
            preview.update((SymbolVariant) currentObject);
        } else if (currentObject instanceof EdgeType) {
            preview.update((EdgeType) currentObject);
        }
    }

    /**
     * Resets the whole scheme, not just the selected entry, and the field editor's decorators too,
     * but only after the user answers Yes.
     */
    private void resetToDefaults() {
        final int result = JOptionPane.showConfirmDialog(this,
                langBundle.getString("ColorSchemeEditor.resetMsg"),
                langBundle.getString("ColorSchemeEditor.resetMsgTitle"),
                JOptionPane.YES_NO_OPTION);
        if (result == JOptionPane.YES_OPTION) {
            colorScheme.resetToDefaults();
            // Marked as a change so that closing afterwards still asks whether to save the reset.
            changeMade = true;

            // Runs reset only when the field-drawable service exists.
            Optional.ofNullable(fieldDrawableEditor)
                .ifPresent(FieldDrawablesEditor::reset);

            setCurrentTransformer();
        }
    }

    /**
     * Every DrawableFactory is asked. When several support the variant, the last one in service
     * order wins, because each match overwrites d. With none, the result is false.
     */
    private boolean isColorTransformable(final SymbolVariant variant) {
        Drawable d = null;
        for (final DrawableFactory factory : ExtensionFramework
                .getServices(DrawableFactory.class)) {
            if (factory.supportsSymbolVariant(variant)) {
                d = factory.createDrawable(variant);
            }
        }

        return isColorTransformable(d);
    }

    /**
     * Same lookup as for variants, using the factories that support edge types.
     */
    private boolean isColorTransformable(final EdgeType edgeType) {
        Drawable d = null;
        for (final DrawableFactory factory : ExtensionFramework
                .getServices(DrawableFactory.class)) {
            if (factory.supportsEdgeType(edgeType)) {
                d = factory.createDrawable(edgeType);
            }
        }

        return isColorTransformable(d);
    }

    /**
     * Probes the drawable at fixed 100 by 100 bounds, since the shape count may depend on bounds.
     * It returns true at the first shape whose fill or stroke can be transformed: with three
     * shapes where only the third has a transformable stroke, the loop returns true at i = 2.
     */
    private boolean isColorTransformable(final Drawable d) {
        if (d == null) {
            return false;
        }
        final Rectangle bounds = new Rectangle(0, 0, 100, 100);
        if (d != null) {
            for (int i = 0; i < d.getShapeCount(bounds); i++) {
                if (d.isPaintTransformable(Drawable.PaintMode.FILL, i)
                        || d.isPaintTransformable(Drawable.PaintMode.STROKE, i)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Right-clicking a list entry offers a Clear action and a "copy from" submenu, built fresh for
     * the entry under the pointer each time.
     */
    private void setupContextMenu() {
        // add popup menu.
        typeList.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(final MouseEvent e) {
                // Checked on both press and release, since platforms differ in which mouse event
                // is the popup trigger.
                if (e.isPopupTrigger()) {
                    showPopupMaybe(e.getPoint());
                }
            }

            @Override
            public void mouseReleased(final MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showPopupMaybe(e.getPoint());
                }
            }

            private void showPopupMaybe(final Point p) {
                // Returns -1 only for an empty list; a point below the last row maps to the
                // nearest entry.
                final int index = ColorSchemeEditor.this.typeList.locationToIndex(p);
                if (index >= 0) {
                    final se.pelrabex.extensions.type.Type type = (se.pelrabex.extensions.type.Type) ColorSchemeEditor.this.typeList.getModel().getElementAt(index);

                    final Action clearAction = createClearAction(type);
                    final List<Action> copyActions = createCopyActions(type);
                    // No menu appears when the entry is at its defaults and no other entry of the
                    // same kind has custom settings.
                    if (clearAction != null || !copyActions.isEmpty()) {
                        final JPopupMenu popup = new JPopupMenu();

                        if (clearAction != null) {
                            popup.add(clearAction);
                        }

                        if (!copyActions.isEmpty()) {
                            final JMenu menu = new JMenu(langBundle
                                    .getString("ColorSchemeEditor.copyFrom"));
                            popup.add(menu);

                            for (final Action copyAction : copyActions) {
                                menu.add(copyAction);
                            }
                        }

                        // Shown at the click point, relative to the list.
                        popup.show(typeList, p.x, p.y);
                    }
                }
            }
        });
    }

    /**
     * Builds one action for each other entry of the same kind (variant to variant, edge to edge)
     * that has non-default settings, labelled with that entry's name. Identity comparison excludes
     * the target itself.
     */
    private List<Action> createCopyActions(final se.pelrabex.extensions.type.Type target) {
        final List<Action> result = new ArrayList<>();

        for (int index = 0; index < ColorSchemeEditor.this.typeList.getModel()
                .getSize(); index++) {
            final se.pelrabex.extensions.type.Type source = (se.pelrabex.extensions.type.Type) ColorSchemeEditor.this.typeList.getModel()
                    .getElementAt(index);

            if ((source instanceof SymbolVariant) && (target instanceof SymbolVariant)) {
                if (source != target
                        && !isDefaultSettings((SymbolVariant) source)) {

                    result.add(new AbstractAction(source.getName()) {

                        @Override
                        public void actionPerformed(
                                final ActionEvent e) {
                            copySettings((SymbolVariant) source,
                                    (SymbolVariant) target);
                        }

                    });
                }
            } else if ((source instanceof EdgeType) && (target instanceof EdgeType)) {
                if (source != target && !isDefaultSettings((EdgeType) source)) {

                    result.add(new AbstractAction(source.getName()) {

                        @Override
                        public void actionPerformed(
                                final ActionEvent e) {
                            copySettings((EdgeType) source, (EdgeType) target);
                        }

                    });
                }
            }
        }

        return result;
    }

    /**
     * Returns null when the entry is already at its defaults, or when it is neither a variant nor
     * an edge type.
     */
    private Action createClearAction(final se.pelrabex.extensions.type.Type type) {
        if (type instanceof SymbolVariant) {
            final SymbolVariant variant = (SymbolVariant) type;

            if (!isDefaultSettings(variant)) {
                return new AbstractAction(langBundle.getString("ColorSchemeEditor.clear")) {

                    @Override
                    public void actionPerformed(
                            final ActionEvent e) {
                        clearSettings(variant);
                    }

                };
            }
        } else if (type instanceof EdgeType) {
            final EdgeType edgeType = (EdgeType) type;

            if (!isDefaultSettings(edgeType)) {
                return new AbstractAction(langBundle.getString("ColorSchemeEditor.clear")) {

                    @Override
                    public void actionPerformed(
                            final ActionEvent e) {
                        clearSettings(edgeType);
                    }

                };
            }
        }

        return null;
    }

    /**
     * Looks only at the scheme's four variant settings. Field-drawable decorators are not
     * considered, unlike the bold check in the renderer.
     */
    private boolean isDefaultSettings(final SymbolVariant variant) {
        return colorScheme.isDefaultTransformer(variant)
                && colorScheme.isDefaultLabelTransformer(variant)
                && colorScheme.getBorderColor(variant) == null
                && colorScheme.getBorderStroke(variant) == null;
    }

    /**
     * An edge type counts as default when its label, stroke color and stroke are all at their
     * defaults.
     */
    private boolean isDefaultSettings(final EdgeType edgeType) {
        return colorScheme.isDefaultLabelTransformer(edgeType)
                && colorScheme.getStrokeColor(edgeType) == null
                && colorScheme.getStroke(edgeType) == null;
    }

    /**
     * Fill and label copy as either "remove" or the source's value, depending on whether the
     * source is at its default.
     */
    private void copySettings(final SymbolVariant source,
            final SymbolVariant target) {
        if (colorScheme.isDefaultTransformer(source)) {
            colorScheme.removeTransformer(target);
        } else {
            colorScheme.setTransformer(target,
                    colorScheme.getTransformer(source));
        }

        if (colorScheme.isDefaultLabelTransformer(source)) {
            colorScheme.removeLabelColor(target);
        } else {
            colorScheme.setLabelColor(target,
                    colorScheme.getLabelColor(source));
        }

        // Border color and stroke are passed to the setters as they are, including null, rather
        // than through the remove calls used elsewhere.
        colorScheme.setBorderColor(target, colorScheme.getBorderColor(source));
        colorScheme.setBorderStroke(target, colorScheme.getBorderStroke(source));
        changeMade = true;

        // Reloads the editors for the selected entry, which need not be the copy target.
        setCurrentTransformer();
    }

    /**
     * Copies label, stroke color and stroke from one edge type to another; edge types have no fill
     * to copy.
     */
    private void copySettings(final EdgeType source,
            final EdgeType target) {
        if (colorScheme.isDefaultLabelTransformer(source)) {
            colorScheme.removeLabelColor(target);
        } else {
            colorScheme.setLabelColor(target,
                    colorScheme.getLabelColor(source));
        }

        colorScheme.setStrokeColor(target, colorScheme.getStrokeColor(source));
        colorScheme.setStroke(target, colorScheme.getStroke(source));
        changeMade = true;

        setCurrentTransformer();
    }

    /**
     * Removes all four variant settings. Decorators held by the field-drawable editor are left
     * alone.
     */
    private void clearSettings(final SymbolVariant variant) {
        colorScheme.removeTransformer(variant);
        colorScheme.removeLabelColor(variant);
        colorScheme.removeBorderStroke(variant);
        colorScheme.removeBorderColor(variant);
        changeMade = true;

        setCurrentTransformer();
    }

    /**
     * Removes the three edge settings and reloads the editors.
     */
    private void clearSettings(final EdgeType edgeType) {
        colorScheme.removeLabelColor(edgeType);
        colorScheme.removeStroke(edgeType);
        colorScheme.removeStrokeColor(edgeType);
        changeMade = true;

        setCurrentTransformer();
    }

    /**
     * Saves the scheme off the event thread; done then runs on the event thread.
     */
    private class SaveProfileWorker extends SwingWorker<Void, Void> {

        @Override
        protected Void doInBackground() throws Exception {
            colorScheme.save();

            return null;
        }

        @Override
        protected void done() {
            try {
                get();
                // get() rethrows any failure from doInBackground, so the dialog is disposed only
                // after a successful save. On failure it stays open and the error is shown.
                dispose();
            } catch (final Exception ex) {
                ExceptionHandler.show(ex);
            }
        }

    }

    /**
     * Creates the widgets and the GroupLayout. The list model set here is a placeholder that
     * setupTypes replaces.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        this.btnCancel = new JButton();
        this.btnOk = new JButton();
        this.btnReset = new JButton();
        this.pnlTransformer = new JPanel();
        this.pnlPreview = new JPanel();
        this.jScrollPane1 = new JScrollPane();
        this.typeList = new JList();

        // Replaced by DO_NOTHING_ON_CLOSE in the constructor.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // Placeholder texts; the constructor overwrites all three with localized strings.
        this.btnCancel.setText("Cancel");
        this.btnCancel.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }

        });

        this.btnOk.setText("Ok");
        this.btnOk.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent evt) {
                btnOkActionPerformed(evt);
            }

        });

        this.btnReset.setText("Reset all values to default");
        this.btnReset.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent evt) {
                btnResetActionPerformed(evt);
            }

        });

        this.pnlTransformer.setLayout(new BorderLayout());

        this.pnlPreview.setLayout(new BorderLayout());

        // Placeholder entries only; setupTypes installs the real model.
        this.typeList.setModel(new AbstractListModel() {

            String[] strings = {"Item 1", "Item 2", "Item 3", "Item 4", "Item 5"};

            @Override
            public int getSize() {
                return this.strings.length;
            }

            @Override
            public Object getElementAt(final int i) {
                return this.strings[i];
            }

        });
        this.jScrollPane1.setViewportView(this.typeList);

        // The list sits at the left with a fixed preferred width of 243. To its right are the
        // editor tabs, the preview at a fixed height of 145 and the field-drawable panel, stacked
        // top to bottom. Below them, Reset sits on the left and Ok and Cancel on the right.
        final GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(this.btnReset)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 405,
                                Short.MAX_VALUE)
                        .addComponent(this.btnOk)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(this.btnCancel))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(this.jScrollPane1, GroupLayout.PREFERRED_SIZE, 243,
                                GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(this.pnlTransformer, GroupLayout.DEFAULT_SIZE, 453,
                                    Short.MAX_VALUE)
                            .addComponent(this.pnlPreview, GroupLayout.DEFAULT_SIZE,
                                    GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(this.pnlFieldDrawableEditor,
                                    GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
                                    Short.MAX_VALUE))))
                .addContainerGap()));

        // Ok and Cancel share one width.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[]{this.btnCancel,
            this.btnOk});
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(this.pnlTransformer, GroupLayout.PREFERRED_SIZE,
                                GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(this.pnlPreview, GroupLayout.PREFERRED_SIZE, 145,
                                GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(this.pnlFieldDrawableEditor))
                    .addComponent(this.jScrollPane1, GroupLayout.DEFAULT_SIZE, 442,
                            Short.MAX_VALUE))
                .addGap(26, 26, 26)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(this.btnReset)
                    .addComponent(this.btnCancel)
                    .addComponent(this.btnOk))
                .addContainerGap()));

        // The constructor packs again at its end, after the editors and preview have been added.
        pack();
    }

    /**
     * Closes directly when nothing changed. Otherwise it asks: choice 0 saves, and the save worker
     * disposes the dialog; choice 1 discards and closes; any other result keeps the dialog open.
     */
    private void tryClose() {
        if (changeMade) {
            final Window w = SwingUtilities.getWindowAncestor(this);
            final int result = CloseWindowDialog.showDialog(w);

            // 0: save and close, 1: close without saving
            if (result == 0) {
                // Closing here is left to the save worker, so a failed save keeps the dialog open.
                save();
            } else if (result == 1) {
                dispose();
            }
        } else {
            dispose();
        }
    }

    /**
     * The field-drawable editor is saved first on the event thread; the scheme is then saved in
     * the background.
     */
    private void save() {
        if (this.fieldDrawableEditor != null) {
            this.fieldDrawableEditor.save();
        }
        new SaveProfileWorker().execute();
    }

    private void btnOkActionPerformed(final ActionEvent evt) {
        // Ok always saves, even when changeMade is false.
        save();
    }

    private void btnCancelActionPerformed(final ActionEvent evt) {
        // Cancel does not discard silently: with unsaved changes it still asks whether to save.
        tryClose();
    }

    private void btnResetActionPerformed(final ActionEvent evt) {
        resetToDefaults();
    }

}
