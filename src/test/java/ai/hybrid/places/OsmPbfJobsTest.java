/*
 * Runs three command-line PBF jobs through their main methods on a freshly written test PBF and
 * compares each job's CSV rows with coordinates from TestPbf.coords. The rows are expected in a
 * fixed order, and each closed ring repeats its first node at the end.
 */
package ai.hybrid.places;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static ai.hybrid.places.TestPbf.assertRows;
import static ai.hybrid.places.TestPbf.coords;

class OsmPbfJobsTest {
    @TempDir
    Path dir;
    private String pbf;

    @BeforeEach
    void writePbf() throws Exception {
        // Runs before every test, so each test reads its own copy in its own temp dir.
        pbf = TestPbf.write(dir).getPath();
    }

    @Test
    void extractWayPolygonWritesTheClosedRingInOrder() throws Exception {
        File out = dir.resolve("way.csv").toFile();
        // Arguments: the PBF path, the id of the way to extract, and the output CSV.
        ExtractWayPolygon.main(new String[]{pbf, "100", out.getPath()});
        assertRows(out, coords(10), coords(11), coords(12), coords(13), coords(10));
    }

    @Test
    void getGeometriesFromTypesWritesNodesWaysAndRelationRings() throws Exception {
        File out = dir.resolve("geometries.csv").toFile();
        // With amenity limited to cafe, bank node 2 gives no row, so only nodes 1 and 3 are
        // written before the way and relation rings.
        GetGeometriesFromTypes.main(new String[]{pbf, out.getPath(), "amenity:cafe,building,leisure,highway"});
        assertRows(out,
                coords(1), coords(3),
                coords(10, 11, 12, 13, 10),
                coords(20, 21, 22),
                coords(30, 31, 32, 33, 30));
    }

    @Test
    void osmPbfParserSimpleLocalWritesPointsAndCentroids() throws Exception {
        File out = dir.resolve("centroids.csv").toFile();
        // The fourth argument selects the output; "centroid" writes one point for each polygon.
        OsmPbfParserSimpleLocal.main(new String[]{pbf, out.getPath(), tagFilter(), "centroid"});
        // the open way is no polygon; the relation ring comes before the tagged closed way
        assertRows(out, coords(1), coords(3), new double[]{55.771, 37.631}, new double[]{55.7605, 37.6205});
    }

    @Test
    void osmPbfParserSimpleLocalWritesPointsAndRings() throws Exception {
        File out = dir.resolve("geometries.csv").toFile();
        OsmPbfParserSimpleLocal.main(new String[]{pbf, out.getPath(), tagFilter(), "geometry"});
        // Same filter and input as the centroid test, so the rings come out in the same order:
        // relation 300 first, then way 100.
        assertRows(out, coords(1), coords(3), coords(30, 31, 32, 33, 30), coords(10, 11, 12, 13, 10));
    }

    private String tagFilter() throws Exception {
        Path file = dir.resolve("tag_filter.properties");
        // Only amenity carries a value, so bank node 2 is dropped while building, leisure and
        // highway features of any value stay in.
        Files.write(file, "amenity=cafe\nbuilding=\nleisure=\nhighway=\n".getBytes());
        return file.toString();
    }
}
