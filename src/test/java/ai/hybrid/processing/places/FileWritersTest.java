/*
 * Checks that the two place FileWriter mains turn a text file of locations into Mongo data that
 * the rest of the code reads. The period test writes an audience, runs the period writer and reads
 * back the cache document it produced. The extend test runs the extend writer, then forces
 * PlacesExtend to reload its static settings. It then probes points around the stored shapes
 * through their geohash buckets. Each test finds its own data by a unique note or name and deletes
 * it before asserting.
 */
package ai.hybrid.processing.places;

import ai.hybrid.places.PlacesExtend;
import ai.hybrid.places.models.Predicate;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.targetix.config.Config;
import com.targetix.helpers.MongoRepository;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.geomesa.utils.geohash.GeoHash;

import scala.Tuple2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileWritersTest {
    @TempDir
    Path dir;

    @Test
    void periodFileWriterStoresTheLocationsWithTheAudienceTtl() throws Exception {
        // The nanoTime suffix makes the note unique, so findOne below picks this run's document
        // and not one left by an earlier run.
        String note = "au-test-" + System.nanoTime();
        try (MongoRepository mongo = new MongoRepository(Config.MONGO.GREEN.hosts)) {
            // save upserts by _id, so reruns overwrite the same audience; its DuringPeriod of 45
            // is the value expected back as StorageTTL for audience 7061.
            mongo.getCollection("hybrid.RemarketingAudience").save(new BasicDBObject("_id", "au-7061")
                    .append("OverallId", 7061L).append("DuringPeriod", 45));

            // Line order of the file: audience id, note, default radius, start and end date, then
            // one location per line as lat,lon or lat,lon,radius.
            ai.hybrid.processing.places.period.FileWriter.main(new String[]{file("period.txt",
                    "7061", note, "150", "2020-03-01", "2020-03-31", "64.14,-21.94", "64.15,-21.90,300")});

            DBCollection periods = mongo.getCollection("audienceBuilderCache.places_period");
            DBObject doc = periods.findOne(new BasicDBObject("Note", note));
            // Removed before the assertions so a failing check does not leave the document in the
            // cache collection.
            periods.remove(new BasicDBObject("_id", doc.get("_id")));
            assertEquals(7061L, doc.get("OverallId"));
            assertEquals(45, doc.get("StorageTTL"));
            BasicDBList locations = (BasicDBList) ((DBObject) doc.get("Locations")).get("coordinates");
            // The first location has no radius of its own and takes the default 150 from the third
            // line; the second keeps its 300.
            assertEquals(new BasicDBObject("latitude", 64.14).append("longitude", -21.94).append("radius", 150.0), locations.get(0));
            assertEquals(300.0, ((DBObject) locations.get(1)).get("radius"));
        }
    }

    @Test
    void extendFileWriterStoresPointsAndPolygonsPlacesExtendReads() throws Exception {
        String name = "au-test-" + System.nanoTime();
        // a point with the default radius of 200 m and a square polygon, lat,lon pairs
        ai.hybrid.processing.places.extend.FileWriter.main(new String[]{file("extend.txt", name, "200", "7062",
                "2020-03-01", "2030-03-31", "64.14,-21.94", "64.16,-21.96,64.16,-21.95,64.17,-21.95,64.17,-21.96,64.16,-21.96")});

        // settings is a static cache; setting it to null makes getSettings load again from Mongo,
        // so the entry written above is included.
        Field settings = PlacesExtend.class.getDeclaredField("settings");
        settings.setAccessible(true);
        try (MongoRepository mongo = new MongoRepository(Config.MONGO.GREEN.hosts)) {
            settings.set(null, null);
            Map<String, List<Tuple2<Predicate<Point>, Long>>> loaded = PlacesExtend.getSettings();
            mongo.getCollection("audienceBuilderCache.places_stream").remove(new BasicDBObject("Name", name));
            // Cleared again so later callers do not keep the test entry after it was removed from
            // Mongo.
            settings.set(null, null);
            assertTrue(matches(loaded, 64.139, -21.94));     // 111 m from the point
            assertFalse(matches(loaded, 64.1378, -21.94));   // 245 m from the point
            assertTrue(matches(loaded, 64.165, -21.955));    // inside the polygon
            assertFalse(matches(loaded, 64.165, -21.945));   // east of it
        }
    }

    private static boolean matches(Map<String, List<Tuple2<Predicate<Point>, Long>>> settings, double lat, double lon) {
        // JTS takes x then y, so longitude goes first.
        Point point = new GeometryFactory().createPoint(new Coordinate(lon, lat));
        // Looks up the predicates stored under the point's geohash at precision 30; a cell missing
        // from the map means no match.
        List<Tuple2<Predicate<Point>, Long>> predicates = settings.get(GeoHash.apply(point, 30).hash());
        // Only predicates of audience 7062 count, so other places stored in the same cell cannot
        // make a point match.
        return predicates != null && predicates.stream().anyMatch(p -> p._2() == 7062L && p._1().test(point));
    }

    private String file(String name, String... lines) throws Exception {
        // Returns the path of the written file, which becomes the single argument of a FileWriter
        // main.
        return Files.write(dir.resolve(name), Arrays.asList(lines)).toString();
    }
}
