/*
 * Runs the HDFS visitor-places jobs through their mains against data written with HdfsPlacesData,
 * then checks parquet or text output, standard output, or a message on a local socket.
 * VisitorPlacesAggregate is tested moving stream partitions into day and hash partitions;
 * GetVisitorPlacesHdfsUseHash and its split-by-points variant share one set of visits from
 * visitsAroundTwoPoints; NotInteractedUsersFromCountries and GetImpressionPlacesInfo also use
 * ClickHouse sessions, and the latter place types and features. Spark is stopped after each test,
 * and stdout captures System.out during a run and then echoes it.
 */
package ai.hybrid.places;

import com.targetix.helpers.BaseUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import static ai.hybrid.places.HdfsPlacesData.batch;
import static ai.hybrid.places.HdfsPlacesData.batchIn;
import static ai.hybrid.places.HdfsPlacesData.lines;
import static ai.hybrid.places.HdfsPlacesData.newest;
import static ai.hybrid.places.HdfsPlacesData.sessions;
import static ai.hybrid.places.HdfsPlacesData.text;
import static ai.hybrid.places.HdfsPlacesData.ts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs on the visitor places parquet in HDFS (visitors "hd-*", February 2020, around Tomsk: geohash "v"). */
class HdfsPlacesJobsTest {
    @TempDir
    Path dir;

    @AfterEach
    void stopSpark() {
        VisitorPlacesData.stopSpark();
    }

    @Test
    void aggregateMovesTheDayOfTheStreamIntoDayAndHashPartitions() throws Exception {
        // Deleting the day first leaves only this run's output to read back.
        HdfsPlacesData.delete("/visitor_places/batch/day=2020-02-02");
        // hd-a2 in Moscow hashes to u, the Tomsk rows to v; the expected ts is the time in the dt
        // name, 10_15 giving hour 10 plus 15 minutes.
        HdfsPlacesData.stream("2020-02-02T10_15", "local", row("hd-a1", 56.48, 84.95), row("hd-a2", 55.75, 37.62));
        // Another dc of the same day, also aggregated.
        HdfsPlacesData.stream("2020-02-02T23_45", "other", row("hd-a3", 56.49, 84.97));
        // Belongs to the next day, so it must be left in place; it is removed at the end of the
        // test.
        HdfsPlacesData.stream("2020-02-03T00_00", "local", row("hd-a4", 56.48, 84.95));

        VisitorPlacesAggregate.main(new String[]{"2020-02-02"});

        List<String> rows = new ArrayList<>();
        for (Row r : SparkSession.active().read().parquet("/visitor_places/batch/day=2020-02-02").collectAsList()) {
            rows.add(r.getAs("hash") + " " + r.getAs("vid") + " " + r.getAs("ts"));
        }
        rows.sort(null);
        assertEquals(List.of("u hd-a2 " + (ts("2020-02-02", 10) + 15 * 60_000),
                "v hd-a1 " + (ts("2020-02-02", 10) + 15 * 60_000),
                "v hd-a3 " + (ts("2020-02-02", 23) + 45 * 60_000)), rows);
        assertFalse(HdfsPlacesData.fs().exists(new org.apache.hadoop.fs.Path("/visitor_places/stream/dt=2020-02-02T10_15")));
        assertFalse(HdfsPlacesData.fs().exists(new org.apache.hadoop.fs.Path("/visitor_places/stream/dt=2020-02-02T23_45")));
        assertTrue(HdfsPlacesData.fs().exists(new org.apache.hadoop.fs.Path("/visitor_places/stream/dt=2020-02-03T00_00")));
        HdfsPlacesData.delete("/visitor_places/stream/dt=2020-02-03T00_00");
    }

    @Test
    void aggregateKeepsTheStreamOfTheDayWhenAHashIsNotWritten() throws Exception {
        // late rows of a day aggregated before: the partition of their hash is already there
        HdfsPlacesData.delete("/visitor_places/batch/day=2020-02-04");
        // The v partition of the day already exists and the stream row also hashes to v, so the
        // job cannot write it and must keep the stream partition; the timeout fails the test if
        // the job hangs instead.
        batchIn("2020-02-04", "v", row("hd-a5", 56.48, 84.95, 10));
        HdfsPlacesData.stream("2020-02-04T22_00", "local", row("hd-a6", 56.48, 84.95));

        assertTimeoutPreemptively(Duration.ofMinutes(3), () -> VisitorPlacesAggregate.main(new String[]{"2020-02-04"}));
        assertTrue(HdfsPlacesData.fs().exists(new org.apache.hadoop.fs.Path("/visitor_places/stream/dt=2020-02-04T22_00")));
        HdfsPlacesData.delete("/visitor_places/stream/dt=2020-02-04T22_00");
        HdfsPlacesData.delete("/visitor_places/batch/day=2020-02-04");
    }

    @Test
    void hashLookupKeepsTheDayRangeAndTheTargetsHashPartitionsAndSendsTheCount() throws Exception {
        String targets = visitsAroundTwoPoints();
        // Targets file, radius of 100 m, date range and -sm, which sends the count to port 2004.
        String[] args = {"-i", targets, "-r", "100", "-s", "2020-02-05", "-f", "2020-02-06", "-sm"};
        // Bound before main runs, so the job's connection waits in the backlog until accept, which
        // waits up to 10 seconds.
        try (ServerSocket bot = new ServerSocket(2004)) {
            GetVisitorPlacesHdfsUseHash.main(args);
            bot.setSoTimeout(10_000);
            try (Socket socket = bot.accept()) {
                String message = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                assertEquals("VP[" + targets + ", 100.0, 2020-02-05, 2020-02-06]: 3", message);
            }
        }
        // hd-h3 is a day late, hd-h4 lies in the partition of another hash, hd-h5 is 500 m away
        assertEquals(List.of("hd-h1", "hd-h2", "hd-h6"), hashLookup(args));
    }

    @Test
    void hashLookupKeepsTheHourWindowAndItsWrapOverMidnight() throws Exception {
        String targets = visitsAroundTwoPoints();
        // The window 10 to 14 keeps only hd-h1 at 12; hd-h6 at 22 and hd-h2 at 3 fall outside.
        String[] day = {"-i", targets, "-r", "100", "-s", "2020-02-05", "-f", "2020-02-06", "-sh", "10", "-fh", "14"};
        GetVisitorPlacesHdfsUseHash.main(day);
        assertEquals(List.of("hd-h1"), hashLookup(day));
        // Stopped between the runs so the second main starts its own context.
        stopSpark();

        // The window 20 to 6 wraps over midnight: hd-h6 at 22 and hd-h2 at 3 are kept, hd-h1 at 12
        // is not.
        String[] night = {"-i", targets, "-r", "100", "-s", "2020-02-05", "-f", "2020-02-06", "-sh", "20", "-fh", "6"};
        GetVisitorPlacesHdfsUseHash.main(night);
        assertEquals(List.of("hd-h2", "hd-h6"), hashLookup(night));
    }

    @Test
    void splitByPointsCountsTheVisitorsOfEachPoint() throws Throwable {
        String targets = visitsAroundTwoPoints();
        // hd-h1 and hd-h2 are near the first target and hd-h6 at the second, giving 2, 1 and a
        // total of 3.
        String out = stdout(() -> GetVisitorPlacesHdfsUseHashSplitByPoints.main(
                new String[]{"-i", targets, "-r", "100", "-s", "2020-02-05", "-f", "2020-02-06"}));
        assertTrue(out.contains("Total: 3\n"), out);
        assertTrue(out.contains("56.48,84.95: 2\n"), out);
        assertTrue(out.contains("56.49,84.97: 1\n"), out);
    }

    @Test
    void splitByPointsCountsTheVisitorsOfAPolygonUnderItsLine() throws Throwable {
        // A closed ring of five lat,lon pairs, a 0.01-degree square around 56.49,84.97 that holds
        // hd-h6; its line is expected as the key of its count.
        String polygon = "56.485,84.965,56.485,84.975,56.495,84.975,56.495,84.965,56.485,84.965";
        String targets = visitsAroundTwoPoints();
        // Overwrites the targets file that visitsAroundTwoPoints wrote.
        Files.write(Path.of(targets), ("56.48,84.95\n" + polygon + "\n").getBytes());
        String out = stdout(() -> GetVisitorPlacesHdfsUseHashSplitByPoints.main(
                new String[]{"-i", targets, "-r", "100", "-s", "2020-02-05", "-f", "2020-02-06"}));
        assertTrue(out.contains("56.48,84.95: 2\n"), out);
        assertTrue(out.contains(polygon + ": 1\n"), out);
    }

    @Test
    void notInteractedCountsPerDayTheDestinationVisitorsSeenInASourceWithoutImpressions() throws Throwable {
        // destination: a square south of Tomsk; source: a triangle and a square
        text("/tmp/hd-jobs/dest.wkt", "POLYGON((84.9 56.4, 85.0 56.4, 85.0 56.45, 84.9 56.45, 84.9 56.4))");
        text("/tmp/hd-jobs/src.wkt", "MULTIPOLYGON(((84.6 56.6, 84.7 56.6, 84.6 56.7, 84.6 56.6)),"
                + " ((85.2 56.8, 85.3 56.8, 85.3 56.85, 85.2 56.85, 85.2 56.8)))");
        // Traced against the expected output: 2020-02-12 counts hd-n1 and hd-n2, which are in the
        // destination that day and in a source on some day; 2020-02-13 counts hd-n2, while hd-n4
        // there is never in a source. hd-n5 at 56.651,84.651 is 0.102 degree along the triangle's
        // hypotenuse axis, past its 0.1 limit.
        batch("2020-02-12", row("hd-n1", 56.42, 84.95, 10), row("hd-n2", 56.42, 84.96, 10), row("hd-n2", 56.82, 85.25, 11),
                row("hd-n3", 56.42, 84.95, 10), row("hd-n3", 56.61, 84.61, 11),
                row("hd-n5", 56.42, 84.95, 10), row("hd-n5", 56.651, 84.651, 11), row("hd-n6", 56.61, 84.61, 11));
        batch("2020-02-13", row("hd-n1", 56.61, 84.61, 10), row("hd-n2", 56.43, 84.95, 10), row("hd-n4", 56.43, 84.95, 10));
        batch("2020-02-14", row("hd-n6", 56.42, 84.95, 10));
        // hd-n2 has zero impressions and hd-n1's session is for another advertiser, so neither is
        // removed as interacted.
        sessions("('2020-02-12', 'hd-n3', '5001', 1), ('2020-02-12', 'hd-n1', '5002', 1), ('2020-02-12', 'hd-n2', '5001', 0)");

        String out = stdout(() -> NotInteractedUsersFromCountries.main(new String[]{"5001", "2020-02-01", "2020-02-29",
                "/tmp/hd-jobs/dest.wkt", "2020-02-12", "2020-02-13", "/tmp/hd-jobs/src.wkt"}));
        // hd-n3 has impressions, hd-n4 is never in the source, hd-n5 is in a source cell but outside the triangle,
        // hd-n6 is in the destination only after the data range
        assertTrue(out.contains("\"/tmp/hd-jobs/src.wkt\",2020-02-12,2\n\"/tmp/hd-jobs/src.wkt\",2020-02-13,1\n\n"), out);
    }

    @Test
    void impressionPlacesWritesTheImpressedVisitorsPointsWithTheirPlaceTypes() throws Exception {
        HdfsPlacesData.placeTypes();
        HdfsPlacesData.features();
        // A closed ring of lat,lon pairs covering 56.47 to 56.50 and 84.93 to 84.99.
        text("/tmp/hd-jobs/country.csv", "56.47,84.93\n56.47,84.99\n56.50,84.99\n56.50,84.93\n56.47,84.93\n");
        // hd-i1 at 9 is next to the cafe and hd-i2 at 10 inside the building; hd-i2 at 11 is in
        // the area near no place; hd-i3 has impressions for advertiser 5004 only; hd-i1 at 13 lies
        // north of the area.
        batch("2020-02-15", row("hd-i1", 56.4851, 84.9551, 9), row("hd-i2", 56.4905, 84.961, 10),
                row("hd-i2", 56.48, 84.94, 11), row("hd-i3", 56.485, 84.955, 12), row("hd-i1", 56.52, 84.95, 13));
        sessions("('2020-02-15', 'hd-i1', '5003', 2), ('2020-02-15', 'hd-i2', '5003', 1), ('2020-02-15', 'hd-i3', '5004', 1)");

        GetImpressionPlacesInfo.main(new String[]{"5003", "/tmp/hd-jobs/country.csv", "2020-02-15", "2020-02-15"});

        TreeSet<String> rows = new TreeSet<>();
        String path = newest("/tmp", "impression-places-5003-");
        for (Row r : SparkSession.active().read().parquet(path).collectAsList()) {
            // Column 0 holds the MD5 of the visitor id, not the id itself.
            rows.add(r.getString(0) + " " + r.getDouble(1) + " " + r.getDouble(2) + " " + r.getLong(3) + " " + r.getList(4));
        }
        assertEquals(new TreeSet<>(List.of(
                BaseUtil.generateMd5Hash("hd-i1") + " 56.4851 84.9551 " + ts("2020-02-15", 9) + " [Cafe]",
                BaseUtil.generateMd5Hash("hd-i2") + " 56.4905 84.961 " + ts("2020-02-15", 10) + " [Building]",
                BaseUtil.generateMd5Hash("hd-i2") + " 56.48 84.94 " + ts("2020-02-15", 11) + " []")), rows);
    }

    /** Targets 56.48,84.95 and 56.49,84.97; visits on 2020-02-05..07. */
    private String visitsAroundTwoPoints() throws Exception {
        // hd-h5 is 0.0045 degree north of the first target, about 500 m, beyond the radius; hd-h6
        // at the second target is seen at 22.
        batch("2020-02-05", row("hd-h1", 56.48, 84.95, 12), row("hd-h5", 56.4845, 84.95, 12), row("hd-h6", 56.49, 84.97, 22));
        // 0.0003 degree off the first target, inside 100 m, at 3 in the morning.
        batch("2020-02-06", row("hd-h2", 56.4803, 84.9503, 3));
        batch("2020-02-07", row("hd-h3", 56.48, 84.95, 12));
        // Written into the u partition although its coordinates hash to v, so a job that reads
        // only the targets' hash partitions misses it.
        batchIn("2020-02-05", "u", row("hd-h4", 56.48, 84.95, 12));
        Path targets = dir.resolve("hd-targets.csv");
        Files.write(targets, "56.48,84.95\n56.49,84.97\n".getBytes());
        return targets.toString();
    }

    private static List<String> hashLookup(String[] args) throws Exception {
        // Rebuilds the directory name the hash lookup job is expected to write, with slashes and
        // colons of the arguments turned into dashes.
        String name = "visitor_places_" + Arrays.toString(args).replace('/', '-').replace(':', '-') + "_";
        return lines(newest("/tmp", name));
    }

    static Object[] row(Object... values) {
        // Varargs returns the array itself; decimal literals box to Double and hours to Integer,
        // the types batch and batchIn expect.
        return values;
    }

    static String stdout(Executable run) throws Throwable {
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush keeps the captured text complete; the finally block restores System.out even
        // when the job throws.
        System.setOut(new PrintStream(bytes, true));
        try {
            run.execute();
        } finally {
            System.setOut(old);
        }
        // Echoes the captured output to the real stdout so it still shows in the test log.
        old.print(bytes);
        return bytes.toString();
    }
}
