/*
 * Runs GetVisitorsHdfsUseHashBackend end to end through its main. The first test writes day and
 * hash partitions of visits to HDFS, upserts a calculation document into the green Mongo with the
 * target point, radius, date range and an hour window, then runs the job with the document's id.
 * It checks the visitor list written to HDFS and the status and result stored back into the
 * document. The second test passes an id that is not an ObjectId and expects the
 * IllegalArgumentException as the cause of the thrown RuntimeException. Spark is stopped after
 * each test, and the bad-coordinates file is created before each test when it is absent.
 */
package ai.hybrid.backend;

import ai.hybrid.places.HdfsPlacesData;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.targetix.config.Config;
import com.targetix.helpers.MongoRepository;

import java.util.Date;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.spark.SparkContext$;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static ai.hybrid.places.HdfsPlacesData.batch;
import static ai.hybrid.places.HdfsPlacesData.ts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class GetVisitorsHdfsUseHashBackendTest {
    /**
     * 24 hex digits, so new ObjectId(ID) accepts it; the same id keys the Mongo document and
     * appears in the name of the HDFS output directory.
     */
    private static final String ID = "5e4e000000000000000000b1";

    @AfterEach
    void stopSpark() {
        // getActive returns a Scala Option; stopping only when a context is defined keeps a test
        // that failed before Spark started from failing here as well.
        if (SparkContext$.MODULE$.getActive().isDefined()) {
            SparkContext$.MODULE$.getActive().get().stop();
        }
    }

    @BeforeEach
    void badCoordinates() throws Exception {
        // Written only when absent, so a file left by an earlier run is kept as it is.
        if (!HdfsPlacesData.fs().exists(new Path("/tmp/bad-coordinates-cut.csv"))) {
            HdfsPlacesData.text("/tmp/bad-coordinates-cut.csv", "0.0,0.0\n");
        }
    }

    @Test
    void countsTheVisitorsOfTheCalculationInItsHoursAndMarksItDone() throws Exception {
        // The hours are the point of these rows: the window 20 to 6 wraps over midnight, so hd-b1
        // at 22 and hd-b3 at 3 pass, while hd-b2 at 12 does not. hd-b3 lies 0.0001 degree off the
        // target, well inside the 100 m radius.
        batch("2020-02-20", new Object[]{"hd-b1", 56.48, 84.95, 22}, new Object[]{"hd-b2", 56.48, 84.95, 12});
        batch("2020-02-21", new Object[]{"hd-b3", 56.4801, 84.9501, 3});
        batch("2020-02-22", new Object[]{"hd-b4", 56.48, 84.95, 23});
        try (MongoRepository repo = new MongoRepository(Config.MONGO.GREEN.hosts)) {
            // Upsert with multi false and a plain document, so the calculation is created on the
            // first run and fully replaced on later runs, which also drops the status and result
            // of a previous run.
            repo.getCollection("pointer_processor.calculation").update(new BasicDBObject("_id", new ObjectId(ID)),
                    new BasicDBObject("calculationParams", new BasicDBObject("fileName", "hd-backend.csv")
                            .append("fileData", "56.48,84.95\n".getBytes())
                            .append("radius", 100L)
                            .append("startDate", new Date(ts("2020-02-20", 0)))
                            .append("finishDate", new Date(ts("2020-02-21", 0)))
                            .append("startHour", 20L)
                            .append("finishHour", 6L)
                            .append("status", "new")), true, false);
        }

        GetVisitorsHdfsUseHashBackend.main(new String[]{ID});

        // hd-b2 is seen at noon, hd-b4 after the finish date
        assertEquals(List.of("hd-b1", "hd-b3"),
                HdfsPlacesData.lines(HdfsPlacesData.newest("/tmp", "visitor_places_[" + ID + "]_")));
        try (MongoRepository repo = new MongoRepository(Config.MONGO.GREEN.hosts)) {
            DBCollection calculations = repo.getCollection("pointer_processor.calculation");
            DBObject params = (DBObject) calculations.findOne(new BasicDBObject("_id", new ObjectId(ID))).get("calculationParams");
            assertEquals("done", params.get("status"));
            // The result is compared with a Long: two visitors, hd-b1 and hd-b3.
            assertEquals(2L, params.get("result"));
        }
    }

    @Test
    void aMistypedCalculationIdStopsTheJobWithItsCause() throws Exception {
        RuntimeException e = assertThrows(RuntimeException.class, () -> GetVisitorsHdfsUseHashBackend.main(new String[]{"calc-19"}));
        assertInstanceOf(IllegalArgumentException.class, e.getCause());
    }
}
