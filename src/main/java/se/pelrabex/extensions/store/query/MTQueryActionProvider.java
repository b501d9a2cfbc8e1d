package se.pelrabex.extensions.store.query;

import java.awt.Component;
import java.awt.Point;

import javax.swing.Icon;

/**
 * Provides actions that act on the result of a query, such as choosing the workflow roles of models.
 */
public interface MTQueryActionProvider {

    /**
     * An action on the objects of a query result.
     */
    interface QueryAction {

        /** Returns the name of the action, shown as its tool tip. */
        String getName();

        /** Returns the icon of the action. */
        Icon getIcon();

        /** Tells whether the action can be performed. */
        boolean isEnabled();

        /** Performs the action on the result (null: no objects yet), showing any popup at the point in the invoker. */
        void performAction(Component invoker, Point location, MTQueryResult result);
    }
}
