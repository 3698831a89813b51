/*
 * Counts the distinct visitors whose recorded positions fall inside the target points or polygons
 * of one calculation, within its date range and optional hour-of-day window. `main` loads the
 * calculation's parameters and uploaded target file from MongoDB through `mapFiller`, then parses
 * each CSV line into a `Checkable`. It indexes the targets by geohash cell at the precision shared
 * by most of them. It scans the visitor-places Parquet data with Spark, matching each row first by
 * cell and then by an exact `check`. It saves the distinct ids as one text file, reports the
 * count, and writes it back to the same MongoDB document through `statusUpdater`.
 */
package ai.hybrid.backend;

import ai.hybrid.places.GetVisitorPlacesHdfsUseHash;
import ai.hybrid.places.PlacesUtils;
import ai.hybrid.places.models.Checkable;
import ai.hybrid.places.models.PointChecker;
import ai.hybrid.places.models.PolygonChecker;
import ai.hybrid.processing.time.TimeProcessor;
import ai.hybrid.reports.Utils;

import au.com.bytecode.opencsv.CSVParser;

import ch.hsr.geohash.GeoHash;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.WriteResult;
import com.targetix.config.Config;
import com.targetix.helpers.MongoRepository;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.serializer.KryoSerializer;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.functions;
import org.apache.spark.storage.StorageLevel;
import org.bson.types.ObjectId;

public class GetVisitorsHdfsUseHashBackend {
    private static final String HOSTS = Config.MONGO.GREEN.hosts;
    private static final String COLLECTION_NAME = "pointer_processor.calculation";
    private static final Logger LOG = LogManager.getLogger(GetVisitorsHdfsUseHashBackend.class);
    /**
     * `DAY` and `HOUR` turn a millisecond timestamp into an hour of the day at the row filter.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);
    /**
     * SRID 4326 marks the polygons as plain latitude/longitude degrees.
     */
    private static final GeometryFactory geometryFactory = new GeometryFactory(new PrecisionModel(), 4326);
    private static final String BAD_COORDS_PATH = "/tmp/bad-coordinates-cut.csv";
    /**
     * Five placeholders, filled in order with the file name, default radius, start date, finish
     * date and visitor count.
     */
    private static final String MSG_FORMAT = "VP[%s, %s, %s, %s]: %d";

    /**
     * `args[0]` must be the hex ObjectId of the calculation document; the full argument array only
     * shapes the output directory name.
     */
    public static void main(String[] args) throws IOException {
        // The Spark application name comes from `GetVisitorPlacesHdfsUseHash`, not from this
        // class.
        SparkConf sparkConf = new SparkConf().setAppName(GetVisitorPlacesHdfsUseHash.class.getSimpleName())
                .set("spark.rdd.compress", "true")
                .set("spark.shuffle.compress", "true")
                .set("spark.serializer", KryoSerializer.class.getName())
                .set("spark.memory.fraction", "0.9")
                .set("spark.memory.storageFraction", "0.01")
                .set("spark.kryo.referenceTracking", "false")
                .set("spark.ui.showConsoleProgress", "false");

        JavaSparkContext jsc = new JavaSparkContext(sparkConf);
        SQLContext sql = new SQLContext(jsc);
        CSVParser parser = new CSVParser();

        // Keys are built as "lat,lon" text, and the row filter builds its keys by concatenating
        // doubles. A CSV entry matches only if it is written the way Java prints a double, so
        // "55.7,37.6" matches and "55.70,37.60" does not.
        HashSet<String> badCoords = new HashSet<>();
        // Counts how many targets need each geohash precision, so one precision can serve the
        // whole index.
        HashMap<Integer, AtomicInteger> map = new HashMap<>();
        ArrayList<Checkable> targets = new ArrayList<>();

        // The whole bad-coordinates file is collected to the driver, and only its first two fields
        // are kept.
        for (String s : jsc.textFile(BAD_COORDS_PATH).collect()) {
            String[] line = parser.parseLine(s);
            badCoords.add(line[0] + "," + line[1]);
        }

        LOG.info("Bad coordinates: " + badCoords.size());

        // A document with `calculationParams` must exist; otherwise `localFile` is absent and the
        // Scanner below cannot be built.
        Map<String, Object> dataMap = mapFiller(args[0]);

        Scanner scanner = new Scanner((File) dataMap.get("localFile"));
        while (scanner.hasNextLine()) {
            String s = scanner.nextLine();
            String[] line = parser.parseLine(s);

            int precision;

            // More than three fields means a polygon given as lat,lon pairs; an odd trailing field
            // is dropped by the integer division. JTS requires the last pair to repeat the first
            // so the ring is closed.
            if (line.length > 3) {
                // polygon
                Coordinate[] coordinates = new Coordinate[line.length / 2];
                for (int i = 0; i < line.length / 2; i++) {
                    double lat = Double.parseDouble(line[i * 2]);
                    double lon = Double.parseDouble(line[i * 2 + 1]);

                    // JTS coordinates are x then y, so longitude goes first.
                    coordinates[i] = new Coordinate(lon, lat);
                }

                Polygon polygon = geometryFactory.createPolygon(coordinates);
                targets.add(new PolygonChecker(polygon));

                precision = PlacesUtils.getPrecision(polygon);
            } else {
                // point
                double lat = Double.parseDouble(line[0]);
                double lon = Double.parseDouble(line[1]);
                // A third field overrides the radius; two-field lines fall back to the
                // calculation's `radius`, stored as a Long.
                double radius = line.length == 3 ? Double.parseDouble(line[2]) : (Long) dataMap.get("radius");

                targets.add(new PointChecker(lat, lon, radius));

                precision = PlacesUtils.getPrecision(lat, lon, radius);
            }

            map.computeIfAbsent(precision, k -> new AtomicInteger()).incrementAndGet();
        }
        scanner.close();

        LOG.info("Parsing is done!");

        // Picks the precision used by most targets; an empty target file leaves the map empty, and
        // `get()` then throws.
        int precision = map.entrySet().stream().max(Comparator.comparing(e -> e.getValue().get())).get().getKey();

        LOG.info("Input targets: " + targets.size());
        LOG.info("Precision: " + precision);

        // Maps a geohash cell ordinal to every target overlapping it; a target can sit under
        // several cells.
        HashMap<Long, ArrayList<Checkable>> hashMap = new HashMap<>();
        HashSet<String> hashSet = new HashSet<>();
        for (Checkable target : targets) {
            Set<GeoHash> geoHashes = target.getGeoHashes(precision);
            HashSet<Long> ords = PlacesUtils.geoHashToOrds(geoHashes);
            ords.forEach(ord -> hashMap.computeIfAbsent(ord, k -> new ArrayList<>()).add(target));

            // A separate set of cells from `getGeoHashes(5)`, kept as base32 strings, is matched
            // against the Parquet `hash` column so Spark can skip rows early.
            target.getGeoHashes(5).forEach(hash -> hashSet.add(hash.toBase32()));
        }

        LOG.info("GeoHashes: " + hashMap.size());

        boolean isCheckHour;
        boolean isInvert;
        // The hour check is skipped for a full 0–24 window. A start later than the finish, such as
        // 22 to 6, marks a window that wraps past midnight.
        if (dataMap.containsKey("startHour") && dataMap.containsKey("finishHour")) {
            isCheckHour = (long) dataMap.get("startHour") != 0 || (long) dataMap.get("finishHour") != 24;
            isInvert = (long) dataMap.get("startHour") > (long) dataMap.get("finishHour");
        } else {
            isCheckHour = false;
            isInvert = false;
        }

        String[] hashes = hashSet.toArray(new String[0]);

        String startDate = TimeProcessor.formatDate((Date) dataMap.get("startDate"), "yyyy-MM-dd");
        String finishDate = TimeProcessor.formatDate((Date) dataMap.get("finishDate"), "yyyy-MM-dd");

        // These are unboxed inside the row lambda only when `isCheckHour` is true, so they may be
        // null otherwise.
        Long startHour = (Long) dataMap.get("startHour");
        Long finishHour = (Long) dataMap.get("finishHour");

        // Day bounds compare as strings, which orders correctly because yyyy-MM-dd text sorts like
        // the dates themselves.
        JavaRDD<String> visitors = sql.read().parquet("/visitor_places/batch")
                .filter(functions.col("day").geq(startDate).and(functions.col("day").leq(finishDate))
                        .and(functions.col("hash").isin(hashes)))
                .toJavaRDD().map(row -> {
                    // Columns are read by position: 0 is the visitor id, 1 latitude, 2 longitude,
                    // 3 the timestamp.
                    String visitorId = row.getString(0);

                    final double lat = row.getDouble(1);
                    final double lon = row.getDouble(2);

                    if (badCoords.contains(lat + "," + lon)) {
                        return null;
                    }

                    // Re-hashes the row at the same bit precision as the index, so the ordinal
                    // lands in the same bucket as the targets.
                    long ord = GeoHash.withBitPrecision(lat, lon, precision).ord();

                    if (isCheckHour) {
                        long timestamp = row.getLong(3);
                        // Hour counted from the start of the timestamp's epoch day. For example,
                        // 90,000,000 % 86,400,000 = 3,600,000, which divided by 3,600,000 gives
                        // hour 1.
                        long hour = (timestamp % DAY) / HOUR;
                        // Inverted range wraps around midnight
                        if (isInvert) {
                            // For 22 to 6, hour 23 and hour 3 pass, while hour 12 is both below 22
                            // and at least 6, so it is dropped.
                            if (hour < startHour && hour >= finishHour) {
                                return null;
                            }
                        } else {
                            // For 9 to 18, hours 9 through 17 pass; the finish hour itself is
                            // excluded.
                            if (hour < startHour || hour >= finishHour) {
                                return null;
                            }
                        }
                    }

                    // The cell lookup only narrows the candidates; `check` makes the exact point
                    // or polygon test.
                    ArrayList<Checkable> buildings = hashMap.get(ord);
                    if (buildings != null) {
                        for (Checkable building : buildings) {
                            if (building.check(lat, lon)) {
                                return visitorId;
                            }
                        }
                    }

                    // A null marks a non-matching row and is removed by the next filter.
                    return null;
                })
                .filter(value -> value != null)
                .distinct()
                .persist(StorageLevel.DISK_ONLY());

        long count = visitors.count();

        LOG.info("Total: " + count);
        Utils.sendMessage(String.format(MSG_FORMAT, dataMap.get("fileName"), dataMap.get("radius"), startDate, finishDate, count));

        // One partition gives a single part file. Slashes and colons from the arguments are
        // replaced so they don't form path separators, and the current time keeps each run's
        // directory distinct.
        visitors.repartition(1)
                .saveAsTextFile("/tmp/visitor_places_" + Arrays.toString(args).replace('/', '-').replace(':', '-') + "_" + System.currentTimeMillis());

        // The status is set to done only after the results have been saved.
        statusUpdater(args[0], "done", count);

        jsc.close();
    }

    /**
     * Copies the matching document's `calculationParams` into a flat map, and writes its
     * `fileData` bytes to a temp file stored under `localFile`. `createTempFile` rejects a
     * `fileName` shorter than three characters. Any failure is rethrown unchecked.
     */
    private static Map<String, Object> mapFiller(String calculationId) {
        Map<String, Object> dataMap = new HashMap<>();
        try (MongoRepository mongoRepository = new MongoRepository(HOSTS)) {
            mongoRepository.getCollection(COLLECTION_NAME)
                    .find(new BasicDBObject("_id", new ObjectId(calculationId)))
                    .forEachRemaining(dbo -> {
                        BasicDBObject calcParams = (BasicDBObject) dbo.get("calculationParams");
                        if (calcParams != null) {
                            dataMap.putAll(calcParams);
                            try {
                                File tempFile = File.createTempFile((String) dataMap.get("fileName"), null);
                                dataMap.put("localFile", tempFile);
                                LOG.info("Temporary File created: " + tempFile.getAbsolutePath());

                                try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                                    fos.write((byte[]) dataMap.get("fileData"));
                                    fos.flush();
                                }
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return dataMap;
    }

    /**
     * Uses `$set` so only `status` and `result` inside `calculationParams` change. `getN()`
     * reports how many documents matched the id.
     */
    private static void statusUpdater(String calculationId, String status, Long newResultValue) {
        try (MongoRepository mongoRepository = new MongoRepository(HOSTS)) {
            DBCollection collection = mongoRepository.getCollection(COLLECTION_NAME);

            BasicDBObject filter = new BasicDBObject("_id", new ObjectId(calculationId));

            BasicDBObject updateFields = new BasicDBObject("calculationParams.status", status);
            updateFields.append("calculationParams.result", newResultValue);

            BasicDBObject updateOperation = new BasicDBObject("$set", updateFields);

            WriteResult result = collection.update(filter, updateOperation);

            if (result.getN() > 0) {
                LOG.info("Status and result in calculationParams updated successfully.");
            } else {
                LOG.info("No document found with ID: " + calculationId);
            }
        }
    }
}
