/*
 * Migrates an H2 database file named in a YAML configuration to the H2 2.3.232 format by running
 * bundled H2 jars in child JVMs. migrate parses the command line, finds and reads the
 * configuration, and turns the database url into a file path. It then probes which supported H2
 * version can open the file, exports it to an SQL script with that version, and runs the script
 * into a 2.3.232 file. Exports from 1.4.200 are patched before import, and the old file is kept
 * under its own or a backup name. The static unattended flag is set by parseCommandLine and read
 * later by migrate, and outcomes end the process through System.exit with status 1 for errors and
 * 0 otherwise.
 */
package com.welvitro.h2migrator;

import com.welvitro.common.database.DatabaseUrlException;
import com.welvitro.common.database.DatabaseUrls;
import com.welvitro.common.database.PathUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Properties;
import java.util.Scanner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.yaml.snakeyaml.Yaml;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H2Migrator {

    /**
     * Probed in this order. The last entry is the target, so a file that opens with it needs no
     * migration. Each entry needs a matching /h2-<version>.jar resource for extractH2Jar.
     */
    private static final List<String> SUPPORTED_VERSIONS = List.of("1.4.200", "2.1.214", "2.3.232");
    /**
     * Set from -u by parseCommandLine. When true, migrate skips the confirmation prompt.
     */
    private static boolean unattended;
    /**
     * Suffixes appended to the path from the url to decide whether any database file exists; for
     * example, path /data/db is found through /data/db.mv.db.
     */
    private static final List<String> DATABASE_FILE_SUFFIXES = List.of(".h2.db", ".mv.db", ".mv", ".db");

    private static final Logger logger  = LoggerFactory.getLogger(H2Migrator.class);
    /**
     * Loaded in migrate before any H2 process starts. runH2Process reads maximum.heap.size from it
     * for -Xmx, falling back to 1024M when the key is absent or loading failed.
     */
    private final Properties jvmProperties = new Properties();

    public final void migrate(String[] args, String applicationPath, String defaultConfigFileName) {
        // Must run first: it can change user.home, which findConfigFile reads, and it sets
        // unattended.
        var configFile = parseCommandLine(args);
        logInfo("=== Migration of h2 database ===");

        // An explicit -c path wins; otherwise findConfigFile searches fixed locations.
        String configFilePath = configFile.isPresent()
                ? PathUtil.normalize(configFile.get())
                : findConfigFile(applicationPath, defaultConfigFileName, args);
        logInfo("Using configuration file {}", configFilePath);

        // The initial value only satisfies definite assignment, because the catch exits the
        // process.
        Map<String, Object> configuration = new HashMap<>();
        try {
            configuration = new Yaml().load(Files.readString(Path.of(configFilePath)));
        } catch (IOException e) {
            logErrorAndExit("Could not read configuration file");
        }

        if (!configuration.containsKey("database")) {
            logErrorAndExit("Could not find database section in configuration file");
        }

        @SuppressWarnings("unchecked")
        var database = (Map<String, Object>) configuration.get("database");

        var url = (String) database.get("url");
        if (url == null) {
            logErrorAndExit("Could not find database connection string");
        }

        String dbPath = null;

        try {
            // A null result is treated below as a non-H2 database. A DatabaseUrlException ends the
            // run with status 0 and its message.
            dbPath = DatabaseUrls.getH2FilePath(url);
        } catch (DatabaseUrlException e) {
            exitWithMessage(e.getMessage());
        }

        // Load JVM settings from the file named by the JVM_CONFIG_FILE environment variable
        try (FileInputStream fis = new FileInputStream(System.getenv("JVM_CONFIG_FILE"))) {
            // When JVM_CONFIG_FILE is unset, the FileInputStream constructor gets null and throws
            // NullPointerException, which the broad catch only logs.
            jvmProperties.load(fis);
        } catch (Exception e) {
            logInfo("Could not load jvm-config properties file," + e.getMessage());
        }

        if (dbPath == null) {
            exitWithMessage("Database is not h2, no migration needed");
        }

        // Effectively final copy so the lambdas below can capture it.
        var finalDbPath = dbPath;
        logInfo("Checking if " + finalDbPath + " exists");
        if (DATABASE_FILE_SUFFIXES.stream().noneMatch(suffix -> new File(finalDbPath + suffix).exists())) {
            exitWithMessage("There is no database file to migrate");
        }

        // Overwritten by the probe or replaced by an exit; the literal only satisfies definite
        // assignment.
        String version = "2.3.232";
        try {
            // The stream is lazy, so versions are launched one at a time until one reports a
            // supported version. For example, a file that 1.4.200 cannot open yields "unknown"
            // there, and 2.1.214 then reports "2.1.214". A launch failure in getH2Version also
            // throws NoSuchElementException, which ends the probe in the same catch.
            version = SUPPORTED_VERSIONS.stream()
                    .map(v -> getH2Version(database, finalDbPath, v))
                    .filter(v -> !v.equals("unknown"))
                    .findFirst()
                    .orElseThrow(() -> new NoSuchElementException("Could not determine supported h2 version"));
        } catch (NoSuchElementException e) {
            logErrorAndExit("Could not find h2 version : " + e.getMessage());
        }

        boolean alreadyMigrated = version.equals("2.3.232");
        if (alreadyMigrated) {
            exitWithMessage("Database is already migrated");
        }

        // When a .mv.db already exists, the new file takes its name and the old file is renamed;
        // otherwise the new .mv.db is created beside the .h2.db.
        if(new File(dbPath +".mv.db").exists()) {
            logInfo("\nDatabase file: {}\n\nOld database file will not be modified but renamed to be preserved. "
                    + "No changes in settings file are needed.\n", dbPath + ".mv.db" );
        } else {
            logInfo("\nOld database file: {}\nNew database file: {}\n\n"
                    + "Old database file will not be modified. No changes to settings file are needed.\n\n", dbPath + ".h2.db", dbPath + ".mv.db" );
        }

        if(!unattended) {
            logInfo("\nTo proceed with H2 migration, press Enter. (Enter No to exit)\n\n");
            // Any answer except "no" in any letter case proceeds, including an empty line from a
            // bare Enter.
            String input = new Scanner(System.in).nextLine();
            logger.info("User input: {}", input);
            if(org.apache.commons.lang3.StringUtils.equalsIgnoreCase(input, "no")){
                exitWithMessage("Exiting Migration");
            }
        }

        logInfo("Starting migration of database");
        String user = (String) database.get("user");
        String password = (String) database.get("password");
        // The export uses the detected version so it can read the old format; the import uses
        // 2.3.232.
        var exportFile = exportDatabase(dbPath, user, password, version);

        if ("1.4.200".equals(version)) {
            patchExportFile(exportFile);
        }

        // Path of the preserved old file, used for the ownership copy and the closing message.
        var oldDbFilePath = importDatabase(dbPath, user, password, exportFile, version);

        // Give the new database file the owner and group of the old one
        if (org.apache.commons.lang3.SystemUtils.IS_OS_LINUX || org.apache.commons.lang3.SystemUtils.IS_OS_MAC) {
            try {
                // Links are not followed, so a symlinked file is compared by the link's own owner
                // and group. An IOException here or from setOwner/setGroup, such as a refused
                // ownership change, only produces the warning.
                PosixFileAttributes oldDbFileAttributes = readPosixAttributes(oldDbFilePath);
                PosixFileAttributes newDbFileAttributes = readPosixAttributes(dbPath + ".mv.db");

                if (oldDbFileAttributes == null || newDbFileAttributes == null) {
                    warnOwnershipFailure(dbPath);
                } else {
                    String oldOwnerName = oldDbFileAttributes.owner().getName();
                    String oldGroupName = oldDbFileAttributes.group().getName();

                    String newOwnerName = newDbFileAttributes.owner().getName();
                    String newGroupName = newDbFileAttributes.group().getName();

                    var path = new File(dbPath + ".mv.db").toPath();

                    // Owner and group are compared by name and changed only when they differ.
                    if (!newOwnerName.equals(oldOwnerName)) {
                        logInfo("Adjusting owner of newly created database file");
                        Files.getFileAttributeView(path, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS)
                                .setOwner(oldDbFileAttributes.owner());
                    }

                    if (!newGroupName.equals(oldGroupName)) {
                        logInfo("Adjusting group of newly created database file");
                        Files.getFileAttributeView(path, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS)
                                .setGroup(oldDbFileAttributes.group());
                    }
                }
            } catch (IOException e) {
                warnOwnershipFailure(dbPath);
            }
        }

        logInfo("Old database file {} can be deleted manually after successfully starting with new database", oldDbFilePath);
        exitWithMessage("=== Migration finished successfully ===");
    }

    /**
     * Converts checked failures into NoSuchElementException so the probe in migrate can call this
     * from a lambda and handle every failure in one catch.
     */
    private String getH2Version(Map<String, Object> database, String dbPath, String h2Version) {
        try {
            return queryH2Version(database, dbPath, h2Version);
        } catch (InterruptedException | IOException e) {
            throw new NoSuchElementException("Could not get h2 version", e);
        }
    }

    /**
     * Opens the file with the given version's Shell and runs SELECT H2VERSION(). The second output
     * line is taken as the version, with the first expected to be the column heading. For example,
     * output "H2VERSION()", "2.1.214", ... yields "2.1.214". Error text or any value outside
     * SUPPORTED_VERSIONS becomes "unknown".
     */
    private String queryH2Version(Map<String, Object> database, String dbPath, String h2Version)
            throws InterruptedException, IOException {
        String user = (String) database.get("user");
        String password = (String) database.get("password");
        var sql = "SELECT H2VERSION();";

        // Unlike runH2Process, no -Xmx is passed here, so the child uses the JVM's default heap.
        var result = Stream.of(javaExecutable(), "-cp", extractH2Jar(h2Version), "org.h2.tools.Shell",
                "-url", "jdbc:h2:file:" + dbPath)
                .collect(Collectors.toList());

        // Each credential flag is added only when the configuration has a value for it.
        Optional.ofNullable(user).ifPresent(u ->
                result.addAll(Arrays.asList("-user", u)));
        Optional.ofNullable(password).ifPresent(p ->
                result.addAll(Arrays.asList("-password", p)));

        result.add("-sql");
        result.add(sql);

        var processBuilder = new ProcessBuilder(result)
                .redirectErrorStream(true);

        var p = processBuilder.start();

        StringBuilder sb = new StringBuilder();

        try (InputStream is = p.getInputStream()) {
            int ch;
            // Each byte becomes one char; the version text being parsed is ASCII.
            while ((ch = is.read()) != -1) {
                sb.append((char) ch);
            }
        }

        // Output is drained before waiting so the child cannot block on a full pipe. The exit code
        // is ignored, and only the output decides the result.
        p.waitFor();

        var output = sb.toString();
        var lines = output.split(System.lineSeparator());
        String version = lines.length > 1 ? lines[1] : "unknown";

        return SUPPORTED_VERSIONS.contains(version) ? version : "unknown";
    }

    /**
     * Defines -c, -h, -o and -u. A parse error prints help and exits with 1, and -h prints help
     * and exits with 0. As side effects, it sets the user.home system property and the static
     * unattended flag. It returns the -c value if given.
     */
    private static Optional<String> parseCommandLine(String[] args) {
        var options = new Options();

        var optionConfigFile = Option.builder("c")
                .longOpt("config")
                .desc("Specify path to configuration file")
                .numberOfArgs(1)
                .argName("configuration file")
                .build();

        var optionHelp = Option.builder("h")
                .numberOfArgs(0)
                .longOpt("help")
                .desc("Show help")
                .build();

        var optionOverrideHome = Option.builder("o")
                .longOpt("overrideuserhome")
                .desc("Override user home path")
                .numberOfArgs(1)
                .argName("user home")
                .build();

        var optionUnattended = Option.builder("u")
                .numberOfArgs(0)
                .longOpt("unattended")
                .desc("Do migration without confirmation")
                .build();

        options.addOption(optionConfigFile);
        options.addOption(optionHelp);
        options.addOption(optionOverrideHome);
        options.addOption(optionUnattended);

        CommandLineParser parser = new DefaultParser();
        HelpFormatter formatter = new HelpFormatter();
        // The catch exits, so cmd is non-null by the time it is used.
        org.apache.commons.cli.CommandLine cmd = null;

        try {
            cmd = parser.parse(options, args);
        } catch (ParseException e) {
            System.out.println(e.getMessage());
            formatter.printHelp("h2-migrator", options);

            System.exit(1);
        }

        if (cmd.hasOption(optionHelp.getOpt())) {
            formatter.printHelp("h2-migrator", options);
            System.exit(0);
        }

        if (cmd.hasOption(optionOverrideHome.getOpt())) {
            // Changes where findConfigFile looks first, since it reads user.home afterwards.
            System.setProperty("user.home", cmd.getOptionValue(optionOverrideHome.getOpt()));
        }

        unattended = cmd.hasOption(optionUnattended.getOpt());

        return (cmd.hasOption(optionConfigFile.getOpt())) ? Optional.of(cmd.getOptionValue(optionConfigFile.getOpt())) : Optional.empty();
    }

    /**
     * Checks a hidden directory under user.home, then /etc, each joined with applicationPath and
     * the file name. It then checks <args[0]>/bin when the first argument is not blank, and
     * finally falls back to the name relative to the working directory. That last path is returned
     * even if it does not exist, in which case migrate's read fails and exits. For example,
     * applicationPath "app" and name "config.yml" first try <home>/<hidden dir>/app/config.yml.
     */
    private String findConfigFile(String applicationPath, String configFileName, String[] args) {
        try {
            var fileAtHomePath = resolveFile(Paths.get(System.getProperty("user.home"), ".readyapi"), applicationPath, configFileName);
            if (fileAtHomePath.exists()) {
                return fileAtHomePath.getCanonicalPath();
            }

            var fileAtEtc = resolveFile(Paths.get("/", "etc"), applicationPath, configFileName);
            if (fileAtEtc.exists()) {
                return fileAtEtc.getCanonicalPath();
            }

            if (args.length > 0 && org.apache.commons.lang3.StringUtils.isNotBlank(args[0])) {
                var fileAtReadyApiPath = resolveFile(Paths.get(args[0], "bin"), null, configFileName);
                if (fileAtReadyApiPath.exists()) {
                    return fileAtReadyApiPath.getCanonicalPath();
                }
            }

            return new File(configFileName).getCanonicalPath();
        } catch (IOException e) {
            logErrorAndExit("Could not find configuration file, please provide it as argument -c <path to configuration file>");
        }

        // Reached only in theory, because the catch exits.
        return null;
    }

    /**
     * A null applicationPath skips that path segment.
     */
    private static File resolveFile(Path path, String applicationPath, String configFileName) {
        Path p = path;
        if (applicationPath != null) {
            p = p.resolve(applicationPath);
        }
        p = p.resolve(configFileName);

        return p.toFile();
    }

    private File exportDatabase(String dbFile, String user, String password, String version) {
        // The script is written beside the database file. deleteOnExit removes it when the JVM
        // ends, including through System.exit, and also covers the patched script that later takes
        // the same name.
        File exportFile = new File(new File(dbFile).getParent(), "export.sql");
        exportFile.deleteOnExit();

        logInfo("Exporting data from database to file");

        try {
            List<String> params = new LinkedList<>();
            params.add("-script");
            params.add(exportFile.toString());
            addCredentials(params, user, password);

            String processOutput = runH2Process(version, "org.h2.tools.Script", dbFile, params);

            logInfo(processOutput);

        } catch (Exception e) {
            logErrorAndExit("Could not export database: " + e.getMessage());
        }

        return exportFile;
    }

    /**
     * Null values leave their flag out entirely, so H2's own defaults apply.
     */
    private static void addCredentials(List<String> params, String user, String password) {
        if (user != null) {
            params.add("-user");
            params.add(user);
        }

        if (password != null) {
            params.add("-password");
            params.add(password);
        }
    }

    /**
     * Streams the 1.4.200 export in chunks of up to 1 GiB, rewrites BINARY(1073741824) column
     * types to VARBINARY(1000000000), and writes export-patched.sql. That file then replaces
     * export.sql. The export must also contain the PUBLIC.USERS table definition; otherwise the
     * run exits with upgrade guidance.
     */
    private void patchExportFile(File exportFile) {
        logInfo( " Validating and patching exported database");

        final int bufferSize = 1024 * 1024 * 1024; //  1 gb
        byte[] buffer = new byte[bufferSize];

        File processedFile = new File(exportFile.getParent(), "export-patched.sql");

        String leftOver = "";
        boolean usersTableFound = false;

        try (FileInputStream inputStream = new FileInputStream(exportFile);
             FileOutputStream outputStream = new FileOutputStream(processedFile)
        ) {
            int readBytes;
            while ((readBytes = inputStream.read(buffer)) != -1) {
                String tmp = leftOver + new String(buffer, 0, readBytes, StandardCharsets.UTF_8);
                leftOver = "";

                // Holds back the text after the last space when it is under 30 chars, so the
                // 18-char BINARY(1073741824) is less likely to be split across chunks. For
                // example, a chunk ending "... BINARY(10737" carries " BINARY(10737" into the next
                // read.
                int lastSpaceIndex = tmp.lastIndexOf(" ");
                if (lastSpaceIndex >= 0 && tmp.length() - lastSpaceIndex < 30) {
                    leftOver = tmp.substring(lastSpaceIndex);
                    tmp = tmp.substring(0, lastSpaceIndex);
                }

                if (! usersTableFound) {
                    // Once found, the flag stays true and later chunks are not searched.
                    usersTableFound = tmp.contains("CREATE CACHED TABLE \"PUBLIC\".\"USERS\"");
                }

                tmp = tmp.replace("BINARY(1073741824)", "VARBINARY(1000000000)");

                outputStream.write(tmp.getBytes(StandardCharsets.UTF_8));
            }

            // Flushes the text held back from the final chunk.
            outputStream.write(leftOver.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            logErrorAndExit("Error processing large file export.sql: " + e.getMessage());
        }

        if (!usersTableFound) {
            logErrorAndExit( "\nThis installed version is very old and uses a separate user database which is not supported during migration.\n"
                    + "Downgrade to version 3.14.0 of VirtServer and launch it first.\n"
                    + "That will cause the user database to migrated into main database.\n"
                    + "After that, upgrade to this version again.\n\n" );
        }

        try {
            // The target is deleted first because Files.move without REPLACE_EXISTING fails when
            // the target exists.
            Files.deleteIfExists(exportFile.toPath());
            Files.move(processedFile.toPath(), exportFile.toPath());
        } catch (IOException e) {
            logErrorAndExit("Could not replace export file: " + e.getMessage());
        }
    }

    /**
     * Runs RUNSCRIPT in a 2.3.232 Shell. If dbFile.mv.db exists, it imports into a temporary name,
     * renames the old file to a backup and moves the new file into place, returning the backup
     * path. Otherwise it imports straight into dbFile, creating dbFile.mv.db. It then returns
     * dbFile.h2.db for a 1.4.200 source, or dbFile.mv.db otherwise.
     */
    private String importDatabase(String dbFile, String user, String password, File exportFile, String version) {
        logInfo("Importing data to new database");

        final String newVersion = "2.3.232";

        try {
            List<String> params = new LinkedList<>();
            params.add("-sql");
            // FROM_1X tells the 2.x RUNSCRIPT that the script was written by a 1.x version of H2, so
            // only a 1.4.200 export gets it.
            params.add(String.format("RUNSCRIPT FROM '%s'%s", exportFile, "1.4.200".equals(version) ? " FROM_1X" : ""));
            addCredentials(params, user, password);

            if (new File(dbFile + ".mv.db").exists()) {

                // Each timestampSuffix call gives a new value, so the temporary and backup names
                // differ. For example, /data/db imports into /data/db-<yyyyMMdd.HHmmss.SSS>-<6
                // chars>.mv.db.
                String tmpDbFileSuffix = "-" + timestampSuffix();
                String tmpDbFile = dbFile + tmpDbFileSuffix;

                logInfo(runH2Process(newVersion, "org.h2.tools.Shell", tmpDbFile, params));

                String oldDbBackupFile = dbFile + "-backup-" + timestampSuffix() + ".mv.db";

                // The old file must be moved aside before the new one can take its name, since
                // neither move replaces an existing target.
                Files.move(Path.of(dbFile + ".mv.db"), Path.of(oldDbBackupFile));

                Files.move(Path.of(dbFile + tmpDbFileSuffix + ".mv.db"), Path.of(dbFile + ".mv.db"));

                return oldDbBackupFile;
            } else {
                try {
                    logInfo(runH2Process(newVersion, "org.h2.tools.Shell", dbFile, params));
                } catch (IOException e) {
                    // A failed import must not leave a partial .mv.db that a later run takes as
                    // already migrated.
                    Files.deleteIfExists(Path.of(dbFile + ".mv.db"));
                    throw e;
                }
                return (org.apache.commons.lang3.StringUtils.equals("1.4.200", version)) ? dbFile + ".h2.db" : dbFile + ".mv.db";
            }

        } catch (Exception e) {
            logErrorAndExit("Could not import database: " + e.getMessage());
        }

        return null;
    }

    private static String timestampSuffix() {
        // Millisecond time plus six random letters or digits, so two calls in the same millisecond
        // still give different names.
        String dateTimePart = new SimpleDateFormat("yyyyMMdd.HHmmss.SSS").format(new Date());
        String randomPart = org.apache.commons.lang3.RandomStringUtils.random(6, true, true);

        return dateTimePart  + "-" + randomPart;
    }

    private static PosixFileAttributes readPosixAttributes(String path) throws IOException {
        return Files.readAttributes(Paths.get(path), PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    }

    private void warnOwnershipFailure(String dbPath) {
        logInfo("Failed to check and possible adjust owner and group of newly created database file {}.\n"
                + "You might need to adjust owner and group manually for this file if you run into problems.\n", dbPath + ".mv.db");
    }

    /**
     * Builds java -Xmx<heap> -cp <jar> <class> -url jdbc:h2:file:<path>, followed by the caller's
     * parameters, with stderr merged into stdout. The call succeeds only if the child exits with 0
     * and prints no line starting with "Error: ". Otherwise it throws an IOException that carries
     * the full output.
     */
    private String runH2Process(String version, String className, String dbPath, List<String> additionalParams) throws InterruptedException, IOException {
        List<String> params = Stream.of(javaExecutable(), "-Xmx" + jvmProperties.getProperty("maximum.heap.size","1024M"), "-cp", extractH2Jar(version),
                        className, "-url", "jdbc:h2:file:" + dbPath)
                .collect(Collectors.toList());
        params.addAll(additionalParams);

        var processBuilder = new ProcessBuilder(params)
                .redirectErrorStream(true);
        Process p = processBuilder.start();

        StringBuilder sb = new StringBuilder();
        try (InputStream is = p.getInputStream()) {
            int ch;
            while ((ch = is.read()) != -1) {
                sb.append((char) ch);
            }
        }

        // Output is read to the end before waiting so the child cannot stall on a full pipe.
        int exitCode = p.waitFor();

        // org.h2.tools.Shell prints a failed statement as an "Error: " line and still exits with 0.
        if (exitCode != 0 || sb.toString().lines().anyMatch(line -> line.startsWith("Error: "))) {
            throw new IOException(String.format("%s failed with exit code %d:%n%s", className, exitCode, sb));
        }

        return sb.toString();
    }

    /**
     * Copies the classpath resource /h2-<version>.jar into a new temporary file that is deleted
     * when the JVM exits, and returns that file's canonical path. Each call extracts a fresh copy,
     * so probing and exporting each create their own file. A missing resource or a copy failure
     * exits with status 1.
     */
    private String extractH2Jar(String version) {
        InputStream in = H2Migrator.class.getResourceAsStream("/h2-" + version + ".jar");
        if (in == null) {
            logErrorAndExit(String.format("Could not get h2 jar version %s", version));
        }

        // Java 9 resource form: the already-opened stream is closed when the block ends.
        try (in) {
            Path tmpFile = Files.createTempFile("smartbear", "");
            tmpFile.toFile().deleteOnExit();

            Files.copy(in, tmpFile, StandardCopyOption.REPLACE_EXISTING);

            return tmpFile.toFile().getCanonicalPath();
        } catch (IOException e) {
            logErrorAndExit(String.format("Could not extract h2 jar version %s", version));
        }

        return null;
    }

    private static void logInfo(String message, Object... args) {
        logger.info(message, args);
    }

    /**
     * Exits with status 0 whatever the message, including the "not h2" and url-error cases.
     */
    private void exitWithMessage(String message) {
        logInfo(message);
        System.exit(0);
    }

    private static void logErrorAndExit(String errorMessage) {
        logger.error(errorMessage);
        System.exit(1);
    }

    private static String javaExecutable() {
        // The JAVA environment variable overrides the java command; otherwise "java" is looked up
        // on the PATH when the process starts.
        if(System.getenv("JAVA")!=null){
            return System.getenv("JAVA");
        }
        else{
            return "java";
        }
    }
}
