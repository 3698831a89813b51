/*
 * Spark job that turns Kryo-serialized OSM features (osm_id, type, geometry) read from Parquet
 * into per-geohash buckets. The buckets are written as gzip Parquet with a hash column and an
 * array of (type, WKT geometry) structs. main chains getSpatialRdd to decode features, then
 * getFilteredSet to find oversized ids, then transform to assign features to geohash cells and
 * group them. Finally it converts each group to rows. The static featureType and serializer set up
 * when the class loads are shared by decoding, so the attribute names here must match the
 * getAttribute calls.
 */
package ai.hybrid.places;

import ch.hsr.geohash.BoundingBox;
import ch.hsr.geohash.GeoHash;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.HashPartitioner;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.serializer.KryoSerializer;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.types.DataTypes;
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
import scala.Tuple3;
import scala.collection.immutable.Set$;

public class GeometryPreprocessing {

    private static KryoFeatureSerializer serializer;
    /**
     * Passed to PlacesUtils.genGeoHashes with each centroid to choose the cells for points and
     * huge polygons.
     */
    private static final double RADIUS_FOR_POINT = 50D;
    private static SimpleFeatureType featureType;
    /**
     * Passed to PlacesUtils.genGeoHashes for both polygons and centroids, so every key uses the
     * same precision.
     */
    private static final int GEOHASH_PRECISION = 30;
    private static final Logger LOG = LogManager.getLogger(GeometryPreprocessing.class);
    /**
     * Fixed at 63 partitions and used both for aggregateByKey and the partitionBy that follows it.
     */
    public static final HashPartitioner partitioner = new HashPartitioner(63);

    static {
        // Attribute order and names define the schema that the serializer decodes. transform and
        // getFilteredSet read attributes by these names.
        SimpleFeatureTypeBuilder sftBuilder = new SimpleFeatureTypeBuilder();
        sftBuilder.add("osm_id", Long.class);
        sftBuilder.add("type", String.class);
        sftBuilder.add("geometry", Geometry.class);
        sftBuilder.setName("scheme");
        featureType = sftBuilder.buildFeatureType();
        // Built with an empty option set over featureType; runs when the class loads in each JVM,
        // executors included.
        serializer = KryoFeatureSerializer$.MODULE$.apply(featureType, Set$.MODULE$.empty());
    }

    public static void main(String[] args) throws IOException {

        // Kryo serialization and compressed RDD and shuffle data. Memory fraction 0.9 with storage
        // fraction 0.01 protects almost none of unified memory for cached blocks.
        SparkConf sparkConf = new SparkConf().
                setAppName(GeometryPreprocessing.class.getSimpleName()).
                set("spark.rdd.compress", "true").
                set("spark.shuffle.compress", "true").
                set("spark.serializer", KryoSerializer.class.getName()).
                set("spark.memory.fraction", "0.9").
                set("spark.memory.storageFraction", "0.01").
                set("spark.kryo.referenceTracking", "false").
                set("spark.ui.showConsoleProgress", "false");

        JavaSparkContext jsc = new JavaSparkContext(sparkConf);
        SQLContext sql = new SQLContext(jsc);

        // args[0] is the source Parquet path and args[1] the output path. Arguments are not
        // checked, so missing ones throw here or at the write.
        JavaRDD<SimpleFeature> spatialRdd = getSpatialRdd(sql, args[0]);
        // Must run before transform, which reads the returned set inside its closure to route huge
        // polygons.
        HashSet<Long> hugePolygons = getFilteredSet(spatialRdd);
        JavaPairRDD<String, ArrayList<Tuple2<String, Geometry>>> osmAllPlaces = transform(spatialRdd, hugePolygons);

        // The nested schema must match the rows built below: each row is a hash plus an array of
        // (type, geometry string) rows.
        List<StructField> tupleFields = Arrays.asList(
                DataTypes.createStructField("type", DataTypes.StringType, true),
                DataTypes.createStructField("geometry", DataTypes.StringType, true)
        );

        StructType tupleSchema = DataTypes.createStructType(tupleFields);

        List<StructField> fields = Arrays.asList(
                DataTypes.createStructField("hash", DataTypes.StringType, true),
                DataTypes.createStructField("tuples", DataTypes.createArrayType(tupleSchema), true)
        );

        StructType schema = DataTypes.createStructType(fields);

        JavaRDD<Row> rowRDD = osmAllPlaces.map(pair -> {
            String hash = pair._1;
            ArrayList<Tuple2<String, Geometry>> tuplesList = pair._2;

            List<Row> tupleRows = tuplesList.stream().map(t -> {
                // A JTS geometry's toString gives its WKT text, which is what the geometry column
                // stores.
                String geometryString = t._2.toString();
                return RowFactory.create(t._1, geometryString);
            }).collect(Collectors.toList());

            // The list becomes an Object array so that it maps onto the array-of-struct column.
            return RowFactory.create(hash, tupleRows.toArray());
        });

        Dataset<Row> df = sql.createDataFrame(rowRDD, schema);
        // Overwrite mode replaces any existing output at args[1].
        df.write().mode("overwrite").option("compression", "gzip").parquet(args[1]);
    }

    static JavaRDD<SimpleFeature> getSpatialRdd(SQLContext sql, String sourcePath) {
        // Assumes the first column of each row holds the serialized feature bytes.
        JavaRDD<byte[]> rdd = sql.read().
                parquet(sourcePath).
                toJavaRDD().map(row -> (byte[]) row.get(0));

        return new JavaSpatialRDD(new SpatialRDD(
                rdd.map(bytes -> serializer.deserialize(bytes)).rdd(),
                featureType)
        );
    }

    static HashSet<Long> getFilteredSet(JavaRDD<SimpleFeature> javaFeature) {
        // Each feature is keyed by osm_id with its point count, area and length. The result is
        // persisted to disk because it is read twice below, by the filter and by reduceByKey.
        JavaPairRDD<Long, Tuple3<Integer, Double, Double>> rdd = javaFeature.mapToPair(feature -> {
            Geometry geometry = (Geometry) feature.getAttribute("geometry");
            Long osm_id = (Long) feature.getAttribute("osm_id");
            Integer numberOfPoints = geometry.getNumPoints();
            Double area = geometry.getArea();
            Double length = geometry.getLength();

            return new Tuple2<>(osm_id, new Tuple3<>(numberOfPoints, area, length));
        }).persist(StorageLevel.DISK_ONLY());

        // An id counts as huge in either of two cases. The first is any single feature with more
        // than 100000 points. The second is features sharing the id whose summed points exceed
        // 300000, or whose summed area or length exceeds 100 in coordinate units. Example: two
        // features with 200000 points each pass only the summed test, because 400000 exceeds
        // 300000. distinct drops ids found by both branches.
        HashSet<Long> hugePolygons = new HashSet<>(rdd.filter(t -> t._2._1() > 100_000).
                union(rdd.
                        reduceByKey((a, b) ->
                                new Tuple3<>(
                                        a._1() + b._1(),
                                        a._2() + b._2(),
                                        a._3() + b._3()))
                        .filter(t ->
                                t._2._1() > 300_000 || t._2._2() > 100D || t._2._3() > 100D)
                ).
                        map(t -> t._1).
                        distinct().collect());

        LOG.info("All the list: " + hugePolygons);
        return hugePolygons;
    }

    private static JavaPairRDD<String, ArrayList<Tuple2<String, Geometry>>> transform(JavaRDD<SimpleFeature> spatialRdd, HashSet<Long> hugePolygons) {
        // Start time for the "Load time" log, which covers everything up to the count below.
        long time = System.currentTimeMillis();
        GeometryFactory geometryFactory = new GeometryFactory();

        //Transformed rdd
        JavaPairRDD<String, Tuple2<String, Geometry>> flattenRDD = spatialRdd.flatMapToPair(feature -> {

            try {
                Geometry geometry = (Geometry) feature.getAttribute("geometry");
                String type = (String) feature.getAttribute("type");
                Long osm_id = (Long) feature.getAttribute("osm_id");


                List<Tuple2<String, Tuple2<String, Geometry>>> tupleList = new LinkedList<>();

                //For polygons
                if (geometry instanceof Polygon && !hugePolygons.contains(osm_id)) {
                    List<String> hashes32 = new ArrayList<>();
                    HashSet<GeoHash> listOfHashes = PlacesUtils.genGeoHashes((Polygon) geometry, GEOHASH_PRECISION);
                    listOfHashes.forEach(t -> hashes32.add(t.toBase32()));

                    for (String hash : hashes32) {
                        BoundingBox bb = GeoHash.fromGeohashString(hash).getBoundingBox();
                        // A closed ring of five coordinates with the first repeated last, as JTS
                        // rings require. x is longitude and y is latitude.
                        Coordinate[] coordinates = new Coordinate[]{
                                new Coordinate(bb.getMinLon(), bb.getMinLat()),
                                new Coordinate(bb.getMaxLon(), bb.getMinLat()),
                                new Coordinate(bb.getMaxLon(), bb.getMaxLat()),
                                new Coordinate(bb.getMinLon(), bb.getMaxLat()),
                                new Coordinate(bb.getMinLon(), bb.getMinLat())
                        };
                        Geometry bbgeom = geometryFactory.createPolygon(coordinates);

                        // Clipping to the cell box means each cell stores only its own piece of
                        // the polygon.
                        Geometry intersection = bbgeom.intersection(geometry);

                        tupleList.add(new Tuple2<>(hash, new Tuple2<>(type, intersection)));
                    }

                } else {  //For points and huge polygons

                    // The centroid only picks the cells; the full, unclipped geometry is what gets
                    // stored under each of them.
                    Point point = geometry.getCentroid();

                    HashSet<GeoHash> hashSet = PlacesUtils.genGeoHashes(point, RADIUS_FOR_POINT, GEOHASH_PRECISION);
                    for (GeoHash hash : hashSet) {
                        tupleList.add(new Tuple2<>(hash.toBase32(), new Tuple2<>(type, geometry)));
                    }
                }

                return tupleList.iterator();
            } catch (Exception e) {
                LOG.error("Feature skipped: " + feature.getID(), e);
                List<Tuple2<String, Tuple2<String, Geometry>>> tupleList = new LinkedList<>();
                return tupleList.iterator();
            }
        });

        //Transformed and accumulated by geohash
        JavaPairRDD<String, ArrayList<Tuple2<String, Geometry>>> accumulatedRDD = flattenRDD.
                aggregateByKey(
                        new ArrayList<>(),
                        partitioner,

                        (Function2<ArrayList<Tuple2<String, Geometry>>, Tuple2<String, Geometry>, ArrayList<Tuple2<String, Geometry>>>)
                                (list, tuple) -> {
                                    list.add(tuple);
                                    return list;
                                },

                        (Function2<ArrayList<Tuple2<String, Geometry>>, ArrayList<Tuple2<String, Geometry>>, ArrayList<Tuple2<String, Geometry>>>)
                                (list1, list2) -> {
                                    list1.addAll(list2);
                                    return list1;
                                }).partitionBy(partitioner).
                        setName("TransformedRDD").
                persist(StorageLevel.DISK_ONLY());

        // count() forces the whole transform to run, so the load time covers the flatMap and the
        // aggregation.
        LOG.info("Total size: " + accumulatedRDD.count());
        LOG.info("Load time: " + (System.currentTimeMillis() - time) + "ms");

        return accumulatedRDD;
    }
}
