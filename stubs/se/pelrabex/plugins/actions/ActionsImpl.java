/*
 * Stand-in for the product's script actions plug-in.
 */
package se.pelrabex.plugins.actions;

import galvovan.Application;
import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import se.pelrabex.extensions.actions.Actions;
import se.pelrabex.mt.ui.UISwingUtils;

/**
 * Runs a script file as JavaScript in the Nashorn engine;
 * scripts reach the program through Java interop, such as
 * {@code Java.type("se.pelrabex.extender.ExtensionFramework").getStore()}.
 */
public class ActionsImpl implements Actions {

    private static final Logger LOG = Logger.getLogger(ActionsImpl.class.getName());
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /** Lets the user pick a script file and runs it. */
    @Override
    public void show() {
        File file = UISwingUtils.selectFile(Application.getMainFrame(), JFileChooser.OPEN_DIALOG, null,
                langBundle.getString("Actions.title"), langBundle.getString("Actions.run"), "JavaScript", new String[]{".js"});
        if (file != null) {
            try {
                execute(file);
                JOptionPane.showMessageDialog(Application.getMainFrame(),
                        MessageFormat.format(langBundle.getString("Actions.done"), file.getName()), langBundle.getString("Actions.title"),
                        JOptionPane.INFORMATION_MESSAGE);
            } catch (RuntimeException ex) {
                ExceptionHandler.show(ex);
            }
        }
    }

    /** Runs the script; a failure is logged and thrown. */
    @Override
    public void execute(File script) {
        try (Reader reader = Files.newBufferedReader(script.toPath())) {
            ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
            engine.put(ScriptEngine.FILENAME, script.getPath());
            engine.eval(reader);
        } catch (IOException | ScriptException ex) {
            LOG.log(Level.SEVERE, "The script " + script + " failed", ex);
            throw new IllegalStateException("The script " + script + " failed: " + ex.getMessage(), ex);
        }
    }
}
