/*
 * Shows the edit state of the selected model or symbol as one clickable message with a lock or
 * open-lock icon, and gives the tab a title and icon taken from that object. updateInfo clears the
 * tab and asks getEditStateInfo for an icon and a message, which addEditStateMessage turns into a
 * hyperlink label. Clicking the label opens the object in the shell editor. For a symbol, it opens
 * the vertex that uses the symbol in the current model when one is found.
 */
package galvovan.gui.objectinfo;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.util.Optional;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.SwingConstants;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTEditState;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.gui._DrawableIcon;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIHyperlinkLabel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * <code>TitleTab</code> provides the title of the currently selected model or
 * symbol and shows whether it can be edited.
 *
 */
public class TitleTab extends ObjectInfoTab {

    private static final  ResourceBundle
            langBundle = galvovan.language.Babel.getInstance().getLanguageBundle();
    private static final Icon lockedIcon = new HiDpiIcon(URLS.createURL("icon:t24/lock.png"));
    private static final Icon unlockedIcon = new HiDpiIcon(URLS.createURL("icon:t24/lock_open.png"));

    /**
     * Creates and inits the given {@link TitleTab}
     */
    public TitleTab(ObjectInfoModel model) {
        super(OrderedObjectTabType.TabType.Title, model);

    }

    /**
     * Disables user interaction.
     */
    public void disableUserInteraction() {
        setCursor(Cursor.getDefaultCursor());
    }

    public boolean isPreLoaded() {
        return true;
    }

    /**
     * With no selection there is no icon. A complete model uses its type for a 16-pixel icon; any
     * other object is cast to a complete symbol and uses its variant.
     */
    public Icon getIcon() {
        if (getModel().getCurrentObject() == null) {
            return null;
        }
        else if (getModel().getCurrentObject() instanceof MTCompleteModel) {
            return new _DrawableIcon(
                    ((MTCompleteModel) getModel().getCurrentObject()).getType(), 16);
        }
        else {
            return new _DrawableIcon(
                    ((MTCompleteSymbol) getModel().getCurrentObject()).getVariant(), 16);
        }
    }

    /**
     * Follows the same three cases as getIcon: null, model title, or symbol title.
     */
    public String getTitle() {
        if (getModel().getCurrentObject() == null) {
            return null;
        }
        else if (getModel().getCurrentObject() instanceof MTCompleteModel) {
            return ((MTCompleteModel) getModel().getCurrentObject()).getTitle();
        }
        else {
            return  ((MTCompleteSymbol) getModel().getCurrentObject()).getTitle();
        }
    }

    public boolean updateInfo(Object data, int resultSize) {
        MTDataObject 
            currentObject = getModel().getCurrentObject();

        // The old message is dropped before the new one is added, so repeated updates do not stack
        // labels.
        removeAll();
        setLayout(new BorderLayout());

        // Objects that are neither complete models nor complete symbols leave the tab empty.
        if (currentObject instanceof MTCompleteModel) {
            MTCompleteModel cm = (MTCompleteModel) currentObject;
            addEditStateMessage(getEditStateInfo(cm.getEditState(), true));
        } else if (currentObject instanceof MTCompleteSymbol) {
            MTCompleteSymbol cs = (MTCompleteSymbol) currentObject;
            addEditStateMessage(getEditStateInfo(cs.getEditState(), false));
        }

        revalidate();

        return true;
    }

    /**
     * Uses findAny, so when several vertices reference the symbol, the one returned is not fixed.
     */
    private Optional<MTCompleteVertex> findVertexInModel(MTSymbol symbol, MTCompleteModel model) {
        return model.getVertices().stream().filter(vertex -> vertex.getSymbol().equals(symbol)).findAny();
    }

    private void addEditStateMessage(EditStateInfo editStateInfo) {
        UIHyperlinkLabel text = new UIHyperlinkLabel("<html>" + editStateInfo.message() + "</html>");
        text.setIcon(editStateInfo.icon());
        text.setVerticalTextPosition(SwingConstants.CENTER);
        text.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));

        text.setAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The current object is read again at click time, so the click acts on whatever is
                // selected then, not on the object the label was built for.
                if(getModel().getCurrentObject() == null) return ;
                Shell shell = ExtensionFramework.getService(Shell.class);
                if(getModel().getCurrentObject() instanceof MTCompleteModel model ){
                    shell.edit(model, 0, 0, "");
                }
                else if(getModel().getCurrentObject() instanceof MTCompleteSymbol symbol){
                    // edit the symbol's vertex if it is part of the current model,
                    // otherwise edit the symbol itself
                    getModel().getCurrentModel().ifPresent(model -> {
                        // When there is no current model, neither branch runs and the click does
                        // nothing.
                        findVertexInModel(symbol, model).
                                ifPresentOrElse(
                                        v -> shell.edit(v, 0, 0, ""),
                                        () -> shell.edit(symbol, 0, 0, "")
                                );
                    });
                }

            }
        });

        add(text, BorderLayout.CENTER);
    }

    /**
     * Pairs the icon with the message text that addEditStateMessage shows.
     */
    private record EditStateInfo(Icon icon, String message) {}

    /**
     * The checks run in a fixed order: no state, then locked or new, then no write permission,
     * then editable, then not editable. A locked revision is therefore reported as locked even
     * when the user also lacks write permission.
     */
    private EditStateInfo getEditStateInfo(MTEditState state, boolean isModel) {
        if(state == null){
            // No icon is given here, so the label shows the error text alone.
            return new EditStateInfo(null, "Error: no edit state.");
        }
        // The workflow state comes from the current model even when a symbol is shown, so a symbol
        // inside a NEW model is reported as locked.
        boolean isNewState = getModel().getCurrentModel()
                .map(mtModel -> mtModel.getWorkflowState() == WorkflowState.NEW)
                .orElse(false);
        if (state.isRevisionLocked() || isNewState) {
            return new EditStateInfo(lockedIcon,isModel ?
                    langBundle.getString("The_current_revision_of_the_model_is_locked.") :
                    langBundle.getString("The_current_revision_of_the_symbol_is_locked."));
        } else if (!state.hasWritePermission()) {
           return  new EditStateInfo(lockedIcon, isModel ?
                    langBundle.getString("You_do_not_have_permissions_to_edit_this_model.") :
                    langBundle.getString("You_do_not_have_permissions_to_edit_this_symbol.")
           );
        } else if (state.isEditable()) {
            return new EditStateInfo(unlockedIcon, isModel ?
                    langBundle.getString("You_can_edit_this_model.") :
                    langBundle.getString("You_can_edit_this_symbol."));
        } else {
            return new EditStateInfo(lockedIcon, isModel ?
                    langBundle.getString("The_current_revision_of_the_model_is_not_editable.") :
                    langBundle.getString("The_current_revision_of_the_symbol_is_not_editable.")
                    );
        }
    }
}
