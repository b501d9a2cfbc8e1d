/*
 * Renames a placed symbol through a name bubble set up from the vertex's model, variant, raw
 * title, label font and, only when set by hand, its label colour. showPopup places the bubble at
 * the vertex's centre. On confirm, the new text goes through up to two checks, each switched on by
 * a constructor flag. The first check warns when the symbol takes part in other models. The second
 * offers an existing same-typed symbol with that name. Each path ends in exactly one of onChange,
 * onReplace or onCancel.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.mt.gui.bubble.SearchMatchListFactory;
import se.pelrabex.mt.gui.bubble.SymbolBubbleEditor;

/**
 * The name bubble for renaming a placed symbol. Before renaming it warns when the symbol takes part in
 * other models, and when another symbol of the same type already has the new name (which the user may
 * then use instead).
 */
public abstract class SymbolBubbleEditorForRename extends SymbolBubbleEditor {

    private final MTCompleteVertex vertex;
    private final boolean checkForDuplicates;
    private final boolean checkForOccurrencesInOtherModels;
    private final DefaultModelingView view;

    public SymbolBubbleEditorForRename(MTCompleteVertex vertex, boolean checkForDuplicates,
            boolean checkForOccurrencesInOtherModels, DefaultModelingView view) {
        // The label colour is passed only when set by hand, with null otherwise, so the bubble
        // does not fix an automatic colour.
        super(vertex.getModel(), vertex.getVariant(), vertex.getSymbol().getRawTitle(), searchFactory(),
                vertex.getLabelFont(), vertex.isManualLabelColor() ? vertex.getLabelColor() : null, false);
        this.vertex = vertex;
        this.checkForDuplicates = checkForDuplicates;
        this.checkForOccurrencesInOtherModels = checkForOccurrencesInOtherModels;
        this.view = view;
    }

    /** Shows the bubble at the vertex. */
    public void showPopup() {
        Rectangle b = vertex.getBounds();
        // The centre of the vertex bounds is converted into view coordinates. For example, bounds
        // at (100, 40) sized 60x20 give the model point (130, 50) before conversion.
        view.showPopup(this, view.getViewPoint(new Point((int) b.getCenterX(), (int) b.getCenterY())));
    }

    @Override
    protected void confirmChange(String text, Font font, Color fontColor, boolean colorEdited) {
        MTCompleteSymbol symbol = vertex.getSymbol();
        // An unchanged title skips both checks but still goes through onChange, so font and colour
        // edits are applied.
        if (text.equals(symbol.getRawTitle())) {
            onChange(text, font, fontColor, colorEdited);
            return;
        }
        if (checkForOccurrencesInOtherModels) {
            // The current model is excluded from the count. A symbol used in models 7, 9 and 12
            // while editing model 9 gives 2. Declining the warning cancels the whole rename before
            // the duplicate check.
            long otherModels = countOtherModels(symbol, vertex.getModel().getID());
            if (otherModels > 0 && !ExistInOtherModelsWarningDialog.showDialog(view, (int) otherModels)) {
                onCancel();
                return;
            }
        }
        if (checkForDuplicates) {
            MTSymbol same = ShowBubbleAndCreateSymbolWorker.findFirstSymbolWithName(symbol.getType(), text,
                    vertex.getModel());
            // A match with the symbol's own ID is not a duplicate, so renaming a symbol to a name
            // only it holds continues normally.
            if (same != null && same.getID() != symbol.getID()) {
                int answer = DuplicateWarningDialog.showDialog(view);
                // USE_EXISTING puts the existing symbol, by its ID, on the vertex and keeps the
                // font and colour edits. CREATE_NEW renames anyway. Any other answer cancels. The
                // return that follows keeps onChange from running a second time.
                if (answer == DuplicateWarningDialog.USE_EXISTING) {
                    onReplace(same.getID(), font, fontColor, colorEdited);
                } else if (answer == DuplicateWarningDialog.CREATE_NEW) {
                    onChange(text, font, fontColor, colorEdited);
                } else {
                    onCancel();
                }
                return;
            }
        }
        onChange(text, font, fontColor, colorEdited);
    }

    /** Counts the models other than the given one that the symbol takes part in. */
    static long countOtherModels(MTSymbol symbol, long modelID) {
        // The keys of the participation map are model IDs, and each key is counted once unless it
        // equals modelID.
        return symbol.findParticipatesInModelIDs().keySet().stream().filter(id -> id != modelID).count();
    }

    private static SearchMatchListFactory searchFactory() {
        // The shared factory is looked up first. If it is absent, one is built from the store and
        // the icon service and then registered, so later bubbles reuse it. Without an icon service
        // the bubble gets a null factory.
        SearchMatchListFactory factory = ExtensionFramework.getService(SearchMatchListFactory.class);
        if (factory == null) {
            DrawableIconFactory iconFactory = ExtensionFramework.getService(DrawableIconFactory.class);
            if (iconFactory == null) {
                return null;
            }
            factory = new SearchMatchListFactory(ExtensionFramework.getStore(), iconFactory);
            ExtensionFramework.registerService(SearchMatchListFactory.class.getName(), factory, null);
        }
        return factory;
    }
}
