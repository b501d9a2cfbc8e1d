/*
 * Shows the group and the creation and last-modification details of the selected complete model or
 * symbol as a label grid, and can open an editor for them. isPreLoaded reports true and updateInfo
 * ignores its arguments, reading the model's current object instead. Editing depends on a feature
 * flag read once at construction and can be switched off by disableUserInteraction.
 */
package galvovan.gui.objectinfo;

import galvovan.gui.objectinfo.OrderedObjectTabType.TabType;
import galvovan.language.Babel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JLabel;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.features.Features;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class PropertiesTab extends ObjectInfoTab {

    /**
     * Fetched once when the class is initialised and shared by all instances.
     */
    private final static ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final JLabel group = new JLabel();
    private final JLabel created = new JLabel();
    private final JLabel createdBy = new JLabel();
    private final JLabel modified = new JLabel();
    private final JLabel modifiedBy = new JLabel();

    /**
     * Set from the Features flag in the constructor; once disableUserInteraction clears it,
     * nothing here sets it back.
     */
    private boolean editable = true;

    public PropertiesTab(ObjectInfoModel model) {
        super(TabType.Properties, model);
        Features features = ExtensionFramework.getService(Features.class);
        editable = features.isIdAndPermissionsEnabled();
        setLayout(new GridBagLayout());
        // Caption labels sit in column 0 with no horizontal weight, and value labels in column 1
        // with weightx 1 so they take the extra width; rows run from 1 to 5 and row 0 is unused.
        add(new JLabel(langBundle.getString("Group:_")), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        add(group, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        add(new JLabel(langBundle.getString("Created:_")), new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        add(created, new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        add(new JLabel(langBundle.getString("Created_By:_")), new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        add(createdBy, new GridBagConstraints(1, 3, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        add(new JLabel(langBundle.getString("Modified:")), new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        add(modified, new GridBagConstraints(1, 4, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        add(new JLabel(langBundle.getString("Modified_by:")), new GridBagConstraints(0, 5, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        add(modifiedBy, new GridBagConstraints(1, 5, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    @Override
    public void edit() {
        // Does nothing when editing is off or no object is selected.
        if (editable && getModel().getCurrentObject() != null) {
            Shell shell = ExtensionFramework.getService(Shell.class);
            shell.edit(getModel().getCurrentObject(), 0, 0, "general");
        }
    }

    @Override
    public void disableUserInteraction() {
        this.editable = false;
    }

    @Override
    public boolean isPreLoaded() {
        return true;
    }

    @Override
    public String getTitle() {
        return langBundle.getString("Id_and_permissions");
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t16/users.png"));
    }

    @Override
    public boolean updateInfo(Object data, int resultSize) {
        // data and resultSize are ignored; every value comes from the current object.
        update(getModel().getCurrentObject());
        return true;
    }

    /**
     * Precondition: object must be a complete model or complete symbol with a non-null group,
     * creator and last modifier, since each helper result is dereferenced directly.
     */
    private void update(MTDataObject object) {

        group.setText(getGroup(object).getTitle());
        created.setText(StringUtil.dateTime(object.getCreated()));
        // First and last names are joined by one space; the creator is looked up twice, once for
        // each part.
        createdBy.setText(getCreatedBy(object).getFirstName() + " " + getCreatedBy(object).getLastName());
        modified.setText(StringUtil.dateTime(object.getLastModified()));
        modifiedBy.setText(getLastModifiedBy(object).getFirstName() + " " + getLastModifiedBy(object).getLastName());
    }

    /**
     * All three helpers dispatch the same way: model is checked first, then symbol, and any other
     * type yields null.
     */
    private MTGroupHeader getGroup(MTDataObject currentObject) {
        if (currentObject instanceof MTCompleteModel) {
            return ((MTCompleteModel) currentObject).getGroup();
        } else if (currentObject instanceof MTCompleteSymbol) {
            return ((MTCompleteSymbol) currentObject).getGroup();
        } else {
            return null;
        }
    }

    private MTUserHeader getCreatedBy(MTDataObject currentObject) {
        if (currentObject instanceof MTCompleteModel) {
            return ((MTCompleteModel) currentObject).getCreatedBy();
        } else if (currentObject instanceof MTCompleteSymbol) {
            return ((MTCompleteSymbol) currentObject).getCreatedBy();
        } else {
            return null;
        }
    }

    private MTUserHeader getLastModifiedBy(MTDataObject currentObject) {
        if (currentObject instanceof MTCompleteModel) {
            return ((MTCompleteModel) currentObject).getLastModifiedBy();
        } else if (currentObject instanceof MTCompleteSymbol) {
            return ((MTCompleteSymbol) currentObject).getLastModifiedBy();
        } else {
            return null;
        }
    }

}
