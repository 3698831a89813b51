/*
 * Matches visitors stored in the HBase table visitor_places against a list of target points that
 * all share one radius. Targets are read through Spark, indexed by geohash ord at the most common
 * precision, and checked only within the visited point's cell. Every cell version in the time
 * range holds a Snappy-compressed array of lat/lon pairs. The hour of each cell's timestamp
 * decides whether that cell is used at all. Matching points become strings built by each target's
 * wrap, and these are de-duplicated and written to one text file under /tmp.
 */
package ai.hybrid.places;

import ai.hybrid.places.models.Opt;
import ai.hybrid.places.models.PointChecker;

import au.com.bytecode.opencsv.CSVParser;

import ch.hsr.geohash.GeoHash;

import com.targetix.helpers.HbaseUtil;
import com.vividsolutions.jts.geom.GeometryFactory;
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
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.serializer.KryoSerializer;
import org.xerial.snappy.Snappy;


public class GetVisitorPlacesManyAudiences {

    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);

    private static final GeometryFactory geometryFactory = new GeometryFactory(new PrecisionModel(), 4326);

    public static void main(String[] args) throws IOException {
        Opt opt = Opt.parseArgs(args);

        SparkConf sparkConf = new SparkConf()
                .setAppName(GetVisitorPlacesManyAudiences.class.getSimpleName())
                .set("spark.rdd.compress", "true")
                .set("spark.shuffle.compress", "true")
                .set("spark.serializer", KryoSerializer.class.getName())
                .set("spark.memory.fraction", "0.9")
                .set("spark.memory.storageFraction", "0.01")
                .set("spark.kryo.referenceTracking", "false")
                .set("spark.ui.showConsoleProgress", "false");

        JavaSparkContext jsc = new JavaSparkContext(sparkConf);


        CSVParser parser = new CSVParser();
        HashSet<String> badCoords = new HashSet<>();

        if (opt.isBadIgnore) {
            // The bad-coordinate key format "lat,lon" must match the string built from the decoded
            // doubles below.
            for (String s : jsc.textFile("/tmp/bad-coordinates-cut.csv").collect()) {
                String[] line = parser.parseLine(s);
                badCoords.add(line[0] + "," + line[1]);
            }

            System.out.println("Bad coordinates: " + badCoords.size());
        }

        ArrayList<PointChecker> targets = new ArrayList<>();
        HashMap<Integer, AtomicInteger> map = new HashMap<>();
        // Read through Hadoop's filesystem and collected to the driver, so the target list must
        // fit in driver memory.
        for (String s : jsc.textFile(opt.fileName).collect()) {
            String[] line = parser.parseLine(s);

            double lat = Double.parseDouble(line[0]);
            double lon = Double.parseDouble(line[1]);


            // A third field is a name, not a radius. Every target uses the command-line radius.
            PointChecker target = line.length > 2 ? new PointChecker(lat, lon, opt.radius, line[2])
                    : new PointChecker(lat, lon, opt.radius);
            targets.add(target);

            int precision = PlacesUtils.getPrecision(lat, lon, opt.radius);
            map.computeIfAbsent(precision, k -> new AtomicInteger()).incrementAndGet();
        }

        // The most frequent precision wins, and an empty input makes get() throw.
        int precision = map.entrySet().stream().max(Comparator.comparing(e -> e.getValue().get())).get().getKey();
        System.out.println("Input targets: " + targets.size());
        System.out.println("Precision: " + precision);


        HashMap<Long, ArrayList<PointChecker>> hashMap = new HashMap<>();
        for (PointChecker target : targets) {
            Set<GeoHash> geoHashes = target.getGeoHashes(precision);

            PlacesUtils.geoHashToOrds(geoHashes).forEach(ord ->
                    hashMap.computeIfAbsent(ord, k -> new ArrayList<>()).add(target));
        }


        System.out.println("GeoHashes: " + hashMap.size());

        Configuration visitorPlacesConfig = HbaseUtil.getHbaseConfig("visitor_places");

        // Only cells whose timestamps fall in [startBorder, finishBorder) are returned.
        // setMaxVersions makes each stored version a separate cell, so every batch in range is
        // seen.
        HbaseUtil.setScan(visitorPlacesConfig, new Scan()
                .setTimeRange(opt.startBorder, opt.finishBorder)
                .setMaxVersions());

        // Cells are kept only when their UTC hour lies in [startHour, finishHour).
        boolean isCheckHour = opt.startHour != 0 || opt.finishHour != 24;

        JavaRDD<String> visitors = jsc.newAPIHadoopRDD(visitorPlacesConfig, TableInputFormat.class,
                ImmutableBytesWritable.class, Result.class).flatMap(t -> {
            // The row key is the visitor id.
            String visitorId = Bytes.toString(t._1.copyBytes());//visitor id

            ArrayList<String> list = new ArrayList<>();

            for (Cell cell : t._2.rawCells()) {
                if (isCheckHour) {
                    long timestamp = cell.getTimestamp();
                    long hour = (timestamp % DAY) / HOUR;
                    if (hour < opt.startHour || hour >= opt.finishHour)
                        continue;
                }

                // Each value decodes to alternating lat, lon doubles, and a trailing odd value is
                // ignored by the length / 2 loop.
                double[] coordinates = Snappy.uncompressDoubleArray(CellUtil.cloneValue(cell));
                for (int i = 0; i < coordinates.length / 2; i++) {
                    double lat = coordinates[i * 2];//lat
                    double lon = coordinates[i * 2 + 1];//lon

                    if (!opt.isBadIgnore || !badCoords.contains(lat + "," + lon)) {
                        long ord = GeoHash.withBitPrecision(lat, lon, precision).ord();
                        // Only targets indexed under this point's cell are checked, and check()
                        // does the exact radius test.
                        ArrayList<PointChecker> buildings = hashMap.get(ord);
                        if (buildings != null) {
                            for (PointChecker building : buildings) {
                                if (building.check(lat, lon)) list.add(building.wrap(visitorId));
                            }
                        }
                    }
                }
            }
            return list.iterator();
        }).distinct();

        // Repartitioning to one partition gives a single output file. The directory name embeds
        // the args, with '/' and ':' turned into '-', plus the current millis, e.g.
        // "/tmp/visitor_places_[-i, -a-b.csv, -r, 100]_<millis>", so reruns don't clash with an
        // existing directory.
        visitors.repartition(1).saveAsTextFile("/tmp/visitor_places_" + Arrays.toString(args)
                .replace('/', '-').replace(':', '-') + "_" + System.currentTimeMillis());
    }
}
