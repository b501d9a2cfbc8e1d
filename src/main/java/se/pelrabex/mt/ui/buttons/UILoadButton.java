package se.pelrabex.mt.ui.buttons;

import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JButton;

import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;

/**
 * A button that can show that its work is loading: it is then disabled and its icon is a running
 * ticker.
 */
public class UILoadButton extends JButton {

    private final UIBarsLoadIcon ticker;
    private boolean loading;
    private Icon icon;

    public UILoadButton() {
        this(null, new Dimension(16, 16));
    }

    /**
     * @param tickerSize the size of the ticker shown while loading
     */
    public UILoadButton(String text, Dimension tickerSize) {
        super(text);
        ticker = new UIBarsLoadIcon(tickerSize, 3);
    }

    public void setLoading(boolean loading) {
        if (this.loading == loading) {
            return;
        }
        this.loading = loading;
        if (loading) {
            icon = getIcon();
            super.setIcon(ticker);
            setDisabledIcon(ticker);
            setEnabled(false);
            ticker.start(this);
        } else {
            ticker.stop();
            setDisabledIcon(null);
            super.setIcon(icon);
            setEnabled(true);
        }
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public void setIcon(Icon icon) {
        if (loading) {
            this.icon = icon;
        } else {
            super.setIcon(icon);
        }
    }
}
