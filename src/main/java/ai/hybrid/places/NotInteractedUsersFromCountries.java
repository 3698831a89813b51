/*
 * Counts, per day, the visitors seen inside a destination area who were also seen inside each
 * source area, leaving out visitors with impressions for one advertiser. Those visitor ids come
 * from ClickHouse. Each area is read as WKT from HDFS and matched against parquet location
 * records, first by geohash strings and then by point-in-polygon tests against clipped geohash
 * cells. The persisted destination pairs are cogrouped with each source in turn, and the results
 * are printed as CSV lines of source, day and count, sorted by day.
 */
package ai.hybrid.places;

import ch.hsr.geohash.BoundingBox;
import ch.hsr.geohash.GeoHash;

import com.targetix.helpers.ClickhouseUtil;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IntSummaryStatistics;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.stream.StreamSupport;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.HashPartitioner;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.serializer.KryoSerializer;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.functions;
import org.apache.spark.storage.StorageLevel;

import scala.Tuple2;

public class NotInteractedUsersFromCountries {

    private static final Logger LOG = LogManager.getLogger(NotInteractedUsersFromCountries.class);
    private static final GeometryFactory GEOMETRY_FACTORY = new GeometryFactory(new PrecisionModel(), 4326);
    private static final int GEOHASH_PRECISION = 5;
    private static final String DATA_PATH = "/visitor_places/batch";

    public static void main(String[] args) throws IOException, ParseException {
        LogManager.getRootLogger().setLevel(Level.WARN);
        LOG.setLevel(Level.INFO);

        // The first six arguments are required and any further ones are source files, so with
        // exactly six the source loop does nothing.
        if (args.length < 6) {
            System.out.println("Use: advertiser startCampaigns finishCampaigns destinationFile startData finishData sourcesFiles... (date in format yyyy-MM-dd, polygon files in WKT)");
            return;
        }

        LOG.info("Start");

        String advertiser = args[0];
        String startCampaigns = args[1];
        String finishCampaigns = args[2];
        String destination = args[3];
        String startData = args[4];
        String finishData = args[5];
        String[] sources = new String[args.length - 6];
        System.arraycopy(args, 6, sources, 0, sources.length);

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

        SQLContext sql = new SQLContext(jsc);
        FileSystem fs = FileSystem.get(jsc.hadoopConfiguration());

        Set<String> campaignsVisitors = loadVisitorsFromCampaigns(advertiser, startCampaigns, finishCampaigns);
        LOG.info("Visitors to ignore: " + campaignsVisitors.size());

        // Only the destination side keeps the day, formatted from the record timestamp, so its
        // pairs are distinct per visitor and day.
        JavaPairRDD<String, String> destinationVisitors = loadVisitorsFromGeometry(sql, campaignsVisitors, fs, destination, startData, finishData, true);
        LOG.info("Destination visitors: " + destinationVisitors.count());

        // Both sides of every cogroup are grouped into as many partitions as the destination RDD
        // has.
        HashPartitioner partitioner = new HashPartitioner(destinationVisitors.getNumPartitions());
        for (String source : sources) {
            LOG.info("Next: " + source);

            // Source pairs carry a null day, so distinct leaves one pair per visitor.
            JavaPairRDD<String, String> sourceVisitors = loadVisitorsFromGeometry(sql, campaignsVisitors, fs, source, startData, finishData, false);
            LOG.info("Source visitors: " + sourceVisitors.count());

            ArrayList<Tuple2<String, Long>> list = new ArrayList<>(destinationVisitors
                    .cogroup(sourceVisitors, partitioner)
                    .flatMapToPair(t -> {
                        // t._2._2 holds the visitor's source values, and a non-empty one means the
                        // visitor was also in the source area. Each of that visitor's destination
                        // days then adds 1, so destination days d1 and d2 add one to each of those
                        // days' counts. A visitor seen only in the source has no destination days
                        // and adds nothing.
                        if(t._2._2.iterator().hasNext()) {
                            return StreamSupport.stream(t._2._1.spliterator(), false).distinct().map(day -> new Tuple2<>(day, 1L)).iterator();
                        } else {
                            return Collections.emptyIterator();
                        }
                    })
                    .reduceByKey(Long::sum)
                    .collect());

            LOG.info("Results: " + list.size());
            list.sort(Comparator.comparing(t -> t._1));
            for(Tuple2<String, Long> t : list) {
                System.out.printf("\"%s\",%s,%d%n", source, t._1, t._2);
            }
            System.out.println();
        }

        LOG.info("Finish");
    }

    /**
     * Only Polygon and MultiPolygon inputs yield cells; any other geometry gives an empty array.
     * Cells of all parts are merged into distinct base32 strings that the parquet filter compares
     * with the hash column.
     */
    private static String[] getHashes(Geometry geometry) {
        ArrayList<Polygon> polygons = new ArrayList<>();

        if(geometry instanceof MultiPolygon) {
            for(int i = 0; i < geometry.getNumGeometries(); i++) {
                polygons.add((Polygon)geometry.getGeometryN(i));
            }
        } else if(geometry instanceof Polygon) {
            polygons.add((Polygon)geometry);
        }

        return polygons.stream()
                .flatMap(p -> PlacesUtils.genGeoHashes(p, GEOHASH_PRECISION).stream())
                .map(GeoHash::toBase32)
                .distinct()
                .toArray(String[]::new);
    }

    /**
     * Picks a bit precision a third of the way from the minimum toward the average of the
     * per-polygon precisions, leaving out values of 65 and truncating the result. Example: 20, 26
     * and 32 give 20 + (26 - 20) / 3 = 22. Every part is cast to Polygon.
     */
    private static int getPrecision(Geometry geometry) {
        IntSummaryStatistics stat = new IntSummaryStatistics();
        for(int i = 0; i < geometry.getNumGeometries(); i++) {
            Polygon polygon = (Polygon) geometry.getGeometryN(i);
            int precision = PlacesUtils.getPrecision(polygon);
            if(precision != 65) {
                stat.accept(precision);
            }
        }
        return (int)(stat.getMin() + (stat.getAverage() - stat.getMin()) / 3);
    }

    /**
     * Maps each geohash cell's ord to the pieces of the polygons that fall inside that cell, so a
     * point is tested only against the pieces in its own cell. A cell covered by several polygons
     * holds one piece per polygon.
     */
    private static HashMap<Long, List<Geometry>> getOrdMap(Geometry geometry, int precision) {
        HashMap<Long, List<Geometry>> map = new HashMap<>();
        for(int i = 0; i < geometry.getNumGeometries(); i++) {
            Polygon polygon = (Polygon)geometry.getGeometryN(i);
            HashSet<GeoHash> hashes = PlacesUtils.genGeoHashes(polygon, precision);
            for(GeoHash hash : hashes) {
                BoundingBox bb = hash.getBoundingBox();
                Polygon geom = GEOMETRY_FACTORY.createPolygon(new Coordinate[] {
                        new Coordinate(bb.getMinLon(), bb.getMinLat()),
                        new Coordinate(bb.getMaxLon(), bb.getMinLat()),
                        new Coordinate(bb.getMaxLon(), bb.getMaxLat()),
                        new Coordinate(bb.getMinLon(), bb.getMaxLat()),
                        new Coordinate(bb.getMinLon(), bb.getMinLat())
                });
                Geometry intersection = geom.intersection(polygon);
                map.computeIfAbsent(hash.ord(), k -> new ArrayList<>()).add(intersection);
            }
        }
        return map;
    }

    private static Set<String> loadVisitorsFromCampaigns(String advertiserId, String start, String finish) throws IOException {
        HashSet<String> set = new HashSet<>();
        // Returns the distinct visitor ids, read one per line, that have at least one impression
        // for the advertiser between the two dates inclusive. Each value is escaped before it goes
        // into the query text.
        Scanner scanner = new Scanner(ClickhouseUtil.getStream("SELECT VisitorId FROM statistic.DistributedSessions WHERE EventDate >= '" + escape(start) + "' AND EventDate <= '" + escape(finish) + "' AND AdvertiserId = '" + escape(advertiserId) + "' AND ImpressionsCount > 0 GROUP BY VisitorId"));
        while(scanner.hasNextLine()) {
            set.add(scanner.nextLine());
        }
        scanner.close();
        return set;
    }

    // Escapes a value for use inside a single-quoted ClickHouse string literal
    private static String escape(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped; the other order would also double the
        // backslash just added before each quote. Example: a'b becomes a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    private static JavaPairRDD<String, String> loadVisitorsFromGeometry(SQLContext sql, Set<String> visitors, FileSystem fs, String path, String start, String finish, boolean isNeedDay) throws IOException, ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        InputStreamReader reader = new InputStreamReader(fs.open(new Path(path)));
        Geometry inputGeometry = new WKTReader().read(reader);
        reader.close();
        String[] hashes = getHashes(inputGeometry);
        int precision = getPrecision(inputGeometry);
        HashMap<Long, List<Geometry>> ordMap = getOrdMap(inputGeometry, precision);

        return sql.read()
                .parquet(DATA_PATH)
                .filter(functions.col("day").geq(start).and(functions.col("day").leq(finish)).and(functions.col("hash").isin(hashes)))
                .select("vid", "lat", "lon", "ts")
                .toJavaRDD()
                .mapToPair(row -> {
                    try {
                        String visitorId = row.getString(0);
                        // Visitors from the campaign set are dropped here, and rows that fall
                        // outside every clipped piece also end as null.
                        if(!visitors.contains(visitorId)) {
                            double lat = row.getDouble(1);
                            double lon = row.getDouble(2);
                            long ts = row.getLong(3);

                            // The lookup uses the same bit precision as getOrdMap, so the point's
                            // cell ord matches the keys built there. JTS coordinates take
                            // longitude as x.
                            List<Geometry> geometries = ordMap.get(GeoHash.withBitPrecision(lat, lon, precision).ord());
                            if (geometries != null) {
                                Point point = GEOMETRY_FACTORY.createPoint(new Coordinate(lon, lat));
                                for (Geometry geometry : geometries) {
                                    if (geometry.contains(point)) {
                                        // The first piece that contains the point decides the
                                        // result. The day is formatted from the millisecond
                                        // timestamp in the JVM's default time zone.
                                        return new Tuple2<>(visitorId, isNeedDay ? sdf.format(new Date(ts)) : null);
                                    }
                                }
                            }
                        }
                    } catch(Exception e) {
                        // A row that fails to read or test is logged and dropped instead of
                        // failing the task.
                        LOG.info(e.getMessage());
                    }
                    return null;
                })
                .filter(t -> t != null)
                .distinct()
                .persist(StorageLevel.DISK_ONLY());
    }
}
