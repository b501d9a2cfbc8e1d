package se.pelrabex.mt.shell.modeling.impl;

import galvovan.ApplicationProfileDudemeister;
import galvovan.RepositoryConfigurationDudemeister;
import galvovan.language.Babel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTHistoryEnabled;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.query.MTSymbolQuery;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.gui.bubble.SearchMatchListFactory;
import se.pelrabex.mt.gui.bubble.SymbolBubbleEditor;

/**
 * This worker shows the symbol bubble dialog and after this creates new symbol in case
 * the user wants to.
 */
public class ShowBubbleAndCreateSymbolWorker extends SwingWorker<MTSymbol, Void> {

    protected static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * Attribute type whose value is filled from the name on new TEXT symbols.
     */
    private static final String DEFAULT_DESCRIPTION_UUID = "f21aef69-9772-49bd-b6c1-4f3e55fc3887";

    private final MTCompleteModel model;
    private final SymbolVariant symbolVariant;
    private final Rectangle vertexBounds;
    private final boolean checkTitleVacancy;
    private final DefaultModelingView view;
    private final SearchMatchListFactory factory;
    /**
     * -1 means no existing symbol was chosen. A null newSymbolName means no new name. Both drive
     * isCreateNewSymbol and isUseExistingSymbol.
     */
    private long replaceWithId = -1;
    private String newSymbolName = null;
    private Font font;
    private Color fontColor;
    /**
     * getFontColor returns a color only when this is true.
     */
    private boolean fontColorEdited = false;
    private boolean showMethodIsCalled = false;
    
    public ShowBubbleAndCreateSymbolWorker(MTCompleteModel model,
                                           SymbolVariant vertexPrototype, 
                                           Rectangle vertexPrototypeBounds, 
                                           boolean checkTitleVacancy,
                                           DefaultModelingView view) {
        this.model = model;
        this.symbolVariant = vertexPrototype;
        this.vertexBounds = vertexPrototypeBounds;
        this.checkTitleVacancy = checkTitleVacancy;
        this.view = view;
        
        // get the SearchMatchListFactory from the service registry, or create new if it is not registered. 
        SearchMatchListFactory tmp = ExtensionFramework.getService(SearchMatchListFactory.class);
        if (tmp == null) {
            DrawableIconFactory iconFactory = ExtensionFramework.getService(DrawableIconFactory.class);
            tmp = new SearchMatchListFactory(ExtensionFramework.getStore(), iconFactory);
            ExtensionFramework.registerService(SearchMatchListFactory.class.getName(), tmp, null);
        }
        this.factory = tmp;
        
    }
    
    public Font getFont() {
        return font;
    }
    
    public Color getFontColor() {
        return fontColorEdited ? fontColor : null;
    }
    
    /**
     * Shows the symbol bubble editor
     */
    public void show() {
        // doInBackground refuses to run unless this is set.
        showMethodIsCalled = true;
        Font defaultFont = RepositoryConfigurationDudemeister.instance().getDefaultFont();
        // Keeps the style and size but switches the family to Font.DIALOG.
        if (ApplicationProfileDudemeister.instance().isInternationalFont()) {
            defaultFont = new Font(Font.DIALOG, defaultFont.getStyle(), defaultFont.getSize());
        }
        SymbolBubbleEditor editor = new SymbolBubbleEditor(model, symbolVariant, 
                "", factory, defaultFont, null, false) {
            @Override
            protected void onChange(String newSymbolName, Font font, Color fontColor, boolean colorEdited) {
                ShowBubbleAndCreateSymbolWorker.this.newSymbolName = newSymbolName;
                ShowBubbleAndCreateSymbolWorker.this.font = font;
                ShowBubbleAndCreateSymbolWorker.this.fontColor = fontColor;
                ShowBubbleAndCreateSymbolWorker.this.fontColorEdited = colorEdited;
                // A SwingWorker runs doInBackground at most once, so a later callback after
                // execute starts no new work.
                ShowBubbleAndCreateSymbolWorker.this.execute();
            }
            @Override
            protected void onReplace(long replaceWithId, Font font, Color fontColor, boolean colorEdited) {
                ShowBubbleAndCreateSymbolWorker.this.replaceWithId = replaceWithId;
                ShowBubbleAndCreateSymbolWorker.this.font = font;
                ShowBubbleAndCreateSymbolWorker.this.fontColor = fontColor;
                ShowBubbleAndCreateSymbolWorker.this.fontColorEdited = colorEdited;
                ShowBubbleAndCreateSymbolWorker.this.execute();
            }
            @Override
            protected void onCancel() {
                // Calls the no-argument cancel below, not SwingWorker.cancel(boolean).
                ShowBubbleAndCreateSymbolWorker.this.cancel();
            }
        };
        // The editor is placed at the vertex centre, converted to view coordinates.
        Point editorLocation = new Point((int) vertexBounds.getCenterX(), (int) vertexBounds.getCenterY());
        editorLocation = view.getViewPoint(editorLocation);
        view.showPopup(editor, editorLocation);
        editor.setVisible(true);
    }
    
    /**
     * Called when the bubble editor is cancelled. Does nothing.
     */
    public void cancel() {
    }
    
    public boolean isCreateNewSymbol() {
        return newSymbolName != null;
    }

    public boolean isUseExistingSymbol() {
        return replaceWithId != -1;
    }
    
    /**
     * This worker is first executed when the user has selected a new name for 
     * the new symbol in bubble dialog or when he has selected an existing symbol
     * which should be used at the current place.
     * 
     * Background task to create symbol from given symbol prototype
     * 
     * If user has selected a symbol, then that symbol is just set to
     * appropriate place, returning selected existing symbol.
     * 
     * The name for the new symbol should be filled when this work is executed.
     * 
     * If the name is found from the model workspace as symbol, then the user
     * is first informed about this (s)he might just select an existing symbol
     * instead of creating a new one.
     * 
     * @return newly created symbol or existing symbol 
     *         or null if the operation was cancelled
     * @exception IllegalStateException if show method is not called before execute() was called.
     */
    @Override
    protected MTSymbol doInBackground() throws Exception {
        if (!showMethodIsCalled) {
            throw new IllegalStateException("execute() can not be called directly, must use show()");
        }
        // Returns null when the editor produced neither a name nor a replacement.
        if (!isCreateNewSymbol() && !isUseExistingSymbol()) {
            return null;
        }

        // Check for an existing symbol with the same name before creating a new one
        if (isCreateNewSymbol() && checkTitleVacancy) {
	
            // Get all objects with same name from model
            MTSymbol withSameName = findFirstSymbolWithName(symbolVariant.getType(), newSymbolName, model);
	
            if (withSameName != null) {
                // Check with user what (s)he wishes to do: 0 uses the existing symbol, 1 creates a new one
                int response = askUserAboutDuplicateOnEDT(view);
	
                if (response == 0) {
                    // Use the old instead
                    replaceWithId = withSameName.getID();
                    newSymbolName = null;				
                } else if (response != 1) {
                    return null;
                }
            }

        }

        // if use new, create a new symbol. If replace, then use found symbol instead.
        MTStore store = ExtensionFramework.getStore();
        MTWorkspace workspace =  store.getCurrentWorkspace();
        if (isCreateNewSymbol()) {
            // Create new symbol
            MTCompleteSymbol symbol = workspace.createSymbol(symbolVariant, UUID.randomUUID().toString());		
            // We want to set name for all languages available.
            for (MTLanguage lang : store.getCurrentLanguages()) {
                // Every current language gets the same title.
                symbol.setTitle(lang, newSymbolName);
            }
            // If this should be a text object, then we will set 
            // the description automatically to same as name
            if (symbol.getVariant().getID().equals("TEXT")) {
		    // add description automatically for symbols that has description field and is of text type
                MTAttributeType descriptionType = null;
                List<MTAttributeType> types = store.getCurrentRepository().findAttributeTypes(symbol.getType());
                for (MTAttributeType type : types) {
                    if (type.getUUID().equals(DEFAULT_DESCRIPTION_UUID)) {
                        descriptionType = type;
                        break;
                    }
                }
                // Without that attribute type, the description is left unset.
                if (descriptionType != null) {
                    MTAttribute attribute = symbol.getAttribute(descriptionType);
                    for (MTLanguage language : store.getCurrentLanguages()) {
                        attribute.setData(language, "<html><body><center>\n<p>" +
                                        newSymbolName + "</p>\n</center></body></html>");
                    }
                }
            }
            // Saved before returning, so the caller gets a stored symbol.
            symbol.save();		
		
            return symbol;
        } else if (isUseExistingSymbol()) {
            // Replace with the old symbol
            return store.getSymbolStore().findSymbol(replaceWithId);
        } else {
            // Something bad happened here, neither new or replace symbol is selected
            throw new IllegalStateException("Neither new nor replace.");
        }
    }
    
    /**
     * Asks the user on the event dispatch thread what to do about a duplicate
     * symbol name and waits for the answer.
     * 
     * @return the answer from the user
     */
    private int askUserAboutDuplicateOnEDT(final Component parent) throws InterruptedException, InvocationTargetException {
        // Carries the dialog result out of the event-thread Runnable.
        final int[] answer = new int[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                answer[0] = DuplicateWarningDialog.showDialog(parent);
            }
        });
        return answer[0];
    }
    
    /**
     * Returns the first found (hopefully the only one) symbol of the given type that
     * has the same name as the provided one.
     * 
     * @param type the symbol type to match
     * @param name the name of the symbol to search for
     * @param model the model to search from
     * @return the first found symbol with that name
     */
    public static MTSymbol findFirstSymbolWithName(SymbolType type, String name, MTCompleteModel model) {
        MTStore store = ExtensionFramework.getStore();
        List<Long> symbols;
        // Draft models are searched among their own symbols by title in the current language.
        // Other models use a workspace-wide name lookup. Soft hyphens (U+00AD) are stripped from
        // the search name first.
        if (model.getWorkflowState() == WorkflowState.DRAFT) {
            symbols = model.getSymbols().stream()
                    .filter(symbol -> name.replaceAll("\u00ad","").equals(symbol.getTitle(store.getCurrentLanguage())))
                    .map(MTHistoryEnabled::getID)
                    .collect(Collectors.toList());
        } else {
            symbols = store.getCurrentWorkspace().findSymbolsByName(name.replaceAll("\u00ad",""), 
                                    Collections.singletonList(store.getCurrentLanguage()), true, false);
        }
        // With no matches, returns null without running a query.
        if (symbols.isEmpty()) {
            return null;
        } 
        MTSymbolQuery query = store.getCurrentWorkspace().createQuery().symbols().select(symbols);
        for (MTSymbol symbol : query.execute().getIterator(MTSymbol.class)) {
            // Types are compared by ID. The first match in query order is returned.
            if (symbol.getType().getID().equals(type.getID())) {
                return symbol;
            }
        }
        return null;
    }
    
}
