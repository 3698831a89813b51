/*
 * Drives two audience jobs through their mains and checks PlacesPeriodModel directly. The upload
 * test writes visits to HDFS batch and stream partitions, stores a HyperLogLog of two visitors and
 * a places_period document with two buildings in the blue Mongo, and runs
 * UploadVisitorPlacesAudience. It then reads each visitor's audience list from Aerospike, the rows
 * of two HBase tables, and the updated size and LastUpdate in Mongo. The supply test writes a
 * visitor file to HDFS and checks that AudienceSupply adds its audience id to each visitor. The
 * helpers build period and building documents, shift dates by whole days and read audience lists.
 */
package ai.hybrid.places;

import ai.hybrid.places.models.PlacesPeriodModel;

import com.aerospike.client.AerospikeClient;
import com.aerospike.client.Key;
import com.aerospike.client.Record;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.targetix.config.Config;
import com.targetix.helpers.BaseUtil;
import com.targetix.helpers.HbaseUtil;
import com.targetix.helpers.HyperLogLog;
import com.targetix.helpers.MongoRepository;
import com.targetix.remarketing.models.RawVisitorAudience;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AudienceJobsTest {
    /**
     * Two different audience ids, so the two tests check separate entries of the same Aerospike
     * lists.
     */
    private static final long UPLOAD_ID = 7050L;
    private static final long SUPPLY_ID = 7051L;
    // building A: 64.14,-21.94 radius 100 m; building B: 64.15,-21.90 radius 300 m (0.0005 deg of latitude = 56 m)

    @AfterEach
    void stopSpark() {
        // Stopped after each test so the next main starts its own Spark context.
        VisitorPlacesData.stopSpark();
    }

    @Test
    void uploadSavesVisitorsInsideTheRadiiDuringThePeriod() throws Exception {
        // Offsets north of each centre, at 56 m per 0.0005 degree: a-in at 0.0005 (56 m, inside
        // 100 m), a-out at 0.001 (112 m, outside), b-in at 0.0025 (280 m, inside 300 m), b-out at
        // 0.003 (336 m, outside).
        HdfsPlacesData.batch("2020-03-21", new Object[]{"au-t-a-in", 64.1405, -21.94, 10},
                new Object[]{"au-t-a-out", 64.1410, -21.94, 10}, new Object[]{"au-t-b-in", 64.1525, -21.90, 11},
                new Object[]{"au-t-b-out", 64.1530, -21.90, 11});
        // At the centre of building A but on 2020-03-27, after the EndPeriod of 2020-03-26, so
        // only the date keeps it out.
        HdfsPlacesData.batch("2020-03-27", new Object[]{"au-t-late", 64.14, -21.94, 10});
        // Read from the stream layout rather than a batch partition; it sits at the centre of
        // building B on 2020-03-23.
        HdfsPlacesData.stream("2020-03-23T10_00", "local", new Object[]{"au-t-stream", 64.15, -21.90});
        if (!HdfsPlacesData.fs().exists(new Path(VisitorPlacesData.BAD_COORDS_PATH))) {
            HdfsPlacesData.text(VisitorPlacesData.BAD_COORDS_PATH, "");
        }
        // Two visitors that are not in the HDFS data, so the expected size of 5 is the three
        // visitors found plus these two.
        HyperLogLog stored = new HyperLogLog();
        stored.offer("au-t-stored1");
        stored.offer("au-t-stored2");
        // The size document is keyed by the MD5 of the audience id as a string.
        String sizeId = BaseUtil.generateMd5Hash(String.valueOf(UPLOAD_ID));
        ObjectId periodId = new ObjectId();
        try (MongoRepository mongo = new MongoRepository(Config.MONGO.BLUE.hosts)) {
            mongo.getCollection(Config.MONGO.BLUE.collectionSize).save(new BasicDBObject("_id", sizeId)
                    .append("AudienceId", UPLOAD_ID).append("Hll", stored.getBytesWithPrecision()));
            BasicDBList coordinates = new BasicDBList();
            coordinates.add(building(64.14, -21.94, 100));
            coordinates.add(building(64.15, -21.90, 300));
            // No LastUpdate is given, so the field is absent from this period.
            mongo.getCollection("audienceBuilderCache.places_period").insert(period(BaseUtil.parseDateUtc("2020-03-20"),
                    BaseUtil.parseDateUtc("2020-03-26"), null).append("_id", periodId)
                    .append("Locations", new BasicDBObject("type", "MultiPoint").append("coordinates", coordinates)));
        }

        UploadVisitorPlacesAudience.main(new String[0]);

        assertTrue(audiences("au-t-a-in").contains(UPLOAD_ID));
        assertTrue(audiences("au-t-b-in").contains(UPLOAD_ID));
        assertTrue(audiences("au-t-stream").contains(UPLOAD_ID));
        assertFalse(audiences("au-t-a-out").contains(UPLOAD_ID));
        assertFalse(audiences("au-t-b-out").contains(UPLOAD_ID));
        assertFalse(audiences("au-t-late").contains(UPLOAD_ID));
        for (String table : new String[]{"imported_audiences", "raw_visitor_audience"}) {
            try (Connection connection = ConnectionFactory.createConnection(HbaseUtil.getHbaseConfig(table));
                 Table t = connection.getTable(TableName.valueOf(table))) {
                // Both tables are keyed by the MD5 of visitor id followed by the audience id, and
                // the aid column holds the id as an 8-byte long.
                Result row = t.get(new Get(BaseUtil.generateMd5Hash("au-t-a-in" + UPLOAD_ID).getBytes()));
                assertEquals(UPLOAD_ID, Bytes.toLong(row.getValue(RawVisitorAudience.FAM, RawVisitorAudience.COLUMN_AID)));
                assertFalse(t.exists(new Get(BaseUtil.generateMd5Hash("au-t-a-out" + UPLOAD_ID).getBytes())));
            }
        }
        try (MongoRepository mongo = new MongoRepository(Config.MONGO.BLUE.hosts)) {
            // three visitors found, merged with the two of the stored HLL
            assertEquals(5, mongo.getCollection(Config.MONGO.BLUE.collectionSize).findOne(sizeId).get("Size"));
            assertNotNull(mongo.getCollection("audienceBuilderCache.places_period").findOne(periodId).get("LastUpdate"));
        }
    }

    @Test
    void audienceSupplyAppendsTheAudienceToEveryVisitorOfTheFile() throws Exception {
        // One visitor id per line.
        HdfsPlacesData.text("/tmp/au-test/supply.txt", "au-t-sup1\nau-t-sup2\n");

        AudienceSupply.main(new String[]{"/tmp/au-test/supply.txt", String.valueOf(SUPPLY_ID)});

        assertTrue(audiences("au-t-sup1").contains(SUPPLY_ID));
        assertTrue(audiences("au-t-sup2").contains(SUPPLY_ID));
    }

    @Test
    void periodModelSkipsPeriodsNotBegunOrDone() {
        Date now = new Date();
        // Begins a day after now, so the period has not begun.
        assertTrue(new PlacesPeriodModel(period(days(now, 1), days(now, 5), null), "LastUpdate", now).isSkip);
        // Ended two days ago and was last updated a day ago, after its end.
        assertTrue(new PlacesPeriodModel(period(days(now, -5), days(now, -2), days(now, -1)), "LastUpdate", now).isSkip);

        DBObject due = period(days(now, -5), days(now, 5), days(now, -1))
                .append("Locations", new BasicDBObject("coordinates", new BasicDBList()));
        // Begun five days ago, ending in five days, with the last update a day ago: not skipped.
        PlacesPeriodModel model = new PlacesPeriodModel(due, "LastUpdate", now);
        assertFalse(model.isSkip);
        // The window runs from the last update to the now passed in, here one day.
        assertEquals(days(now, -1).getTime(), model.startBorder);
        assertEquals(now.getTime(), model.finishBorder);
    }

    /**
     * LastUpdate is appended only when given, so null leaves the field out rather than storing a
     * null.
     */
    private static BasicDBObject period(Date begin, Date end, Date lastUpdate) {
        BasicDBObject period = new BasicDBObject("OverallId", UPLOAD_ID).append("StorageTTL", 30)
                .append("BeginPeriod", begin).append("EndPeriod", end);
        return lastUpdate == null ? period : period.append("LastUpdate", lastUpdate);
    }

    private static BasicDBObject building(double lat, double lon, double radius) {
        return new BasicDBObject("latitude", lat).append("longitude", lon).append("radius", radius);
    }

    private static Date days(Date date, int days) {
        return new Date(date.getTime() + TimeUnit.DAYS.toMillis(days));
    }

    /**
     * Reads bin "f" of the visitor's record in namespace visitorAudience, set VisitorAudience,
     * with the client's default policy; a missing record gives an empty list, so contains checks
     * are false.
     */
    private static List<?> audiences(String vid) {
        try (AerospikeClient client = new AerospikeClient("localhost", 3000)) {
            Record record = client.get(null, new Key("visitorAudience", "VisitorAudience", vid));
            return record == null ? Collections.emptyList() : record.getList("f");
        }
    }
}
