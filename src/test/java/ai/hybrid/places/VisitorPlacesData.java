package ai.hybrid.places;

import com.targetix.helpers.HbaseUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.spark.SparkContext$;
import org.xerial.snappy.Snappy;

/**
 * The visitor_places rows of the visitor-place job tests (ids "vp-", January 2020 UTC), around two Paris targets:
 * the point EIFFEL (radius 200 m) and the square LOUVRE (48.860-48.862, 2.334-2.338), plus a point with its own
 * radius of 500 m at RADIUS_POINT. Rows are written the way PlacesStreaming writes them; the puts are idempotent.
 */
final class VisitorPlacesData {
    static final String EIFFEL = "48.8584,2.2945";
    static final String LOUVRE = "48.860,2.334,48.860,2.338,48.862,2.338,48.862,2.334,48.860,2.334";
    static final String RADIUS_POINT = "48.8700,2.3100,500";
    /** On a line of the shared bad-coordinates file; 27 m from EIFFEL. */
    static final String BAD = "48.8586,2.2947";
    static final String BAD_COORDS_PATH = "/tmp/bad-coordinates-cut.csv";

    /**
     * Each row holds a visitor id, the time used as the HBase cell timestamp, and lat, lon pairs.
     */
    private static final Object[][] ROWS = {
            {"vp-point", "2020-01-10T12:00:00Z", new double[]{48.8590, 2.2950}},              // 76 m from EIFFEL
            {"vp-polygon", "2020-01-10T14:00:00Z", new double[]{48.8700, 2.3000, 48.8610, 2.3360}}, // 2nd pair in LOUVRE
            {"vp-edge", "2020-01-10T12:00:00Z", new double[]{48.8598, 2.3360}},               // 22 m south of LOUVRE
            {"vp-outside", "2020-01-10T12:00:00Z", new double[]{48.8620, 2.2945}},            // 400 m from EIFFEL
            {"vp-radius", "2020-01-10T12:00:00Z", new double[]{48.8727, 2.3100}},             // 300 m from RADIUS_POINT
            {"vp-night", "2020-01-11T23:00:00Z", new double[]{48.8580, 2.2940}},              // EIFFEL at 23h
            {"vp-dawn", "2020-01-12T05:30:00Z", new double[]{48.8615, 2.3370}},               // LOUVRE at 5h
            {"vp-six", "2020-01-12T06:00:00Z", new double[]{48.8612, 2.3350}},                // LOUVRE at 6h
            {"vp-bad", "2020-01-10T12:00:00Z", new double[]{48.8586, 2.2947}},                // BAD only
            {"vp-late", "2020-01-25T12:00:00Z", new double[]{48.8584, 2.2945}},               // EIFFEL, after -f
    };

    private VisitorPlacesData() {
    }

    static List<String> visitorIds() {
        List<String> ids = new ArrayList<>();
        for (Object[] row : ROWS) ids.add((String) row[0]);
        return ids;
    }

    /** Puts the rows into HBase visitor_places and makes sure BAD is a line of the shared bad-coordinates file. */
    static void load() throws IOException {
        try (Connection connection = ConnectionFactory.createConnection(HbaseUtil.getHbaseConfig("visitor_places"));
             Table table = connection.getTable(TableName.valueOf("visitor_places"))) {
            for (Object[] row : ROWS) {
                Put put = new Put(((String) row[0]).getBytes(StandardCharsets.UTF_8));
                // Column h:l with the visit time as the cell timestamp. A second put of the same
                // row and time replaces the same cell.
                put.addColumn("h".getBytes(), "l".getBytes(), Instant.parse((String) row[1]).toEpochMilli(),
                        Snappy.compress((double[]) row[2]));
                table.put(put);
            }
        }
        // shared with the streaming tests: append our line, never overwrite
        FileSystem fs = FileSystem.newInstance(new Configuration());
        Path path = new Path(BAD_COORDS_PATH);
        String content = fs.exists(path) ? read(fs, path) : null;
        // An existing file is appended to only when BAD is not already one of its lines.
        if (content == null || !Arrays.asList(content.split("\n")).contains(BAD)) {
            // A newline is added first when the file's last line has none, so BAD always lands on
            // a line of its own.
            String line = (content == null || content.isEmpty() || content.endsWith("\n") ? "" : "\n") + BAD + "\n";
            try (OutputStream out = content == null ? fs.create(path) : fs.append(path)) {
                out.write(line.getBytes(StandardCharsets.UTF_8));
            }
        }
        fs.close();
    }

    /** Writes lines to a file in the default (HDFS) file system, where the Spark jobs read their targets. */
    static String writeHdfs(String file, String... lines) throws IOException {
        // The cached file system is left open. The file is overwritten and ends with a newline.
        try (OutputStream out = FileSystem.get(new Configuration()).create(new Path(file), true)) {
            out.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** The sorted lines of the newest /tmp/visitor_places_[args]_time output of a job run with args; removes it. */
    static TreeSet<String> readOutput(String[] args) throws IOException {
        // Example: args {"-i", "/tmp/a"} give the prefix "visitor_places_[-i, -tmp-a]_". The
        // newest output is the greatest name by text.
        String prefix = "visitor_places_" + Arrays.toString(args).replace('/', '-').replace(':', '-') + "_";
        FileSystem fs = FileSystem.get(new Configuration());
        Path newest = null;
        for (FileStatus status : fs.listStatus(new Path("/tmp"))) {
            String name = status.getPath().getName();
            if (name.startsWith(prefix) && (newest == null || name.compareTo(newest.getName()) > 0)) newest = status.getPath();
        }
        TreeSet<String> lines = new TreeSet<>();
        // A job run with these args must have left output, otherwise newest stays null here.
        for (FileStatus part : fs.listStatus(newest)) {
            // Only part- files hold rows. Marker files such as _SUCCESS are skipped.
            if (part.getPath().getName().startsWith("part-")) {
                for (String line : read(fs, part.getPath()).split("\n")) {
                    if (!line.isEmpty()) lines.add(line);
                }
            }
        }
        // Removing the output means the next run with the same args is read on its own.
        fs.delete(newest, true);
        return lines;
    }

    static void stopSpark() {
        // Stops the active context so the next job main in this JVM can create its own.
        if (SparkContext$.MODULE$.getActive().isDefined()) SparkContext$.MODULE$.getActive().get().stop();
    }

    private static String read(FileSystem fs, Path path) throws IOException {
        try (InputStream in = fs.open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
