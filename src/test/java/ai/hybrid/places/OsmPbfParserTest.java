package ai.hybrid.places;

import com.vividsolutions.jts.geom.Geometry;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.geomesa.features.kryo.KryoFeatureSerializer;
import org.locationtech.geomesa.features.kryo.KryoFeatureSerializer$;
import org.opengis.feature.simple.SimpleFeature;

import scala.collection.immutable.Set$;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Runs OsmPbfParser through HDFS and reads back the Kryo-serialized features it writes as parquet.
 */
class OsmPbfParserTest {
    /**
     * This fixed path on the default FS is shared by every test, and parse clears it first.
     */
    private static final String ROOT = "/tmp/osm-spark-test";

    @TempDir
    Path dir;

    /**
     * main leaves a Spark session active, and parse reads through SparkSession.active(). Each
     * test's session is therefore stopped before the next test starts.
     */
    @AfterEach
    void stopSpark() {
        VisitorPlacesData.stopSpark();
    }

    @Test
    void writesTaggedNodesAsPointsAndClosedWaysAndRelationRingsAsPolygons() throws Exception {
        // WKT puts x first, so points read lon then lat: 37.61 55.75 is lat 55.75, lon 37.61.
        Map<Long, String> features = parse(TestPbf.write(dir));
        // the open way 101 (highway) is not in tag_filter.properties; the relation's untagged ways are no features
        assertEquals(Map.of(
                1L, "cafe POINT (37.61 55.75)",
                2L, "bank POINT (37.612 55.751)",
                3L, "cafe POINT (37.614 55.752)",
                100L, "building POLYGON ((37.62 55.76, 37.621 55.76, 37.621 55.761, 37.62 55.761, 37.62 55.76))",
                300L, "park POLYGON ((37.63 55.77, 37.632 55.77, 37.632 55.772, 37.63 55.772, 37.63 55.77))"), features);
        // parse deleted ROOT beforehand, so a missing split dir shows that this run removed it.
        assertFalse(FileSystem.get(new Configuration()).exists(new org.apache.hadoop.fs.Path(ROOT + "/split")));
    }

    @Test
    void leavesOutAWayWithANodeTheFileLacks() throws Exception {
        // building way 102 names node 999, which the file lacks, as in an extract cut at its border
        assertEquals(Set.of(1L, 2L, 3L, 100L, 300L), parse(TestPbf.write(dir, 10, 11, 999, 10)).keySet());
    }

    @Test
    void failsOnAMissingInputFile() {
        // There is no fourth argument here, and the missing input surfaces from main as
        // FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> OsmPbfParser.main(new String[]{
                ROOT + "/missing.osm.pbf", ROOT + "/split", dir.resolve("result").toUri().toString()}));
    }

    /** Osm id -> "type geometry" of the features OsmPbfParser writes for the PBF. */
    private Map<Long, String> parse(File pbf) throws Exception {
        // the PBF and the split dir live on the default FS (HDFS); the result may be anywhere
        FileSystem fs = FileSystem.get(new Configuration());
        // Leftovers of earlier runs, including the split dir, are removed recursively.
        fs.delete(new org.apache.hadoop.fs.Path(ROOT), true);
        fs.copyFromLocalFile(new org.apache.hadoop.fs.Path(pbf.toURI()), new org.apache.hadoop.fs.Path(ROOT + "/test.osm.pbf"));
        String result = dir.resolve("result").toUri().toString();

        // one blob a part file: nodes, ways and the relation are read by different tasks
        OsmPbfParser.main(new String[]{ROOT + "/test.osm.pbf", ROOT + "/split", result, "1"});

        Map<Long, String> features = new HashMap<>();
        // Column 0 of each row holds one serialized feature.
        for (Row row : SparkSession.active().read().parquet(result).collectAsList()) {
            // The serializer's feature type has to list the attributes in the order the job writes
            // them, or deserialize misreads them.
            SimpleFeature feature = serializer().deserialize((byte[]) row.get(0));
            features.put((Long) feature.getAttribute("osm_id"), feature.getAttribute("type") + " " + feature.getAttribute("geometry"));
        }
        return features;
    }

    private static KryoFeatureSerializer serializer() {
        SimpleFeatureTypeBuilder builder = new SimpleFeatureTypeBuilder();
        builder.add("osm_id", Long.class);
        builder.add("type", String.class);
        builder.add("geometry", Geometry.class);
        builder.setName("test_geom");
        // The empty set means no serialization options.
        return KryoFeatureSerializer$.MODULE$.apply(builder.buildFeatureType(), Set$.MODULE$.empty());
    }
}
