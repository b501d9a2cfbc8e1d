/*
 * Sets up java.util.logging at startup. init sends root-logger output to a log file in the
 * directory named by the system property 2c8.appdata.local, sets every root handler to INFO and
 * lowers the org.apache.fop logger to SEVERE. It also gives the extension framework logger its own
 * file, adds a shutdown message and obtains one SLF4J logger. getLogFile returns the main log path
 * only after addFileLogger has created its handler.
 */
package galvovan.logg;

import galvovan.Application;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.slf4j.LoggerFactory;

/**
 * Class that initializes and sets up all the loggers. All loggers for the tool
 * has to be configured here. Classes on the tool can get loggers for their own
 * class name and will get a correctly configured logger
 * 
 */
public class LoggZookeeper {
	private static final Logger LOG = Logger.getLogger(LoggZookeeper.class.getName());
	private static final Logger EXTENSION_FRAMEWORK_LOGGER = Logger.getLogger("se.pelrabex.extender.ExtensionFramework");
	private static final Logger APACHE_FOP_LOGGER = Logger.getLogger("org.apache.fop");
	private static final Logger ROOT_LOGGER = Logger.getLogger("");
	
	private static FileHandler fileHandler;
	private static Path logPath;

	/**
	 * Initialize the 2c8 loggers.
	 */
	public static void init() {
		try {
			addFileLogger();
		} catch (Exception ex) {
			// A failure here is printed rather than thrown, so startup goes on without the file
			// log and getLogFile will then throw.
			ex.printStackTrace();
		}
		
		// This runs after addFileLogger, so the root file handler it just set to FINEST is lowered
		// to INFO as well.
		for (Handler h : LogManager.getLogManager().getLogger("").getHandlers()) {
			h.setLevel(Level.INFO);
		}

		APACHE_FOP_LOGGER.setLevel(Level.SEVERE);
		
		LOG.log(Level.INFO, "Starting 2c8 Modeling Tool " + Application.getVersionName());

        Runtime.getRuntime().addShutdownHook(new Thread() {
        	@Override
        	public void run() {
        		ROOT_LOGGER.info("Shutting down.");
        	}
        });

		addExtensionFrameworkLogger();
		initializeOtherFrameworks();
	}

	private static void addExtensionFrameworkLogger() {
		try {
			Path localAppDataDir = Paths.get(System.getProperty("2c8.appdata.local"));

			if (!Files.exists(localAppDataDir)) {
				LOG.log(Level.SEVERE, localAppDataDir + " does not exist, can not enable logging");
				return;
			}
			
			Path extFwLogFilePath = localAppDataDir.resolve("extension-framework.log");
			// This keeps one file of about 50 KB that is appended to across runs.
			FileHandler fileHandler = new FileHandler(extFwLogFilePath.toAbsolutePath().toString(),
					50 * 1024, 1, true);
			fileHandler.setLevel(Level.FINEST);
			fileHandler.setFormatter(new MtLogFormatter());

			EXTENSION_FRAMEWORK_LOGGER.addHandler(fileHandler);
			// The logger level has to be FINEST as well as the handler level, or the logger drops
			// fine records before the handler sees them.
			EXTENSION_FRAMEWORK_LOGGER.setLevel(Level.FINEST);
		} catch (Exception ex) {
			Logger.getLogger(LoggZookeeper.class.getName()).log(Level.SEVERE, "Failed to set up logger for extension-framework", ex);
		}
	}
	
	private static void initializeOtherFrameworks() {
		initializeSLF4j();
	}
	
	private static void initializeSLF4j() {
		final org.slf4j.Logger logger = LoggerFactory.getLogger(LoggZookeeper.class);
		logger.info("Initialized SLF4J");
	}

	private static void addFileLogger() throws IOException {
		File dir = new File(System.getProperty("2c8.appdata.local"));
		if (!dir.exists()) {
			// mkdir creates only the last path segment; if it fails, no handler is made and
			// getLogFile throws.
			if (!dir.mkdir()) {
				return;
			}
		}
	
		// The handler is cleared before construction, so a failing FileHandler leaves getLogFile
		// reporting that logging is not initialized.
		fileHandler = null;
	
		logPath = Paths.get(dir.getAbsolutePath(), "2conciliate.log");
	
		fileHandler = new FileHandler(logPath.toString(), 1024 * 1024, 1, true /* append */);
		fileHandler.setEncoding("UTF-8");
		fileHandler.setLevel(Level.FINEST);
		fileHandler.setFormatter(new MtLogFormatter());
		ROOT_LOGGER.addHandler(fileHandler);
	}

	public static Path getLogFile() {
		if (fileHandler != null) {
			return logPath;
		} else {
			throw new IllegalStateException("The logger is not initialized and will not be logging to any file");
		}
	}
}
