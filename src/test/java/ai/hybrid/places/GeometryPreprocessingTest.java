package ai.hybrid.places;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.PrecisionModel;
import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.Metadata;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.geomesa.features.kryo.KryoFeatureSerializer;
import org.locationtech.geomesa.features.kryo.KryoFeatureSerializer$;
import org.opengis.feature.simple.SimpleFeatureType;
import scala.collection.immutable.Set$;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class GeometryPreprocessingTest {
    private static final GeometryFactory FACTORY = new GeometryFactory(new PrecisionModel(), 4326);

    @TempDir
    File dir;

    @Test
    void splitsSmallPolygonsByGeohashAndKeepsPointsAndHugePolygonsWhole() throws Exception {
        // Features serialized the way OsmPbfParser writes them
        SimpleFeatureTypeBuilder sftBuilder = new SimpleFeatureTypeBuilder();
        sftBuilder.add("osm_id", Long.class);
        sftBuilder.add("type", String.class);
        sftBuilder.add("geometry", Geometry.class);
        sftBuilder.setName("test_geom");
        SimpleFeatureType featureType = sftBuilder.buildFeatureType();
        KryoFeatureSerializer serializer = KryoFeatureSerializer$.MODULE$.apply(featureType, Set$.MODULE$.empty());
        List<Row> rows = new ArrayList<>();
        SimpleFeatureBuilder builder = new SimpleFeatureBuilder(featureType);
        Geometry[] geometries = {
                FACTORY.createPoint(new Coordinate(37.6, 55.7)),
                polygon(37.6, 55.7, 0.001),
                polygon(10, 10, 20)};
        String[] types = {"parking", "building", "forest"};
        for (int i = 0; i < 3; i++) {
            builder.set("osm_id", (long) i);
            builder.set("type", types[i]);
            builder.set("geometry", geometries[i]);
            rows.add(RowFactory.create(serializer.serialize(builder.buildFeature("f" + i))));
        }
        String in = new File(dir, "in").getPath();
        String out = new File(dir, "out").getPath();
        JavaSparkContext jsc = new JavaSparkContext(new SparkConf().setAppName("input"));
        new SQLContext(jsc).createDataFrame(rows, new StructType(new StructField[]{
                new StructField("f", DataTypes.BinaryType, false, Metadata.empty())})).write().parquet(in);
        jsc.stop();

        Map<String, List<String>> byHash = new HashMap<>();
        try {
            GeometryPreprocessing.main(new String[]{in, out});
            for (Row row : SparkSession.active().read().parquet(out).collectAsList()) {
                List<String> tuples = new ArrayList<>();
                for (Row tuple : row.<Row>getList(1)) {
                    tuples.add(tuple.getString(0) + " " + tuple.getString(1));
                }
                tuples.sort(null);
                byHash.put(row.getString(0), tuples);
            }
        } finally {
            SparkContext.getOrCreate().stop();
        }

        // The building is cut along the 30-bit cells, the point lies in its cell, the huge forest is kept whole
        assertEquals(List.of("building POLYGON ((37.60068359375 55.70068359375, 37.601 55.70068359375, 37.601 55.7, "
                + "37.6 55.7, 37.60068359375 55.70068359375))", "parking POINT (37.6 55.7)"), byHash.get("ucfsze"));
        assertEquals(List.of("building POLYGON ((37.601 55.70068359375, 37.60068359375 55.70068359375, 37.601 55.701, "
                + "37.601 55.70068359375))"), byHash.get("ucfszs"));
        assertEquals(List.of("forest POLYGON ((10 10, 30 10, 30 30, 10 10))"), byHash.get("sdbwfc"));
        assertEquals(4, byHash.size());
    }

    private static Geometry polygon(double x, double y, double size) {
        return FACTORY.createPolygon(new Coordinate[]{new Coordinate(x, y), new Coordinate(x + size, y),
                new Coordinate(x + size, y + size), new Coordinate(x, y)});
    }
}
