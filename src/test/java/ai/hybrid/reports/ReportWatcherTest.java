/*
 * Checks that ReportWatcher launches the given report script only for a board whose offline end
 * has passed, and not while a report process is running. The script just creates a marker file, so
 * the tests judge a launch by whether that file exists. After each test the board is set to Status
 * 2 so later watcher runs skip it.
 */
package ai.hybrid.reports;

import com.mongodb.BasicDBObject;
import com.targetix.helpers.MongoRepository;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static ai.hybrid.reports.ReportData.board;
import static ai.hybrid.reports.ReportData.insert;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReportWatcherTest {
    @TempDir
    Path dir;
    private File started;
    private String script;
    /**
     * JUnit makes a new instance per test, so each test inserts a board with its own _id.
     */
    private final BasicDBObject board = board(true);

    @BeforeEach
    void writeScript() throws Exception {
        started = dir.resolve("started").toFile();
        Path file = dir.resolve("report.sh");
        // The script only creates the started file, so the file existing shows the watcher ran it.
        Files.write(file, ("#!/bin/sh\ntouch " + started + "\n").getBytes());
        assertTrue(file.toFile().setExecutable(true));
        script = file.toString();
    }

    @AfterEach
    void finishBoard() {
        finish(board);
    }

    private static void finish(BasicDBObject board) {
        try (MongoRepository repo = new MongoRepository(Utils.CONFIG.getProperty("mongo.green.hosts"))) {
            repo.getCollection(ReportData.BOARDS).update(new BasicDBObject("_id", board.get("_id")),
                    new BasicDBObject("$set", new BasicDBObject("Status", 2)));
        }
    }

    @Test
    void startsTheScriptOnlyForAReadyBoard() throws Exception {
        // An OfflineEndDate an hour ahead makes this board not ready yet.
        BasicDBObject later = board(true).append("OfflineEndDate", new Date(System.currentTimeMillis() + 3_600_000));
        insert(later);
        ReportWatcher.main(new String[]{script});
        Thread.sleep(2000);
        assertFalse(started.exists());
        // Finished before the next run so this board cannot trigger the script there.
        finish(later);

        insert(board);
        ReportWatcher.main(new String[]{script});
        // Waits up to 50 × 200 ms = 10 s, since the script may start after main returns.
        for (int i = 0; i < 50 && !started.exists(); i++) {
            Thread.sleep(200);
        }
        assertTrue(started.exists());
    }

    @Test
    void startsNothingWhileAReportRuns() throws Exception {
        insert(board);
        // The class name is bash's $0, so it appears in this process's command line; the trailing
        // true keeps bash itself alive for the minute instead of handing over to sleep.
        Process report = new ProcessBuilder("bash", "-c", "sleep 60; true",
                CampaignOfflineReportWithMessaging.class.getName()).start();
        try {
            // A separate JVM with the same java binary and class path runs the watcher, so its
            // exit status can be checked.
            Process watcher = new ProcessBuilder(ProcessHandle.current().info().command().get(),
                    "-cp", System.getProperty("java.class.path"), ReportWatcher.class.getName(), script)
                    .inheritIO().start();
            assertEquals(0, watcher.waitFor());
            // Gives a wrongly started script time to create its file before the check.
            Thread.sleep(1000);
            assertFalse(started.exists());
        } finally {
            report.destroy();
        }
    }
}
