package se.pelrabex.extensions.ui;

/**
 * A plug-in that adds entries to the help menu.
 */
public interface HelpActionProvider {
}
