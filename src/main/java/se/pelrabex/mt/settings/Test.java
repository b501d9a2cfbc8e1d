/*
 * Shows a small Swing panel of document plugin cache settings. A checkbox turns the cache on or
 * off, and two grouped radio buttons choose between a timeout in minutes, typed into the text
 * field, and never clearing the cache automatically. main wraps the panel in an 800x600 window.
 * The listeners write each choice into docCacheEnabled and docCacheTimeout, and turning the cache
 * off disables the timeout controls.
 */
package se.pelrabex.mt.settings;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

public class Test extends JPanel {

	public static void main(String[] args) throws Exception {
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

		JFrame frame = new JFrame();
		frame.setSize(800, 600);
		frame.setLocationRelativeTo(null);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(new Test());
		frame.setVisible(true);
	}

	private JTextField textField = new JTextField();

	private JRadioButton radioDocCacheTimeoutAfter;
	private JRadioButton radioDocCacheNeverTimeout;

	private boolean docCacheEnabled = false;
	/**
	 * The value -1 means never time out. The radio buttons take their initial selection from this
	 * value, so 5 starts with the "timeout after" option selected.
	 */
	private int docCacheTimeout = 5; // Minutes

	public Test() {
		initComponents();
	}

	private void initComponents() {
		// Two columns, each held at its preferred width: the radio buttons go in the first and the
		// text field in the second.
		final String column2 = "[pref!][pref!]";
		setLayout(new MigLayout("", column2, "[]"));

		JCheckBox enableCache = new JCheckBox("Enable document plugin cache");
		enableCache.setSelected(docCacheEnabled);
		enableCache.addItemListener(evt -> {
			Object item = evt.getItem();
			if (item instanceof JCheckBox) {
				JCheckBox button = (JCheckBox) item;
				setCacheEnabled(button.isSelected());
			}
		});
		add(enableCache, "wrap");

		ButtonGroup docCacheGroup = new ButtonGroup();
		radioDocCacheTimeoutAfter = new JRadioButton("Cache timeout after minutes", docCacheTimeout != -1);
		radioDocCacheTimeoutAfter.addItemListener(evt -> {
			try {
				// Swing item listeners fire on deselection as well as selection. Text that does
				// not parse, such as "" or "abc", stores 10 minutes instead.
				setCacheTimeout(Integer.parseInt(textField.getText().trim()));
			} catch (NumberFormatException e) {
				setCacheTimeout(10);
			}
		});
		docCacheGroup.add(radioDocCacheTimeoutAfter);
		add(radioDocCacheTimeoutAfter, "gapleft 100");
		add(textField, "wrap");

		radioDocCacheNeverTimeout = new JRadioButton("Never clear cache automatically", docCacheTimeout == -1);
		radioDocCacheNeverTimeout.addItemListener(evt -> {
			setCacheTimeout(-1);
		});
		docCacheGroup.add(radioDocCacheNeverTimeout);
		add(radioDocCacheNeverTimeout, "gapleft 100, wrap");
	}

	private void setCacheEnabled(boolean enabled) {
		this.docCacheEnabled = enabled;
		radioDocCacheTimeoutAfter.setEnabled(enabled);
		// The minutes field is editable only while the cache is on and the timeout option is
		// selected.
		textField.setEnabled(enabled && radioDocCacheTimeoutAfter.isSelected());
		radioDocCacheNeverTimeout.setEnabled(enabled);
	}
	
	private void setCacheTimeout(int minutes) {
		this.docCacheTimeout = minutes;
	}
}
