/*
 * Runs PlacesStreaming end to end through its own create() on a manual clock, then checks what one
 * batch of messages leaves in HBase, the stream parquet, Aerospike and MongoDB. The setup order
 * matters. It writes the places parquet if it is missing, adds a bad coordinate and clears this
 * run's output partitions. It then creates the context, derives the building and cafe points that
 * saveExtendDoc needs, and runs a first batch to drain older messages. Only then are the stats
 * seeded that the second batch must merge with, and seven messages produced for it. Visitor ids
 * carry the RUN prefix, so records left by other runs are told apart.
 */
package ai.hybrid.places;

import ai.hybrid.processing.places.extend.FileWriter;

import com.aerospike.client.AerospikeClient;
import com.aerospike.client.Key;
import com.aerospike.client.Record;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.targetix.helpers.BaseUtil;
import com.targetix.helpers.HbaseUtil;
import com.targetix.helpers.HyperLogLog;
import com.targetix.helpers.MongoRepository;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.io.WKTReader;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.spark.SparkContext;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xerial.snappy.Snappy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * PlacesStreaming through its own create(): one batch of messages to geo_queue on this test's own day,
 * places from /tmp/planet-features-aggregated and a places_stream doc of audiences 6002 (polygon) and 6003 (point).
 */
class PlacesStreamingTest {
    /**
     * The time the manual clock starts at; every batch time is counted from here.
     */
    private static final long START = Instant.parse("2021-03-03T10:00:00Z").toEpochMilli();
    /**
     * Two batches after START when the batch duration is 15 minutes, as the partition loop below
     * and the parquet read in keepsHistoryAndParquetOfValidMessagesOnly assume.
     */
    private static final long BATCH = START + TimeUnit.MINUTES.toMillis(30);
    /**
     * Midnight UTC of START's day; the day stats in places.Places are keyed by it.
     */
    private static final Date DAY = new Date(Instant.parse("2021-03-03T00:00:00Z").toEpochMilli());
    private static final String PLACES = "/tmp/planet-features-aggregated";
    /**
     * Written into the shared bad-coordinate list; the "x" message uses exactly this lat,lon and
     * must be dropped.
     */
    private static final String BAD_COORDINATE = "55.7001,37.7001";
    /**
     * The current time in base 36 gives each run its own visitor prefix.
     */
    private static final String RUN = "st-" + Long.toString(System.currentTimeMillis(), 36) + "-";
    /**
     * SRID 4326, with x as longitude and y as latitude, as message() writes them.
     */
    private static final GeometryFactory FACTORY = new GeometryFactory(new PrecisionModel(), 4326);

    private static ManualBatches batches;
    private static Point building;
    private static Point cafe;
    /**
     * It lies at lat 55.01, lon 37.01, inside the 6002 polygon (lat 55.005 to 55.015, lon 37.005
     * to 37.015).
     */
    private static final Point FAR = FACTORY.createPoint(new Coordinate(37.01, 55.01));
    /**
     * Start of the hour after the stats were stored; the 6002 hourly stats doc is dated with it.
     */
    private static long hourOfStats;

    @BeforeAll
    static void runBatchOfMessages() throws Exception {
        FileSystem fs = FileSystem.newInstance(new Configuration());
        // An existing places dataset is reused and not rebuilt.
        if (!fs.exists(new Path(PLACES))) {
            writePlaces();
        }
        appendBadCoordinate(fs);
        // Clears the partitions at START, START+15m and START+30m so the ones this run writes
        // start empty.
        for (long batch = START; batch <= BATCH; batch += TimeUnit.MINUTES.toMillis(15)) {
            fs.delete(new Path("/visitor_places/stream/dt=" + dt(batch)), true);
        }
        batches = new ManualBatches(() -> new PlacesStreaming().create(), START);
        findPlaces();
        // Must follow findPlaces, because the 6003 doc is centred on the building point.
        saveExtendDoc();
        // the first batch takes what the topic held before; the stats stored before the second one are known
        batches.runBatch();
        // Seeded only after the first batch, so it is the second batch that merges with them.
        storeStats();
        // These are two identical "b" messages, then "c", "f", an all-zero visitor, an
        // out-of-range latitude of 95 and the bad coordinate.
        batches.produce(
                message(RUN + "b", building), message(RUN + "b", building), message(RUN + "c", cafe), message(RUN + "f", FAR),
                message("00000000-0000-0000-0000-000000000000", building),
                "{\"vid\":\"" + RUN + "r\",\"lat\":95.0,\"lon\":37.61}",
                "{\"vid\":\"" + RUN + "x\",\"lat\":55.7001,\"lon\":37.7001}");
        batches.runBatch();
    }

    @AfterAll
    static void stop() {
        batches.close();
    }

    @Test
    void keepsHistoryAndParquetOfValidMessagesOnly() throws Exception {
        try (Connection connection = ConnectionFactory.createConnection(HbaseUtil.getHbaseConfig("visitor_places"));
             Table table = connection.getTable(TableName.valueOf("visitor_places"))) {
            // Row keys are visitor ids; column h:l holds the visitor's Snappy-compressed history.
            Result b = table.get(new Get(Bytes.toBytes(RUN + "b")));
            // the repeated message is one pair: lat, lon
            assertArrayEquals(new double[]{building.getY(), building.getX()},
                    Snappy.uncompressDoubleArray(b.getValue(Bytes.toBytes("h"), Bytes.toBytes("l"))));
            assertFalse(table.get(new Get(Bytes.toBytes(RUN + "c"))).isEmpty());
            // zero visitor, latitude out of range, bad coordinate
            assertTrue(table.get(new Get(Bytes.toBytes("00000000-0000-0000-0000-000000000000"))).isEmpty());
            assertTrue(table.get(new Get(Bytes.toBytes(RUN + "r"))).isEmpty());
            assertTrue(table.get(new Get(Bytes.toBytes(RUN + "x"))).isEmpty());
        }
        Set<String> rows = new HashSet<>();
        // The partition of the second batch, at dt(BATCH) in the local data centre.
        for (Row row : SparkSession.active().read().parquet("hdfs://ns-main/visitor_places/stream/dt=" + dt(BATCH) + "/dc=local")
                .collectAsList()) {
            // Rows from other visitors in the same batch are skipped.
            if (row.getString(0).startsWith(RUN)) {
                rows.add(row.getString(0) + " " + row.getDouble(1) + " " + row.getDouble(2));
            }
        }
        assertEquals(Set.of(RUN + "b " + building.getY() + " " + building.getX(), RUN + "c " + cafe.getY() + " " + cafe.getX(),
                RUN + "f 55.01 37.01"), rows);
    }

    @Test
    void appendsTypesOfBuildingsAndNearbyPointsToAerospike() {
        try (AerospikeClient client = new AerospikeClient("localhost", 3000)) {
            // Type 11 comes from the building the "b" point lies in, and type 1 from the cafe 11 m
            // south of "c".
            assertTrue(places(client, "b").contains(11L));
            assertTrue(places(client, "c").contains(1L));
            // "f" has a record, from its audience extension, but no places bin.
            assertNull(client.get(null, new Key("visitorAudience", "VisitorAudience", RUN + "f")).getList("pl"));
        }
    }

    @Test
    void mergesDayStatsStoredBefore() {
        // Counts the run's visitors whose places include building type 11; each of them adds to
        // the day's sketch.
        int inBuildings = 0;
        try (AerospikeClient client = new AerospikeClient("localhost", 3000)) {
            for (String visitor : new String[]{"b", "c"}) {
                inBuildings += places(client, visitor).contains(11L) ? 1 : 0;
            }
        }
        try (MongoRepository mongo = new MongoRepository("localhost:27017")) {
            DBObject stats = mongo.getCollection("places.Places").findOne(new BasicDBObject("AudienceId", 11L).append("Date", DAY));
            // Three visitors stored before plus the new ones, for example 4 if only "b" was placed
            // in a building.
            assertEquals(3 + inBuildings, new HyperLogLog((byte[]) stats.get("Hll")).getCount());
        }
    }

    @Test
    void extendsAudiencesOfPlacesStreamDocs() throws Exception {
        try (AerospikeClient client = new AerospikeClient("localhost", 3000)) {
            // "b" lies at the 6003 point, within its 30 m, and "f" lies inside the 6002 polygon.
            assertTrue(client.get(null, new Key("visitorAudience", "VisitorAudience", RUN + "b")).getList("f").contains(6003L));
            assertTrue(client.get(null, new Key("visitorAudience", "VisitorAudience", RUN + "f")).getList("f").contains(6002L));
        }
        try (Connection connection = ConnectionFactory.createConnection(HbaseUtil.getHbaseConfig("imported_audiences"));
             Table table = connection.getTable(TableName.valueOf("imported_audiences"))) {
            // The row key is the MD5 of the visitor id followed by the audience id, here
            // RUN+"f6002".
            Result row = table.get(new Get(Bytes.toBytes(BaseUtil.generateMd5Hash(RUN + "f" + 6002L))));
            assertEquals(RUN + "f", Bytes.toString(row.getValue(Bytes.toBytes("d"), Bytes.toBytes("vid"))));
            assertEquals(6002L, Bytes.toLong(row.getValue(Bytes.toBytes("d"), Bytes.toBytes("aid"))));
        }
        try (MongoRepository mongo = new MongoRepository("localhost:27017")) {
            DBObject hll = (DBObject) mongo.getCollection("places.SizeOnHour")
                    .findOne(new BasicDBObject("AudienceId", 6002L).append("Date", new Date(hourOfStats))).get("Hll");
            // two visitors stored before, one new
            byte[] dense = new byte[(1 << 14) + 1];
            dense[0] = 14;
            byte[] registers = (byte[]) hll.get("bytes");
            List<?> indexes = (List<?>) hll.get("indexes");
            for (int i = 0; i < registers.length; i++) {
                dense[1 + ((Number) indexes.get(i)).intValue()] = registers[i];
            }
            // Two stored visitors plus "f".
            assertEquals(3, new HyperLogLog(dense).getCount());
        }
    }

    private static List<?> places(AerospikeClient client, String visitor) {
        Record record = client.get(null, new Key("visitorAudience", "VisitorAudience", RUN + visitor));
        return record.getList("pl");
    }

    private static String message(String vid, Point point) {
        // JSON with lat taken from y and lon from x.
        return "{\"vid\":\"" + vid + "\",\"lat\":" + point.getY() + ",\"lon\":" + point.getX() + ",\"app\":\"st\",\"loc_type\":1,\"ip\":\"10.6.0.1\"}";
    }

    private static String dt(long batch) {
        // Formats in the JVM's default time zone, which must match the zone of the job's partition
        // names.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH_mm").format(new Date(batch));
    }

    /** A point inside the first building and one 11 m north of the first cafe of the places parquet. */
    private static void findPlaces() throws Exception {
        for (Row row : SparkSession.active().read().parquet(PLACES).collectAsList()) {
            // Column 1 of each row is a list of (type, WKT) tuples.
            for (Row tuple : row.<Row>getList(1)) {
                Geometry geometry = new WKTReader(FACTORY).read(tuple.getString(1));
                // The first two-dimensional building is used; its interior point is guaranteed to
                // lie inside the polygon.
                if (building == null && "building".equals(tuple.getString(0)) && geometry.getDimension() == 2) {
                    building = geometry.getInteriorPoint();
                } else if (cafe == null && "cafe".equals(tuple.getString(0)) && geometry instanceof Point) {
                    // A shift of 0.0001 degrees of latitude is about 11 m (0.0001 × 111 km) north
                    // of the cafe.
                    cafe = FACTORY.createPoint(new Coordinate(geometry.getCoordinate().x, geometry.getCoordinate().y + 0.0001));
                }
            }
        }
    }

    /** Our stored stats: type 11 of our day and audience 6002 of the coming hour, each of other visitors. */
    private static void storeStats() {
        HyperLogLog day = new HyperLogLog();
        HyperLogLog hour = new HyperLogLog();
        // The day sketch gets stored0 to stored2 (3 visitors), the hour sketch stored0 and stored1
        // (2 visitors).
        for (int i = 0; i < 3; i++) {
            day.offer(RUN + "stored" + i);
            if (i < 2) {
                hour.offer(RUN + "stored" + i);
            }
        }
        // Rounds down to the hour and adds one, so 10:20 becomes 11:00.
        hourOfStats = System.currentTimeMillis() / TimeUnit.HOURS.toMillis(1) * TimeUnit.HOURS.toMillis(1) + TimeUnit.HOURS.toMillis(1);
        try (MongoRepository mongo = new MongoRepository("localhost:27017")) {
            // Upsert of a single document: it is created when absent, or its Hll is replaced.
            mongo.getCollection("places.Places").update(new BasicDBObject("AudienceId", 11L).append("Date", DAY),
                    new BasicDBObject("$set", new BasicDBObject("Hll", day.getBytesWithPrecision())), true, false);
            DBCollection sizeOnHour = mongo.getCollection("places.SizeOnHour");
            // Removes older 6002 docs so that only this run's two stored visitors count.
            sizeOnHour.remove(new BasicDBObject("AudienceId", 6002L));
            // Stored in sparse form, as register indexes with their byte values.
            sizeOnHour.insert(new BasicDBObject("_id", RUN + "stored").append("AudienceId", 6002L).append("Date", new Date(hourOfStats))
                    .append("Hll", new BasicDBObject("indexes", hour.getSparseBytes()._1()).append("bytes", hour.getSparseBytes()._2())));
        }
    }

    /** The doc the extend FileWriter stores: a polygon around FAR (6002), a point of 30 m at the building (6003). */
    private static void saveExtendDoc() {
        List<double[]> polygon = new ArrayList<>();
        // A closed ring of lat,lon pairs, with the first corner repeated at the end.
        polygon.add(new double[]{55.005, 37.005, 55.005, 37.015, 55.015, 37.015, 55.015, 37.005, 55.005, 37.005});
        try (MongoRepository mongo = new MongoRepository("localhost:27017")) {
            DBCollection places = mongo.getCollection("audienceBuilderCache.places_stream");
            long now = System.currentTimeMillis();
            // Both docs are valid from one day before to one day after the wall-clock time of
            // setup.
            for (long id = 6002; id <= 6003; id++) {
                places.save(new BasicDBObject("_id", "st-test-" + id).append("Name", "st test").append("OverallId", id)
                        .append("BeginDate", new Date(now - TimeUnit.DAYS.toMillis(1))).append("EndDate", new Date(now + TimeUnit.DAYS.toMillis(1)))
                        .append("IsBuild", true).append("Locations", new BasicDBObject("type", "FeatureCollection")
                                .append("features", FileWriter.creatingFeatureList(id == 6002 ? polygon : List.of(new double[]{building.getY(), building.getX(), 30})))));
            }
        }
    }

    /** Our bad coordinate appended to the shared list of bad coordinates. */
    private static void appendBadCoordinate(FileSystem fs) throws Exception {
        Path path = new Path("/tmp/bad-coordinates-cut.csv");
        String text = "";
        // An absent file counts as empty text.
        if (fs.exists(path)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            fs.open(path).transferTo(bytes);
            text = bytes.toString(StandardCharsets.UTF_8);
        }
        // The coordinate is added only once, however many runs share the file.
        if (!text.contains(BAD_COORDINATE)) {
            // Empty text means the file is created (or overwritten when it exists but is empty);
            // otherwise it is appended to.
            try (OutputStream out = text.isEmpty() ? fs.create(path) : fs.append(path)) {
                // Inserts a newline first when the existing text does not end with one, so the
                // entry starts on its own line.
                out.write(((text.isEmpty() || text.endsWith("\n") ? "" : "\n") + BAD_COORDINATE + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** Places as GeometryPreprocessing makes them from a cafe node and a building polygon near lat 55.75, lon 37.61. */
    private static void writePlaces() throws Exception {
        HdfsPlacesData.features("/tmp/st-features/features.parquet",
                HdfsPlacesData.feature(0, "cafe", FACTORY.createPoint(new Coordinate(37.6105, 55.7505))),
                HdfsPlacesData.feature(1, "building", FACTORY.createPolygon(new Coordinate[]{
                        new Coordinate(37.612, 55.751), new Coordinate(37.613, 55.751), new Coordinate(37.613, 55.752),
                        new Coordinate(37.612, 55.752), new Coordinate(37.612, 55.751)})));
        // Turns the features written above into the places parquet read by findPlaces and the
        // streaming job.
        GeometryPreprocessing.main(new String[]{"/tmp/st-features", PLACES});
        // Stops the context the preprocessing left running before the caller creates the streaming
        // context.
        SparkContext.getOrCreate().stop();
    }
}
