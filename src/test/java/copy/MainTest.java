/*
 * Tests for copy.Main, each of which runs it in a child JVM whose working directory is the app
 * folder, passing the update folder and the app folder as arguments. setUp builds a fresh tree
 * under the JUnit temp folder with old files in the app and newer ones in a .myLPFR/update folder.
 * Each test then checks the copied files, the one log file written under app/log, and whether the
 * update folder survives. A shell stub copied from stubs/myLPFR.sh stands for the executable that
 * should be restarted.
 */
package copy;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts copy.Main in a child JVM from an application folder, as the application does. */
class MainTest {

    @TempDir
    Path tmp;
    Path app;
    Path update;

    @BeforeEach
    void setUp() throws Exception {
        // Creating app/log also creates app, and getParent returns app itself.
        app = Files.createDirectories(tmp.resolve("app/log")).getParent();
        update = Files.createDirectories(tmp.resolve(".myLPFR/update/lib")).getParent();
        Files.writeString(update.resolve("lib/new.txt"), "new");
        Files.writeString(update.resolve("a.txt"), "updated");
        Files.writeString(app.resolve("a.txt"), "old");
        Files.writeString(app.resolve("keep.txt"), "keep");
    }

    private Process start(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "copy.Main"));
        command.addAll(List.of(args));
        // inheritIO sends the child's output to the test console.
        return new ProcessBuilder(command).directory(app.toFile()).inheritIO().start();
    }

    private String run(Path from) throws Exception {
        // Exit code 0 is expected even when the log reports a failed update.
        assertEquals(0, start(from.toString(), app.toString()).waitFor());
        return log();
    }

    private String log() throws Exception {
        File[] logs = app.resolve("log").toFile().listFiles();
        // Exactly one log file must exist, so each test run writes a single log.
        assertEquals(1, logs.length);
        return Files.readString(logs[0].toPath());
    }

    private void addStub(Path dir) throws Exception {
        Files.copy(Paths.get("stubs", "myLPFR.sh"), dir.resolve("myLPFR.sh"));
    }

    @Test
    void copiesTheUpdateTreeAndRemovesNothingWithoutAnExecutable() throws Exception {
        String log = run(update);
        assertEquals("updated", Files.readString(app.resolve("a.txt")));
        assertEquals("new", Files.readString(app.resolve("lib/new.txt")));
        assertEquals("keep", Files.readString(app.resolve("keep.txt")));
        assertTrue(log.contains("cp " + update.resolve("a.txt") + " > " + app.resolve("a.txt")), log);
        // With the lock free, no ". " waiting marks may appear.
        assertFalse(log.contains(". "), log);
        assertTrue(log.endsWith("Couldn't find executable: " + app.resolve("myLPFR.sh")), log);
        assertTrue(Files.exists(update));
    }

    @Test
    void waitsWhileAnotherProcessHoldsTheLock() throws Exception {
        Path lockFile = Files.createDirectories(app.resolve("temp")).resolve("lock");
        Process proc;
        try (FileChannel channel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                FileLock lock = channel.lock()) {
            proc = start(update.toString(), app.toString());
            // The child is given two seconds under the held lock, and must stay alive without
            // having copied a.txt.
            Thread.sleep(2000);
            assertTrue(proc.isAlive());
            assertEquals("old", Files.readString(app.resolve("a.txt")));
        }
        assertEquals(0, proc.waitFor());
        assertEquals("updated", Files.readString(app.resolve("a.txt")));
        // At least two waiting marks show that the child polled the lock while it was held.
        assertTrue(log().contains(". . "));
    }

    @Test
    void restartsTheExecutableInTheAppFolderAndRemovesTheUpdateFolder() throws Exception {
        addStub(update);
        String log = run(update);
        assertTrue(log.contains("Running executable: " + app.resolve("myLPFR.sh")), log);
        assertTrue(log.contains("Removing directory: " + update.getParent()), log);
        assertTrue(log.endsWith("Update succeeded"), log);
        assertFalse(Files.exists(update.getParent()));
        Path started = app.resolve("started");
        // Polls for up to 50 × 100 ms = 5 s until the stub has written a non-empty started file.
        for (int i = 0; i < 50 && (Files.notExists(started) || Files.size(started) == 0); i++) {
            Thread.sleep(100);
        }
        assertEquals(app.toString(), Files.readString(started).trim());
    }

    @Test
    void keepsTheUpdateFolderWhenAFileIsNotCopied() throws Exception {
        addStub(update);
        // Turning lib/new.txt into a non-empty directory stops the file from being copied over it.
        Files.createDirectories(app.resolve("lib/new.txt/x"));
        String log = run(update);
        assertTrue(log.endsWith("Update failed: a file was not copied"), log);
        assertEquals("new", Files.readString(update.resolve("lib/new.txt")));
    }

    @Test
    void keepsAParentWithAnotherName() throws Exception {
        // The parent is named other rather than .myLPFR, so the test expects nothing to be
        // removed.
        Path other = Files.createDirectories(tmp.resolve("other/update"));
        addStub(other);
        String log = run(other);
        assertTrue(log.endsWith("Update succeeded"), log);
        assertFalse(log.contains("Removing directory"), log);
        assertTrue(Files.exists(other));
    }

    @Test
    void doesNothingWithFewerThanTwoArguments() throws Exception {
        // With a single argument, no log is written and a.txt keeps its old contents.
        assertEquals(0, start(update.toString()).waitFor());
        assertEquals(0, app.resolve("log").toFile().list().length);
        assertEquals("old", Files.readString(app.resolve("a.txt")));
    }
}
