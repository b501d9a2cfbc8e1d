/*
 * Pairs locked items with a nullable Boolean flag on editing approved items.
 */
package se.pelrabex.mt.shell.modeling.impl;

import se.pelrabex.mt.ui.UIRevisionTransitionPopup;

record RevisionWorkerResult(UIRevisionTransitionPopup.LockedItems lockedItems, Boolean canEditApproved) {}
