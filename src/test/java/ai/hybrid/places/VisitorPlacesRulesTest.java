/*
 * Checks the rules the visitor_places jobs share: UTC hour windows, including ones that wrap
 * midnight, the dropping of bad coordinates, and geohash precision and cell coverage. The window
 * rules are tested twice, once through the GetVisitorPlaces Spark job and once by calling
 * ClientConversionStats.check directly with a TaskInfo built here. The geohash tests use
 * PlacesUtils on a 200 m circle at LAT, LON, on the LOUVRE square and on a concave U. They assert
 * that the chosen precision is the coarsest whose cell fits inside the target, and that cells at
 * any precision cover the whole target.
 */
package ai.hybrid.places;

import ai.hybrid.places.models.ClientConversionStats;
import ai.hybrid.places.models.PointChecker;
import ai.hybrid.places.models.TaskInfo;

import ch.hsr.geohash.BoundingBox;
import ch.hsr.geohash.GeoHash;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static ai.hybrid.places.VisitorPlacesData.EIFFEL;
import static ai.hybrid.places.VisitorPlacesData.LOUVRE;
import static ai.hybrid.places.VisitorPlacesData.RADIUS_POINT;
import static ai.hybrid.places.VisitorPlacesData.readOutput;
import static ai.hybrid.places.VisitorPlacesData.writeHdfs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the visitor_places jobs rest on: UTC hour windows (also sh > fh), bad coordinates, geohash precision. */
class VisitorPlacesRulesTest {
    /**
     * The same coordinates as EIFFEL, kept as numbers for the geohash and distance calls.
     */
    private static final double LAT = 48.8584;
    private static final double LON = 2.2945;

    @BeforeAll
    static void load() throws Exception {
        VisitorPlacesData.load();
    }

    @AfterEach
    void stopSpark() {
        VisitorPlacesData.stopSpark();
    }

    @Test
    void getVisitorPlacesKeepsHoursInsideTheWindowAndSkipsBadCoordinates() throws Exception {
        String targets = writeHdfs("/tmp/vp-test/targets.csv", EIFFEL, LOUVRE, RADIUS_POINT);
        // 8..20 UTC: vp-night (23h), vp-dawn (5h), vp-six (6h) fall out; -bi drops vp-bad (its only point is bad)
        String[] day = {"-i", targets, "-r", "200", "-s", "2020-01-05", "-f", "2020-01-20", "-sh", "8", "-fh", "20", "-bi"};
        GetVisitorPlaces.main(day);
        // The 12h vp-point, the 14h vp-polygon and the 12h vp-radius remain. vp-edge is outside
        // the square, and vp-late falls after -f.
        assertEquals(set("vp-point", "vp-polygon", "vp-radius"), readOutput(day));
        VisitorPlacesData.stopSpark();
        // 22..6 wraps midnight: 23h and 5h are in, 6h and the daytime rows are out
        String[] night = {"-i", targets, "-r", "200", "-s", "2020-01-05", "-f", "2020-01-20", "-sh", "22", "-fh", "6"};
        GetVisitorPlaces.main(night);
        // vp-six, at exactly 06:00, is excluded, so a finish hour of 6 does not include hour 6.
        // vp-bad is out because its time is 12h, not because of -bi.
        assertEquals(set("vp-dawn", "vp-night"), readOutput(night));
    }

    @Test
    void conversionStatsClientKeepsHoursInsideTheWindowAndSkipsBadCoordinates() throws Exception {
        // The range covers all of January, so the 12h vp-late counts. vp-bad is removed by the bad
        // set, vp-night is outside the window, and the LOUVRE rows have no checker here.
        assertEquals(set("vp-late eiffel 2020-01-25", "vp-point eiffel 2020-01-10"), check(8, 20));
        assertEquals(set("vp-night eiffel 2020-01-11"), check(22, 6));
    }

    @Test
    void precisionIsTheCoarsestWhoseCellFitsInsideTheTarget() {
        // The four-corner test in insideCircle decides whether a cell fits inside the circle.
        int precision = PlacesUtils.getPrecision(LAT, LON, 200);
        assertTrue(insideCircle(GeoHash.withBitPrecision(LAT, LON, precision).getBoundingBox(), 200));
        assertFalse(insideCircle(GeoHash.withBitPrecision(LAT, LON, precision - 1).getBoundingBox(), 200));
        // A larger radius allows larger cells, so it gets fewer bits.
        assertTrue(PlacesUtils.getPrecision(LAT, LON, 1000) < precision);

        Polygon square = polygon(LOUVRE);
        int polygonPrecision = PlacesUtils.getPrecision(square);
        // The cell around the square's centroid must fit inside the square at polygonPrecision,
        // and must stop fitting one bit coarser.
        assertTrue(PlacesUtils.containsInPolygon(centreCell(square, polygonPrecision), square));
        assertFalse(PlacesUtils.containsInPolygon(centreCell(square, polygonPrecision - 1), square));
    }

    @Test
    void cellsOfAnyChosenPrecisionCoverEveryPointOfTheTarget() {
        // a job takes the most common precision of its targets, so a target's cells may be finer or coarser than its own
        Polygon square = polygon(LOUVRE);
        // The precisions are checked at both coarser and finer values than the targets' own.
        for (int precision : new int[]{25, 34, 40}) {
            Set<Long> circle = PlacesUtils.geoHashToOrds(PlacesUtils.genGeoHashes(LAT, LON, 200, precision));
            Set<Long> polygon = PlacesUtils.geoHashToOrds(PlacesUtils.genGeoHashes(square, precision));
            for (int azimuth = 0; azimuth < 360; azimuth += 15) {
                // 24 points at 199 m, one every 15 degrees, lie just inside the circle's edge;
                // each point's cell must be in the generated set.
                double[] p = PlacesUtils.getPointByAzimuth(LAT, LON, azimuth, 199);
                assertTrue(circle.contains(GeoHash.withBitPrecision(p[0], p[1], precision).ord()), precision + "/" + azimuth);
            }
            // A grid with step 0.0002, starting 0.0001 inside the square's south and west edges,
            // samples the interior of the square.
            for (double lat = 48.8601; lat < 48.862; lat += 0.0002) {
                for (double lon = 2.3341; lon < 2.338; lon += 0.0002) {
                    assertTrue(polygon.contains(GeoHash.withBitPrecision(lat, lon, precision).ord()), precision + "/" + lat + "," + lon);
                }
            }
        }
    }

    @Test
    void aConcavePolygonWhoseCentroidIsOutsideHasAPrecisionAndCellsOverAllOfIt() {
        // a U whose centroid falls in the notch between its arms
        Polygon u = polygon("48.860,2.3348,48.860,2.3372,48.862,2.3372,48.862,2.3368,48.8602,2.3368,"
                + "48.8602,2.3352,48.862,2.3352,48.862,2.3348,48.860,2.3348");
        // The bound 64 is the largest bit precision a GeoHash has.
        assertTrue(PlacesUtils.getPrecision(u) <= 64);
        Set<Long> cells = PlacesUtils.geoHashToOrds(PlacesUtils.genGeoHashes(u, 44));
        // One sample point each in the west arm, the east arm and the base must fall in a
        // generated cell.
        for (double[] p : new double[][]{{48.8615, 2.3350}, {48.8615, 2.3370}, {48.8601, 2.3360}}) {
            assertTrue(cells.contains(GeoHash.withBitPrecision(p[0], p[1], 44).ord()), p[0] + "," + p[1]);
        }
    }

    /** "vid point day" of the rows of ClientConversionStats.check on all of January at UTC, EIFFEL only. */
    private static TreeSet<String> check(long startHour, long finishHour) throws Exception {
        PointChecker eiffel = new PointChecker(LAT, LON, 200, "eiffel");
        int precision = PlacesUtils.getPrecision(LAT, LON, 200);
        HashMap<Long, ArrayList<PointChecker>> hashMap = new HashMap<>();
        // Mirrors how the client's lookup map is built: every cell of the EIFFEL circle, at its
        // own precision, maps to a list holding only the eiffel checker.
        for (Long ord : PlacesUtils.geoHashToOrds(eiffel.getGeoHashes(precision))) {
            hashMap.put(ord, new ArrayList<>(Collections.singletonList(eiffel)));
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // With the formatter in UTC, the day in each row is the UTC day of the visit.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        ClientConversionStats client = new ClientConversionStats();
        // The range runs from the start of January to the start of February, so every test row's
        // date falls inside it. BAD is the only bad coordinate.
        client.init(new TaskInfo("visitor_places", Instant.parse("2020-01-01T00:00:00Z").toEpochMilli(),
                Instant.parse("2020-02-01T00:00:00Z").toEpochMilli(), startHour, finishHour, hashMap, precision,
                new HashSet<>(Collections.singletonList(VisitorPlacesData.BAD)), sdf));
        TreeSet<String> rows = new TreeSet<>();
        for (String[] row : client.check(new ArrayList<>(VisitorPlacesData.visitorIds()))) rows.add(String.join(" ", row));
        return rows;
    }

    private static boolean insideCircle(BoundingBox box, double radius) {
        // All four cell corners must be closer than radius to LAT, LON.
        return PlacesUtils.getDistance(box.getMinLat(), box.getMinLon(), LAT, LON) < radius
                && PlacesUtils.getDistance(box.getMinLat(), box.getMaxLon(), LAT, LON) < radius
                && PlacesUtils.getDistance(box.getMaxLat(), box.getMinLon(), LAT, LON) < radius
                && PlacesUtils.getDistance(box.getMaxLat(), box.getMaxLon(), LAT, LON) < radius;
    }

    private static BoundingBox centreCell(Polygon polygon, int precision) {
        // In JTS, Y is latitude and X is longitude.
        return GeoHash.withBitPrecision(polygon.getCentroid().getY(), polygon.getCentroid().getX(), precision).getBoundingBox();
    }

    private static Polygon polygon(String latLons) {
        String[] v = latLons.split(",");
        Coordinate[] coordinates = new Coordinate[v.length / 2];
        for (int i = 0; i < coordinates.length; i++) {
            // The input is lat,lon pairs, but a JTS Coordinate takes x = lon and y = lat, so each
            // pair is read swapped. The ring is used as given, so the string must repeat its first
            // pair at the end.
            coordinates[i] = new Coordinate(Double.parseDouble(v[2 * i + 1]), Double.parseDouble(v[2 * i]));
        }
        return new GeometryFactory(new PrecisionModel(), 4326).createPolygon(coordinates);
    }

    private static TreeSet<String> set(String... lines) {
        return new TreeSet<>(Arrays.asList(lines));
    }
}
