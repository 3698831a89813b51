/*
 * Writes three serialized OSM features into a parquet file under a temporary directory, runs
 * GeometryPreprocessing on it and reads the output back. Each output row has a hash in column 0
 * and a list of tuples of type and geometry text; the tuples are collected per hash and sorted.
 * The checks expect a small building cut along cell borders, a point kept in its cell, and a large
 * polygon kept whole. Spark is stopped in finally because main leaves its context running.
 */
package ai.hybrid.places;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.PrecisionModel;
import org.apache.spark.SparkContext;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class GeometryPreprocessingTest {
    /**
     * SRID 4326; Coordinate takes longitude as x and latitude as y.
     */
    private static final GeometryFactory FACTORY = new GeometryFactory(new PrecisionModel(), 4326);

    @TempDir
    File dir;

    @Test
    void splitsSmallPolygonsByGeohashAndKeepsPointsAndHugePolygonsWhole() throws Exception {
        String in = new File(dir, "in").getPath();
        String out = new File(dir, "out").getPath();
        HdfsPlacesData.features(in + "/features.parquet",
                HdfsPlacesData.feature(0, "parking", FACTORY.createPoint(new Coordinate(37.6, 55.7))),
                HdfsPlacesData.feature(1, "building", polygon(37.6, 55.7, 0.001)),
                HdfsPlacesData.feature(2, "forest", polygon(10, 10, 20)));

        Map<String, List<String>> byHash = new HashMap<>();
        try {
            GeometryPreprocessing.main(new String[]{in, out});
            // SparkSession.active reuses the session that main left open.
            for (Row row : SparkSession.active().read().parquet(out).collectAsList()) {
                List<String> tuples = new ArrayList<>();
                for (Row tuple : row.<Row>getList(1)) {
                    tuples.add(tuple.getString(0) + " " + tuple.getString(1));
                }
                // Sorted so the comparison does not depend on the order of tuples within a row.
                tuples.sort(null);
                byHash.put(row.getString(0), tuples);
            }
        } finally {
            SparkContext.getOrCreate().stop();
        }

        // The building is cut along the 30-bit cells, the point lies in its cell, the huge forest is kept whole
        assertEquals(List.of("building POLYGON ((37.60068359375 55.70068359375, 37.601 55.70068359375, 37.601 55.7, "
                + "37.6 55.7, 37.60068359375 55.70068359375))", "parking POINT (37.6 55.7)"), byHash.get("ucfsze"));
        assertEquals(List.of("building POLYGON ((37.601 55.70068359375, 37.60068359375 55.70068359375, 37.601 55.701, "
                + "37.601 55.70068359375))"), byHash.get("ucfszs"));
        assertEquals(List.of("forest POLYGON ((10 10, 30 10, 30 30, 10 10))"), byHash.get("sdbwfc"));
        // The map holds four hashes, one more than the three checked above.
        assertEquals(4, byHash.size());
    }

    /**
     * Four coordinates with the last repeating the first give three vertices, so this is a right
     * triangle with legs of the given size, not a square; the forest triangle above has legs of 20
     * degrees.
     */
    private static Geometry polygon(double x, double y, double size) {
        return FACTORY.createPolygon(new Coordinate[]{new Coordinate(x, y), new Coordinate(x + size, y),
                new Coordinate(x + size, y + size), new Coordinate(x, y)});
    }
}
