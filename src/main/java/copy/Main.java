/*
 * Copies every path under a source directory into a target directory, logging each step to a
 * timestamped file under ./log. It then starts a platform-specific executable in the target and,
 * if no file failed to copy, removes the source's parent directory. Work begins only after
 * waitForLock finds the lock file free or absent. The copyFailed field carries the copy outcome
 * from the walk's lambda to the final check.
 */
package copy;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;

import org.apache.commons.lang3.SystemUtils;

/**
 * Used to copy files from update dir into working dir.
 */
public class Main {

    /**
     * Set once any non-directory path fails to copy and never cleared, so one failed file blocks
     * the cleanup.
     */
    private boolean copyFailed;

    /**
     * Command line args.
     *
     * @param args String[] - 0: path-from, 1: path-to
     * @throws IOException
     */
    public static void main(String[] args) throws IOException {
        // With fewer than two arguments it returns before any log file is opened.
        if ((args == null) || (args.length < 2)) {
            return;
        }
        Main main = new Main();
        main.execute(args);
    }

    private void execute(String[] args) throws IOException {
        String logFile = "update-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + ".log";
        try (FileWriter writer = new FileWriter("." + File.separator + "log" + File.separator + logFile)) {
            try {
                waitForLock(writer);

                Path sourceDir = Paths.get(args[0].replace("\"", ""));
                Path targetDir = Paths.get(args[1].replace("\"", ""));
                writer.append("\r\n" + LocalDateTime.now().toString() + "\r\n");
                // The walk lists each directory before its contents, starting with sourceDir
                // itself, so target directories exist before their files are copied into them.
                Files.walk(sourceDir)
                        .forEach(sourcePath -> {
                            try {
                                // For sourceDir /u/a and sourcePath /u/a/lib/x.jar, the relative
                                // part lib/x.jar gives targetDir/lib/x.jar; sourceDir itself maps
                                // to targetDir.
                                Path targetPath = targetDir.resolve(sourceDir.relativize(sourcePath));
                                writer.append(String.format("cp %s > %s%n", sourcePath, targetPath));
                                // An existing non-empty target directory makes this fail; the
                                // error is logged and the walk goes on. A file that fails to copy
                                // keeps the update directory.
                                Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
                            } catch (IOException ex) {
                                // Directory failures are ignored here; the |= keeps a true value
                                // from an earlier file.
                                copyFailed |= !Files.isDirectory(sourcePath);
                                try {
                                    writer.append(String.format("I/O error: %s%n", ex));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                String executableName;
                if (SystemUtils.IS_OS_WINDOWS) {
                    executableName = "myLPFR.exe";
                } else {
                    executableName = "myLPFR.sh";
                }
                // The executable's parent is targetDir, which becomes the working directory of the
                // started process.
                File executable = new File(targetDir.toString() + File.separator + executableName);
                File startInDir = new File(executable.getParent());
                if (executable.exists()) {
                    writer.append("Running executable: " + executable.getAbsolutePath() + " in: " + startInDir + "\r\n");
                    ProcessBuilder pb = new ProcessBuilder(executable.getAbsolutePath());
                    pb.directory(startInDir);
                    Process proc = pb.start();
                    int len;
                    // Only error bytes already readable at this instant are counted; if there are
                    // none, the outcome depends on copyFailed.
                    if ((len = proc.getErrorStream().available()) > 0) {
                        byte[] buf = new byte[len];
                        proc.getErrorStream().read(buf);
                        writer.append("Command error: \t\"" + new String(buf) + "\"");
                    } else if (copyFailed) {
                        writer.append("Update failed: a file was not copied");
                    } else {
                        // The parent of sourceDir is passed, not sourceDir, so a whole enclosing
                        // directory can be removed.
                        deleteDirectory(sourceDir.getParent(), writer);
                        writer.append("Update succeeded");
                    }
                } else {
                    writer.append("Couldn't find executable: " + executable.getAbsolutePath());
                }
            } catch (Exception e) {
                // Any exception, including the lock timeout, ends up as a log line rather than
                // leaving the method.
                writer.append(e.getMessage());
            }
        }
    }

    /**
     * Waits for the lock file to be free: up to 200 tries 200 ms apart, about 40 seconds, writing
     * a dot per try. The lock is released at once, since it is only used to wait for another
     * holder.
     */
    private static void waitForLock(FileWriter writer) throws IOException, InterruptedException {
        Thread.sleep(200);
        File fileToLock = new File("." + File.separator + "temp" + File.separator + "lock");
        if (!fileToLock.exists()) {
            return;
        }

        FileLock lock;
        try (FileChannel channel = new RandomAccessFile(fileToLock, "rw").getChannel()) {
            lock = null;
            int count = 0;
            while (lock == null && count < (40 * 5)) {
                Thread.sleep(200);
                writer.append(". ");
                lock = channel.tryLock();
                count += 1;
            }

            if (lock == null) {
                throw new RuntimeException("Operation failed. Couldn't acquire lock.");
            }

            lock.release();
        }
    }

    public void deleteDirectory(Path pathToBeDeleted, FileWriter writer)
            throws IOException {
        // Any other directory name leaves the disk untouched.
        if (pathToBeDeleted.getFileName().toString().equals(".myLPFR")) {
            // only a directory named .myLPFR is removed
            writer.append("Removing directory: " + pathToBeDeleted.toString() + "\r\n");
            // Reverse order puts each path's contents before the path itself, so directories are
            // empty when deleted; failed deletes are not reported.
            Files.walk(pathToBeDeleted)
                    .sorted(Comparator.reverseOrder())
                    .map(Path::toFile)
                    .forEach(File::delete);
        }
    }

}
