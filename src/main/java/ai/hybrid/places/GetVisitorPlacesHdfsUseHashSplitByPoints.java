/*
 * Finds which visitors were seen at which target places. Targets come from a local CSV and are
 * either polygons or points with a radius. Each target is indexed under every geohash cell it
 * covers, at the precision that most targets want. Visitor location rows are then read from
 * parquet, narrowed by day and coarse geohash, and dropped if they fall outside the hour window or
 * match a bad coordinate. Each remaining point is checked only against the targets in its own
 * cell. The distinct (visitor, place) pairs are counted in total and per place, and a summary
 * message can be sent at the end.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.serializer.KryoSerializer;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.functions;
import org.apache.spark.storage.StorageLevel;

import scala.Tuple2;

public class GetVisitorPlacesHdfsUseHashSplitByPoints {

    /**
     * DAY and HOUR turn an epoch-millisecond timestamp into a UTC hour of day: (90,000,000 %
     * 86,400,000) / 3,600,000 = 1.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);

    /**
     * SRID 4326 means plain longitude/latitude degrees, with JTS storing x as longitude and y as
     * latitude.
     */
    private static final GeometryFactory geometryFactory = new GeometryFactory(new PrecisionModel(), 4326);

    /**
     * Each line of this file starts with lat, lon. The pair is joined into the string key
     * "lat,lon", which must equal Double-to-String concatenation in the filter, so "55.70" in the
     * file would never match the double 55.7.
     */
    private static final String BAD_COORDS_PATH = "/tmp/bad-coordinates-cut.csv";
    /**
     * The placeholders are the target file, the radius, the start day, the finish day and the
     * distinct pair count.
     */
    private static final String MSG_FORMAT = "VP[%s, %s, %s, %s]: %d";

    public static void main(String[] args) throws IOException {
        Opt opt = Opt.parseArgs(args);

        SparkConf sparkConf = new SparkConf()
                .setAppName(GetVisitorPlacesHdfsUseHashSplitByPoints.class.getSimpleName())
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


        // Built on the driver and captured by the Spark closure, so every executor gets its own
        // copy of the set.
        HashSet<String> badCoords = new HashSet<>();
        if (opt.isBadIgnore) {
            for (String s : jsc.textFile(BAD_COORDS_PATH).collect()) {
                String[] line = parser.parseLine(s);
                badCoords.add(line[0] + "," + line[1]);
            }

            System.out.println("Bad coordinates: " + badCoords.size());
        }


        ArrayList<Checkable> targets = new ArrayList<>();
        HashMap<Integer, AtomicInteger> map = new HashMap<>();
        HashMap<Checkable, String> names = new HashMap<>();
        // Read with a Scanner, so the target file must exist on the driver's local disk, not in
        // HDFS.
        Scanner scanner = new Scanner(new File(opt.fileName));
        while (scanner.hasNextLine()) {
            String s = scanner.nextLine();
            String[] line = parser.parseLine(s);

            int precision;
            // More than three fields means a polygon given as lat,lon pairs, and an odd trailing
            // field is ignored. JTS rejects a ring that is not closed, so a triangle needs 8
            // fields, with the first vertex repeated at the end.
            if (line.length > 3) {
                Coordinate[] coordinates = new Coordinate[line.length / 2];
                for (int i = 0; i < line.length / 2; i++) {
                    double lat = Double.parseDouble(line[i * 2]);
                    double lon = Double.parseDouble(line[i * 2 + 1]);
                    // Coordinate takes (x, y), so lon goes first even though the file lists lat
                    // first.
                    coordinates[i] = new Coordinate(lon, lat);
                }
                Polygon polygon = geometryFactory.createPolygon(coordinates);
                targets.add(new PolygonChecker(polygon));
                // A polygon's display name is its whole raw CSV line, keyed by the checker
                // instance that is later found in the cell index.
                names.put(targets.get(targets.size() - 1), s);

                precision = PlacesUtils.getPrecision(polygon);
            } else {
                double lat = Double.parseDouble(line[0]);
                double lon = Double.parseDouble(line[1]);
                // Three fields give a per-row radius. Two fields fall back to the command-line
                // radius.
                double radius = line.length == 3 ? Double.parseDouble(line[2]) : opt.radius;
                targets.add(new PointChecker(lat, lon, radius, lat + "," + lon));

                precision = PlacesUtils.getPrecision(lat, lon, radius);
            }

            // Counts how many targets want each precision, so the most common one can be picked
            // next.
            map.computeIfAbsent(precision, k -> new AtomicInteger()).incrementAndGet();
        }

        // Picks the precision shared by the most targets, e.g. {30→5, 35→2} gives 30. Ties depend
        // on HashMap order, and an empty target file makes get() throw.
        int precision = map.entrySet().stream().max(Comparator.comparing(e -> e.getValue().get())).get().getKey();
        System.out.println("Input targets: " + targets.size());
        System.out.println("Precision: " + precision);


        // Maps a geohash ord to every target whose cover set includes that cell. One target can
        // sit in many cells, and one cell can hold many targets.
        HashMap<Long, ArrayList<Checkable>> hashMap = new HashMap<>();
        HashSet<String> hashSet = new HashSet<>();
        for (Checkable target : targets) {
            Set<GeoHash> geoHashes = target.getGeoHashes(precision);

            PlacesUtils.geoHashToOrds(geoHashes).forEach(ord ->
                    hashMap.computeIfAbsent(ord, k -> new ArrayList<>()).add(target));

            // The precision-5 base32 hashes feed the isin filter on the parquet "hash" column, so
            // only rows near some target are read.
            for (GeoHash g : target.getGeoHashes(5))
                hashSet.add(g.toBase32());
        }


        System.out.println("GeoHashes: " + hashMap.size());


        // Hour filtering runs only when the window differs from the full 0–24 day.
        boolean isCheckHour = opt.startHour != 0 || opt.finishHour != 24;
        // When start > finish the window wraps past midnight. For 22→6 an hour is dropped only if
        // it is below 22 and at least 6, so hours 22–23 and 0–5 are kept.
        boolean isInvert = opt.startHour > opt.finishHour;
        String[] hashes = hashSet.toArray(new String[hashSet.size()]);

        JavaPairRDD<String, String> visitorPoints = sql.read()
                .parquet("/visitor_places/batch")

                .filter(functions.col("day").geq(opt.startDay)
                        .and(functions.col("day").leq(opt.finishDay))
                        .and(functions.col("hash").isin((Object[]) hashes)))

                .toJavaRDD().flatMapToPair(row -> {
                    ArrayList<Tuple2<String, String>> list = new ArrayList<>();

                    // Row fields are read by position: 0 visitor id, 1 lat, 2 lon, 3 timestamp in
                    // milliseconds.
                    String visitorId = row.getString(0);
                    double lat = row.getDouble(1);
                    double lon = row.getDouble(2);

                    if (opt.isBadIgnore && badCoords.contains(lat + "," + lon))
                        return Collections.emptyIterator();

                    // Uses the same bit precision as the index keys, otherwise the lookup below
                    // would never hit.
                    long ord = GeoHash.withBitPrecision(lat, lon, precision).ord();

                    if (isCheckHour) {
                        long timestamp = row.getLong(3);
                        long hour = (timestamp % DAY) / HOUR;
                        if (isInvert) {
                            if (hour < opt.startHour && hour >= opt.finishHour)
                                return Collections.emptyIterator();

                        } else {
                            if (hour < opt.startHour || hour >= opt.finishHour)
                                return Collections.emptyIterator();
                        }
                    }



                    // The cell lookup only narrows the candidates. check() decides actual
                    // containment, and a point target is named by its name field, a polygon by its
                    // raw line.
                    ArrayList<Checkable> buildings = hashMap.get(ord);
                    if (buildings != null) {
                        for (Checkable building : buildings) {
                            if (building.check(lat, lon))
                                list.add(new Tuple2<>(visitorId, building instanceof PointChecker
                                        ? ((PointChecker) building).name : names.get(building)));
                        }
                    }

                    return list.iterator();
                }).distinct().persist(StorageLevel.DISK_ONLY());

        long count = visitorPoints.count();
        System.out.println("Total: " + count);

        // Because pairs are distinct, each sum is the number of different visitors seen at that
        // place.
        visitorPoints.mapToPair(t -> new Tuple2<>(t._2, 1L))
                .reduceByKey(Long::sum)
                .collect().forEach(t -> System.out.println(t._1 + ": " + t._2));

        if (opt.isSendMessage)
            Utils.sendMessage(String.format(MSG_FORMAT, opt.fileName, opt.radius, opt.startDay, opt.finishDay, count));

    }

}
