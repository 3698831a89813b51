/*
 * Tags visitors whose points fall inside geofences read from MongoDB, then writes the resulting
 * audience memberships to HBase, Aerospike and hourly MongoDB stats. The geofences live in a
 * static map from geohash cell to (predicate, audience id) pairs. That map is loaded lazily by
 * getSettings and reloaded by a daemon timer every 30 minutes. run looks up each input key in that
 * map, turns matching points into distinct (visitor id, audience id) pairs, and feeds them to the
 * three stores.
 */
package ai.hybrid.places;

import ai.hybrid.places.models.Predicate;

import com.aerospike.client.Bin;
import com.aerospike.hadoop.mapreduce.AerospikeConfigUtil;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.targetix.helpers.AeroUtil;
import com.targetix.helpers.BaseUtil;
import com.targetix.helpers.HbaseUtil;
import com.targetix.helpers.HyperLogLog;
import com.targetix.helpers.MongoRepository;
import com.targetix.helpers.UpdateListOutputFormat;
import com.targetix.remarketing.models.RawVisitorAudience;
import com.targetix.remarketing.models.StatSparse;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.mapreduce.TableOutputFormat;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.storage.StorageLevel;
import org.bson.types.ObjectId;
import org.geotools.feature.FeatureIterator;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.geojson.feature.FeatureJSON;
import org.locationtech.geomesa.utils.geohash.GeoHash;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

import scala.Tuple2;

public class PlacesExtend {

    private static final Logger LOG = LogManager.getLogger(PlacesExtend.class);

    private static final Properties CONFIG = PlacesUtils.getConfig();
    /**
     * One hour in milliseconds, used to round the run time up to the next hour boundary.
     */
    private static final Long HOUR = TimeUnit.HOURS.toMillis(1);

    private static final String MONGO_HOSTS = CONFIG.getProperty("mongo.blue.hosts");
    private static final String MONGO_COLLECTION =
            CONFIG.getProperty("mongo.blue.collection.size_on_hour");
    private static final String EXTEND_COLLECTION_NAME =
            CONFIG.getProperty("mongo.blue.collection.places_stream");

    private static final String TABLE_IMPORT_AUDIENCES = "imported_audiences";
    private static final Configuration CONFIG_IMPORT = HbaseUtil.getHbaseConfig(TABLE_IMPORT_AUDIENCES,
            CONFIG.getProperty("zk.quorum.main"));

    private static final Configuration PLACES_AERO_CONFIG =
            AeroUtil.getAerospikeOutputConfig("visitorAudience", "VisitorAudience",
                    CONFIG.getProperty("aerospike.hosts"));

    /**
     * Point and polygon keys are both built at this precision; at 5 bits per base32 character, 30
     * bits gives 6-character geohash strings.
     */
    private static final Integer BIT_PRECISION = 30;

    private static final FeatureJSON featureJSON;
    /**
     * Volatile so the double-checked read in getSettings sees a fully built map; refreshes replace
     * the whole map rather than changing it in place.
     */
    private static volatile Map<String, List<Tuple2<Predicate<Point>, Long>>> settings = null;
    /**
     * Daemon thread, so the timer alone does not keep the JVM running.
     */
    private static final Timer timer = new Timer(true);
    private static final long delay = TimeUnit.MINUTES.toMillis(30);

    static {
        // The first timed refresh fires one delay (30 minutes) after class load; the initial load
        // comes from getSettings.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                updateSettings();
            }
        }, delay, delay);
        // The feature type declares the radius attribute so that FeatureJSON parses it; point
        // geofences read it when their predicates are built.
        final SimpleFeatureTypeBuilder builder = new SimpleFeatureTypeBuilder();
        builder.setName("Feature");
        builder.add("geometry", Geometry.class);
        builder.add("description", String.class);
        builder.add("radius", Double.class);
        final SimpleFeatureType featureType = builder.buildFeatureType();
        featureJSON = new FeatureJSON();
        featureJSON.setFeatureType(featureType);
        AerospikeConfigUtil.setAsyncMaxCommands(PLACES_AERO_CONFIG, 40);
        AeroUtil.setPutLastTsFunc(PLACES_AERO_CONFIG);
    }

    public static void run(JavaPairRDD<String, ArrayList<Tuple2<Point, String>>> input) {
        // Taken once, so the Spark lambdas capture one snapshot; a timer refresh during the job
        // does not change what this run matches.
        final Map<String, List<Tuple2<Predicate<Point>, Long>>> settings = getSettings();

        // With no settings loaded, or an empty map, the run writes nothing and logs nothing.
        if (settings != null && settings.size() > 0) {
            final long time = System.currentTimeMillis();
            // Each point under an input key is tested against every predicate stored for that key,
            // giving (visitor id, audience id) pairs. A visitor matching one audience through
            // several points would repeat, so distinct dedupes. The result is persisted to disk
            // because four later actions read it.
            JavaPairRDD<String, Long> distinct = input.flatMapToPair(t -> {
                final ArrayList<Tuple2<String, Long>> result = new ArrayList<>();
                final List<Tuple2<Predicate<Point>, Long>> predicates = settings.get(t._1());

                if (predicates != null) {
                    for (Tuple2<Predicate<Point>, Long> predicate : predicates) {
                        for (Tuple2<Point, String> pv : t._2()) {
                            if (predicate._1().test(pv._1)) {
                                result.add(new Tuple2<>(pv._2, predicate._2));
                            }
                        }
                    }
                }
                return result.iterator();
            }).distinct().setName("PlExtend").persist(StorageLevel.DISK_ONLY());

            // This count is the first action, so it computes the persisted pairs that the later
            // writes reuse.
            LOG.info("Places extend: " + distinct.count());

            // The row key is the MD5 of the visitor id followed by the audience id, e.g. "v1" and
            // 42 hash "v142". Repeat runs therefore rewrite the same row. The cell timestamp is
            // set 120 days after the run time.
            distinct.mapToPair(t -> {
                return new Tuple2<>(null,
                        new Put(BaseUtil.generateMd5Hash(t._1() + t._2()).getBytes(), time + TimeUnit.DAYS.toMillis(120))
                                .addColumn(RawVisitorAudience.FAM, RawVisitorAudience.COLUMN_VID, t._1().getBytes())
                                .addColumn(RawVisitorAudience.FAM, RawVisitorAudience.COLUMN_AID, Bytes.toBytes(t._2())));
            }).saveAsNewAPIHadoopFile("Save to Hbase", Object.class, Put.class, TableOutputFormat.class, CONFIG_IMPORT);

            // Collects each visitor's audience ids into one set, so Aerospike gets a single record
            // per visitor.
            final JavaPairRDD<String, HashSet<Long>> vas = distinct.aggregateByKey(
                    new HashSet<>(),
                    (Function2) (set, value) -> {
                        ((HashSet<Long>) set).add((Long) value);
                        return set;
                    },
                    (Function2) (set1, set2) -> {
                        ((HashSet<Long>) set1).addAll((HashSet<Long>) set2);
                        return set1;
                    }
            );

            vas.mapToPair(t -> {
                // The set becomes a list in bin "f"; how that list combines with an existing
                // record is decided by UpdateListOutputFormat.
                return new Tuple2<>(t._1, new Bin("f", new ArrayList(t._2)));
            }).saveAsNewAPIHadoopFile("SaveToAero", String.class, Bin.class, UpdateListOutputFormat.class, PLACES_AERO_CONFIG);

            // Swaps pairs to (audience id, visitor id), gathers each audience's visitors and folds
            // them into one HyperLogLog. collectAsMap brings these per-audience sketches to the
            // driver.
            Map<Long, HyperLogLog> statsByType = distinct.mapToPair((PairFunction) (entry -> {
                final Tuple2<String, Long> t = (Tuple2<String, Long>) entry;
                return t.swap();
            })).aggregateByKey(
                    new ArrayList<String>(),
                    (Function2) (list, value) -> {
                        ((ArrayList<String>) list).add((String) value);
                        return list;
                    },
                    (Function2) (list1, list2) -> {
                        ((ArrayList<String>) list1).addAll((ArrayList<String>) list2);
                        return list1;
                    }
            ).mapToPair((PairFunction) (entry) -> {
                final Tuple2<Long, ArrayList<String>> t = (Tuple2<Long, ArrayList<String>>) entry;
                final HyperLogLog hll = new HyperLogLog();
                t._2().forEach(v -> hll.offer(v));
                return new Tuple2<>(t._1(), hll);
            }).collectAsMap();

            // Integer division truncates to the start of the hour, then one hour is added. For
            // example, time 3,700,000 gives 3,600,000 + 3,600,000 = 7,200,000, the next boundary.
            final Date hourTrimmedTime = new Date(time / HOUR * HOUR + HOUR);

            try (
                    final MongoRepository repository = new MongoRepository(MONGO_HOSTS)
            ) {
                final DBCollection collection = repository.getCollection(MONGO_COLLECTION);

                statsByType.forEach((id, hyperLogLog) -> {
                    Tuple2<int[], byte[]> hll = hyperLogLog.getSparseBytes();

                    // There is one stats document per audience and hour bucket; the query object
                    // itself is what gets saved.
                    BasicDBObject query = new BasicDBObject("AudienceId", id).append("Date", hourTrimmedTime);
                    final DBObject one = collection.findOne(query);

                    // If a document exists, its _id is reused so save replaces it, and its sparse
                    // registers are merged in. Otherwise a new _id is made from the MD5 of a fresh
                    // ObjectId hex string.
                    if (one != null) {
                        StatSparse ss = new StatSparse(one);
                        query.append("_id", ss.id);

                        // Merging lets several runs within the same hour add up to one
                        // distinct-visitor estimate instead of overwriting each other.
                        hll = HyperLogLog.mergeSparse(hll._1(), hll._2(), (int[]) ss.indexes, (byte[]) ss.registers);
                    } else {
                        query.append("_id", BaseUtil.generateMd5Hash(new ObjectId().toHexString()));
                    }

                    query.append("Hll", new BasicDBObject("indexes", hll._1()).append("bytes", hll._2()));
                    // save inserts or replaces by _id, which is why _id is set on both branches.
                    collection.save(query);
                });
            }

            LOG.info("Places extend time: " + (System.currentTimeMillis() - time) + "ms");
        }
    }

    /**
     * Builds a fresh settings map from documents flagged IsBuild. Each such document's string form
     * is parsed as a GeoJSON feature collection. Documents whose EndDate has passed get IsBuild
     * cleared, so later loads skip them.
     */
    private static Map<String, List<Tuple2<Predicate<Point>, Long>>> loadPolygonsForBuild() {
        final Map<String, List<Tuple2<Predicate<Point>, Long>>> map = new HashMap<>();
        final Date current = new Date();

        LOG.info("Updating settings!");

        try (final MongoRepository repo = new MongoRepository(MONGO_HOSTS)) {
            DBCollection collection = repo.getCollection(EXTEND_COLLECTION_NAME);
            collection.find(new BasicDBObject("IsBuild", true)).forEach(dbo -> {
                Date beginDate = (Date) dbo.get("BeginDate");
                Date endDate = (Date) dbo.get("EndDate");
                Long overallId = (Long) dbo.get("OverallId");
                final String geoJsonDoc = dbo.toString();
                final StringReader reader = new StringReader(geoJsonDoc);
                final FeatureIterator<SimpleFeature> featureIterator;

                // Both bounds are exclusive: a document is skipped exactly at BeginDate or
                // EndDate, and one not yet begun stays flagged for later loads.
                if (current.after(beginDate) && current.before(endDate)) {
                    try {
                        featureIterator = featureJSON.streamFeatureCollection(reader);
                        while (featureIterator.hasNext()) {
                            final SimpleFeature feature = featureIterator.next();
                            HashSet<String> geohashes = new HashSet<>();
                            Predicate<Point> pred = null;
                            final Geometry geometry = (Geometry) feature.getDefaultGeometry();

                            // A point feature is keyed only by the geohash of its centre, and its
                            // predicate checks that PlacesUtils.getDistance from the centre is
                            // below the feature's radius.
                            if (geometry.getGeometryType().equalsIgnoreCase("Point")) {
                                geohashes.add(GeoHash.apply((Point) geometry, BIT_PRECISION).hash());
                                final double radius = (double) feature.getAttribute("radius");
                                pred = p -> PlacesUtils.getDistance((Point) geometry, p) < radius;
                            } else if (geometry.getGeometryType().equalsIgnoreCase("Polygon")) {
                                geohashes = PlacesUtils.genGeoHashes((Polygon) geometry, BIT_PRECISION).stream()
                                        .map(ch.hsr.geohash.GeoHash::toBase32)
                                        .collect(Collectors.toCollection(HashSet::new));
                                pred = geometry::contains;
                            }
                            final Predicate<Point> finalPred = pred;
                            geohashes.forEach(geohash -> {
                                // One cell can collect predicates from several features and
                                // documents, each tagged with its own OverallId.
                                map.computeIfAbsent(geohash, k -> new ArrayList<>()).add(new Tuple2<>(finalPred, overallId));
                            });

                        }

                        LOG.info("Settings were updated successfully!");
                    } catch (IOException e) {
                        // A parse error stops the rest of that document's features. Features
                        // already added stay in the map, and other documents are still read.
                        LOG.error(e.getMessage(), e);
                    }
                }

                // Checked even when the document was not active, so expired geofences are
                // unflagged in MongoDB.
                if (current.after(endDate)) {
                    collection.update(new BasicDBObject("_id", dbo.get("_id")),
                            new BasicDBObject("$set", new BasicDBObject("IsBuild", false)));
                }
            });
        }

        return map;
    }

    /**
     * Double-checked locking loads settings once on first use. If that load fails, settings stays
     * null and each later call tries again.
     */
    public static Map<String, List<Tuple2<Predicate<Point>, Long>>> getSettings() {
        if (settings == null) {
            synchronized (PlacesExtend.class) {
                if (settings == null) {
                    updateSettings();
                }
            }
        }
        return settings;
    }

    /**
     * Exceptions are swallowed, so a failed reload keeps the previous map. Before any successful
     * load, run does nothing.
     */
    private static void updateSettings() {
        try {
            settings = loadPolygonsForBuild();
        } catch (Exception ex) {
            // ignore
        }
    }
}
