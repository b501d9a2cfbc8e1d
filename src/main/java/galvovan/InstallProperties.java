/*
 * Imports one-time installation settings. checkProperties compares the modification time of
 * config/install.properties under the working directory with a timestamp kept in the caller's
 * Properties. Only when the file is newer does it record the new timestamp, parse the file as
 * key=value lines and pass the result to installProperties. installProperties maps each recognised
 * key onto an ApplicationProperties setting or a JVM system property, expanding environment
 * variables first for most keys, and copies the listed profile files into AppData settings
 * folders. The caller's Properties object is the shared state that keeps the same file from being
 * applied on every start.
 */
package galvovan;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.tools.text.StringUtil;

/**
 * Load and apply properties from the install.properties file if it is newer
 * than the file that contains the global user preferences.
 */
public class InstallProperties {
  
  /**
   * Load properties from config/install.properties and apply the found
   * settings if the properties file is newer than the global user
   * preferences.
   * @param properties A properties object containing the preferences 
   * for the entire application.
   * @return True if the properties was loaded.
   */
  public static boolean checkProperties(Properties properties) {
    try {
      File f = getInstallPropertiesFile();
      if (!f.exists()) {
        return false;        
      }
      // The stored timestamp defaults to "0" when absent, so the first run with an existing file
      // applies it. A non-numeric stored value makes parseLong throw, which the catch below logs
      // before the method returns false.
      long lastModified = 0;
      String lastModifiedStr = properties.getProperty(
        "installPropertyLastModified",
        "0");
      lastModified = Long.parseLong(lastModifiedStr);
      // Example: a stored value of 1000 and a file time of 1000 satisfy <=, so the file is
      // skipped; it is applied again only after the file's modification time changes.
      if (f.lastModified() <= lastModified) {
        Logger.getLogger(InstallProperties.class.getName()).log(Level.INFO, "Ignoring install.properties because it is older than 2conciliate.properties (in AppData/roaming)");
        return false;
      } else {
        Logger.getLogger(InstallProperties.class.getName()).log(Level.INFO, "Loading install.properties because it is newer than 2conciliate.properties (in AppData/roaming)");
      }
      // The timestamp is written before parsing, so if reading or applying fails below, the same
      // file version is not retried on the next check; saving the caller's properties is left to
      // the caller.
      properties.setProperty("installPropertyLastModified", Long.toString(f.lastModified()));
      FileReader fr = new FileReader(f);
      Properties prop = loadProperties(fr);
      fr.close();
      installProperties(prop);
      return true;
    } catch (Exception ex) {
      Logger.getLogger(InstallProperties.class.getName()).log(Level.SEVERE, null, ex);
    }
    return false;
  }

  /**
   * Load a Java Properties object from a properties file.
   * @param r A reader reading from a properties file.
   * @throws IOException
   */
  private static Properties loadProperties(Reader r) throws IOException {
    // Each line is split at its first '=' only, so a value may contain '='; for example "A=b=c"
    // gives key "A" and value "b=c". Unlike Properties.load, spaces around keys and values and
    // backslashes are kept as written. Lines without '=' are ignored, blanks included, and a later
    // duplicate key overwrites an earlier one.
    Properties properties = new Properties();
    BufferedReader reader = r instanceof BufferedReader ? (BufferedReader) r : new BufferedReader(r);
    String line;
    while ((line = reader.readLine()) != null) {
      int first = line.indexOf("=");
      if (first != -1) {
        String key = line.substring(0, first);
        String value = line.substring(first + 1);
        properties.setProperty(key, value);
      }
    }
    return properties;
  }

  /**
   * Return the location of the install.properties file
   */
  private static File getInstallPropertiesFile() {
    // Resolved against user.dir, so which file is found depends on the directory the process was
    // started from.
    File config = new File(System.getProperty("user.dir"), "config");
    return new File(config, "install.properties");
  }

  /**
   * Apply properties from the install.properties file.
   * @param properties A properties object with settings
   * loaded from the file.
   */
  private static void installProperties(Properties properties) {
    // USER_HOME is stored as written, while the other application keys pass through substEnv
    // first.
    String userHome = properties.getProperty("USER_HOME");
    if (userHome != null) {
      ApplicationProperties.setProperty("userHome", userHome);
    }
    // A null result means the key is absent; the repository folder is created if missing, and the
    // result of mkdirs is not checked.
    String repoHome = substEnv(properties.getProperty("REPOSITORY_HOME"));
    if (repoHome != null) {
      ApplicationProperties.setProperty("repositoriesPath", repoHome);
      File f = new File(repoHome);
      if (!f.exists()) {
        f.mkdirs();
      }
    }
    String serverAddress = substEnv(properties.getProperty("SERVER_ADDRESS"));
    if (serverAddress != null) {
      ApplicationProperties.setProperty("remoteServerName", serverAddress);
    }
    String serverPort = substEnv(properties.getProperty("SERVER_PORT"));
    if (serverPort != null) {
      ApplicationProperties.setProperty("remoteServerPort", serverPort);
    }
    String username = substEnv(properties.getProperty("USER_NAME"));
    if (username != null) {
      ApplicationProperties.setProperty("remoteUsername", username);
    }
    // Supplying a password also sets the flag that remembers it.
    String password = substEnv(properties.getProperty("PASSWORD"));
    if (password != null) {
      ApplicationProperties.setProperty("remotePassword", password);
      ApplicationProperties.setProperty("remoteRememberPassword", "1");
    }
    // The remote server is switched on only when all four connection keys are present; any smaller
    // set just stores the given values.
    if (serverAddress != null && serverPort != null && username != null && password != null) {
      ApplicationProperties.setBoolean("useRemoteServer", true);
    }
    // Profile values are semicolon-separated file paths; see copyColorProfiles.
    String colorProfiles = substEnv(properties.getProperty("COLOR_PROFILES"));
    if (colorProfiles != null) {
      copyColorProfiles(colorProfiles);
    }
    String exportProfiles = substEnv(properties.getProperty("EXPORT_PROFILES"));
    if (exportProfiles != null) {
      copyExportProfiles(exportProfiles);
    }
    
    String applicationProfile = substEnv(properties.getProperty("APPLICATION_PROFILE"));
    if (applicationProfile != null) {
      ApplicationProperties.setProperty("applicationProfile", applicationProfile);
    }
    String autoInstalledPlugins = substEnv(properties.getProperty("AUTO_INSTALLED_PLUGINS"));
    if (autoInstalledPlugins != null) {
      ApplicationProperties.setProperty("autoInstalledPlugins", autoInstalledPlugins);
    }
    String defaultColorProfile = substEnv(properties.getProperty("DEFAULT_COLOR_PROFILE"));
    if (defaultColorProfile != null) {
      ApplicationProperties.setProperty("defaultColorProfile", defaultColorProfile);
    }
    String defaultWebProfile = substEnv(properties.getProperty("DEFAULT_WEB_PROFILE"));
    if (defaultWebProfile != null) {
      ApplicationProperties.setProperty("defaultWebProfile", defaultWebProfile);
    }
    String defaultConfig = substEnv(properties.getProperty("DEFAULT_REPOSITORY_CONFIGURATION"));
    if (defaultConfig != null) {
      ApplicationProperties.setProperty("defaultRepositoryConfiguration", defaultConfig);
    }
    // The two ORB timeout values are not expanded and go straight into JVM system properties
    // rather than application settings.
    String oRBTCPReadTimeouts = properties.getProperty("ORB_TCP_READ_TIMEOUTS");
    if (oRBTCPReadTimeouts != null) {
      System.setProperty("com.sun.CORBA.transport.ORBTCPReadTimeouts", oRBTCPReadTimeouts);
    }
    String oRBTCPConnectTimeouts = properties.getProperty("ORB_TCP_CONNECT_TIMEOUTS");
    if (oRBTCPConnectTimeouts != null) {
      System.setProperty("com.sun.corba.ee.transport.ORBTCPConnectTimeouts", oRBTCPConnectTimeouts);
    }
  }

  /**
   * Copy a list of color profiles from files into the AppData directory.
   */
  private static void copyColorProfiles(String colorProfiles) {
    // The target folder comes from a system property that must already be set; if it is missing,
    // new File(null) throws NullPointerException, which is caught and logged by checkProperties.
    File settings = new File(System.getProperty("2c8.appdata.settings"));
    File profilesDir = new File(settings, "color profiles");
    if (!profilesDir.exists()) {
      profilesDir.mkdirs();
    }
    // Each entry is expanded again and copied under its own file name, so two sources with the
    // same name overwrite each other. A missing file or a failed copy is logged and the loop goes
    // on, e.g. "a/x.icc;b/y.icc" copies x.icc and y.icc.
    String[] profiles = colorProfiles.split(";");
    for (String profile : profiles) {
      File file = new File(substEnv(profile));
      if (file.exists()) {
        try {
          FileUtil.copy(file, new File(profilesDir, file.getName()));
        } catch (Exception ex) {
          Logger.getLogger(InstallProperties.class.getName()).log(Level.SEVERE, "Failed to copy color profile", ex);
        }
      } else {
        Logger.getLogger(InstallProperties.class.getName()).log(Level.SEVERE, "Could not install color profile, file not found: " + file.getPath());
      }
    }

  }

  /**
   * Copy a list of diagram export profiles from files into the AppData directory.
   */
  private static void copyExportProfiles(String exportProfiles) {
    // Same steps as copyColorProfiles, but the files are copied into the "export profiles" folder.
    File settings = new File(System.getProperty("2c8.appdata.settings"));
    File profilesDir = new File(settings, "export profiles");
    if (!profilesDir.exists()) {
      profilesDir.mkdirs();
    }
    String[] profiles = exportProfiles.split(";");
    for (String profile : profiles) {
      File file = new File(substEnv(profile));
      if (file.exists()) {
        try {
          FileUtil.copy(file, new File(profilesDir, file.getName()));
        } catch (Exception ex) {
          Logger.getLogger(InstallProperties.class.getName()).log(Level.SEVERE, "Failed to copy export profile", ex);
        }
      } else {
        Logger.getLogger(InstallProperties.class.getName()).log(Level.SEVERE, "Could not install export profile, file not found: " + file.getPath());
      }
    }
  }

  /**
   * Callers pass null for absent keys and treat a null result as "not set".
   */
  private static String substEnv(String str) {
    return StringUtil.substituteEnviromentVariables(str);
  }
}
