/*
 * Turns one serialized PBF Blob into model objects pushed to sinks. run skips blobs whose type is
 * not "OSMData", unwraps the Blob's payload (raw or zlib) with readBlobData, parses it as a
 * PrimitiveBlock, decodes its string table once and then walks every primitive group. Each group
 * goes to the node path (plain and dense), the way path and the relation path, each guarded by its
 * sink being non-null. Coordinates come from the block offset and granularity through toDegrees,
 * and delta-coded ids are summed back to absolute values. All inputs sit in final fields set by
 * the constructor, so one instance decodes one blob.
 */
package ai.hybrid.places;

import ai.hybrid.places.models.CNode;
import ai.hybrid.places.models.CRelation;
import ai.hybrid.places.models.CWay;
import ai.hybrid.places.models.SinkNode;
import ai.hybrid.places.models.SinkRelation;
import ai.hybrid.places.models.SinkWay;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.openstreetmap.osmosis.osmbinary.Fileformat;
import org.openstreetmap.osmosis.osmbinary.Osmformat;

/**
 * Decodes one OSMData blob of a .osm.pbf file (the Blob message as PbfStreamSplitter returns it)
 * and hands every node (plain and dense), way and relation with its tags to the given sinks.
 * A null sink skips that kind of entity.
 */
public class ModifiedPbfBlobDecoder implements Runnable {
    private final String type;
    /**
     * Bytes of a whole Fileformat.Blob message, still packed; run parses them, the constructor
     * does not.
     */
    private final byte[] blob;
    private final SinkNode sinkNode;
    private final SinkWay sinkWay;
    private final SinkRelation sinkRelation;

    public ModifiedPbfBlobDecoder(String type, byte[] blob, SinkNode sinkNode, SinkWay sinkWay, SinkRelation sinkRelation) {
        this.type = type;
        this.blob = blob;
        this.sinkNode = sinkNode;
        this.sinkWay = sinkWay;
        this.sinkRelation = sinkRelation;
    }

    @Override
    public void run() {
        // Constant-first equals, so a null type also returns here without parsing.
        if (!"OSMData".equals(type)) {
            return;
        }
        try {
            // Two parses: first the outer Blob, then its unpacked payload as the PrimitiveBlock. A
            // malformed message raises an IOException subclass from parseFrom, which lands in the
            // catch below.
            Osmformat.PrimitiveBlock block = Osmformat.PrimitiveBlock.parseFrom(readBlobData(Fileformat.Blob.parseFrom(blob)));
            // Keys and values in the block are indexes into this table, so it is decoded once and
            // shared by all groups; an index past its end throws ArrayIndexOutOfBoundsException.
            String[] strings = new String[block.getStringtable().getSCount()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = block.getStringtable().getS(i).toStringUtf8();
            }
            // Every list of every group is handed on, so a group holding several kinds of entity
            // is decoded in full; an empty list just gives zero iterations.
            for (Osmformat.PrimitiveGroup group : block.getPrimitivegroupList()) {
                if (sinkNode != null) {
                    processNodes(group.getNodesList(), block, strings);
                    if (group.hasDense()) {
                        processDenseNodes(group.getDense(), block, strings);
                    }
                }
                if (sinkWay != null) {
                    processWays(group.getWaysList(), strings);
                }
                if (sinkRelation != null) {
                    processRelations(group.getRelationsList(), strings);
                }
            }
        } catch (IOException e) {
            // run cannot throw checked exceptions, so decode failures reach whoever executes this
            // Runnable as unchecked ones.
            throw new RuntimeException("Unable to decode PBF blob", e);
        }
    }

    /**
     * Raw payloads are copied out as they are, and zlib payloads are inflated into a buffer of the
     * declared raw_size. Any other encoding is rejected with an IOException.
     */
    private static byte[] readBlobData(Fileformat.Blob blob) throws IOException {
        if (blob.hasRaw()) {
            return blob.getRaw().toByteArray();
        }
        if (blob.hasZlibData()) {
            byte[] data = new byte[blob.getRawSize()];
            Inflater inflater = new Inflater();
            try {
                inflater.setInput(blob.getZlibData().toByteArray());
                // One inflate call must fill the buffer exactly and finish the stream. With
                // raw_size 100, data inflating to 120 fills 100 bytes but is not finished, and
                // data inflating to 80 returns 80; both are rejected.
                int length = inflater.inflate(data);
                if (length != data.length || !inflater.finished()) {
                    throw new IOException("Blob raw_size " + data.length + " does not match its zlib data");
                }
            } catch (DataFormatException e) {
                throw new IOException("Bad zlib data in blob", e);
            } finally {
                // Frees the Inflater's native zlib memory on every path, thrown ones included.
                inflater.end();
            }
            return data;
        }
        throw new IOException("Blob has neither raw nor zlib data");
    }

    /**
     * Values are in nanodegrees: the offset plus granularity times the stored value, divided by
     * 1e9. With offset 0, granularity 100 and value 515000000, this gives 51500000000 / 1e9 = 51.5
     * degrees.
     */
    private static double toDegrees(long offset, int granularity, long value) {
        return (offset + (long) granularity * value) / 1e9;
    }

    /**
     * keys and vals are parallel lists of string-table indexes. A repeated key keeps its last
     * value, and a vals list shorter than keys throws IndexOutOfBoundsException.
     */
    private static HashMap<String, String> buildTags(List<Integer> keys, List<Integer> vals, String[] strings) {
        HashMap<String, String> tags = new HashMap<>();
        for (int i = 0; i < keys.size(); i++) {
            tags.put(strings[keys.get(i)], strings[vals.get(i)]);
        }
        return tags;
    }

    /**
     * Plain nodes store absolute ids and coordinates, so no running sums are needed here.
     */
    private void processNodes(List<Osmformat.Node> nodes, Osmformat.PrimitiveBlock block, String[] strings) {
        for (Osmformat.Node node : nodes) {
            CNode cNode = new CNode(node.getId(),
                    toDegrees(block.getLatOffset(), block.getGranularity(), node.getLat()),
                    toDegrees(block.getLonOffset(), block.getGranularity(), node.getLon()));
            sinkNode.processNode(cNode, buildTags(node.getKeysList(), node.getValsList(), strings));
        }
    }

    /**
     * Dense ids, lats and lons are delta-coded, so each is a running sum: id deltas 100, 2, 3 give
     * ids 100, 102, 105.
     */
    private void processDenseNodes(Osmformat.DenseNodes dense, Osmformat.PrimitiveBlock block, String[] strings) {
        long id = 0;
        long lat = 0;
        long lon = 0;
        // Cursor into the flat keys_vals array, shared by all nodes of this group and never reset
        // between them.
        int keyValIndex = 0;
        for (int i = 0; i < dense.getIdCount(); i++) {
            id += dense.getId(i);
            lat += dense.getLat(i);
            lon += dense.getLon(i);

            // keys_vals holds (key, value) string ids per node, each node ended by 0; empty if no node has tags
            HashMap<String, String> tags = new HashMap<>();
            // A node's pairs run until a 0 entry. A node without tags has only the 0, so it gets
            // an empty map and the cursor moves by one. An array missing its final 0 throws
            // IndexOutOfBoundsException.
            if (dense.getKeysValsCount() > 0) {
                while (dense.getKeysVals(keyValIndex) != 0) {
                    tags.put(strings[dense.getKeysVals(keyValIndex)], strings[dense.getKeysVals(keyValIndex + 1)]);
                    keyValIndex += 2;
                }
                // Steps over the 0 that ends this node's pairs, so the next node starts on its own
                // first key.
                keyValIndex++;
            }

            CNode cNode = new CNode(id,
                    toDegrees(block.getLatOffset(), block.getGranularity(), lat),
                    toDegrees(block.getLonOffset(), block.getGranularity(), lon));
            sinkNode.processNode(cNode, tags);
        }
    }

    /**
     * Refs are delta-coded: deltas 10, 1, -3 give node ids 10, 11, 8, added in that order.
     */
    private void processWays(List<Osmformat.Way> ways, String[] strings) {
        for (Osmformat.Way way : ways) {
            CWay cWay = new CWay(way.getId());
            long ref = 0;
            for (Long delta : way.getRefsList()) {
                ref += delta;
                cWay.getWayNodes().add(ref);
            }
            sinkWay.processWay(cWay, buildTags(way.getKeysList(), way.getValsList(), strings));
        }
    }

    /**
     * Member ids are delta-coded across all members, so the sum must include the members that are
     * not ways, even though only ways are kept. Deltas 5 (a node) then 2 (a way) record way 7.
     */
    private void processRelations(List<Osmformat.Relation> relations, String[] strings) {
        for (Osmformat.Relation relation : relations) {
            CRelation cRelation = new CRelation(relation.getId());
            long memberId = 0;
            for (int i = 0; i < relation.getMemidsCount(); i++) {
                memberId += relation.getMemids(i);
                // types is read in step with memids, so it must be at least as long.
                if (relation.getTypes(i) == Osmformat.Relation.MemberType.WAY) {
                    cRelation.getMembers().add(memberId);
                }
            }
            sinkRelation.processRelation(cRelation, buildTags(relation.getKeysList(), relation.getValsList(), strings));
        }
    }
}
