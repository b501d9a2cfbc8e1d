/*
 * Runs a repository job from the command line and ends the JVM with its status. startCLI takes one
 * of two inputs: a two-argument "--publish-config"/"--pc" pair naming a JSON file, or regular
 * options. Either one becomes one or more RunConfiguration objects. Option mode checks which
 * options go together and prints help on any problem. Config mode parses the JSON, escaping
 * backslashes in "target" values first, and turns each publication into parsed options plus a
 * parameter map. run then works through every configuration inside one extension-framework
 * session, opening a local or remote repository connection, doing an export, script or task, and
 * closing it. The static logHandler is swapped for each configuration so each one writes its own
 * log file.
 */
package galvovan.cli;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import galvovan.Application;
import galvovan.ApplicationProfileDudemeister;
import galvovan.logg.MtLogFormatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.PluginFramework;
import se.pelrabex.extensions.actions.Actions;
import se.pelrabex.extensions.actions.CommandLineTask;
import se.pelrabex.extensions.auth.ProductTicket;
import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.mt.auth.MTAuth;

/**
 * Has no instance fields; the static entry paths each create one instance and call run on it.
 */
public class CommandLineInterface {

    private static final Logger LOGGER = Logger.getLogger(CommandLineInterface.class.getName());

    /**
     * Pairs one parsed option set with its parameter map. Credentials are resolved once, here: an
     * explicit option wins over a map entry. For example, "-u admin" together with parameters
     * {username=other} gives username "admin". When neither is present the field is null.
     */
    private static class RunConfiguration {

        /**
         * In option mode this holds the -D pairs; in config mode it comes from asParameterMap. It
         * is read for "notifications", passed to CustomExportCLI and logged without its password
         * entry.
         */
        private final Map<String, String> parameters;
        private final CommandLine cmd;

        private final String username;
        private final String password;

        private RunConfiguration(CommandLine cmd, Map<String, String> parameters) {
            this.parameters = parameters;
            this.cmd = cmd;

            this.username = cmd.hasOption("username") ? cmd.getOptionValue("username") : parameters.get("username");
            this.password = cmd.hasOption("password") ? cmd.getOptionValue("password") : parameters.get("password");

        }
    }

    /**
     * Result of parseConfig. When parsedOk is true, configuration is set and parseError is null.
     * On every failure path, configuration is null and parseError holds the cause.
     */
    static class ConfigParseResult {

        public final PeriodicPublishConfiguration configuration;
        public final boolean parsedOk;
        public final Exception parseError;

        public ConfigParseResult(PeriodicPublishConfiguration configuration, boolean parsedOk, Exception parseError) {
            this.configuration = configuration;
            this.parsedOk = parsedOk;
            this.parseError = parseError;
        }
    }

    /**
     * Needs exactly two arguments with the flag first. {"--pc", "p.json"} matches; {"--pc",
     * "p.json", "-l"} does not and falls through to regular option parsing.
     */
    private static boolean isConfiguredPeriodicPublish(String[] args) {
        return (args.length == 2
            && (Objects.equals(args[0], "--publish-config")
                || Objects.equals(args[0], "--pc")));
    }

    @SuppressWarnings("AccessStaticViaInstance")
    private static Options createCommandLineOptions() {
        // Each option has a short and a long name, except server-id, which has only a long name.
        // Code elsewhere looks options up by long name.
        Options options = new Options();
        options.addOption(new Option("n", "repository", true, "Repository name"));
        options.addOption(new Option("l", "local", false, "Connect to a local repository"));
        options.addOption(new Option("r", "remote", false, "Connect to a remote repository"));
        options.addOption(new Option("u", "username", true, "User name (remote repository)"));
        options.addOption(new Option("p", "password", true, "Password (remote repository)"));
        options.addOption(new Option(null, "server-id", true, "Server id (remote repository)"));
        options.addOption(new Option("w", "workspace", true, "Workspace (remote repository)"));
        options.addOption(new Option("pp", "publish-profile", true, "Export using the given publish profile"));
        options.addOption(new Option("ppf", "publish-profile-file", true, "Export using a custom export profile file"));
        options.addOption(new Option("up", "upload-profile", true, "Export using the given upload profile"));
        options.addOption(new Option("o", "output", true, "Output directory/file"));
        options.addOption(new Option("s", "script", true, "Run script"));
        options.addOption(new Option("e", "export", false, "Run custom export"));
        options.addOption(new Option("ex", "execute", true, "Execute a CLI task"));
        // Takes one value per occurrence; repeated -D flags are collected together by
        // getOptionValues.
        options.addOption(new Option("D", "property", true, "Sets a java system property"));
        return options;
    }

    /**
     * Returns 255 after printing usage when parsing or validation fails. Otherwise it returns
     * run's status for a single configuration built from these options.
     */
    private static int startCLIFromArgs(String[] args) {

        boolean failedMisserably = false;
        CommandLineParser parser = new PosixParser();
        CommandLine cmd = null;

        Options options = createCommandLineOptions();

        Map<String, String> parameters = new HashMap<>();

        try {

            cmd = parser.parse(options, args);

            // Each pair is split at its first '=' only, so "a=b=c" sets key "a" to "b=c". A pair
            // with no '=' is ignored. Every accepted pair becomes a system property and also a
            // parameter, so "-Dnotifications=true" turns on export notifications.
            if (cmd.hasOption("property")) {
                String[] params = cmd.getOptionValues("property");
                for (String paramPair : params) {
                    int index = paramPair.indexOf("=");
                    if (index > -1) {
                        String[] kv = paramPair.split("=", 2);
                        System.setProperty(kv[0], kv[1]);
                        parameters.put(kv[0], kv[1]);
                    }
                }

            }

            // These checks are chained, so only the first missing requirement (mode, then action,
            // then repository) is reported. The checks further down run only when all three are
            // present.
            if (!cmd.hasOption("local") && !cmd.hasOption("remote")) {
                LOGGER.log(Level.SEVERE, "Local or remote repository not specified");
                failedMisserably = true;
            } else if (!cmd.hasOption("export") && !cmd.hasOption("script") && !cmd.hasOption("execute")) {
                LOGGER.log(Level.SEVERE, "No action specified. Run a script (-s), custom export (-e) or execute a task (-ex)");
                failedMisserably = true;
            } else if (!cmd.hasOption("repository")) {
                LOGGER.log(Level.SEVERE, "No repository is specified");
                failedMisserably = true;
            } else {
                // For a local repository, the name is resolved against the configured local root;
                // Path.resolve returns an absolute name unchanged. The RuntimeException is not a
                // ParseException, so it leaves startCLIFromArgs without printing help.
                if (cmd.hasOption("local")) {
                    Path path = Path.of(ApplicationProfileDudemeister.instance().getLocalRepositoryPath()).resolve(cmd.getOptionValue("repository"));
                    if (!Files.exists(path)) {
                        throw new RuntimeException("Repository not found: " + path);
                    }
                } else {
                    // Remote mode also needs server-id and workspace. As above, only the first
                    // missing one is logged.
                    if (!cmd.hasOption("server-id")) {
                        LOGGER.log(Level.SEVERE, "No server-id specified");
                        failedMisserably = true;
                    } else if (!cmd.hasOption("repository")) {
                        LOGGER.log(Level.SEVERE, "No repository specified");
                        failedMisserably = true;
                    } else if (!cmd.hasOption("workspace")) {
                        LOGGER.log(Level.SEVERE, "No workspace specified");
                        failedMisserably = true;
                    }
                }

                // Only one action is checked, in the priority script, export, execute. run
                // dispatches in a different order: export, script, execute. These failures add to,
                // rather than replace, any remote-mode failure set above.
                if (cmd.hasOption("script")) {
                    if (cmd.getOptionValue("script") == null) {
                        LOGGER.log(Level.SEVERE, "No script specified");
                        failedMisserably = true;
                    }

                    if (!new File(cmd.getOptionValue("script")).exists()) {
                        LOGGER.log(Level.SEVERE, "Script file not found");
                        failedMisserably = true;
                    }
                } else if (cmd.hasOption("export")) {
                    // An export needs a destination (an output directory or an upload profile) and
                    // a publish profile (by name or by file). Both problems can be reported in the
                    // same run.
                    if (!cmd.hasOption("output") && !cmd.hasOption("upload-profile")) {
                        LOGGER.log(Level.SEVERE, "No output path or upload profile specified");
                        failedMisserably = true;
                    }

                    if (!cmd.hasOption("publish-profile") && !cmd.hasOption("publish-profile-file")) {
                        LOGGER.log(Level.SEVERE, "No profile specified");
                        failedMisserably = true;
                    }
                } else if (cmd.hasOption("execute")) {
                    if (cmd.getOptionValue("execute") == null) {
                        LOGGER.log(Level.SEVERE, "No task id specified for execution");
                        failedMisserably = true;
                    }
                }
            }

        } catch (ParseException ex) {
            // Raised by the parser, for example for an unknown option or an option missing its
            // argument.
            LOGGER.log(Level.SEVERE, "Failed to parse command line");
            failedMisserably = true;

        }

        // startCLI passes 255 straight to System.exit.
        if (failedMisserably) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("ModelingToolCli.exe", options);
            return 255;
        }

        CommandLineInterface cli = new CommandLineInterface();
        return cli.run(List.of(new RunConfiguration(cmd, parameters)));
    }

    /**
     * The base log is set up before parsing, so parse errors land in it. Each publication is
     * turned into argument strings and parsed with the same Options, so the JSON uses the same
     * option names. The publication's own parameter map travels alongside.
     */
    private static int startPublishFromConfigFile(String file) {

        setupBaseLogger();

        ConfigParseResult parseResult = parseConfig(file);

        if (parseResult.parsedOk) {

            List<RunConfiguration> runConfigurations = new ArrayList<>();

            CommandLineInterface cli = new CommandLineInterface();
            PeriodicPublishConfiguration config = parseResult.configuration;

            // All publications are converted before any of them runs. One that fails to convert
            // returns -1, and none of the batch runs.
            for (PeriodicPublishConfiguration.Publication publication : config.getPublications()) {

                try {

                    Options options = createCommandLineOptions();

                    CommandLineParser parser = new PosixParser();
                    CommandLine cmd = parser.parse(options, config.asCLIArguments(publication));

                    runConfigurations.add(new RunConfiguration(cmd, config.asParameterMap(publication)));

                } catch (ParseException ex) {
                    LOGGER.log(Level.SEVERE, "Could not convert JSON configuration file to CLI arguments: " + ex.getMessage());
                    return -1;
                }

            }

            return cli.run(runConfigurations);
        } else {
            int retval = -1;
            LOGGER.log(Level.SEVERE, "Failed to parse '" + file + "'", parseResult.parseError);
            return retval;
        }

    }
    private static final String USER_HOME = System.getProperty("user.home");
    private static final String LOG_ROOT_DIR = USER_HOME + "/.2conciliate/periodic-publication-logs/";
    /**
     * The per-configuration handler currently attached to the root logger. It is null before the
     * first configuration and after each stopLoggerForRunConfiguration.
     */
    private static FileHandler logHandler = null;

    /**
     * Formats the current local time as an ISO date-time, with ':' and '.' replaced by '-' so it
     * is usable as a file name. For example, "HH:mm:ss.SSS" becomes "HH-mm-ss-SSS". Names are
     * distinct only down to the fractional second.
     */
    private static String getUniqueFileNameSuffix() {
        return ZonedDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME).replace(':', '-').replace('.', '-');
    }

    private static void startLoggerForRunConfiguration(RunConfiguration config) {
        String filename = getUniqueFileNameSuffix();

        // Closes and detaches any handler still attached, so only one per-configuration file
        // receives records at a time.
        if (logHandler != null) {
            logHandler.close();
            Logger.getLogger("").removeHandler(logHandler);
        }
        // Logged through the root handlers before the new file handler exists. It lands in the
        // base log, with the "password" entry removed.
        Logger.getLogger(CommandLineInterface.class.getName()).log(Level.INFO, clearPasswordFromParameters(config.parameters).toString());

        String repoName = config.cmd.getOptionValue("repository");

        // Keeps only the last segment after '/' and then after '\': "team/models" becomes "models"
        // and "C:\repos\x" becomes "x". Because of idx > 0, a separator at index 0 is kept, so
        // "/x" stays "/x".
        int idx = repoName.lastIndexOf("/");
        if (idx > 0) {
            repoName = repoName.substring(idx + 1);
        }
        idx = repoName.lastIndexOf("\\");
        if (idx > 0) {
            repoName = repoName.substring(idx + 1);
        }

        String logDir = LOG_ROOT_DIR + repoName;

        try {
            // A failure here ends the JVM with -1 straight away; run never gets a status back.
            Files.createDirectories(Paths.get(logDir));
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "Failed to create directories for publish specific logging, exiting.", ex);
            System.exit(-1);
            return;
        }

        // One file, capped at 10 MiB (1024 * 1024 * 10 bytes), with append false, so it starts
        // empty. The timestamped name keeps runs from reusing each other's files.
        try {
            // Base log path on target of repository
            logHandler = new FileHandler(logDir + File.separator + filename + ".log", 1024 * 1024 * 10, 1, false);
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "Failed to setup publish specific logging, exiting.", ex);
            System.exit(-1);
            return;
        }

        try {
            // UTF-8 is a charset every Java platform must support, so the empty catch is not
            // reached in practice.
            logHandler.setEncoding("UTF-8");
        } catch (UnsupportedEncodingException ex) {
        }
        logHandler.setFormatter(new MtLogFormatter());
        logHandler.setLevel(Level.FINEST);

        // Adds the file to the root logger, so records from every logger that reach the root are
        // copied into it.
        Logger.getLogger("").addHandler(logHandler);

        // Raises every root handler to FINEST, including the console and base log. This changes
        // handler filtering only; logger levels still decide which records are produced.
        for (Handler h : LogManager.getLogManager().getLogger("").getHandlers()) {
            h.setLevel(Level.FINEST);
        }
    }

    /**
     * Clears the field so the next startLoggerForRunConfiguration finds nothing to close.
     */
    private static void stopLoggerForRunConfiguration(RunConfiguration config) {
        if (logHandler != null) {
            logHandler.close();
            Logger.getLogger("").removeHandler(logHandler);
            logHandler = null;
        }
    }

    /**
     * Used only in config mode. The local logHandler hides the static field, so start/stop never
     * remove this handler. It stays on the root logger for the life of the process and collects
     * records from every publication.
     */
    private static void setupBaseLogger() {
        String suffix = getUniqueFileNameSuffix();
        String logDir = LOG_ROOT_DIR;

        try {
            Files.createDirectories(Paths.get(logDir));
        } catch (IOException ex) {
            ex.printStackTrace();
            // Uses stdout because no file handler exists yet at this point.
            System.out.println("Failed to create directories for logging, exiting.");
            System.exit(-1);
            return;
        }

        Path logPath = Paths.get(logDir, "baseLog-" + suffix + ".log");

        FileHandler logHandler;
        try {
            logHandler = new FileHandler(logPath.toString(), 1024 * 1024 * 10, 1, false);
        } catch (IOException ex) {
            ex.printStackTrace();
            LOGGER.log(Level.SEVERE, "Failed to setup logging, exiting.");
            System.exit(-1);
            return;
        }
        LOGGER.log(Level.INFO, "Logging to " + logPath);

        try {
            logHandler.setEncoding("UTF-8");
        } catch (UnsupportedEncodingException ex) {
        }
        logHandler.setLevel(Level.FINEST);
        logHandler.setFormatter(new MtLogFormatter());
        Logger.getLogger("").addHandler(logHandler);
        for (Handler h : LogManager.getLogManager().getLogger("").getHandlers()) {
            h.setLevel(Level.FINEST);
        }
    }

    /**
     *
     * @param args either "--publish-config" (or "--pc") followed by the path to a configuration file,
     *             or regular command line options
     */
    public static void startCLI(String[] args) {
        // Every path ends in System.exit, so this method never returns normally.
        int successFlag;

        if (isConfiguredPeriodicPublish(args)) {
            successFlag = startPublishFromConfigFile(args[1]);
        } else {
            successFlag = startCLIFromArgs(args);
        }

        System.exit(successFlag);
    }

    /**
     * Returns 0, or 1 if any exception escaped the configuration loop. status is a one-element
     * array so the lambda can write to it. The method returns whatever status holds once
     * Application.run returns.
     */
    private int run(List<RunConfiguration> configurations) {

        LOGGER.logp(Level.INFO, "", "",
                "\n///////////////////////////////////////////////////\n"
                + "// Command line interface\n"
                + "///////////////////////////////////////////////////");

        // Shared by all configurations; the first failure sets it to 1.
        int[] status = new int[]{0};

        LOGGER.logp(Level.INFO, "", "",
                "\n///////////////////////////////////////////////////\n"
                + "// Starting extension framework\n"
                + "///////////////////////////////////////////////////");

        //A single username/password pair is used for both single and multiple configurations.
        MTAuth.startCommandline(configurations.get(0).username, configurations.get(0).password);

        // One try covers the whole loop, so the first exception skips all remaining
        // configurations. The finally block closes the extension framework whether the loop
        // succeeded or not.
        Application.run(false, () -> {
            try {

                MTStore store = ExtensionFramework.getStore();

                // Register command line versions of the UI services
                ExtensionFramework.registerService(Shell.class.getName(), new CLIShell(store), null);
                // Registered once, before any configuration runs, so scripts and tasks that ask
                // for Shell or Binder get the command-line versions. CLIShell is given the store.
                ExtensionFramework.registerService(Binder.class.getName(), new CLIBinder(), null);

                for (RunConfiguration configuration : configurations) {

                    // Started before connecting, so connection errors logged in the catch below
                    // also reach this configuration's file.
                    startLoggerForRunConfiguration(configuration);

                    Map<String, String> parameters = configuration.parameters;
                    CommandLine cmd = configuration.cmd;

                    LOGGER.logp(Level.INFO, "", "",
                            "\n///////////////////////////////////////////////////\n"
                            + "// Running command line\n"
                            + "///////////////////////////////////////////////////");

                    MTRepositoryConnection conn;

                    // Only local connections have their version checked, and that happens before
                    // open. createRemoteConnection has already opened the repository connection
                    // before it returns.
                    if (cmd.hasOption("remote")) {
                        conn = createRemoteConnection(cmd);
                    } else {
                        conn = createLocalConnection(cmd);

                        if (!conn.isCurrentVersion()) {
                            throw new RuntimeException("The repository can not be opened with this version of the application.");
                        }
                    }

                    conn.open();

                    if (cmd.hasOption("export")) {

                        CustomExportCLI cecli = new CustomExportCLI(parameters);

                        // When both options are present, the profile name wins over the profile
                        // file.
                        if (cmd.hasOption("publish-profile")) {
                            cecli.setProfileName(cmd.getOptionValue("publish-profile"));
                        } else if (cmd.hasOption("publish-profile-file")) {
                            File profileFile = new File(cmd.getOptionValue("publish-profile-file"));
                            cecli.setProfileFile(profileFile);
                        }

                        // Stays null when an upload profile name is given; export then relies on
                        // the name set on cecli. Otherwise a file-upload profile targets the
                        // output directory.
                        UploadProfile uploadProfile = null;

                        if (cmd.hasOption("upload-profile")) {
                            cecli.setUploadProfileName(cmd.getOptionValue("upload-profile"));
                        } else {
                            File output = new File(cmd.getOptionValue("output"));
                            // mkdirs returns false when the directory already exists, so exists()
                            // covers a rerun into the same folder. The check fails only when the
                            // path cannot be created, for example because a regular file is in the
                            // way.
                            boolean success = output.mkdirs() || output.exists();
                            if (!success) {
                                throw new RuntimeException("Failed creating necessary directories for path '" + output.toString() + "'");
                            }
                            uploadProfile = new CustomExportCLI.CliFileUpload(output);
                        }

                        LOGGER.logp(Level.INFO, "", "",
                                "\n///////////////////////////////////////////////////\n"
                                + "// Running custom export\n"
                                + "///////////////////////////////////////////////////");
                        // Notifications are on only when the parameter is exactly "true", for
                        // example from -Dnotifications=true or the config's parameter map.
                        cecli.export(uploadProfile, "true".equals(parameters.get("notifications")));

                    } else if (cmd.hasOption("script")) {
                        runScript(new File(cmd.getOptionValue("script")));
                    } else if (cmd.hasOption("execute")) {
                        executeTask(cmd);
                    }

                    // For remote runs, the server connection created in createRemoteConnection is
                    // closed after the repository connection.
                    conn.close();
                    if (conn instanceof MTServerRepositoryConnection) {
                        ((MTServerRepositoryConnection) conn).getServerConnection().close();
                    }

                    // Logged after every configuration that finishes without an exception,
                    // whatever action it ran.
                    LOGGER.log(Level.INFO, "Publication completed successfully!");

                    stopLoggerForRunConfiguration(configuration);
                }

            } catch (Exception ex) {
                // Logged at INFO with no message; the stack trace goes to every attached handler,
                // including the current per-configuration file.
                LOGGER.log(Level.INFO, null, ex);
                status[0] = 1;
            } finally {
                ExtensionFramework.close();
            }
        });

        return status[0];
    }

    /**
     * An absolute repository path is used as is. A relative name is resolved under the local
     * repository root, and a missing root raises IOException. Any unreadable directory is rejected
     * before the connection factory is asked.
     */
    private MTRepositoryConnection createLocalConnection(CommandLine cmd) throws IOException {

        String repository = cmd.getOptionValue("repository");

        File myRepository = new File(repository);

        if (!myRepository.isAbsolute()) {
            String repositoriesPath = ApplicationProfileDudemeister.instance().getLocalRepositoryPath();
            if (repositoriesPath == null) {
                throw new IOException("2conciliate.properties does not contain the 'repositoriesPath' key");
            }

            File dir = new File(repositoriesPath);
            myRepository = new File(dir, repository);
        }

        if (!myRepository.canRead()) {
            throw new RuntimeException("Can not read from directory: " + myRepository.getAbsolutePath());
        }

        // getService returns null here when no factory is registered, and that is turned into a
        // RuntimeException.
        MTConnectionFactory connectionFactory = ExtensionFramework.getService(MTConnectionFactory.class);

        if (connectionFactory == null) {
            throw new RuntimeException("Could not find a service for MTConnectionFactory");
        }

        return connectionFactory.connectToLocalRepository(null, myRepository);
    }

    /**
     * The order is: find the server in the product ticket by ID, open a server connection, find
     * the repository by exact title, then the workspace. It then opens a repository connection
     * bound to the workspace ID and starts a PluginFramework for that repository. For each search
     * the first exact, case-sensitive match wins.
     */
    private MTRepositoryConnection createRemoteConnection(CommandLine cmd) throws Exception {
        String serverId = cmd.getOptionValue("server-id");

        ProductTicket productTicket = ExtensionFramework.getService(ProductTicket.class);

        // Only servers listed in the current user's product ticket can be chosen; an unknown ID
        // raises IllegalArgumentException.
        Server server = productTicket.getServers().stream()
                .filter(s -> s.getID().equals(serverId))
                .findAny()
                .orElseThrow(() -> new IllegalArgumentException(
                "Current user does not have access to server with id=" + serverId));

        String repository = cmd.getOptionValue("repository");
        String workspace = cmd.getOptionValue("workspace");

        MTStore store = ExtensionFramework.getStore();

        MTConnectionFactory connectionFactory = ExtensionFramework.getService(MTConnectionFactory.class);

        if (connectionFactory == null) {
            throw new RuntimeException("Could not find a service for MTConnectionFactory");
        }

        // The server connection is opened before repository headers are read through
        // store.getServer().
        MTServerConnection serverConnection = connectionFactory.connectToServer(server);

        serverConnection.open();

        MTServer mtServer = store.getServer();

        MTRepositoryHeader myRepository = null;

        for (var header : mtServer.findRepositoryHeaders()) {
            if (header.getTitle().equals(repository)) {
                myRepository = header;
                break;
            }
        }

        if (myRepository == null) {
            throw new RuntimeException("No such repository: " + repository);
        }

        MTWorkspaceHeader myWorkspace = null;

        // Workspaces are searched only within the matched repository, so one workspace title can
        // exist under several repositories.
        for (var header : myRepository.findWorkspaceHeaders()) {
            if (header.getTitle().equals(workspace)) {
                myWorkspace = header;
                break;
            }
        }

        if (myWorkspace == null) {
            throw new RuntimeException("No such workspace: " + workspace);
        }

        // The workspace ID is set before open, so the connection opens on that workspace.
        MTServerRepositoryConnection repConn = connectionFactory.connectToServerRepository(myRepository.expand());
        repConn.setWorkspaceID(myWorkspace.getID());

        repConn.open();

        // Started only for remote repositories, after the repository connection is open.
        new PluginFramework(store, myRepository.getID()).start();

        return repConn;
    }

    /**
     * A missing file or a missing Actions service is logged as SEVERE and the method returns
     * normally, so run still treats the configuration as successful.
     */
    private void runScript(File file) {

        LOGGER.logp(Level.INFO, "", "",
                "\n///////////////////////////////////////////////////\n"
                + "// Running script\n"
                + "///////////////////////////////////////////////////");

        if (!file.exists()) {
            Logger.getLogger(CommandLineInterface.class.getName())
                    .log(Level.SEVERE, "File does not exist: {0}", file);
            return;
        }

        Actions actions = ExtensionFramework.getService(Actions.class);
        if (actions == null) {
            Logger.getLogger(CommandLineInterface.class.getName())
                    .log(Level.SEVERE, "Actions module not loaded, can not run script");
            return;
        }

        actions.execute(file);
    }

    /**
     * Never throws for a missing or unreadable file; every failure is returned as a
     * ConfigParseResult with parsedOk false. The FileNotFoundException is thrown and caught at
     * once only so that it can become parseError.
     */
    static ConfigParseResult parseConfig(String configPath) {
        Path filePath = Paths.get(configPath);
        if (!filePath.toFile().exists()) {
            try {
                throw new FileNotFoundException("The file path: '" + configPath + "' could not be found. Does it exist?");
            } catch (FileNotFoundException ex) {
                return new ConfigParseResult(null, false, ex);
            }
        }

        String content = null;
        // Lines are joined with no separator, so line breaks disappear; a string value split
        // across lines ends up with its parts run together. FileReader uses the default charset.
        try (BufferedReader reader = new BufferedReader(new FileReader(filePath.toFile()))) {
            content = reader.lines().collect(Collectors.joining());
        } catch (IOException ex) {
            return new ConfigParseResult(null, false, ex);
        }

        // Attempt to escape any target fields containing windows paths to conform to JSON
        // standards.
        // No content exceptions outside from here (except OutOfMemoryError and the like).
        try {
            // For each "target" key, copies text up to and including the opening quote of its
            // value. It then copies the value up to the next double quote, doubling each
            // backslash, so C:\out becomes C:\\out. Text after that quote is copied with the next
            // chunk. A value cannot contain an escaped quote, because the first quote ends it. If
            // any position is malformed, the exception is swallowed by the catch below and the
            // content stays unescaped.
            int target_start = content.indexOf("\"target\"");
            StringBuilder sb = new StringBuilder();
            // Points at the closing quote of the last value handled, so that quote is copied along
            // with the following chunk.
            int zero = 0; // Buffer start offset
            boolean properValue = false;
            while (target_start != -1) {
                int target_end = content.indexOf(":", target_start);
                int target_value_start = content.indexOf("\"", target_end);
                sb.append(content, zero, target_value_start + 1);

                int i;
                // Steps by code point, so a surrogate pair is copied whole rather than as two
                // chars.
                for (i = target_value_start + 1; i < content.length(); i += Character.charCount(content.codePointAt(i))) {
                    int codepoint = content.codePointAt(i);
                    if (codepoint == '"') {
                        properValue = true;
                        break;
                    } else if (codepoint == '\\') {
                        sb.appendCodePoint('\\');
                    }
                    sb.appendCodePoint(codepoint);
                }

                target_start = content.indexOf("\"target\"", i);
                zero = i;

                // properValue is only ever set to true. If the first value has no closing quote,
                // the loop stops and the unescaped content is kept. Once any value has closed, the
                // escaped text is used.
                if (!properValue) {
                    break;
                }
            }
            sb.append(content.substring(zero));

            if (properValue) {
                content = sb.toString();
            }
        } catch (Exception whyDidOutOfMemoryNotExtendException) {
        }

        try {
            ObjectMapper mapper = new ObjectMapper();
            // Jackson binds the whole document to PeriodicPublishConfiguration.
            // JsonProcessingException is a subclass of IOException, so syntax and mapping errors
            // both reach the catch.
            PeriodicPublishConfiguration configs = mapper.readValue(content, PeriodicPublishConfiguration.class);
            return new ConfigParseResult(configs, true, null);
        } catch (IOException ex) {
            return clearPasswordsFromLog(configPath, ex);
        }
    }

    // Keep the log from leaking passwords >:(
    private static ConfigParseResult clearPasswordsFromLog(String configPath, IOException exception) {
        // Jackson's parse exceptions can quote parts of the input, which may include passwords.
        // Such an exception is replaced by a generic RuntimeException that carries only the path.
        // Other IOExceptions are passed on unchanged.
        if (exception instanceof JsonProcessingException) {
            return new ConfigParseResult(null, false,
                    new RuntimeException("Could not parse '" + configPath
                            + "' and failed to keep log free from passwords. To force log to be free from errors, "
                            + "logging this error instead. Sorry, no more detailed info than that to give."));
        } else {
            return new ConfigParseResult(null, false, exception);
        }
    }

    /**
     * Builds a new map and drops only the key exactly "password". Null values are turned into the
     * text "null" because Collectors.toMap throws NullPointerException on a null value.
     */
    private static Map<String, String> clearPasswordFromParameters(Map<String, String> parameters) {
        return parameters.entrySet().stream()
                .filter(e -> !e.getKey().equals("password"))
                .collect(Collectors.toMap(e -> e.getKey(), e -> Objects.toString(e.getValue(), "null")));
    }

    /**
     * Uses the first registered CommandLineTask whose id equals the -ex value. If none matches, it
     * logs SEVERE and returns without raising, so run still counts the configuration as
     * successful.
     */
    private void executeTask(CommandLine cmd) {

        LOGGER.logp(Level.INFO, "", "",
                "\n///////////////////////////////////////////////////\n"
                + "// Executing task\n"
                + "///////////////////////////////////////////////////");

        String id = cmd.getOptionValue("execute");

        CommandLineTask task = null;
        for (CommandLineTask t : ExtensionFramework.getServices(CommandLineTask.class)) {
            if (t.getId().equals(id)) {
                task = t;
                break;
            }
        }

        if (task == null) {
            Logger.getLogger(CommandLineInterface.class.getName())
                    .log(Level.SEVERE, "Could not find task with id: {0}", id);
            return;
        }

        // Gives the task read-only access to the same parsed options through a small adapter, so a
        // task can read any option given on the command line.
        task.run(new CommandLineTask.CommandLine() {
            @Override
            public boolean hasOption(String option) {
                return cmd.hasOption(option);
            }

            @Override
            public String getOptionValue(String option) {
                return cmd.getOptionValue(option);
            }
        });
    }
}
