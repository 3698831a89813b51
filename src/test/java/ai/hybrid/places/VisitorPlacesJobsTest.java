/*
 * Runs each visitor_places job through its main on the HBase rows that VisitorPlacesData loads
 * once before all tests. Spark is stopped after every test, and also between two job runs inside
 * one test. Spark jobs take an HDFS targets file and write an output directory that readOutput
 * locates by the same args and then deletes. GetVisitorPlacesConversionStats instead reads local
 * temp files and leaves a result-places-stat- file in the working directory; conversionStats finds
 * that file by diffing listings taken before and after the run.
 */
package ai.hybrid.places;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static ai.hybrid.places.VisitorPlacesData.BAD;
import static ai.hybrid.places.VisitorPlacesData.EIFFEL;
import static ai.hybrid.places.VisitorPlacesData.LOUVRE;
import static ai.hybrid.places.VisitorPlacesData.RADIUS_POINT;
import static ai.hybrid.places.VisitorPlacesData.readOutput;
import static ai.hybrid.places.VisitorPlacesData.writeHdfs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each visitor_places job through its main on the rows of VisitorPlacesData (HBase, HDFS and sshd running). */
class VisitorPlacesJobsTest {
    /**
     * Two lines of lat,lon,name. The louvre point, 48.8610,2.3360, lies inside the LOUVRE square.
     */
    private static final String NAMED_POINTS = "48.8584,2.2945,eiffel\n48.8610,2.3360,louvre";

    /**
     * JUnit gives each test a fresh directory for the local inputs of the conversion-stats client.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void load() throws Exception {
        VisitorPlacesData.load();
    }

    @AfterEach
    void stopSpark() {
        VisitorPlacesData.stopSpark();
    }

    @Test
    void getVisitorPlacesFindsVisitorsInPointsAndPolygonsOfTheDates() throws Exception {
        // the 3-column point uses its own radius (vp-radius is 300 m away); vp-edge is near LOUVRE but outside it
        String[] args = {"-i", writeHdfs("/tmp/vp-test/targets.csv", EIFFEL, LOUVRE, RADIUS_POINT), "-r", "200",
                "-s", "2020-01-05", "-f", "2020-01-20"};
        GetVisitorPlaces.main(args);
        // vp-outside (400 m) and vp-edge (outside the square) are missing, and vp-late falls after
        // -f. vp-bad stays because -bi is not given.
        assertEquals(set("vp-bad", "vp-dawn", "vp-night", "vp-point", "vp-polygon", "vp-radius", "vp-six"), readOutput(args));
        // without -s/-f/-d: every visitor seen inside a target, of any date (vp-late too)
        String[] anyDate = Arrays.copyOf(args, 4);
        // Stopping Spark here lets the second main start without the context the first run left
        // active.
        stopSpark();
        GetVisitorPlaces.main(anyDate);
        assertEquals(set("vp-bad", "vp-dawn", "vp-late", "vp-night", "vp-point", "vp-polygon", "vp-radius", "vp-six"),
                readOutput(anyDate));
    }

    @Test
    void getVisitorPlacesManyAudiencesNamesTheTargetOfEachVisitor() throws Exception {
        // the point target around LOUVRE's centre also takes vp-edge, which the polygon leaves out
        String[] args = {"-i", writeHdfs("/tmp/vp-test/named-points.csv", NAMED_POINTS), "-r", "200",
                "-s", "2020-01-05", "-f", "2020-01-20", "-bi"};
        // -bi drops vp-bad, whose only point is bad. vp-radius is absent because these targets
        // have no radius point.
        GetVisitorPlacesManyAudiences.main(args);
        assertEquals(set("eiffel,vp-night", "eiffel,vp-point", "louvre,vp-dawn", "louvre,vp-edge", "louvre,vp-polygon",
                "louvre,vp-six"), readOutput(args));
        // The date flags are dropped but -bi is kept, so vp-bad stays out and only vp-late is
        // added.
        String[] anyDate = {args[0], args[1], args[2], args[3], "-bi"};
        stopSpark();
        GetVisitorPlacesManyAudiences.main(anyDate);
        assertEquals(set("eiffel,vp-late", "eiffel,vp-night", "eiffel,vp-point", "louvre,vp-dawn", "louvre,vp-edge",
                "louvre,vp-polygon", "louvre,vp-six"), readOutput(anyDate));
    }

    @Test
    void getVisitorPlacesWithRadiusFromBuildingsKeepsTheHourWindow() throws Exception {
        // this job has no -bi: vp-bad stays
        String[] args = {"-i", writeHdfs("/tmp/vp-test/points.csv", "48.8584,2.2945", "48.8610,2.3360"), "-r", "200",
                "-s", "2020-01-05", "-f", "2020-01-20", "-sh", "8", "-fh", "20"};
        GetVisitorPlacesWithRadiusFromBuildings.main(args);
        // The 8..20 window drops vp-night, vp-dawn and vp-six. vp-edge is within 200 m of the
        // louvre point, and vp-late falls after -f.
        assertEquals(set("vp-bad", "vp-edge", "vp-point", "vp-polygon"), readOutput(args));
        String[] anyDate = Arrays.copyOf(args, 4);
        stopSpark();
        GetVisitorPlacesWithRadiusFromBuildings.main(anyDate);
        // With no dates and no hour window, every row within 200 m of either point comes back,
        // vp-late included.
        assertEquals(set("vp-bad", "vp-dawn", "vp-edge", "vp-late", "vp-night", "vp-point", "vp-polygon", "vp-six"),
                readOutput(anyDate));
    }

    @Test
    void getVisitorPlacesConversionStatsCountsPerPointAndDayWithTheRemoteClient() throws Throwable {
        // days at UTC+3: vp-night (23h UTC on the 11th) counts on the 12th; both clients find the same 6 rows
        String out = HdfsPlacesJobsTest.stdout(() -> assertEquals(Arrays.asList(
                "\"Point name\",\"By point\",\"2020-01-10\",\"2020-01-11\",\"2020-01-12\"",
                "\"eiffel\",\"2\",\"1\",\"0\",\"1\"",
                "\"louvre\",\"4\",\"2\",\"0\",\"2\"",
                "\"total\",\"6\",\"3\",\"0\",\"3\""), conversionStats("2020-01-10", "2020-01-12")));
        assertTrue(out.contains("Uniq: 6\n"), out);
    }

    @Test
    void getVisitorPlacesConversionStatsHasEveryDayOverADaylightSavingChange() throws Exception {
        // Changing the JVM default zone affects every later test, so the finally block restores it
        // even when the assertion fails.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            // The header must list each of the three days once, with none skipped or repeated
            // across the clock change.
            assertEquals("\"Point name\",\"By point\",\"2020-03-28\",\"2020-03-29\",\"2020-03-30\"",
                    conversionStats("2020-03-28", "2020-03-30").get(0));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** The lines of the result of GetVisitorPlacesConversionStats over every visitor and NAMED_POINTS, at UTC+3. */
    private List<String> conversionStats(String start, String finish) throws Exception {
        // the client started over SSH runs from the remote user's home (bin/install-remote puts it there)
        assertTrue(new File("/home/places/test/places-big.jar").exists(), "run bin/install-remote first");
        File visitors = write("visitors.txt", String.join("\n", VisitorPlacesData.visitorIds()));
        File points = write("points.csv", NAMED_POINTS);
        File bad = write("bad.csv", BAD);
        File cwd = new File(".");
        // The listing taken before the run lets the new result file be told apart from files left
        // by earlier runs.
        File[] before = results(cwd);
        // Arguments are visitors, points and bad-coordinates files, radius, start and finish, then
        // 0, 24 and 3. The doc comment calls the last one the UTC+3 offset.
        GetVisitorPlacesConversionStats.main(new String[]{visitors.getPath(), points.getPath(), bad.getPath(), "200",
                start, finish, "0", "24", "3"});
        List<File> created = new java.util.ArrayList<>(Arrays.asList(results(cwd)));
        created.removeAll(Arrays.asList(before));
        // Exactly one new result file must appear; it is read and then deleted so the next call's
        // diff starts clean.
        assertEquals(1, created.size());
        List<String> lines = Files.readAllLines(created.get(0).toPath());
        created.get(0).delete();
        return lines;
    }

    private File write(String name, String content) throws Exception {
        // A trailing newline is appended so that the last line is a complete line.
        return Files.write(dir.resolve(name), (content + "\n").getBytes()).toFile();
    }

    private static File[] results(File cwd) {
        return cwd.listFiles((d, name) -> name.startsWith("result-places-stat-"));
    }

    private static TreeSet<String> set(String... lines) {
        return new TreeSet<>(Arrays.asList(lines));
    }
}
