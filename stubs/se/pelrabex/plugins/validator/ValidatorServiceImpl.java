/*
 * Stand-in for the product's validation plug-in (Tools > Validation).
 */
package se.pelrabex.plugins.validator;

import galvovan.Application;
import galvovan.language.Babel;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.ValidatorService;

/**
 * Checks each model of the current workspace against the repository configuration and lists, by model and symbol
 * titles, every edge whose type is not among the relations the configuration allows between the types of its
 * symbols.
 */
public class ValidatorServiceImpl implements ValidatorService {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    @Override
    public void showValidator() {
        List<String> problems = validate();
        JTextArea text = new JTextArea(problems.isEmpty() ? langBundle.getString("Validator.valid") : String.join("\n", problems),
                Math.min(20, problems.size() + 1), 70);
        text.setEditable(false);
        JOptionPane.showMessageDialog(Application.getMainFrame(), new JScrollPane(text), langBundle.getString("Validation"),
                problems.isEmpty() ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
    }

    /** Returns a line for each edge of the workspace's models that the configuration does not allow. */
    private static List<String> validate() {
        MTStore store = ExtensionFramework.getStore();
        RepositoryConfiguration configuration = ExtensionFramework.getService(RepositoryConfiguration.class);
        List<String> problems = new ArrayList<>();
        for (MTModelHeader header : store.getModelStore().findModelHeaders(store.getCurrentWorkspace().findModelIDs())) {
            MTCompleteModel model = header.load();
            for (MTCompleteEdge edge : model.getEdges()) {
                MTCompleteSymbol from = edge.getFrom().getSymbol();
                MTCompleteSymbol to = edge.getTo().getSymbol();
                if (!configuration.getRecommendedEdgeTypes(from.getTypeID(), to.getTypeID()).contains(edge.getTypeID())) {
                    problems.add(MessageFormat.format(langBundle.getString("Validator.forbidden"), model.getTitle(),
                            edge.getType().getName(), from.getTitle(), to.getTitle()));
                }
            }
        }
        return problems;
    }
}
