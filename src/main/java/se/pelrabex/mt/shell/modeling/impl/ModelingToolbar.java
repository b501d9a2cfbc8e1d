package se.pelrabex.mt.shell.modeling.impl;

import galvovan.ApplicationProperties;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;

import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.mt.gui.ToolPreferences;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.layouts.UIWrappedLayout;

/**
 * The modeling toolbar holds convenient tools that are useful when modeling.
 */
public class ModelingToolbar extends JPanel {

	private static final int GROUP_SPACING = 15;

	private KeyStroke lastKeyStroke;
	private long lastKeyStrokeTime = System.currentTimeMillis();
	private Map<Integer, Action> actionMap;
	private Map<Action, Action> nextActions;
	private ResourceBundle langBundle;
	private Set<UIToolButton> buttons = new HashSet<>();	
    private int tooltipDelay;

	public ModelingToolbar(ResourceBundle bundle) {
		this.langBundle = bundle;
		setLayout(new UIWrappedLayout(0,0,1));
	}

	/**
	 * Adds a number of actions to the toolbar
	 * 
	 * @param groups the actions that should be added to the toolbar
	 */
	public void setupToolBar(List<ModelingActionGroup> groups) {
		removeAll();
		buttons.clear();
		actionMap = new HashMap<>();
		nextActions = new HashMap<>();
		for (ModelingActionGroup group : groups) {
			addToolBar(group.getChildren());
		}
		this.revalidate();
	}

	/**
	 * Test if the key is a key to select tool.
	 *
	 * @param ks the key to test.
	 *
	 * @return <code>true</code> if the key is key select tool, <code>false</code> otherwise.
	 */
	public boolean isKeySelector(KeyStroke ks) {
		return keyMap.containsKey(ks);
	}

	/**
	 * Select a tool with a keystroke. Will activate the correct tool or toggle a nested tool among the group.
	 * 
	 * @param ks the keystroke to test.
	 */
	public void selectWithKey(KeyStroke ks) {
		Integer pos = keyMap.get(ks);
		if (pos!=null && actionMap.containsKey(pos)) {
			Action action = actionMap.get(pos);
			long timeSinceLast = System.currentTimeMillis()-lastKeyStrokeTime;
			if(ks.equals(lastKeyStroke) && nextActions.containsKey(action)) {
				action = nextActions.get(action);
				actionMap.put(pos, action);
			}
			action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, null));
		}
		lastKeyStroke = ks;
		lastKeyStrokeTime = System.currentTimeMillis();
	}

	/**
	 * Cancels selection of other types.
	 */
	public void cancelSelect() {
		lastKeyStroke = null;
		buttons.stream().
			filter(b -> b.getTypeID()!=null).
			forEach(b -> b.setSelected(false));
	}

	/**
	 * Selects another type.
	 * 
	 * @param typeID the type to select.
	 */
	public void select(String typeID) {
		cancelSelect();
		if(typeID!=null) {
			buttons.stream().
				filter(b -> typeID.equals(b.getTypeID())).
				findAny().
				ifPresent(b -> b.setSelected(true));
		}
	}

	/**
	 * Creates a new tool bar in the tools panel and adds the actions to it.
	 * 
	 * @param actions a list of actions that should be added.
	 */
	private void addToolBar(List<ModelingAction> actions) {
		UIToolBar toolBar = new UIToolBar(JToolBar.HORIZONTAL);
		toolBar.setFloatable(false);
		toolBar.setOpaque(true);
		add(toolBar);
				
		for (ModelingAction action : actions) {
			if (action instanceof ModelingActionGroup) {
				boolean selectWithNumKeys = ((ModelingActionGroup) action).isSelectWithNumKeys();
				addButtonGroup(toolBar, ((ModelingActionGroup) action).getChildren(), selectWithNumKeys);
			} else {
				addButtonGroup(toolBar, Arrays.asList(action), false);
			}
		}
		
	}

	/**
	 * Adds an action group to the toolbar. 
	 * 
	 * @param toolBar the toolbar for the button.
	 * @param actions the actions to display in button.
	 */
	private void addButtonGroup(JToolBar toolBar, List<ModelingAction> actions, boolean useNumKeys) {
		UIToolButton prevButton = null;
		for (int i = 0; i<actions.size(); i++) {
			ModelingAction modelingAction = actions.get(i);
			List<ModelingAction> subActions = (modelingAction instanceof ModelingActionGroup ? 
				((ModelingActionGroup) modelingAction).getChildren() :
				Arrays.asList(modelingAction));
			
			// button types: 0 first, 1 middle, 2 last, 3 more, 4 single, 5 last more
			boolean lastButton = (i == actions.size() - 1);
			int  buttonType = (i == 0 ? 0 : (lastButton ? 2 : 1));
			int moreType = 3;

			if (buttonType == 2 && subActions.size() > 1 && lastButton) {
				buttonType = 1;
				moreType = 5;
			} else if (buttonType == 0 && subActions.size() > 1 && lastButton) {
				moreType = 5;
			} else if (buttonType == 0 && subActions.size() == 1 && lastButton) {
				buttonType = 4;
			}			
			
			Action action;
			UIToolButton button;
			if (subActions.size() == 1) {
				
				action = subActions.get(0).getSwingAction();
				String name = (String) action.getValue(Action.NAME);
				String tooltip = (String) action.getValue(Action.SHORT_DESCRIPTION);
				String description = (String) action.getValue(Action.LONG_DESCRIPTION);
				
				setNameAndTooltip(action, name, tooltip, description, useNumKeys ? i : -1);
				toolBar.add(button = createToolButton(buttonType, action));
				button.setName(name==null || name.isBlank() ? tooltip : name);
				
			} else {
				button = createToolButton(buttonType, new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
					}
				});
				
				List<Action> wrapperActions = createWrappers(subActions, button, useNumKeys ? i : -1);
				
				for (int j = 0; j<wrapperActions.size(); j++) {
					int nextIndex = (j+1) % wrapperActions.size();
					nextActions.put(wrapperActions.get(j), wrapperActions.get(nextIndex));
				}
				
				button.setAction(action = wrapperActions.get(0));
				button.setName((String) action.getValue(Action.NAME));
				
				// We need to hide some button(s) in the toolbar
				Boolean hide = Boolean.TRUE.equals(modelingAction.getSwingAction().getValue("hideActionButton"));				
				
				if (!hide) {
					toolBar.add(button);
				} else {
					// Remove last one
					toolBar.remove(toolBar.getComponentCount() - 1);
				}
							
				
				// The more button
				UIToolButton moreButton = createToolButton(moreType, 
					createShowToolPreferencesAction(hide ? prevButton : button, wrapperActions, ((ModelingActionGroup)modelingAction).isEnabled()));
				moreButton.setLinkedButton(button);
				toolBar.add(moreButton);				
				
				button.setLinkedButton(moreButton);
			}
			if (useNumKeys) {
				actionMap.put(i+1, action);
			}
			
			prevButton = button;
		}
		
		 toolBar.add(Box.createHorizontalStrut(GROUP_SPACING));
	
	}

	/**
	 * Returns a button that has a basic mouse over features installed.
	 */
	private UIToolButton createToolButton(int buttonType, Action action) {
		UIToolButton button = new UIToolButton(buttonType, action);
		buttons.add(button);

    	button.addMouseListener(new MouseAdapter() {
    		// keep the tooltip from being dismissed while the mouse is over the button
    		public void mouseEntered(MouseEvent e) {
    			tooltipDelay = ToolTipManager.sharedInstance().getDismissDelay();
    			ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
    		}
    		
    		public void mouseExited(MouseEvent e) {
    			ToolTipManager.sharedInstance().setDismissDelay(tooltipDelay);	    			
    		}
    	
		});
		action.putValue("source", button);
		return button;		
	}

	/**
	 * Creates a list of action wrappers for the provided ModelingActions.
	 * 
	 * @param actions the ModelingActions to wrap
	 * @param parent the UIToolButton that is the parent of this wrapper
	 * @param acceleratorNumber the number of the accelerator to use. Actions will not have an accelerator if negative.
	 * 
	 * @return a list of action wrappers
	 */
	private List<Action> createWrappers(List<ModelingAction> actions, UIToolButton parent, int acceleratorNumber) {
		List<Action> wrappers = new ArrayList<>();
		for(ModelingAction ma : new ArrayList<>(actions)) {
			Action action = ma.getSwingAction();
			Action wrapper = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if(parent!=null) {
						parent.setAction(this);
					}
					action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, null));
					// update all items
					for(ModelingAction a : actions) {
						a.getSwingAction().putValue("SwingSelectedKey",a.getSwingAction()==action ? true : null);
					}
				}
			};
			String name = (String) action.getValue(Action.NAME);
			String tooltip = (String) action.getValue(Action.SHORT_DESCRIPTION);
			String description = (String) action.getValue(Action.LONG_DESCRIPTION);
			setNameAndTooltip(wrapper, name, tooltip, description, acceleratorNumber);
			wrapper.putValue(Action.SMALL_ICON, action.getValue(Action.SMALL_ICON));
			wrapper.putValue("InnerAction", action);
			wrapper.setEnabled(action.isEnabled());
			wrappers.add(wrapper);
		}
		return wrappers;
	}

	/**
	 * Sets the tooltip and name fields of an action.
	 * 
	 * @param a the action to update
	 * @param name the name of the button
	 * @param tooltip the tooltip of the button
	 * @param description a long description for the tool
	 * @param acceleratorNumber the number of the accelerator to use. Actions will not have an accelerator if negative.
	 */
	private void setNameAndTooltip(Action a, String name, String tooltip, String description, int acceleratorNumber) {
		a.putValue(Action.NAME, name);
		if(acceleratorNumber>=0 && !ApplicationProperties.getBoolean("showObjectDescriptions",true)) {
			a.putValue(Action.SHORT_DESCRIPTION, null);
		} else if(!tooltip.trim().startsWith("<html>")) {
			StringBuilder tooltipBuilder = new StringBuilder();
			tooltipBuilder.append("<html>").append(description==null ? "<p>" : "<p width=\"300\">").append(tooltip);
			if(acceleratorNumber>=0) {
				if(acceleratorNumber>9) { 
					// shift
					tooltipBuilder.append(" (");
					tooltipBuilder.append(langBundle.getString("Shift"));
					tooltipBuilder.append(" + ");
				} else {
					tooltipBuilder.append(" (");
				}
				tooltipBuilder.append((acceleratorNumber+1)%10);
				tooltipBuilder.append(")");
			}
			if(description!=null) {
				description = description.replace("\n","<br>");
				tooltipBuilder.append("<br><br>").append(description);
			}
			tooltipBuilder.append("</p></html>");
			a.putValue(Action.SHORT_DESCRIPTION, tooltipBuilder.toString());
		} else {
			a.putValue(Action.SHORT_DESCRIPTION, tooltip);
		}
	}

	/**
	 * Creates a action which opens a pop-up menu for the action wrappers. 
	 * 
	 * @param button the button which the pop-up menu should open at.
	 * @param actions the list of wrappers to display in the pop-up.
	 */
	private Action createShowToolPreferencesAction(UIToolButton button, List<Action> actions, boolean enabled) {
		Action action = new AbstractAction() {					
			@Override
			public void actionPerformed(ActionEvent e) {
				new ToolPreferences(button.getRootPane()).show(button, actions);
			}
		};
		Icon dropDownArrow = null;
		try {
			dropDownArrow = new HiDpiIcon(new URL("icon:16/dropdownarrow_small.png"));
		} catch (MalformedURLException ex) {
			Logger.getLogger(ModelingToolbar.class.getName()).log(Level.SEVERE, null, ex);
		}
		action.putValue(Action.SMALL_ICON, dropDownArrow);
		action.setEnabled(enabled);
		return action;
	}

	private static final Map<KeyStroke, Integer> keyMap = new HashMap<>();

	static {
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_1, 0), 1);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_2, 0), 2);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_3, 0), 3);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_4, 0), 4);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_5, 0), 5);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_6, 0), 6);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_7, 0), 7);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_8, 0), 8);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_9, 0), 9);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_0, 0), 10);

		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_1, InputEvent.SHIFT_DOWN_MASK), 11);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_2, InputEvent.SHIFT_DOWN_MASK), 12);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.SHIFT_DOWN_MASK), 13);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_4, InputEvent.SHIFT_DOWN_MASK), 14);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_5, InputEvent.SHIFT_DOWN_MASK), 15);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_6, InputEvent.SHIFT_DOWN_MASK), 16);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_7, InputEvent.SHIFT_DOWN_MASK), 17);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_8, InputEvent.SHIFT_DOWN_MASK), 18);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_9, InputEvent.SHIFT_DOWN_MASK), 19);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_0, InputEvent.SHIFT_DOWN_MASK), 20);
	}

}
