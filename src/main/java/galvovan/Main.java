/*
 * Starts the application. main picks GUI mode when there are no arguments or the first one is
 * -gui, and returns at once if SingleInstanceProcess reports that another instance is running. It
 * then sets up logging, exception handlers, trust-store and certificate-fetch options, product
 * system properties, proxy and profile settings, a pinned SSL factory as the JVM-wide default, and
 * document-plugin options, before starting the GUI or the CLI. The profile steps run in a fixed
 * order: default profiles are loaded, then the application profile is initialised, then the
 * profile-based proxy settings are installed.
 */
package galvovan;

import galvovan.cli.CommandLineInterface;
import galvovan.logg.LoggZookeeper;
import galvovan.util.CustomUncaughtExceptionHandler;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.geom.AffineTransform;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import se.pelrabex.auth.CertificatePinner;
import se.pelrabex.certificates.CertificatePin;
import se.pelrabex.certificates.SSLFactory;
import se.pelrabex.mt.auth.MTAuth;
import se.pelrabex.mt.proxy.ProxySetup;
import se.pelrabex.profiles.DefaultProfiles;

/**
 * Application main entry point.
 */
public class Main {

  /**
   * Any non-identity default transform on the primary screen counts as scaled output; for example,
   * a 1.5 scale transform returns true.
   */
  public static boolean isHiDPIDisplay() {
    GraphicsConfiguration gfxConfig = GraphicsEnvironment
      .getLocalGraphicsEnvironment().getDefaultScreenDevice()
      .getDefaultConfiguration();
    AffineTransform transform = gfxConfig.getDefaultTransform();
    return !transform.isIdentity();
  }

  /**
   * Useful for debugging to dump stack-trace.
   */
  public static void dumpThreadStack(Thread t) {
    // Collects one stack frame per line; a SecurityException raised when the thread's stack may
    // not be read is swallowed.
    StringBuilder sb = new StringBuilder();
    sb.append('\n');
    try {
      for(StackTraceElement se : t.getStackTrace()) {
        sb.append(se.toString()).append('\n');
      }
    } 
    catch(SecurityException e) {
    }
  }

  public static void main(String[] args) throws Exception {

    // Example: "-cli run" leaves gui false and reaches the -cli branch below, while "-gui x"
    // starts the GUI and ignores the rest.
    boolean gui = false;

    if (args.length == 0) {
      gui = true;
    } else {
      if ("-gui".equals(args[0])) {
        gui = true;
      }
    }
    
    // Use the Saxon XPath implementation for the DOM object model
    System.setProperty("javax.xml.xpath.XPathFactory:http://java.sun.com/jaxp/xpath/dom",
      "net.sf.saxon.xpath.XPathFactoryImpl");
    // Lets the JDK's GSS/Kerberos layer use the platform's native implementation.
    System.setProperty("sun.security.jgss.native", "true");
    
    AppData appData = new AppData(Application.getVersion());
    // Runs before logging and every later setup step, so a second launch returns without side
    // effects; the gui flag is passed to the check.
    boolean singleInstance = SingleInstanceProcess.isSingleAndBringToFront(
      appData.getLocal().toPath(), gui);
    if (!singleInstance)
      return;

    LoggZookeeper.init();

    initExceptionHandling();
    
    if (Application.WINDOWS) {
      // Enabled unless -Dse.pelrabex.enableTrustStore is given another value. KeyStore.getInstance
      // first checks that the Windows-ROOT type exists, so when it is missing the failure is
      // logged and the default store stays in use.
      String enableTrustStore = System.getProperty("se.pelrabex.enableTrustStore", "true");
      if("true".equalsIgnoreCase(enableTrustStore)) {
        Logger.getLogger(Main.class.getName()).info("Setting javax.net.ssl.trustStoreType=WINDOWS-ROOT");
          
        try {
          // Check that the Windows trust store is available before selecting it
          KeyStore.getInstance("Windows-ROOT");
          System.setProperty("javax.net.ssl.trustStoreType", "Windows-ROOT");
        } catch (KeyStoreException ex) {
          Logger.getLogger(Main.class.getName()).log(Level.SEVERE, "Failed to set javax.net.ssl.trustStoreType=WINDOWS-ROOT", ex);
        }
      } else {
        Logger.getLogger(Main.class.getName()).info("Skipping javax.net.ssl.trustStoreType, se.pelrabex.enableTrustStore is false");
      }        
    }
    
    // On by default; lets the JDK download missing intermediate CA certificates named in a
    // certificate's AIA extension while building a chain.
    String enableAIAcaIssuers = System.getProperty("se.pelrabex.enableAIAcaIssuers", "true");
    if("true".equalsIgnoreCase(enableAIAcaIssuers)) {
      Logger.getLogger(Main.class.getName()).info("Setting com.sun.security.enableAIAcaIssuers=true");
      System.setProperty("com.sun.security.enableAIAcaIssuers", "true");
    } else {
      Logger.getLogger(Main.class.getName()).info("Skipping com.sun.security.enableAIAcaIssuers, se.pelrabex.enableAIAcaIssuers is false");
    }
    
    
    System.setProperty("2c8.product", "modeling-tool");
    System.setProperty("2c8.productName", "Modeling Tool");
    System.setProperty("2c8.version", Application.getVersionName());
    System.setProperty("2c8.os", Application.OS_NAME);
    System.setProperty("2c8.clientMode", "MODELING_TOOL");

    ProxySetup.initialize();

    final DefaultProfiles dp = new DefaultProfiles();
    dp.loadDefaultProfiles();
    ApplicationProfileDudemeister.initProfile();
    ProxySetup.install(new ApplicationProfileProxySettings());

    Logger.getLogger(Main.class.getName()).log(Level.INFO, "Running with arguments: {0}", Arrays.asList(args));

    
    // The JDK reads java.locale.providers when locale services are first used, so this setting
    // applies only if nothing has used them before this point.
    System.setProperty("java.locale.providers",
        "COMPAT,CLDR");
    
    CertificatePin certificatePin = CertificatePinner.createPinFor2c8DotCom("");
    // Combines the default trust material with a certificate pin and installs the result as the
    // default for both HttpsURLConnection and SSLContext, so later HTTPS connections that use
    // these defaults are checked against the pin.
    SSLFactory sslFactory = SSLFactory.builder()
      .withDefaultTrustMaterial()
      .withPin(certificatePin)
      .build();
    HttpsURLConnection.setDefaultSSLSocketFactory( sslFactory.getSSLSocketFactory());
    SSLContext.setDefault(sslFactory.getSSLContext());

    // Each document-plugin setting is copied only when present, so an absent key leaves the
    // matching system property unset.
    String docPluginCacheEnabled = ApplicationProperties.getProperty("docPluginCacheEnabled");
    if(docPluginCacheEnabled != null) {
      System.setProperty("2c8.docPluginCacheEnabled", docPluginCacheEnabled);
    }
    String docPluginCacheTimeout = ApplicationProperties.getProperty("docPluginCacheTimeout");
    if(docPluginCacheTimeout != null) {
      System.setProperty("2c8.docPluginCacheTimeout", docPluginCacheTimeout);
    }
    String docPluginLogEnabled = ApplicationProperties.getProperty("docPluginLogEnabled");
    if(docPluginLogEnabled != null) {
      System.setProperty("2c8.docPluginLogEnabled", docPluginLogEnabled);
    }

    // Runs before dispatch so that both the GUI and the CLI see the preferred claim.
    initPreferredClaims(args);
    if (gui) {
      MTAuth.startProduct();
      Application.runGUI();
    } else if ("-usb".equals(args[0])) {
      Logger.getLogger(Main.class.getName()).log(Level.SEVERE, "USB start no longer available");
      System.exit(1);
    } else if ("-jnlp".equals(args[0])) {
      Logger.getLogger(Main.class.getName()).log(Level.SEVERE, "Java WebStart no longer available");
      System.exit(1);
    } else if ("-cli".equals(args[0])) {
      // start CLI
      System.setProperty("se.pelrabex.commandline", Boolean.toString(true));      
      // Drops the -cli flag and any --prefer-claim= arguments, which were already turned into a
      // system property; e.g. "-cli --prefer-claim=x run" passes ["run"].
      CommandLineInterface.startCLI(Arrays.stream(args, 1, args.length).filter(a -> !a.startsWith("--prefer-claim=")).toArray(String[]::new));
    } else {
      Logger.getLogger(Main.class.getName()).log(Level.SEVERE, String.format("Argument '%s' not supported!", args[0]));
      System.exit(1);
    }
  }

  /**
   * If the option appears more than once, the last one wins. The value is everything after the
   * first '=', e.g. "--prefer-claim=a=b" gives "a=b".
   */
  private static void initPreferredClaims(String[] argv) {
    final String PREFIX = "--prefer-claim=";
    for (String arg : argv) {
      if (arg.startsWith(PREFIX)) {
        int idx = arg.indexOf("=")+1;
        String value = arg.substring(idx);
        System.setProperty("se.pelrabex.prefer-claim", value);
      }
    }
  }

  /**
   * Replaces each %NAME% token with the environment variable of the upper-cased name, or with an
   * empty string if it is undefined, and doubles any backslashes in the value. Each distinct token
   * is replaced everywhere at once through a quoted pattern. Example: with HOME_DIR=C:\x,
   * "%home_dir%\y" becomes "C:\\x\y".
   */
  private static String expandEnv(String s) {
    Pattern expr = Pattern.compile("\\%([A-Za-z0-9_]+)\\%");
    Matcher matcher = expr.matcher(s);
    while (matcher.find()) {
      String envValue = System.getenv(matcher.group(1).toUpperCase());
      if (envValue == null) {
        envValue = "";
      } else {
        envValue = envValue.replace("\\", "\\\\");
      }
      Pattern subexpr = Pattern.compile(Pattern.quote(matcher.group(0)));
      s = subexpr.matcher(s).replaceAll(Matcher.quoteReplacement(envValue));
    }
    return s;
  }

  /**
   * The AWT property names the handler class by its canonical name. The same handler instance is
   * then set as the JVM default and also on the current thread, so uncaught exceptions on the main
   * thread reach it directly.
   */
  private static void initExceptionHandling() {
    // Prepare the general exception handling
    System.setProperty("sun.awt.exception.handler", CustomUncaughtExceptionHandler.class.getCanonicalName());

    CustomUncaughtExceptionHandler customUncaughtExceptionHandler = new CustomUncaughtExceptionHandler();
    // Set the default exception handler.
    Thread.setDefaultUncaughtExceptionHandler(customUncaughtExceptionHandler);
    // Set the exception handler specifically on the current thread.
    Thread.currentThread().setUncaughtExceptionHandler(customUncaughtExceptionHandler);
  }

}
