package se.pelrabex.mt.gui.bubble;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import galvovan.language.Babel;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.text.UIDocumentAdapter;

/**
 * The name bubble of a symbol: the user types a name, and existing symbols of the same type whose
 * names match are listed for reuse. Enter takes the typed name ({@link #onChange}), or the chosen
 * existing symbol ({@link #onReplace}). Bold, italic and a label colour can be set on the way.
 */
public abstract class SymbolBubbleEditor extends UIPopup {

    private static final Logger LOG = Logger.getLogger(SymbolBubbleEditor.class.getName());
    protected static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private static final int SEARCH_DELAY = 250;

    private final MTCompleteModel model;
    private final SymbolVariant variant;
    private final SearchMatchListFactory factory;
    private final JTextField textField;
    private final JList<Object> matches = new JList<>();
    private final JToggleButton bold;
    private final JToggleButton italic;
    private final Timer searchTimer;
    private final Font baseFont;
    private Color fontColor;
    private boolean colorEdited;

    /**
     * @param model the model the symbol is (or will be) placed in
     * @param variant the variant of the symbol; matches are of its type
     * @param text the name to start with
     * @param factory makes the lists of matching symbols
     * @param font the label font to start with, or null
     * @param fontColor the label colour to start with, or null
     * @param colorEdited whether the colour counts as chosen by the user
     */
    public SymbolBubbleEditor(MTCompleteModel model, SymbolVariant variant, String text,
            SearchMatchListFactory factory, Font font, Color fontColor, boolean colorEdited) {
        super(false, true);
        this.model = model;
        this.variant = variant;
        this.factory = factory;
        this.baseFont = font;
        this.fontColor = fontColor;
        this.colorEdited = colorEdited;

        textField = new JTextField(text == null ? "" : text, 24);
        bold = new JToggleButton("B");
        bold.setFont(bold.getFont().deriveFont(Font.BOLD));
        bold.setSelected(font != null && font.isBold());
        italic = new JToggleButton("I");
        italic.setFont(italic.getFont().deriveFont(Font.ITALIC));
        italic.setSelected(font != null && font.isItalic());
        JButton color = new JButton(langBundle.getString("SymbolBubbleEditor.color"));
        color.addActionListener(e -> {
            setHideable(false);
            Color chosen = JColorChooser.showDialog(this, langBundle.getString("SymbolBubbleEditor.color"),
                    this.fontColor);
            setHideable(true);
            if (chosen != null) {
                this.fontColor = chosen;
                this.colorEdited = true;
                textField.setForeground(chosen);
            }
            textField.requestFocusInWindow();
        });
        if (fontColor != null) {
            textField.setForeground(fontColor);
        }

        matches.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        matches.setVisibleRowCount(6);
        matches.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value == null ? "..." : value, index, isSelected,
                        cellHasFocus);
                if (value instanceof SearchMatch match) {
                    setIcon(match.getIcon());
                }
                return this;
            }
        });
        matches.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && getSelectedMatch() != null) {
                    close(true);
                }
            }
        });
        matches.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_UP && matches.getSelectedIndex() <= 0) {
                    matches.clearSelection();
                    textField.requestFocusInWindow();
                    e.consume();
                }
            }
        });
        textField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_DOWN && matches.getModel().getSize() > 0
                        && matches.getModel().getElementAt(0) instanceof SearchMatch) {
                    matches.requestFocusInWindow();
                    matches.setSelectedIndex(0);
                    e.consume();
                }
            }
        });
        textField.addActionListener(e -> close(true));
        matches.getInputMap().put(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "confirm-match");
        matches.getActionMap().put("confirm-match", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                close(true);
            }
        });

        searchTimer = new Timer(SEARCH_DELAY, e -> search());
        searchTimer.setRepeats(false);
        textField.getDocument().addDocumentListener(new UIDocumentAdapter() {
            @Override
            protected void onChange(javax.swing.event.DocumentEvent e) {
                searchTimer.restart();
            }
        });

        JPanel styles = new JPanel();
        styles.setOpaque(false);
        styles.add(bold);
        styles.add(italic);
        styles.add(color);
        JPanel content = new JPanel(new BorderLayout(0, 5));
        content.setOpaque(false);
        content.add(textField, BorderLayout.NORTH);
        JScrollPane scroll = new JScrollPane(matches);
        scroll.setPreferredSize(new Dimension(260, 110));
        content.add(scroll, BorderLayout.CENTER);
        content.add(styles, BorderLayout.SOUTH);
        setContentPane(content);
        pack();
        search();
    }

    /** Called when the user confirms a name for the symbol. */
    protected abstract void onChange(String text, Font font, Color fontColor, boolean colorEdited);

    /** Called when the user chooses an existing symbol (by its ID) instead. */
    protected abstract void onReplace(long replaceWithId, Font font, Color fontColor, boolean colorEdited);

    /**
     * Handles a confirmed name; hands it to {@link #onChange}. Subclasses may check it first.
     */
    protected void confirmChange(String text, Font font, Color fontColor, boolean colorEdited) {
        onChange(text, font, fontColor, colorEdited);
    }

    @Override
    protected boolean isInputValid() {
        return getSelectedMatch() != null || !textField.getText().trim().isEmpty();
    }

    @Override
    protected void onConfirm() {
        searchTimer.stop();
        SearchMatch match = getSelectedMatch();
        if (match != null) {
            onReplace(match.getSymbol().getID(), getSelectedFont(), fontColor, colorEdited);
        } else {
            confirmChange(textField.getText().trim(), getSelectedFont(), fontColor, colorEdited);
        }
    }

    @Override
    protected void onHide() {
        searchTimer.stop();
        onCancel();
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            textField.requestFocusInWindow();
            textField.selectAll();
        }
    }

    /** Returns the name typed so far. */
    protected String getText() {
        return textField.getText().trim();
    }

    /** Returns the model the bubble names a symbol of. */
    protected MTCompleteModel getModel() {
        return model;
    }

    /** Returns the font with the chosen style, or null when no font and no style was chosen. */
    private Font getSelectedFont() {
        int style = (bold.isSelected() ? Font.BOLD : 0) | (italic.isSelected() ? Font.ITALIC : 0);
        if (baseFont == null) {
            return style == 0 ? null : textField.getFont().deriveFont(style);
        }
        return baseFont.getStyle() == style ? baseFont : baseFont.deriveFont(style);
    }

    private SearchMatch getSelectedMatch() {
        return matches.getSelectedValue() instanceof SearchMatch match ? match : null;
    }

    /** Lists the existing symbols of the variant's type whose names match the typed text. */
    private void search() {
        if (factory == null) {
            return;
        }
        String pattern = textField.getText().trim();
        new SwingWorker<ListModel<?>, Void>() {
            @Override
            protected ListModel<?> doInBackground() {
                return pattern.isEmpty() ? null : factory.create(model, variant.getType(), pattern);
            }

            @Override
            protected void done() {
                try {
                    if (!pattern.equals(textField.getText().trim())) {
                        return;
                    }
                    @SuppressWarnings("unchecked")
                    ListModel<Object> found = (ListModel<Object>) get();
                    matches.setModel(found == null ? new DefaultListModel<>() : found);
                } catch (InterruptedException | ExecutionException ex) {
                    LOG.log(Level.WARNING, "Could not search for symbols", ex);
                }
            }
        }.execute();
    }
}
