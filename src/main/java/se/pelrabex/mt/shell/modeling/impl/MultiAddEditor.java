package se.pelrabex.mt.shell.modeling.impl;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import galvovan.language.Babel;
import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * Popup shown after a rectangle is dragged while placing a symbol: it fills the rectangle with rows and
 * columns of symbols of the prototype's size, titled from a base title ("Title 1" .. "Title N").
 */
public abstract class MultiAddEditor extends UIPopup {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /** Smallest space between two added symbols. */
    static final int GAP = 20;

    private final Rectangle area;
    private final Dimension size;
    private final JTextField title = new JTextField(langBundle.getString("MultiAddEditor.defaultTitle"), 16);
    private final JSpinner columns;
    private final JSpinner rows;

    /**
     * @param area the dragged rectangle, in model coordinates
     * @param size the size of one symbol
     */
    public MultiAddEditor(Rectangle area, Dimension size) {
        super(true, true);
        this.area = new Rectangle(area);
        this.size = new Dimension(size);
        int fitColumns = fit(area.width, size.width);
        int fitRows = fit(area.height, size.height);
        columns = new JSpinner(new SpinnerNumberModel(fitColumns, 1, fitColumns, 1));
        rows = new JSpinner(new SpinnerNumberModel(fitRows, 1, fitRows, 1));
        JPanel content = new JPanel(new GridLayout(3, 2, 5, 5));
        content.setOpaque(false);
        content.add(new JLabel(langBundle.getString("MultiAddEditor.title")));
        content.add(title);
        content.add(new JLabel(langBundle.getString("MultiAddEditor.columns")));
        content.add(columns);
        content.add(new JLabel(langBundle.getString("MultiAddEditor.rows")));
        content.add(rows);
        title.addActionListener(e -> close(true));
        setContentPane(content);
        pack();
    }

    /** How many symbols of the length fit in the space, at least one. */
    static int fit(int space, int length) {
        return Math.max(1, (space + GAP) / (length + GAP));
    }

    /** Returns the base title of the added symbols. */
    public String getBaseTitle() {
        return title.getText().trim();
    }

    /** Returns the bounds of the symbols to add, row by row, spread evenly over the rectangle. */
    public List<Rectangle> getAdded() {
        return layout(area, size, (Integer) columns.getValue(), (Integer) rows.getValue());
    }

    static List<Rectangle> layout(Rectangle area, Dimension size, int cols, int rowCount) {
        List<Rectangle> result = new ArrayList<>();
        int stepX = cols > 1 ? Math.max(size.width + GAP, (area.width - size.width) / (cols - 1)) : 0;
        int stepY = rowCount > 1 ? Math.max(size.height + GAP, (area.height - size.height) / (rowCount - 1)) : 0;
        for (int r = 0; r < rowCount; r++) {
            for (int c = 0; c < cols; c++) {
                result.add(new Rectangle(area.x + c * stepX, area.y + r * stepY, size.width, size.height));
            }
        }
        return result;
    }

    @Override
    protected boolean isInputValid() {
        return !getBaseTitle().isEmpty();
    }
}
