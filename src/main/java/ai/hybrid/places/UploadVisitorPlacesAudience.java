/*
 * Builds place-based audiences in one Spark batch run and stores them in Aerospike, two HBase
 * tables and Mongo. Active period definitions are loaded from Mongo, and their combined date range
 * and geohash cells decide which visit rows are read from the batch and stream Parquet data. For
 * each period, a visitor is kept when a visit falls within a building's radius in the same geohash
 * cell. saveList then writes the audience out and merges a HyperLogLog size estimate into Mongo.
 * Finally, the period's last-update field is set to the run's start time.
 */
package ai.hybrid.places;

import ai.hybrid.places.models.PlacesPeriodModel;
import ai.hybrid.processing.time.TimeProcessor;

import au.com.bytecode.opencsv.CSVParser;

import ch.hsr.geohash.GeoHash;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.targetix.config.Config;
import com.targetix.helpers.BaseUtil;
import com.targetix.helpers.HbaseUtil;
import com.targetix.helpers.HyperLogLog;
import com.targetix.helpers.MongoRepository;
import com.targetix.remarketing.models.RawVisitorAudience;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.TimeUnit;
import java.util.stream.StreamSupport;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.mapreduce.TableOutputFormat;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.serializer.KryoSerializer;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.functions;
import org.apache.spark.storage.StorageLevel;

import scala.Tuple2;

public class UploadVisitorPlacesAudience {

    private static final String BATCH_PARQUET = "hdfs:/visitor_places/batch";
    private static final String STREAM_PARQUET = "hdfs:/visitor_places/stream";
    private static final String hosts = Config.MONGO.GREEN.hosts;
    private static final String collectionByPeriod = "audienceBuilderCache.places_period";
    /**
     * Mongo field that holds each period's last build time, read by PlacesPeriodModel and written
     * after each period is saved.
     */
    private static final String lastUpdateFieldName = Config.properties.getProperty("upload_visitor_places.field.last_update");
    private static final String tableNameIA = "imported_audiences";
    private static final String tableNameRVA = "raw_visitor_audience";
    private static final String mainQuorum = Config.properties.getProperty("zk.quorum.main");
    private static final Configuration tableIA =  HbaseUtil.getHbaseConfig(tableNameIA, mainQuorum);
    private static final Configuration tableRVA =  HbaseUtil.getHbaseConfig(tableNameRVA, mainQuorum);
    private static final Logger LOG = LogManager.getLogger(UploadVisitorPlacesAudience.class);

    static {
        LogManager.getRootLogger().setLevel(Level.WARN);
        LOG.setLevel(Level.INFO);
    }

    public static void main(String[] args) throws IOException {

        SparkConf sparkConf = new SparkConf()
                .setAppName(UploadVisitorPlacesAudience.class.getSimpleName())
                .set("spark.rdd.compress", "true")
                .set("spark.shuffle.compress", "true")
                .set("spark.serializer", KryoSerializer.class.getName())
                .set("spark.memory.fraction", "0.9")
                .set("spark.memory.storageFraction", "0.01")
                .set("spark.kryo.referenceTracking", "false")
                .set("spark.ui.showConsoleProgress", "false");
        JavaSparkContext jsc = new JavaSparkContext(sparkConf);
        SQLContext sqlContext = new SQLContext(jsc);

        ArrayList<PlacesPeriodModel> byPeriod = new ArrayList<>();
        Date now = new Date();

        // The same now is passed to every model and later stored as the last-update value, so
        // every period in one run shares one timestamp.
        try (MongoRepository mongoRepository = new MongoRepository(hosts)) {
            mongoRepository.getCollection(collectionByPeriod)
                    .find(new BasicDBObject("IsNotBuild", new BasicDBObject("$ne", true)))
                    .forEachRemaining(dbo -> {
                        PlacesPeriodModel m = new PlacesPeriodModel(dbo, lastUpdateFieldName, now);
                        if (!m.isSkip) {
                            byPeriod.add(m);
                        }
                    });
        }

        // Returning here also guarantees the border loop below sees at least one period.
        if (byPeriod.isEmpty()) {
            LOG.info("There are no periods for calculations in Mongo!!!");
            return;
        }

        // Coordinates known to be unreliable, stored as "lat,lon"
        HashSet<String> badCoords = new HashSet<>();
        CSVParser parser = new CSVParser();
        LOG.info("Start Reading csv");
        // The file is collected to the driver, and columns 0 and 1 are joined with a comma to
        // match the lat,lon key built per row below.
        for (String s : jsc.textFile("/tmp/bad-coordinates-cut.csv").collect()) {
            String[] line = parser.parseLine(s);
            badCoords.add(line[0]+","+line[1]);
        }
        LOG.info("Bad coordinates: " + badCoords.size());

        // Periods are processed in random order on each run.
        Collections.shuffle(byPeriod);

        // The sentinels start at the extremes, so after the loop startBorder is the earliest start
        // and finishBorder the latest finish of any period.
        long startBorder = Long.MAX_VALUE;
        long finishBorder = Long.MIN_VALUE;

        for (PlacesPeriodModel period : byPeriod) {
            if (period.startBorder < startBorder) {
                startBorder = period.startBorder;
            }
            if (period.finishBorder > finishBorder) {
                finishBorder = period.finishBorder;
            }
        }

        HashSet<String> geoHashes = new HashSet<>();
        byPeriod.forEach(period -> {
            // prepareCoordinaes must run before hashSet and ordMap are read, both here and in the
            // per-row lookup.
            period.prepareCoordinaes();
            geoHashes.addAll(period.hashSet);
        });
        LOG.info("Geohashes: " + geoHashes);

        String[] hashes = geoHashes.toArray(new String[0]);

        // Only the batch data is narrowed to the periods' geohash cells, while stream rows are
        // read in full and limited only by the date filter.
        Dataset<Row> batchDf = sqlContext.read()
                .parquet(BATCH_PARQUET)
                .filter(functions.col("hash").isin(hashes))
                .select("vid", "lat", "lon", "day").withColumnRenamed("day", "date");
        Dataset<Row> streamDf = sqlContext.read()
                .parquet(STREAM_PARQUET)
                .select("vid", "lat", "lon", "dt").withColumnRenamed("dt", "date");

        String startDate = TimeProcessor.formatDate(new Date(startBorder), "yyyy-MM-dd");
        String finishDate = TimeProcessor.formatDate(new Date(finishBorder), "yyyy-MM-dd");
        LOG.info("startDate: " + startDate + ", FinishDate: " + finishDate);

        // Dates are compared as strings against the yyyy-MM-dd borders, and the union is kept on
        // disk because every period rescans it.
        JavaRDD<Row> filteredDF = batchDf.union(streamDf)
                .filter(functions.col("date").geq(startDate).and(functions.col("date").leq(finishDate)))
                .toJavaRDD()
                .persist(StorageLevel.DISK_ONLY());

        LOG.info("Records in range: " + filteredDF.count());
        LOG.info("Start places_period");

        byPeriod.forEach(place -> {
            LOG.info("Next: " + place.overallId);
            // The place and badCoords are captured by the closure and shipped with each task, so
            // both must be serializable.
            JavaRDD<String> visitors = filteredDF
                    .map(row -> {
                        String visitorId = row.getString(0);
                        double latitude = row.getDouble(1);
                        double longitude = row.getDouble(2);

                        // The key uses Java's double-to-string, so it matches only when the CSV
                        // text is written the same way: 55.75 matches "55.75" but not "55.750".
                        if (place.isIgnoreBadCoods && badCoords.contains(latitude +","+ longitude)) {
                            return null;
                        }

                        // Each period uses its own bit precision, so the cell id matches the keys
                        // of that period's ordMap.
                        long ord = GeoHash.withBitPrecision(latitude, longitude, place.precision).ord();

                        // Each building is {lat, lon, radius}
                        ArrayList<double[]> buildList = place.ordMap.get(ord);
                        if (buildList != null) {
                            for (double[] building : buildList) {
                                // The inequality is strict, so a point exactly at the radius is
                                // excluded, and the first building that matches returns the
                                // visitor.
                                if (PlacesUtils.getDistance(latitude, longitude, building[0], building[1]) < building[2]) {
                                    return visitorId;
                                }
                            }
                        }
                        return null;
                    })
                    .filter(m -> m != null);

            // This count runs the full map once, and saveList computes it again before persisting.
            LOG.info("Result count " + visitors.count());

            LOG.info("Save: " + place.overallId);
            saveList(visitors, place.overallId, place.ttl);

            LOG.info("Update: " + place.overallId);
            // upsert and multi are both false, so only the existing period document with this id
            // is updated.
            try (MongoRepository rep = new MongoRepository(hosts)) {
                rep.getCollection(collectionByPeriod).update(
                        new BasicDBObject("_id", place.id),
                        new BasicDBObject("$set", new BasicDBObject(lastUpdateFieldName, now)),
                        false,
                        false
                );
            }

            LOG.info("Finish: " + place.overallId);
        });

        jsc.stop();
    }

    /**
     * Writes one period's visitors to AudienceSupply, both HBase tables and Mongo, keyed by
     * overallId, with ttl in days for the HBase cells.
     */
    private static void saveList(JavaRDD<String> rdd, Long overallId, int ttl) {

        // The partition count shrinks to a tenth, rounded up, so 25 partitions become 3, and the
        // result is persisted because it is read by several writes.
        rdd = rdd
                .repartition((int) Math.ceil(rdd.getNumPartitions() / 10.0))
                .setName("VisitorPlaces")
                .persist(StorageLevel.DISK_ONLY());

        LOG.info("Count: " + rdd.count());

        LOG.info("Save to Aero");
        AudienceSupply.saveInAllDatacenters(rdd, overallId);

        final byte[] emptyBytes = new byte[0];
        final byte[] audienceBytes = Bytes.toBytes(overallId);
        JavaPairRDD<byte[], Put> toHbase = rdd
                .mapToPair(vid -> {
                    // The row key is the MD5 of the visitor id followed by the audience id, so the
                    // same pair always hits the same row, and the cell timestamp is set ttl days
                    // ahead, for example 30 days adds 2592000000 ms.
                    Put put = new Put(BaseUtil.generateMd5Hash(vid + overallId).getBytes(), System.currentTimeMillis() + TimeUnit.DAYS.toMillis(ttl)) {{
                        addColumn(RawVisitorAudience.FAM, RawVisitorAudience.COLUMN_VID, vid.getBytes());
                        addColumn(RawVisitorAudience.FAM, RawVisitorAudience.COLUMN_AID, audienceBytes);
                    }};
                    return new Tuple2<>(emptyBytes, put);
                });

        LOG.info("Save to Hbase(IA)");
        // Both saves recompute toHbase from the persisted rdd and write identical Puts to the two
        // tables.
        toHbase.saveAsNewAPIHadoopFile("Save", byte[].class, Put.class, TableOutputFormat.class, tableIA);
        LOG.info("Save to Hbase(RAW)");
        toHbase.saveAsNewAPIHadoopFile("Save", byte[].class, Put.class, TableOutputFormat.class, tableRVA);

        LOG.info("Save to Mongo(stats)");
        HyperLogLog hll = new HyperLogLog();

        // Each visitor is tagged with its partition index so that the loop below can pull one
        // partition at a time.
        JavaRDD<Tuple2<Integer, String>> withIndexes = rdd
                .mapPartitionsWithIndex(
                        (idx, part) ->
                                StreamSupport.stream(Spliterators.spliteratorUnknownSize(part, Spliterator.DISTINCT | Spliterator.NONNULL | Spliterator.SUBSIZED), false)
                                        .map(t -> new Tuple2<>(idx, t))
                                        .iterator(),
                        true)
                .setName("With indexes").persist(StorageLevel.DISK_ONLY());

        // Collect one partition at a time to keep driver memory bounded
        for (int i = 0; i < rdd.getNumPartitions(); i++) {
            final int part = i;
            // Each pass is a separate Spark job that filters the whole persisted set and collects
            // one partition's ids into the driver-side HyperLogLog.
            withIndexes
                    .filter(t -> part == t._1)
                    .map(t -> t._2)
                    .collect()
                    .forEach(hll::offer);
        }

        // The stats document's _id is the MD5 of the audience id, so every run for one audience
        // reads and writes the same document.
        try (MongoRepository mongoRepository = new MongoRepository(Config.MONGO.BLUE.hosts)) {
            DBCollection collection = mongoRepository.getCollection(Config.MONGO.BLUE.collectionSize);
            BasicDBObject query = new BasicDBObject("_id", BaseUtil.generateMd5Hash(overallId.toString()))
                    .append("AudienceId", overallId);

            BasicDBObject one = (BasicDBObject) collection.findOne(query);
            // When a stored sketch exists, it is merged with this run's sketch, so Size estimates
            // the union of all visitors saved so far.
            HyperLogLog tmpHll = one == null ? hll : HyperLogLog.merge(hll, new HyperLogLog((byte[]) one.get("Hll")));
            // Upsert is true, so the first run for an audience creates the document with both
            // query fields plus Date, Size and Hll.
            collection.update(
                    query,
                    new BasicDBObject("$set",
                            new BasicDBObject("Date", new Date())
                                    .append("Size", tmpHll.getCount())
                                    .append("Hll", tmpHll.getBytesWithPrecision())
                    ),
                    true,
                    false
            );
        }
    }
}
