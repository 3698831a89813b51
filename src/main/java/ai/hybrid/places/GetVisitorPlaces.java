/*
 * Finds the IDs of visitors who were within any target area during a time window and writes them
 * as text, reading visits from the HBase table visitor_places through Spark. Targets are points
 * with a radius or polygons, read from a CSV file. They are indexed in a hash map keyed by geohash
 * ords at one shared bit precision. Each HBase row is one visitor, and every cell of the row holds
 * a Snappy-compressed array of lat/lon pairs. A visitor is kept once any pair passes the optional
 * hour and bad-coordinate filters and lies inside a target.
 */
package ai.hybrid.places;

import ai.hybrid.places.models.Checkable;
import ai.hybrid.places.models.Opt;
import ai.hybrid.places.models.PointChecker;
import ai.hybrid.places.models.PolygonChecker;

import au.com.bytecode.opencsv.CSVParser;

import ch.hsr.geohash.GeoHash;

import com.targetix.helpers.HbaseUtil;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableInputFormat;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.serializer.KryoSerializer;
import org.apache.spark.storage.StorageLevel;
import org.xerial.snappy.Snappy;

import scala.Tuple2;

public class GetVisitorPlaces {
    /**
     * DAY and HOUR in milliseconds turn a cell timestamp into its UTC hour of day.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);
    /**
     * SRID 4326 tags the built polygons as WGS84 longitude/latitude geometry.
     */
    private static final GeometryFactory geometryFactory = new GeometryFactory(new PrecisionModel(), 4326);

    public static void main(String[] args) throws IOException {
        final Opt opt = Opt.parseArgs(args);
        SparkConf sparkConf = new SparkConf()
                .setAppName(GetVisitorPlaces.class.getSimpleName())
                .set("spark.rdd.compress", "true")
                .set("spark.shuffle.compress", "true")
                .set("spark.serializer", KryoSerializer.class.getName())
                .set("spark.memory.fraction", "0.9")
                .set("spark.memory.storageFraction", "0.01")
                .set("spark.kryo.referenceTracking", "false")
                .set("spark.ui.showConsoleProgress", "false");
        JavaSparkContext jsc = new JavaSparkContext(sparkConf);

        final CSVParser parser = new CSVParser();
        final HashSet<String> badCoords = new HashSet<>();
        // Bad coordinates are loaded only when the ignore option is set. They are matched as text,
        // so a CSV entry such as 55.75 matches a decoded double but 55.750 does not.
        if (opt.isBadIgnore) {
            //load bad coordinates
            for (String s : jsc.textFile("/tmp/bad-coordinates-cut.csv").collect()) {
                String[] line = parser.parseLine(s);
                // The key is the first two CSV fields joined by a comma, the same form later built
                // from each decoded lat and lon.
                badCoords.add(line[0] + "," + line[1]);
            }
            System.out.println("Bad coordinates: " + badCoords.size());
        }

        //load targets
        ArrayList<Checkable> targets = new ArrayList<>();
        HashMap<Integer, AtomicInteger> map = new HashMap<>();
        for (String s : jsc.textFile(opt.fileName).collect()) {
            String[] line = parser.parseLine(s);
            final int precision;
            // A line with more than three fields is a polygon of lat,lon pairs. An odd trailing
            // field is dropped by the integer division, and JTS rejects a ring whose first and
            // last points differ.
            if (line.length > 3) {
                //polygon
                Coordinate[] coordinates = new Coordinate[line.length / 2];
                for (int i = 0; i < line.length/2; i++) {
                    double lat = Double.parseDouble(line[i*2]);
                    double lon = Double.parseDouble(line[i*2 + 1]);
                    // JTS coordinates are x then y, so longitude goes first.
                    coordinates[i] = new Coordinate(lon, lat);
                }
                Polygon polygon = geometryFactory.createPolygon(coordinates);
                targets.add(new PolygonChecker(polygon));
                precision = PlacesUtils.getPrecision(polygon);
            } else {
                //point
                double lat = Double.parseDouble(line[0]);
                double lon = Double.parseDouble(line[1]);
                // A point line with a third field uses its own radius; a two-field line falls back
                // to the radius from the options.
                final double radius = line.length == 3 ? Double.parseDouble(line[2]) : opt.radius;
                targets.add(new PointChecker(lat, lon, radius));
                precision = PlacesUtils.getPrecision(lat, lon, radius);
            }
            // Each target votes for the precision that suits it, and the vote counts are kept per
            // precision.
            map.computeIfAbsent(precision, k -> new AtomicInteger()).incrementAndGet();
        }
        // The precision with the most votes is used for every target. On a tie the entry met first
        // in HashMap order wins, and an empty target file makes get() throw.
        final int precision = map.entrySet().stream().max(Comparator.comparing(e1 -> e1.getValue().get())).get().getKey();

        System.out.println("Input targets: " + targets.size());
        System.out.println("Precision: " + precision);

        //calc cuts
        HashMap<Long, ArrayList<Checkable>> hashMap = new HashMap<>();
        for (Checkable target : targets) {
            Set<GeoHash> geoHashes = target.getGeoHashes(precision);
            HashSet<Long> ords = PlacesUtils.geoHashToOrds(geoHashes);
            ords.forEach(ord -> hashMap.computeIfAbsent(ord, k -> new ArrayList<>()).add(target));
        }
        System.out.println("GeoHashes: " + hashMap.size());

        //filter rows by timerange
        Configuration visitorPlacesConfig = HbaseUtil.getHbaseConfig("visitor_places");
        // The scan keeps cells stamped in [startBorder, finishBorder) and asks for all versions,
        // so each stored visit in the window comes back as its own cell.
        HbaseUtil.setScan(visitorPlacesConfig, new Scan().setTimeRange(opt.startBorder, opt.finishBorder).setMaxVersions());

        // Hour filtering is skipped when the window is the whole day, 0 to 24.
        boolean isCheckHour = opt.startHour != 0 || opt.finishHour != 24;
        // A start hour above the finish hour means the window wraps past midnight.
        boolean isInvert = opt.startHour > opt.finishHour;

        JavaPairRDD<String, Long> visitors = jsc.newAPIHadoopRDD(visitorPlacesConfig, TableInputFormat.class, ImmutableBytesWritable.class, Result.class)
                .mapToPair(input -> {
                    String visitorId = Bytes.toString(input._1().copyBytes());
                    // Counts bad coordinates skipped in this row before the first match. Rows with
                    // no match are dropped, so their skips are never reported.
                    long ignored = 0;
                    for (Cell cell : input._2().rawCells()) {
                        if (isCheckHour) {
                            long timestamp = cell.getTimestamp();
                            // Example: timestamp 90,000,000 ms gives 90,000,000 % 86,400,000 =
                            // 3,600,000, and 3,600,000 / 3,600,000 = hour 1 UTC.
                            long hour = (timestamp % DAY) / HOUR;
                            if (isInvert) {
                                // Wrapped window, e.g. start 22 and finish 6: hour 10 is skipped,
                                // while hours 23 and 3 are kept.
                                if (hour < opt.startHour && hour >= opt.finishHour) continue;
                            } else {
                                if (hour < opt.startHour ||  hour >= opt.finishHour) continue;
                            }
                        }

                        // Values decode to flat lat,lon pairs; an odd trailing value is ignored.
                        double[] coordinates = Snappy.uncompressDoubleArray(CellUtil.cloneValue(cell));
                        for (int i = 0; i < coordinates.length/2; i++) {
                            double lat = coordinates[i*2];
                            double lon = coordinates[i*2 + 1];
                            if (opt.isBadIgnore && badCoords.contains(lat + "," + lon)) {
                                ignored++;
                                continue;
                            }

                            // The ord must use the same bit precision as the index, or lookups
                            // would miss the cells the targets were stored under.
                            long ord = GeoHash.withBitPrecision(lat, lon, precision).ord();
                            ArrayList<Checkable> buildings = hashMap.get(ord);
                            if (buildings != null) {
                                for (Checkable building : buildings) {
                                    if (building.check(lat, lon)) {
                                        // The first point inside any target ends the scan of the
                                        // whole row.
                                        return new Tuple2<>(visitorId, ignored);
                                    }
                                }
                            }
                        }
                    }
                    // Null marks a visitor with no hit; the next filter removes it.
                    return null;
                })
                .filter(input -> input != null)
                .persist(StorageLevel.DISK_ONLY());
        if (opt.isBadIgnore) {
            // Both figures cover matched visitors only.
            System.out.println("Visitors with bad coordinates: " + visitors.filter(input -> input._2 > 0).count() + "/" + visitors.count());
            System.out.println("Bad coordinates ignore count: " + visitors.values().fold(0L, Long::sum));
        }

        // One partition yields a single part file. The output path embeds the arguments with '/'
        // and ':' replaced by '-' plus the current time in milliseconds.
        visitors.keys()
                .repartition(1)
                .saveAsTextFile("/tmp/visitor_places_" + Arrays.toString(args).replace('/', '-').replace(':', '-') + "_" + System.currentTimeMillis());
    }
}
