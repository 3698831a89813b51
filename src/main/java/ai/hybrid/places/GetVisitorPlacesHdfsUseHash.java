/*
 * Finds the distinct IDs of visitors seen inside any target area within a day range, reading
 * parquet rows from HDFS with Spark SQL. Targets are points or polygons read from a local CSV and
 * indexed by geohash ord at the most common precision. Their geohash cells from getGeoHashes(5),
 * as base-32 strings, also prune rows through the parquet "hash" column before any per-point
 * check. Each remaining row is one location that passes the bad-coordinate and hour filters and a
 * target check. The result is counted, optionally announced by message, and saved as text.
 */
package ai.hybrid.places;

import ai.hybrid.places.models.Checkable;
import ai.hybrid.places.models.Opt;
import ai.hybrid.places.models.PointChecker;
import ai.hybrid.places.models.PolygonChecker;

import au.com.bytecode.opencsv.CSVParser;

import ch.hsr.geohash.GeoHash;

import ai.hybrid.reports.Utils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.serializer.KryoSerializer;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.functions;
import org.apache.spark.storage.StorageLevel;

/**
 * Input visitor_places from HDFS parquet data at /visitor_places/batch,
 * filtered by the "day" and "hash" columns.
 */
public class GetVisitorPlacesHdfsUseHash {
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);
    private static final GeometryFactory geometryFactory = new GeometryFactory(new PrecisionModel(), 4326);
    private static final String BAD_COORDS_PATH = "/tmp/bad-coordinates-cut.csv";
    /**
     * Filled with the target file name, radius, start day, finish day and the visitor count.
     */
    private static final String MSG_FORMAT = "VP[%s, %s, %s, %s]: %d";

    public static void main(String[] args) throws IOException {
        final Opt opt = Opt.parseArgs(args);

        SparkConf sparkConf = new SparkConf()
                .setAppName(GetVisitorPlacesHdfsUseHash.class.getSimpleName())
                .set("spark.rdd.compress", "true")
                .set("spark.shuffle.compress", "true")
                .set("spark.serializer", KryoSerializer.class.getName())
                .set("spark.memory.fraction", "0.9")
                .set("spark.memory.storageFraction", "0.01")
                .set("spark.kryo.referenceTracking", "false")
                .set("spark.ui.showConsoleProgress", "false");
        JavaSparkContext jsc = new JavaSparkContext(sparkConf);
        // The SQL context is needed to read the parquet data.
        SQLContext sql = new SQLContext(jsc);

        final CSVParser parser = new CSVParser();
        final HashSet<String> badCoords = new HashSet<>();
        // Bad coordinates are loaded from HDFS only when ignoring is on, and are matched as text
        // against each row's lat and lon.
        if (opt.isBadIgnore) {
            //load bad coordinates
            for (String s : jsc.textFile(BAD_COORDS_PATH).collect()) {
                String[] line = parser.parseLine(s);
                badCoords.add(line[0] + "," + line[1]);
            }
            System.out.println("Bad coordinates: " + badCoords.size());
        }

        //load targets
        ArrayList<Checkable> targets = new ArrayList<>();
        HashMap<Integer, AtomicInteger> map = new HashMap<>();
        // Targets are read through a Scanner from the driver's local filesystem, not through
        // Spark.
        Scanner scanner = new Scanner(new File(opt.fileName));
        while (scanner.hasNextLine()) {
            String s = scanner.nextLine();
            String[] line = parser.parseLine(s);
            final int precision;
            // More than three fields form a polygon of lat,lon pairs. JTS takes longitude as x,
            // and an odd trailing field is dropped.
            if (line.length > 3) {
                //polygon
                Coordinate[] coordinates = new Coordinate[line.length / 2];
                for (int i = 0; i < line.length/2; i++) {
                    double lat = Double.parseDouble(line[i*2]);
                    double lon = Double.parseDouble(line[i*2 + 1]);
                    coordinates[i] = new Coordinate(lon, lat);
                }
                Polygon polygon = geometryFactory.createPolygon(coordinates);
                targets.add(new PolygonChecker(polygon));
                precision = PlacesUtils.getPrecision(polygon);
            } else {
                //point
                double lat = Double.parseDouble(line[0]);
                double lon = Double.parseDouble(line[1]);
                // A third field overrides the default radius from the options.
                final double radius = line.length == 3 ? Double.parseDouble(line[2]) : opt.radius;
                targets.add(new PointChecker(lat, lon, radius));
                precision = PlacesUtils.getPrecision(lat, lon, radius);
            }
            map.computeIfAbsent(precision, k -> new AtomicInteger()).incrementAndGet();
        }
        // The most voted precision is used for all targets; an empty target file makes get()
        // throw.
        final int precision = map.entrySet().stream().max(Comparator.comparing(e1 -> e1.getValue().get())).get().getKey();


        System.out.println("Input targets: " + targets.size());
        System.out.println("Precision: " + precision);

        //calc cuts
        HashMap<Long, ArrayList<Checkable>> hashMap = new HashMap<>();
        // These base-32 strings from getGeoHashes(5) are compared with the parquet hash column to
        // skip rows far from every target.
        HashSet<String> hashSet = new HashSet<>();
        for (Checkable target : targets) {
            Set<GeoHash> geoHashes = target.getGeoHashes(precision);
            HashSet<Long> ords = PlacesUtils.geoHashToOrds(geoHashes);
            // The ord index holds candidate targets per cell at the chosen precision.
            ords.forEach(ord -> hashMap.computeIfAbsent(ord, k -> new ArrayList<>()).add(target));
            target.getGeoHashes(5).forEach(h -> hashSet.add(h.toBase32()));
        }
        System.out.println("GeoHashes: " + hashMap.size());

        // Hour filtering applies only when the window is narrower than 0 to 24; a start above the
        // finish wraps past midnight.
        boolean isCheckHour = opt.startHour != 0 || opt.finishHour != 24;
        boolean isInvert = opt.startHour > opt.finishHour;

        String[] hashes = hashSet.toArray(new String[hashSet.size()]);

        //filter rows by day range and geohash
        JavaRDD<String> visitors = sql.read().parquet("/visitor_places/batch")
                .filter(functions.col("day").geq(opt.startDay).and(functions.col("day").leq(opt.finishDay)).and(functions.col("hash").isin(hashes)))
                .toJavaRDD()
                .map(input -> {
                    // Columns are read by position: visitor ID, then lat, then lon, with the
                    // timestamp in column 3.
                    String visitorId = input.getString(0);
                    double lat = input.getDouble(1);
                    double lon = input.getDouble(2);

                    // A bad coordinate drops the row before any index lookup.
                    if (opt.isBadIgnore && badCoords.contains(lat + "," + lon)) return null;

                    long ord = GeoHash.withBitPrecision(lat, lon, precision).ord();

                    if (isCheckHour) {
                        long timestamp = input.getLong(3);
                        // Example: timestamp 90,000,000 ms gives 3,600,000 ms into the UTC day,
                        // which is hour 1.
                        long hour = (timestamp % DAY) / HOUR;
                        if (isInvert) {
                            // With start 22 and finish 6, hour 10 is dropped while hours 23 and 3
                            // pass.
                            if (hour < opt.startHour && hour >= opt.finishHour) return null;
                        } else {
                            if (hour < opt.startHour ||  hour >= opt.finishHour) return null;
                        }
                    }

                    // The ord must use the same bit precision as the index, otherwise the lookup
                    // finds no candidates.
                    ArrayList<Checkable> buildings = hashMap.get(ord);
                    if (buildings != null) {
                        for (Checkable building : buildings) {
                            if (building.check(lat, lon)) {
                                return visitorId;
                            }
                        }
                    }
                    return null;
                })
                .filter(input -> input != null)
                .distinct()
                .persist(StorageLevel.DISK_ONLY());

        // Counting runs the whole pipeline once, and the persisted RDD then feeds the save.
        long count = visitors.count();
        System.out.println("Total: " + count);

        if (opt.isSendMessage) {
            // The message always shows the radius from the options, even when target lines carry
            // their own radii.
            Utils.sendMessage(String.format(MSG_FORMAT, opt.fileName, opt.radius, opt.startDay, opt.finishDay, count));
        }
        // One partition gives a single output file, named from the sanitized arguments and the
        // current milliseconds.
        visitors.repartition(1)
                .saveAsTextFile("/tmp/visitor_places_" + Arrays.toString(args).replace('/', '-').replace(':', '-') + "_" + System.currentTimeMillis());
    }
}
