/*
 * Finds which kinds of mapped places the visitors who saw an advertiser's impressions were at, and
 * writes one row per matching location ping to Parquet. main first gathers the visitor ids from
 * the session store for the date range and loads the country polygon. It then indexes the
 * serialized map features by fine geohash cell, collects that index to the driver, and ships it
 * inside the closures. Each ping from the movement data that passes the coarse-cell, visitor and
 * polygon filters is matched against the index to collect English type names. The static maps and
 * serializer must be ready before any closure runs.
 */
package ai.hybrid.places;

import ch.hsr.geohash.BoundingBox;

import com.mongodb.BasicDBObject;
import com.targetix.config.Config;
import com.targetix.helpers.BaseUtil;
import com.targetix.helpers.ClickhouseUtil;
import com.targetix.helpers.MongoRepository;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.serializer.KryoSerializer;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.Metadata;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.storage.StorageLevel;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.locationtech.geomesa.features.kryo.KryoFeatureSerializer;
import org.locationtech.geomesa.features.kryo.KryoFeatureSerializer$;
import org.locationtech.geomesa.spark.SpatialRDD;
import org.locationtech.geomesa.spark.api.java.JavaSpatialRDD;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

import scala.Tuple2;
import scala.Tuple4;
import scala.collection.immutable.Set$;

public class GetImpressionPlacesInfo {
    private static final Logger LOG = LogManager.getLogger(GetImpressionPlacesInfo.class);

    /**
     * SRID 4326 with x as longitude and y as latitude, so every Coordinate here is built as (lon,
     * lat).
     */
    private static final GeometryFactory GEOMETRY_FACTORY = new GeometryFactory(new PrecisionModel(), 4326);
    private static final Map<String, Long> TRANSLATE_MAP = PlacesUtils.getTranslateMap();
    /**
     * Both maps are static, so each JVM that initializes this class fills them itself rather than
     * receiving them from the driver; the names map queries MongoDB at class load.
     */
    private static final Map<Long, String> NAMES_MAP = getPlacesNameMap();

    /**
     * Used both as the search radius when generating cells around a point and as the distance
     * threshold for matching non-polygon places, so changing it affects indexing and lookup
     * together.
     */
    private static final double RADIUS_FOR_POINT = 50;
    private static final int GEOHASH_PRECISION = 30;
    private static final String SPATIAL_DATA_PATH = "/tmp/planet-features";
    private static final String VISITOR_MOVEMENT_PATH = "/visitor_places/batch";

    private static final SimpleFeatureType FEATURE_TYPE;
    private static final KryoFeatureSerializer SERIALIZER;
    /**
     * Column order must match the RowFactory.create call in main: hashed vid, lat, lon, ts and
     * then the type-name array.
     */
    private static final StructType STRUCT_TYPE = new StructType(new StructField[]{
            new StructField("vid", DataTypes.StringType, false, Metadata.empty()),
            new StructField("lat", DataTypes.DoubleType, false, Metadata.empty()),
            new StructField("lon", DataTypes.DoubleType, false, Metadata.empty()),
            new StructField("ts", DataTypes.LongType, false, Metadata.empty()),
            new StructField("types", DataTypes.createArrayType(DataTypes.StringType), false, Metadata.empty())
    });

    static {
        // The attribute names and order must match the bytes stored in the spatial Parquet data,
        // because SERIALIZER decodes those bytes with this type.
        SimpleFeatureTypeBuilder sftBuilder = new SimpleFeatureTypeBuilder();
        sftBuilder.add("osm_id", Long.class);
        sftBuilder.add("type", String.class);
        sftBuilder.add("geometry", Geometry.class);
        sftBuilder.setName("scheme");
        FEATURE_TYPE = sftBuilder.buildFeatureType();
        SERIALIZER = KryoFeatureSerializer$.MODULE$.apply(FEATURE_TYPE, Set$.MODULE$.empty());
    }

    public static void main(String[] args) throws IOException {
        LogManager.getRootLogger().setLevel(Level.WARN);
        LOG.setLevel(Level.INFO);

        // Four arguments reuse the impression dates for the movement data; six give the movement
        // days separately.
        if (args.length != 4 && args.length != 6) {
            System.out.println("Use: advId file-polygon start finish [data-start data-finish]. Date format yyyy-MM-dd");
            System.exit(0);
        }
        LOG.info("Start: " + Arrays.toString(args));

        String advertiserId = args[0];
        String filePolygon = args[1];
        String start = args[2];
        String finish = args[3];

        String startData;
        String finishData;
        if (args.length == 4) {
            startData = start;
            finishData = finish;
        } else {
            startData = args[4];
            finishData = args[5];
        }

        SparkConf sparkConf = new SparkConf()
                .setAppName(GetImpressionPlacesInfo.class.getSimpleName())
                .set("spark.rdd.compress", "true")
                .set("spark.shuffle.compress", "true")
                .set("spark.serializer", KryoSerializer.class.getName())
                .set("spark.memory.fraction", "0.9")
                .set("spark.memory.storageFraction", "0.01")
                .set("spark.kryo.referenceTracking", "false")
                .set("spark.ui.showConsoleProgress", "false");

        JavaSparkContext jsc = new JavaSparkContext(sparkConf);
        SQLContext sql = new SQLContext(jsc);

        // Each date and the advertiser id are quoted and escaped by quoteLiteral before being
        // placed in the SQL text; the query yields one distinct visitor id per line.
        InputStream in = ClickhouseUtil.getStream(
                "SELECT VisitorId FROM statistic.DistributedSessions WHERE EventDate >= " + quoteLiteral(start) +
                        " AND EventDate <= " + quoteLiteral(finish) +
                        " AND AdvertiserId = " + quoteLiteral(advertiserId) +
                        " AND ImpressionsCount > 0" +
                        " GROUP BY VisitorId");
        // The whole visitor set is held in driver memory and captured by the Spark closures below,
        // so its size bounds what each task deserializes.
        Scanner scanner = new Scanner(in);
        HashSet<String> visitors = new HashSet<>();
        while (scanner.hasNextLine()) {
            visitors.add(scanner.nextLine());
        }
        scanner.close();
        LOG.info("Visitors: " + visitors.size());

        Polygon countryPolygon = loadPolygonFromFile(filePolygon, jsc.hadoopConfiguration());

        // The precision-5 cells only prefilter movement rows by their stored hash column, while
        // the precision-30 cells decide which feature cells are kept in the index.
        Set<String> globalHashes = PlacesUtils.genGeoHashes(countryPolygon, 5).stream().map(h -> h.toBase32()).collect(Collectors.toSet());
        Set<String> localHashes = PlacesUtils.genGeoHashes(countryPolygon, GEOHASH_PRECISION).stream().map(h -> h.toBase32()).collect(Collectors.toSet());
        LOG.info("G hashes: " + globalHashes);
        LOG.info("L hashes: " + localHashes.size());

        // Index every feature by the local geohashes it covers
        HashMap<String, ArrayList<Tuple2<Geometry, Long>>> buildings = new HashMap<>(getSpatialRdd(sql)
                .flatMapToPair(sf -> {
                    ArrayList<Tuple2<String, Tuple2<Geometry, Long>>> results = new ArrayList<>();
                    try {
                        // An unknown type string yields a null type id; the feature is still
                        // indexed.
                        Long type = TRANSLATE_MAP.get((String) sf.getAttribute("type"));
                        Geometry geometry = (Geometry) sf.getAttribute("geometry");

                        // A point feature is filed under every local cell within RADIUS_FOR_POINT
                        // of it, and lookup later checks its real distance.
                        if (geometry instanceof Point) {
                            PlacesUtils.genGeoHashes((Point) geometry, RADIUS_FOR_POINT, GEOHASH_PRECISION)
                                    .forEach(s -> {
                                        String hash = s.toBase32();
                                        if (localHashes.contains(hash)) {
                                            results.add(new Tuple2<>(hash, new Tuple2<>(geometry, type)));
                                        }
                                    });
                        } else if (geometry instanceof Polygon) {
                            // The whole polygon is also filed under cells around its centroid, so
                            // small buildings are found even when they cover no full cell.
                            PlacesUtils.genGeoHashes(((Polygon) geometry).getCentroid(), RADIUS_FOR_POINT, GEOHASH_PRECISION)
                                    .forEach(s -> {
                                        String hash = s.toBase32();
                                        if (localHashes.contains(hash)) {
                                            results.add(new Tuple2<>(hash, new Tuple2<>(geometry, type)));
                                        }
                                    });
                            // For each local cell the polygon overlaps, the cell's bounding box is
                            // built as a closed five-point ring and either the whole polygon or
                            // its clipped part is stored.
                            PlacesUtils.genGeoHashes((Polygon) geometry, GEOHASH_PRECISION).forEach(h -> {
                                String hash = h.toBase32();

                                if (localHashes.contains(hash)) {
                                    BoundingBox bb = h.getBoundingBox();
                                    Polygon geom = GEOMETRY_FACTORY.createPolygon(new Coordinate[]{
                                            new Coordinate(bb.getMinLon(), bb.getMinLat()),
                                            new Coordinate(bb.getMaxLon(), bb.getMinLat()),
                                            new Coordinate(bb.getMaxLon(), bb.getMaxLat()),
                                            new Coordinate(bb.getMinLon(), bb.getMaxLat()),
                                            new Coordinate(bb.getMinLon(), bb.getMinLat())
                                    });

                                    // A polygon lying wholly inside the cell is stored unchanged;
                                    // otherwise only the intersection is stored, which may not be
                                    // a Polygon and then takes the distance branch at lookup.
                                    if (geom.contains(geometry)) {
                                        results.add(new Tuple2<>(hash, new Tuple2<>(geometry, type)));
                                    } else {
                                        try {
                                            Geometry intersection = geometry.intersection(geom);
                                            results.add(new Tuple2<>(hash, new Tuple2<>(intersection, type)));
                                        } catch (Exception e) {
                                            // skip cells whose intersection cannot be computed
                                        }
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        // skip features that cannot be processed
                    }

                    return results.iterator();
                })
                .aggregateByKey(new ArrayList<>(),
                        (Function2<ArrayList<Tuple2<Geometry, Long>>, Tuple2<Geometry, Long>, ArrayList<Tuple2<Geometry, Long>>>) (acc, value) -> {
                            // The accumulators are mutated in place, so each key's list gathers
                            // every geometry filed under that cell, including repeats of the same
                            // polygon.
                            acc.add(value);
                            return acc;
                        },
                        (Function2<ArrayList<Tuple2<Geometry, Long>>, ArrayList<Tuple2<Geometry, Long>>, ArrayList<Tuple2<Geometry, Long>>>) (fl, sl) -> {
                            fl.addAll(sl);
                            return fl;
                        })
                .collectAsMap());
        LOG.info("Buildings: " + buildings.size());

        // The day column is compared as text, which orders correctly for yyyy-MM-dd; the hash
        // filter keeps only rows in the country's coarse cells.
        JavaRDD<Tuple4<String, Double, Double, Long>> rdd = sql.read().parquet(VISITOR_MOVEMENT_PATH)
                .filter(functions.col("day").geq(startData).and(functions.col("day").leq(finishData)).and(functions.col("hash").isin(globalHashes.toArray())))
                .select("vid", "lat", "lon", "ts")
                .toJavaRDD()
                .map(r -> {
                    String vid = r.getString(0);
                    Double lat = r.getDouble(1);
                    Double lon = r.getDouble(2);
                    long ts = r.getLong(3);
                    return new Tuple4<>(vid, lat, lon, ts);
                })
                .persist(StorageLevel.DISK_ONLY());
        // Persisting to disk lets these three counts and the final map reuse the parsed rows
        // instead of reading the Parquet input four times.
        LOG.info("RDD: " + rdd.count());
        LOG.info("Filter by vid: " + rdd.filter(t -> visitors.contains(t._1())).count());
        LOG.info("Filter by polygon: " +
                rdd.filter(t -> countryPolygon.contains(GEOMETRY_FACTORY.createPoint(new Coordinate(t._3(), t._2())))).count());

        // Rows from other visitors or outside the country polygon become null and are dropped by
        // the following filter.
        JavaRDD<Row> results = rdd.map(r -> {
            String vid = r._1();
            Double lat = r._2();
            Double lon = r._3();
            long ts = r._4();

            if (visitors.contains(vid)) {
                Point point = GEOMETRY_FACTORY.createPoint(new Coordinate(lon, lat));
                if (countryPolygon.contains(point)) {
                    HashSet<String> types = new HashSet<>();
                    // Looks up every cell within RADIUS_FOR_POINT of the ping; the HashSet
                    // collapses the same type found through several cells or several stored
                    // copies.
                    PlacesUtils.genGeoHashes(lat, lon, RADIUS_FOR_POINT, GEOHASH_PRECISION).forEach(hash -> {
                        ArrayList<Tuple2<Geometry, Long>> list = buildings.get(hash.toBase32());
                        if (list != null) {
                            for (Tuple2<Geometry, Long> t : list) {
                                Geometry geometry = t._1;
                                // Stored polygons match only when they contain the ping; every
                                // other geometry matches when its centroid lies under
                                // RADIUS_FOR_POINT from the ping.
                                if (geometry instanceof Polygon) {
                                    if (geometry.contains(point)) {
                                        types.add(NAMES_MAP.get(t._2));
                                    }
                                } else {
                                    Point centroid = geometry.getCentroid();
                                    if (PlacesUtils.getDistance(lat, lon, centroid.getY(), centroid.getX()) < RADIUS_FOR_POINT) {
                                        types.add(NAMES_MAP.get(t._2));
                                    }
                                }
                            }
                        }
                    });
                    // The visitor id is replaced by BaseUtil.generateMd5Hash of it before output.
                    return RowFactory.create(BaseUtil.generateMd5Hash(vid), lat, lon, ts, types.toArray());
                }
            }
            return null;
        })
                .filter(value -> value != null)
                .persist(StorageLevel.DISK_ONLY());

        long count = results.count();
        LOG.info("Results: " + count);
        if (count > 0) {
            // The advertiser id and current time in milliseconds keep each run's output directory
            // separate.
            String path = "/tmp/impression-places-" + advertiserId + "-" + System.currentTimeMillis();
            LOG.info("Path: " + path);
            // The results RDD is persisted because it is counted and then written; repartition(1)
            // produces one gzip Parquet file.
            sql.createDataFrame(results, STRUCT_TYPE)
                    .repartition(1).write().option("compression", "gzip").parquet(path);
        }
    }


    /**
     * Backslashes are doubled before quotes are escaped, so an input of a'b becomes 'a\'b' and a
     * trailing backslash cannot consume the closing quote.
     */
    private static String quoteLiteral(String value) {
        return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    /**
     * Reads one "lat,lon" pair per line from the Hadoop file system; JTS requires a closed ring,
     * so the last line must repeat the first and a polygon needs at least four lines.
     */
    private static Polygon loadPolygonFromFile(String fileName, Configuration conf) {
        ArrayList<Coordinate> coordinates = new ArrayList<>();
        try {
            FileSystem fs = FileSystem.get(conf);
            Scanner scanner = new Scanner(fs.open(new Path(fileName)));
            while (scanner.hasNextLine()) {
                String[] split = scanner.nextLine().split(",");
                // Swaps the columns into JTS order: the second field becomes x (longitude), the
                // first y (latitude).
                coordinates.add(new Coordinate(Double.parseDouble(split[1]), Double.parseDouble(split[0])));
            }
            scanner.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return GEOMETRY_FACTORY.createPolygon(coordinates.toArray(new Coordinate[coordinates.size()]));
    }

    /**
     * Maps each place type's OverallId to its EngName, projecting only those two fields; a
     * duplicate id keeps the last document read.
     */
    private static HashMap<Long, String> getPlacesNameMap() {
        HashMap<Long, String> map = new HashMap<>();
        try (MongoRepository repo = new MongoRepository(Config.MONGO.GREEN.hosts)) {
            repo.getCollection("places.Places_types")
                    .find(new BasicDBObject(), new BasicDBObject("OverallId", true).append("EngName", true))
                    .forEach(dbo -> map.put((Long) dbo.get("OverallId"), (String) dbo.get("EngName")));
        }
        return map;
    }

    /**
     * Column 0 of the spatial Parquet data holds Kryo bytes that SERIALIZER turns back into
     * features of FEATURE_TYPE, wrapped as a JavaSpatialRDD.
     */
    private static JavaRDD<SimpleFeature> getSpatialRdd(SQLContext sql) {
        JavaRDD<byte[]> rdd = sql.read().parquet(SPATIAL_DATA_PATH)
                .toJavaRDD()
                .map(value -> {
                    return (byte[]) value.get(0);
                });

        return new JavaSpatialRDD(new SpatialRDD(
                rdd.map(value -> SERIALIZER.deserialize(value))
                        .rdd(), FEATURE_TYPE))
        ;
    }
}
