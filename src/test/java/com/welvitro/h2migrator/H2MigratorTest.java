/*
 * End-to-end tests run Main in a child JVM against H2 databases built and queried by separate H2
 * jars of fixed versions. They check exit codes, printed output, migrated data, backup files and
 * file ownership. run starts the tool with user.home set to the temp directory and stdin prefilled
 * with prompt answers. h2 runs the H2 Shell from a versioned jar resource. Within one test,
 * settings files, jvm.properties and databases written by earlier steps are seen by later ones.
 */
package com.welvitro.h2migrator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every path of migrate ends in System.exit, so the tool runs in a child JVM with the test
 * classpath.
 */
class H2MigratorTest {

    /**
     * The java executable of the running JVM, used for every child process and passed on as JAVA.
     */
    private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

    /**
     * Fresh for each test and serves as home, settings folder and database folder.
     */
    @TempDir
    Path dir;

    /**
     * Exit code plus stdout and stderr merged in order.
     */
    record Result(int exit, String output) {
    }

    /**
     * The workDir argument matters because the tool also looks for config.yaml in its working
     * directory.
     */
    private Result run(Path workDir, String input, String... args) throws Exception {
        // Setting user.home to the temp directory keeps the child's home-based lookups inside it.
        List<String> command = new ArrayList<>(List.of(JAVA, "-Duser.home=" + dir, "-cp",
                System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(List.of(args));
        var builder = new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true);
        builder.environment().put("JAVA", JAVA);
        // Tests write maximum.heap.size into this file to decide whether export or import runs out
        // of memory.
        builder.environment().put("JVM_CONFIG_FILE", dir.resolve("jvm.properties").toString());
        Process process = builder.start();
        // Closing stdin after the answers gives the child end of input, so a later prompt cannot
        // wait forever.
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write(input.getBytes(StandardCharsets.UTF_8));
        }
        // All output is read before waitFor, so the child never blocks on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Result(process.waitFor(), output);
    }

    /**
     * Runs one SQL string as sa/pw with the given H2 version and returns the merged output; its
     * exit code is ignored, so callers check the text.
     */
    private String h2(String version, String url, String sql) throws Exception {
        Path jar = Path.of(H2MigratorTest.class.getResource("/h2-" + version + ".jar").toURI());
        Process process = new ProcessBuilder(JAVA, "-cp", jar.toString(), "org.h2.tools.Shell",
                "-url", url, "-user", "sa", "-password", "pw", "-sql", sql).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }

    /**
     * Writes into the temp directory and returns the written path.
     */
    private Path settings(String name, String text) throws IOException {
        return Files.writeString(dir.resolve(name), text);
    }

    private Path settingsFor(String url) throws IOException {
        // The user and password match those that h2 uses, so the tool can open the databases those
        // calls created.
        return settings("config.yaml", "database:\n  url: " + url + "\n  user: sa\n  password: pw\n");
    }

    private String db(String name) {
        // H2 appends the store extension itself, for example data.mv.db for MVStore or page.h2.db
        // for PageStore.
        return "jdbc:h2:file:" + dir.resolve(name);
    }

    private void createUsers(String version, String url) throws Exception {
        // The BINARY length of 1073741824 is above the 1000000000 that the MVStore test expects
        // after migration, where the column must come back as BINARY VARYING.
        h2(version, url, "CREATE TABLE USERS(ID INT PRIMARY KEY, NAME VARCHAR(20), PW BINARY(1073741824));"
                + "INSERT INTO USERS VALUES(1, 'ann', X'01'), (2, 'bob', X'02')");
    }

    private long backups(String name) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            // Counts files named like data-backup-anything.mv.db directly in the temp directory.
            return files.filter(f -> f.getFileName().toString().matches(name + "-backup-.*\\.mv\\.db")).count();
        }
    }

    @Test
    void printsHelpAndRejectsUnknownOption() throws Exception {
        Result help = run(dir, "", "-h");
        assertEquals(0, help.exit());
        assertTrue(help.output().contains("usage: h2-migrator"), help.output());

        // An unknown option gives exit 1, the parser message and the usage text.
        Result unknown = run(dir, "", "--nope");
        assertEquals(1, unknown.exit());
        assertTrue(unknown.output().contains("Unrecognized option: --nope"), unknown.output());
        assertTrue(unknown.output().contains("usage: h2-migrator"), unknown.output());
    }

    @Test
    void findsSettingsInOverriddenHomeAndInWorkingDirectory() throws Exception {
        // Only the tool's folder under the home passed with -o holds a settings file, so finding
        // it proves -o is used.
        Path home = Files.createDirectories(dir.resolve("home/.readyapi/h2-migrator"));
        Files.writeString(home.resolve("config.yaml"), "database:\n  url: jdbc:postgresql://localhost/x\n");
        Result overridden = run(dir, "", "-o", dir.resolve("home").toString());
        assertTrue(overridden.output().contains("Using configuration file " + home.resolve("config.yaml")), overridden.output());
        assertTrue(overridden.output().contains("Database is not h2, no migration needed"), overridden.output());

        Path workDir = Files.createDirectories(dir.resolve("work"));
        Files.writeString(workDir.resolve("config.yaml"), "database:\n  url: jdbc:postgresql://localhost/x\n");
        // With no arguments, the config.yaml of the working directory is used, and the postgresql
        // url ends the run with exit 0.
        Result noArguments = run(workDir, "");
        assertEquals(0, noArguments.exit(), noArguments.output());
        assertTrue(noArguments.output().contains("Using configuration file " + workDir.resolve("config.yaml")), noArguments.output());
    }

    @Test
    void migratesMvStoreFrom1_4_200AndHandsOnOwner() throws Exception {
        createUsers("1.4.200", db("data"));
        Path file = dir.resolve("data.mv.db");
        // Changing the owner to 65534 only works with root-level rights, so the ownership checks
        // at the end need them.
        assertEquals(0, new ProcessBuilder("chown", "65534:65534", file.toString()).start().waitFor());

        // With -u the run needs no answer on stdin.
        Result result = run(dir, "", "-c", settingsFor(db("data")).toString(), "-u");

        assertEquals(0, result.exit(), result.output());
        assertTrue(h2("2.3.232", db("data"), "SELECT H2VERSION()").contains("2.3.232"));
        String columns = h2("2.3.232", db("data"), "SELECT NAME FROM USERS ORDER BY ID;"
                + "SELECT DATA_TYPE, CHARACTER_MAXIMUM_LENGTH FROM INFORMATION_SCHEMA.COLUMNS WHERE COLUMN_NAME = 'PW'");
        assertTrue(columns.contains("ann") && columns.contains("bob"), columns);
        assertTrue(columns.matches("(?s).*BINARY VARYING\\s*\\|\\s*1000000000.*"), columns);
        // Exactly one backup is kept, and the intermediate export.sql is gone.
        assertEquals(1, backups("data"));
        assertFalse(Files.exists(dir.resolve("export.sql")));
        // The new file must have the owner and group of the file it replaced.
        assertEquals(65534, Files.getAttribute(file, "unix:uid"));
        assertEquals(65534, Files.getAttribute(file, "unix:gid"));
    }

    @Test
    void migratesPageStoreFrom1_4_200AfterEnter() throws Exception {
        // MV_STORE=FALSE makes 1.4.200 write the PageStore file page.h2.db.
        createUsers("1.4.200", db("page") + ";MV_STORE=FALSE");

        // Without -u the tool asks for confirmation, and a bare Enter is accepted.
        Result result = run(dir, "\n", "-c", settingsFor(db("page")).toString());

        assertEquals(0, result.exit(), result.output());
        assertTrue(h2("2.3.232", db("page"), "SELECT NAME FROM USERS").contains("bob"));
        // The old PageStore file stays readable by 1.4.200 next to the new one.
        String old = h2("1.4.200", db("page") + ";MV_STORE=FALSE", "SELECT H2VERSION(); SELECT NAME FROM USERS");
        assertTrue(old.contains("1.4.200") && old.contains("bob"), old);
        assertTrue(result.output().contains("Old database file " + dir.resolve("page.h2.db")), result.output());

        // With too little heap the import fails while the export still passes.
        h2("1.4.200", db("big") + ";MV_STORE=FALSE", "CREATE TABLE USERS(ID INT); CREATE TABLE T(S VARCHAR);"
                + "INSERT INTO T SELECT REPEAT('x', 1000) FROM SYSTEM_RANGE(1, 10000)");
        // A 7M heap is enough to export the 10000 rows of 1000 characters but not to import them.
        settings("jvm.properties", "maximum.heap.size=7M\n");
        Result failed = run(dir, "", "-c", settingsFor(db("big")).toString(), "-u");
        assertEquals(1, failed.exit(), failed.output());
        assertTrue(failed.output().contains("Could not import database"), failed.output());
        // After a failed import no new MVStore file is left behind.
        assertFalse(Files.exists(dir.resolve("big.mv.db")));
    }

    @Test
    void migrates2_1_214() throws Exception {
        h2("2.1.214", db("new"), "CREATE TABLE T(ID INT); INSERT INTO T VALUES(42)");
        // A heap size of 1024 without a unit makes the export fail, and a failed export leaves no
        // backup.
        settings("jvm.properties", "maximum.heap.size=1024\n");
        Result failed = run(dir, "", "-c", settingsFor(db("new")).toString(), "-u");
        assertEquals(1, failed.exit(), failed.output());
        assertTrue(failed.output().contains("Could not export database"), failed.output());
        assertEquals(0, backups("new"));

        settings("jvm.properties", "maximum.heap.size=256M\n");

        Result result = run(dir, "", "-c", settingsFor(db("new")).toString(), "-u");

        assertEquals(0, result.exit(), result.output());
        // The valid 256M setting must load without a warning.
        assertFalse(result.output().contains("Could not load jvm-config"), result.output());
        // The version and the row value 42 must appear in that order.
        assertTrue(h2("2.3.232", db("new"), "SELECT H2VERSION(); SELECT ID FROM T").matches("(?s).*2\\.3\\.232.*42.*"));
        assertEquals(1, backups("new"));
    }

    @Test
    void endsWithNothingToDo() throws Exception {
        // A database already at the target version must be left untouched.
        h2("2.3.232", db("current"), "CREATE TABLE T(ID INT)");
        // Each case pairs a url with the message for its way of ending; every case must still exit
        // 0.
        String[][] cases = {
                {db("current"), "Database is already migrated"},
                {"jdbc:postgresql://localhost/x", "Database is not h2, no migration needed"},
                {db("missing"), "There is no database file to migrate"},
                {"jdbc:h2:mem:x", "not a local file"},
        };
        for (String[] c : cases) {
            Result result = run(dir, "", "-c", settingsFor(c[0]).toString(), "-u");
            assertEquals(0, result.exit(), result.output());
            assertTrue(result.output().contains(c[1]), result.output());
        }
        // None of the cases may create a backup.
        assertEquals(0, backups("current"));
    }

    @Test
    void refusesAndLeavesDatabaseAlone() throws Exception {
        // Unlike createUsers, this database has only table T, and the tool refuses it with exit 1.
        h2("1.4.200", db("old"), "CREATE TABLE T(ID INT); INSERT INTO T VALUES(42)");
        Result noUsers = run(dir, "", "-c", settingsFor(db("old")).toString(), "-u");
        assertEquals(1, noUsers.exit());
        assertTrue(noUsers.output().contains("Downgrade to version"), noUsers.output());
        // The refused database must still open with 1.4.200 and keep its row.
        String old = h2("1.4.200", db("old"), "SELECT H2VERSION(); SELECT ID FROM T");
        assertTrue(old.contains("1.4.200") && old.contains("42"), old);

        // Settings without a database section fail with exit 1.
        Result noSection = run(dir, "", "-c", settings("a.yaml", "other: 1\n").toString());
        assertEquals(1, noSection.exit());
        assertTrue(noSection.output().contains("Could not find database section"), noSection.output());

        // A database section without a url also fails with exit 1.
        Result noUrl = run(dir, "", "-c", settings("b.yaml", "database:\n  user: sa\n").toString());
        assertEquals(1, noUrl.exit());
        assertTrue(noUrl.output().contains("Could not find database connection string"), noUrl.output());

        createUsers("1.4.200", db("kept"));
        // Answering No at the prompt ends the run with exit 0, and the database keeps its old
        // format.
        Result answeredNo = run(dir, "No\n", "-c", settingsFor(db("kept")).toString());
        assertEquals(0, answeredNo.exit());
        assertTrue(answeredNo.output().contains("Exiting Migration"), answeredNo.output());
        assertTrue(h2("1.4.200", db("kept"), "SELECT H2VERSION()").contains("1.4.200"));
    }
}
