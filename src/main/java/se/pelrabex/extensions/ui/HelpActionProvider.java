package se.pelrabex.extensions.ui;

import java.util.List;

import javax.swing.Action;

/**
 * A plug-in that adds entries to the help menu.
 */
public interface HelpActionProvider {

    /** Returns the actions the plug-in adds to the help menu. */
    List<Action> getHelpActions();
}
