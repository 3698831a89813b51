/*
 * Builds test input for the HDFS and database jobs and reads their output back. Parquet files in
 * the stream and batch layouts, serialized OSM features and plain text go to the file system;
 * place types go to Mongo and session rows to ClickHouse. batch groups rows by 5-bit geohash,
 * batchIn turns each row's hour into epoch milliseconds with ts, and all parquet passes through
 * write, which fills schema columns by position. Every HDFS call goes through fs with the shared
 * CONF, so files land wherever that configuration points.
 */
package ai.hybrid.places;

import ch.hsr.geohash.GeoHash;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.targetix.config.Config;
import com.targetix.helpers.BaseUtil;
import com.targetix.helpers.ClickhouseUtil;
import com.targetix.helpers.MongoRepository;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.SimpleGroupFactory;
import org.apache.parquet.hadoop.ParquetFileWriter;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.example.ExampleParquetWriter;
import org.apache.parquet.hadoop.util.HadoopOutputFile;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.locationtech.geomesa.features.kryo.KryoFeatureSerializer$;
import org.opengis.feature.simple.SimpleFeatureType;

import scala.collection.immutable.Set$;

/**
 * Input of the HDFS parquet jobs, laid out as PlacesStreaming and VisitorPlacesAggregate write it:
 * /visitor_places/stream/dt=.../dc=... (vid, lat, lon) and /visitor_places/batch/day=.../hash=... (vid, lat, lon, ts).
 * A row is {vid, lat, lon} or {vid, lat, lon, hour of its day}.
 */
public final class HdfsPlacesData {
    /**
     * One Configuration for all readers and writers here, so the parquet writer and fs() use the
     * same file system.
     */
    public static final Configuration CONF = new Configuration();
    private static final GeometryFactory FACTORY = new GeometryFactory(new PrecisionModel(), 4326);
    /**
     * Columns are filled by position in write, so a row must be vid, lat, lon, and for BATCH also
     * ts.
     */
    private static final MessageType STREAM = MessageTypeParser.parseMessageType(
            "message spark_schema { optional binary vid (STRING); required double lat; required double lon; }");
    private static final MessageType BATCH = MessageTypeParser.parseMessageType(
            "message spark_schema { optional binary vid (STRING); required double lat; required double lon; required int64 ts; }");
    /**
     * One column f holding the bytes of a serialized feature.
     */
    private static final MessageType FEATURES = MessageTypeParser.parseMessageType(
            "message spark_schema { required binary f; }");

    private HdfsPlacesData() {
    }

    public static long ts(String day, int hour) {
        // Midnight UTC of the day plus the hour in milliseconds: ts("2020-02-20", 22) is that
        // midnight plus 79,200,000. The hour is not range-checked; hour 24 gives the next day's
        // midnight.
        return LocalDate.parse(day).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() + hour * 3_600_000L;
    }

    /** The 5-bit geohash VisitorPlacesAggregate partitions by. */
    public static String hash(double lat, double lon) {
        // One base32 character: 56.48,84.95 gives "v" and 55.75,37.62 gives "u", as the job tests
        // expect.
        return GeoHash.withBitPrecision(lat, lon, 5).toBase32();
    }

    public static void stream(String dt, String dc, Object[]... rows) throws IOException {
        // One file per partition; a second call for the same dt and dc overwrites it.
        write("/visitor_places/stream/dt=" + dt + "/dc=" + dc + "/hd-part.parquet", STREAM, List.of(rows));
    }

    /** Writes the rows of the day into the partitions of their own hashes. */
    public static void batch(String day, Object[]... rows) throws IOException {
        // Each hash gets one file, hd-part.parquet, so a later call for the same day and hash
        // replaces the rows written there before.
        TreeMap<String, List<Object[]>> byHash = new TreeMap<>();
        for (Object[] row : rows) {
            // Latitude and longitude must be boxed Doubles and the hour an Integer, or the casts
            // fail.
            byHash.computeIfAbsent(hash((double) row[1], (double) row[2]), k -> new ArrayList<>()).add(row);
        }
        for (String hash : byHash.keySet()) {
            batchIn(day, hash, byHash.get(hash).toArray(new Object[0][]));
        }
    }

    public static void batchIn(String day, String hash, Object[]... rows) throws IOException {
        List<Object[]> withTs = new ArrayList<>();
        for (Object[] row : rows) {
            // The hour is replaced by a Long of epoch milliseconds, the one type write stores as
            // int64.
            withTs.add(new Object[]{row[0], row[1], row[2], ts(day, (int) row[3])});
        }
        write("/visitor_places/batch/day=" + day + "/hash=" + hash + "/hd-part.parquet", BATCH, withTs);
    }

    /** Type names in Mongo places.Places_types for the OSM types cafe (1) and building (11). */
    public static void placeTypes() {
        // Upserts under fixed ids, so repeated calls replace the two types instead of adding
        // copies.
        try (MongoRepository repo = new MongoRepository(Config.MONGO.GREEN.hosts)) {
            DBCollection types = repo.getCollection("places.Places_types");
            types.update(new BasicDBObject("_id", "hd-type-1"),
                    new BasicDBObject("OverallId", 1L).append("EngName", "Cafe"), true, false);
            types.update(new BasicDBObject("_id", "hd-type-11"),
                    new BasicDBObject("OverallId", 11L).append("EngName", "Building"), true, false);
        }
    }

    /** A cafe (point) and a building (polygon) serialized the way OsmPbfParser does, beside its output. */
    public static void features() throws Exception {
        // Coordinates are longitude, latitude: the cafe sits at 56.485,84.955 and the building is
        // a closed rectangle over 56.49 to 56.491 and 84.96 to 84.962.
        features("/tmp/planet-features/hd-features.parquet",
                feature(9001L, "cafe", FACTORY.createPoint(new Coordinate(84.955, 56.485))),
                feature(9002L, "building", FACTORY.createPolygon(new Coordinate[]{new Coordinate(84.96, 56.49),
                        new Coordinate(84.962, 56.49), new Coordinate(84.962, 56.491), new Coordinate(84.96, 56.491),
                        new Coordinate(84.96, 56.49)})));
    }

    /** A feature serialized the way OsmPbfParser does. */
    public static byte[] feature(long osmId, String type, Geometry geometry) {
        SimpleFeatureTypeBuilder sftBuilder = new SimpleFeatureTypeBuilder();
        sftBuilder.add("osm_id", Long.class);
        sftBuilder.add("type", String.class);
        sftBuilder.add("geometry", Geometry.class);
        sftBuilder.setName("test_geom");
        SimpleFeatureType featureType = sftBuilder.buildFeatureType();
        SimpleFeatureBuilder builder = new SimpleFeatureBuilder(featureType);
        builder.set("osm_id", osmId);
        builder.set("type", type);
        builder.set("geometry", geometry);
        // The feature id is the MD5 of the OSM id; the serializer gets an empty set of options.
        return KryoFeatureSerializer$.MODULE$.apply(featureType, Set$.MODULE$.empty())
                .serialize(builder.buildFeature(BaseUtil.generateMd5Hash(Long.toString(osmId))));
    }

    /** A parquet file of serialized features (column f), as OsmPbfParser writes them. */
    public static void features(String path, byte[]... features) throws IOException {
        List<Object[]> rows = new ArrayList<>();
        for (byte[] feature : features) {
            rows.add(new Object[]{feature});
        }
        write(path, FEATURES, rows);
    }

    public static void text(String path, String text) throws IOException {
        // Overwrites an existing file.
        try (OutputStream out = fs().create(new Path(path), true)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Text of every part file in an HDFS directory, line by line. */
    public static List<String> lines(String dir) throws IOException {
        List<String> lines = new ArrayList<>();
        // Only part- files are read, and all lines are sorted afterwards, so the result does not
        // depend on listing order or on how the job split its output.
        for (FileStatus status : fs().listStatus(new Path(dir), p -> p.getName().startsWith("part-"))) {
            try (Scanner scanner = new Scanner(fs().open(status.getPath()), "UTF-8")) {
                while (scanner.hasNextLine()) {
                    lines.add(scanner.nextLine());
                }
            }
        }
        lines.sort(null);
        return lines;
    }

    /** The newest entry of an HDFS directory whose name starts with the prefix. */
    public static String newest(String dir, String prefix) throws IOException {
        FileStatus newest = null;
        for (FileStatus status : fs().listStatus(new Path(dir), p -> p.getName().startsWith(prefix))) {
            // Compared by modification time; on a tie the entry listed first is kept.
            if (newest == null || status.getModificationTime() > newest.getModificationTime()) {
                newest = status;
            }
        }
        // Returns the path without scheme or authority, or null when nothing matches.
        return newest == null ? null : newest.getPath().toUri().getPath();
    }

    public static void delete(String path) throws IOException {
        fs().delete(new Path(path), true);
    }

    public static FileSystem fs() throws IOException {
        // FileSystem.get caches instances per configuration and user, so repeated calls share one.
        return FileSystem.get(CONF);
    }

    /** Adds rows to ClickHouse statistic.DistributedSessions: "(EventDate, VisitorId, AdvertiserId, ImpressionsCount), ...". */
    public static void sessions(String values) throws IOException {
        // The values string is pasted into the SQL as it is; reading the whole response before
        // closing makes the call wait for the server's answer.
        try (InputStream in = ClickhouseUtil.getStream("INSERT INTO statistic.DistributedSessions"
                + " (EventDate, VisitorId, AdvertiserId, ImpressionsCount) VALUES " + values)) {
            in.readAllBytes();
        }
    }

    private static void write(String path, MessageType schema, List<Object[]> rows) throws IOException {
        SimpleGroupFactory factory = new SimpleGroupFactory(schema);
        try (ParquetWriter<Group> writer = ExampleParquetWriter.builder(HadoopOutputFile.fromPath(new Path(path), CONF))
                .withType(schema).withConf(CONF).withWriteMode(ParquetFileWriter.Mode.OVERWRITE).build()) {
            for (Object[] row : rows) {
                Group group = factory.newGroup();
                // Strings become binary, Doubles double, Longs int64, and anything else is cast to
                // byte[]; an Integer would fail that cast, which is why batchIn converts the hour
                // first.
                for (int i = 0; i < row.length; i++) {
                    Object value = row[i];
                    if (value instanceof String) {
                        group.add(i, (String) value);
                    } else if (value instanceof Double) {
                        group.add(i, (double) value);
                    } else if (value instanceof Long) {
                        group.add(i, (long) value);
                    } else {
                        group.add(i, Binary.fromConstantByteArray((byte[]) value));
                    }
                }
                writer.write(group);
            }
        }
    }
}
