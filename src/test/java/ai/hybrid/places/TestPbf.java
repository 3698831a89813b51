/*
 * Builds a small OSM PBF file by hand and gives the OSM job tests helpers to check their CSV
 * output against the same coordinates. write emits an OSMHeader blob followed by three OSMData
 * blobs. Each blob is a length-prefixed BlobHeader followed by a Blob that is zlib-compressed or
 * raw. Every data block has its own StringTable, and each block's keys, values and roles are ids
 * into that table. COORDS serves both sides: nodesBlock encodes it into the file, and coords turns
 * it into the expected rows that assertRows compares.
 */
package ai.hybrid.places;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

import org.openstreetmap.osmosis.osmbinary.Fileformat;
import org.openstreetmap.osmosis.osmbinary.Osmformat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Writes a tiny .osm.pbf for the OSM job tests:
 * block 1 (zlib, granularity 1000 with lat/lon offsets): dense nodes 1, 2, 10-13, 20-22, 30-33 and plain node 3;
 * block 2 (zlib): closed way 100 (building=yes), open way 101 (highway=residential), untagged open ways 201, 202
 * (and way 102 (building=yes) over the node ids given to write, if any);
 * block 3 (raw): multipolygon relation 300 (leisure=park) with outer ways 201, 202 and a label node 1.
 */
final class TestPbf {
    /**
     * Ascending order keeps every id delta in nodesBlock positive; node 3 is left out because it
     * is written as a plain node.
     */
    static final long[] DENSE_IDS = {1, 2, 10, 11, 12, 13, 20, 21, 22, 30, 31, 32, 33};
    /**
     * Lat, lon in degrees for every node id that any way or relation references, node 3 included.
     */
    static final Map<Long, double[]> COORDS = new HashMap<>();

    static {
        COORDS.put(1L, new double[]{55.75, 37.61});
        COORDS.put(2L, new double[]{55.751, 37.612});
        COORDS.put(3L, new double[]{55.752, 37.614});
        COORDS.put(10L, new double[]{55.76, 37.62});
        COORDS.put(11L, new double[]{55.76, 37.621});
        COORDS.put(12L, new double[]{55.761, 37.621});
        COORDS.put(13L, new double[]{55.761, 37.62});
        COORDS.put(20L, new double[]{55.765, 37.625});
        COORDS.put(21L, new double[]{55.7655, 37.6255});
        COORDS.put(22L, new double[]{55.766, 37.625});
        COORDS.put(30L, new double[]{55.77, 37.63});
        COORDS.put(31L, new double[]{55.77, 37.632});
        COORDS.put(32L, new double[]{55.772, 37.632});
        COORDS.put(33L, new double[]{55.772, 37.63});
    }

    /**
     * With these values, stored turns 55.75 into (55_750_000_000 - 50_000_000_000) / 1000 =
     * 5_750_000, and 37.61 into 7_610_000. A reader rebuilds nanodegrees as offset + granularity *
     * stored.
     */
    private static final int GRANULARITY = 1000;
    private static final long LAT_OFFSET = 50_000_000_000L;
    private static final long LON_OFFSET = 30_000_000_000L;

    private TestPbf() {
    }

    /**
     * The header blob must come first; the data blocks follow as nodes, ways, relations. Extra
     * node ids, if any are given, become the refs of way 102.
     */
    static File write(Path dir, long... way102) throws IOException {
        // The name is fixed, so a second call with the same dir overwrites the file.
        File file = dir.resolve("test.osm.pbf").toFile();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            writeBlob(out, "OSMHeader", headerBlock(), false);
            writeBlob(out, "OSMData", nodesBlock(), true);
            writeBlob(out, "OSMData", waysBlock(way102), true);
            writeBlob(out, "OSMData", relationsBlock(), false);
        }
        return file;
    }

    /** Lat,lon pairs of the given node ids, flattened. */
    static double[] coords(long... ids) {
        // An id missing from COORDS makes get return null, and the indexing then throws a
        // NullPointerException.
        double[] result = new double[ids.length * 2];
        for (int i = 0; i < ids.length; i++) {
            result[i * 2] = COORDS.get(ids[i])[0];
            result[i * 2 + 1] = COORDS.get(ids[i])[1];
        }
        return result;
    }

    /** Asserts that each line of a CSV file (quotes dropped) holds the numbers of the matching expected row. */
    static void assertRows(File file, double[]... expected) throws IOException {
        // The line count must match exactly, and every line must parse as numbers, so a header
        // line fails the check.
        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals(expected.length, lines.size(), "rows of " + lines);
        for (int i = 0; i < expected.length; i++) {
            String[] parts = lines.get(i).replace("\"", "").split(",");
            double[] row = new double[parts.length];
            for (int j = 0; j < parts.length; j++) {
                row[j] = Double.parseDouble(parts[j]);
            }
            // The 1e-9 tolerance absorbs rounding between the written CSV text and the expected
            // doubles.
            assertArrayEquals(expected[i], row, 1e-9, "row " + i + ": " + lines.get(i));
        }
    }

    // HeaderBlock written by hand: its generated class needs a newer protobuf runtime than the one on the classpath
    private static byte[] headerBlock() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream coded = CodedOutputStream.newInstance(bytes);
        // In the PBF HeaderBlock message, field 4 is the repeated required_features, so each call
        // adds one feature string.
        coded.writeString(4, "OsmSchema-V0.6");
        coded.writeString(4, "DenseNodes");
        // CodedOutputStream buffers its output; without the flush, toByteArray could return
        // nothing.
        coded.flush();
        return bytes.toByteArray();
    }

    private static byte[] nodesBlock() {
        // The table is per block, and the constructor has already taken id 0 for the empty string.
        StringTable strings = new StringTable();
        Map<Long, String[]> tags = new HashMap<>();
        // Only nodes 1 and 2 carry tags. Every other dense node gets an empty array and
        // contributes just its terminator.
        tags.put(1L, new String[]{"amenity", "cafe", "name", "Cafe"});
        tags.put(2L, new String[]{"amenity", "bank"});

        Osmformat.DenseNodes.Builder dense = Osmformat.DenseNodes.newBuilder();
        // The running previous values start at zero, so the first entry is stored as an absolute
        // value.
        long id = 0;
        long lat = 0;
        long lon = 0;
        for (long nodeId : DENSE_IDS) {
            long nodeLat = stored(COORDS.get(nodeId)[0], LAT_OFFSET);
            long nodeLon = stored(COORDS.get(nodeId)[1], LON_OFFSET);
            // Dense fields are delta-coded: ids 1, 2, 10 are stored as 1, 1, 8, and lat and lon
            // are coded the same way on the stored values.
            dense.addId(nodeId - id).addLat(nodeLat - lat).addLon(nodeLon - lon);
            id = nodeId;
            lat = nodeLat;
            lon = nodeLon;
            String[] kv = tags.getOrDefault(nodeId, new String[0]);
            for (String s : kv) {
                dense.addKeysVals(strings.id(s));
            }
            // A 0 ends each node's key/value list, including untagged nodes. This is why id 0 must
            // be the empty string rather than a real key.
            dense.addKeysVals(0);
        }
        // Node 3 goes into a second group as a plain Node, whose lat and lon are absolute stored
        // values, not deltas.
        Osmformat.Node plain = Osmformat.Node.newBuilder().setId(3)
                .setLat(stored(COORDS.get(3L)[0], LAT_OFFSET)).setLon(stored(COORDS.get(3L)[1], LON_OFFSET))
                .addKeys(strings.id("amenity")).addVals(strings.id("cafe")).build();

        // Granularity and offsets are set on the block, so both groups decode with the same values
        // that stored used.
        return Osmformat.PrimitiveBlock.newBuilder()
                .addPrimitivegroup(Osmformat.PrimitiveGroup.newBuilder().setDense(dense))
                .addPrimitivegroup(Osmformat.PrimitiveGroup.newBuilder().addNodes(plain))
                .setStringtable(strings.build())
                .setGranularity(GRANULARITY).setLatOffset(LAT_OFFSET).setLonOffset(LON_OFFSET)
                .build().toByteArray();
    }

    /**
     * Way 100 is closed because its first and last refs are both 10. Ways 201 and 202 share nodes
     * 30 and 32 and together form the ring 30-31-32-33-30 that relation 300 uses.
     */
    private static byte[] waysBlock(long[] way102) {
        StringTable strings = new StringTable();
        Osmformat.PrimitiveGroup.Builder group = Osmformat.PrimitiveGroup.newBuilder()
                .addWays(way(strings, 100, new long[]{10, 11, 12, 13, 10}, "building", "yes"))
                .addWays(way(strings, 101, new long[]{20, 21, 22}, "highway", "residential"))
                .addWays(way(strings, 201, new long[]{30, 31, 32}))
                .addWays(way(strings, 202, new long[]{32, 33, 30}));
        if (way102.length > 0) {
            group.addWays(way(strings, 102, way102, "building", "yes"));
        }
        return Osmformat.PrimitiveBlock.newBuilder().addPrimitivegroup(group).setStringtable(strings.build()).build().toByteArray();
    }

    /**
     * tags alternate key, value. An odd count makes tags[i + 1] throw an
     * ArrayIndexOutOfBoundsException.
     */
    private static Osmformat.Way way(StringTable strings, long id, long[] refs, String... tags) {
        Osmformat.Way.Builder way = Osmformat.Way.newBuilder().setId(id);
        for (int i = 0; i < tags.length; i += 2) {
            way.addKeys(strings.id(tags[i])).addVals(strings.id(tags[i + 1]));
        }
        // Refs are delta-coded: 10, 11, 12, 13, 10 are written as 10, 1, 1, 1, -3.
        long previous = 0;
        for (long ref : refs) {
            way.addRefs(ref - previous);
            previous = ref;
        }
        return way.build();
    }

    private static byte[] relationsBlock() {
        StringTable strings = new StringTable();
        // memids are delta-coded across all members whatever their type: 201, then 1 - 201 = -200
        // gives node 1, then 202 - 1 = 201 gives way 202.
        Osmformat.Relation relation = Osmformat.Relation.newBuilder().setId(300)
                .addKeys(strings.id("type")).addVals(strings.id("multipolygon"))
                .addKeys(strings.id("leisure")).addVals(strings.id("park"))
                .addMemids(201).addTypes(Osmformat.Relation.MemberType.WAY).addRolesSid(strings.id("outer"))
                .addMemids(1 - 201).addTypes(Osmformat.Relation.MemberType.NODE).addRolesSid(strings.id("label"))
                .addMemids(202 - 1).addTypes(Osmformat.Relation.MemberType.WAY).addRolesSid(strings.id("outer"))
                .build();
        return Osmformat.PrimitiveBlock.newBuilder()
                .addPrimitivegroup(Osmformat.PrimitiveGroup.newBuilder().addRelations(relation))
                .setStringtable(strings.build()).build().toByteArray();
    }

    private static long stored(double degrees, long offset) {
        // Math.round absorbs floating error in degrees * 1e9; after the offset, the nanodegree
        // values here are multiples of 1000, so the integer division is exact.
        return (Math.round(degrees * 1e9) - offset) / GRANULARITY;
    }

    private static void writeBlob(DataOutputStream out, String type, byte[] data, boolean zlib) throws IOException {
        // raw_size holds the uncompressed length in both branches.
        Fileformat.Blob.Builder blob = Fileformat.Blob.newBuilder().setRawSize(data.length);
        if (zlib) {
            Deflater deflater = new Deflater();
            deflater.setInput(data);
            deflater.finish();
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // deflate returns the number of bytes it put into buffer; looping until finished
            // drains all output, and end frees the native zlib state.
            while (!deflater.finished()) {
                compressed.write(buffer, 0, deflater.deflate(buffer));
            }
            deflater.end();
            blob.setZlibData(ByteString.copyFrom(compressed.toByteArray()));
        } else {
            blob.setRaw(ByteString.copyFrom(data));
        }
        byte[] blobBytes = blob.build().toByteArray();
        byte[] header = Fileformat.BlobHeader.newBuilder().setType(type).setDatasize(blobBytes.length).build().toByteArray();
        // The PBF framing is a 4-byte big-endian header length (as written by writeInt), then the
        // BlobHeader, then datasize bytes of Blob.
        out.writeInt(header.length);
        out.write(header);
        out.write(blobBytes);
    }

    /**
     * Interns strings in the order they are first seen: a string's id is its index in list. A
     * repeated string gets back its existing id, and build emits the strings in id order.
     */
    private static final class StringTable {
        private final List<String> list = new ArrayList<>();
        private final Map<String, Integer> ids = new HashMap<>();

        StringTable() {
            id("");
        }

        int id(String s) {
            return ids.computeIfAbsent(s, k -> {
                list.add(k);
                return list.size() - 1;
            });
        }

        Osmformat.StringTable build() {
            Osmformat.StringTable.Builder table = Osmformat.StringTable.newBuilder();
            for (String s : list) {
                table.addS(ByteString.copyFromUtf8(s));
            }
            return table.build();
        }
    }
}
