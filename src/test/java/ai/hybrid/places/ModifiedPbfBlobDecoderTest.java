/*
 * Checks ModifiedPbfBlobDecoder against the test PBF. The file is split into raw blobs, each blob
 * is decoded in turn, and callbacks collect nodes, relations and their tags. The test then
 * compares the node count, coordinates and tags and the single relation's way members and tags
 * with TestPbf.
 */
package ai.hybrid.places;

import ai.hybrid.places.models.CNode;
import ai.hybrid.places.models.CRelation;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openstreetmap.osmosis.pbf2.v0_6.impl.PbfRawBlob;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModifiedPbfBlobDecoderTest {

    @Test
    void decodesDenseAndPlainNodesAndRelationWayMembers(@TempDir Path dir) throws Exception {
        // Keyed by node id, so a node decoded twice would not raise the count checked below.
        Map<Long, CNode> nodes = new HashMap<>();
        Map<Long, Map<String, String>> nodeTags = new HashMap<>();
        List<CRelation> relations = new ArrayList<>();
        List<Map<String, String>> relationTags = new ArrayList<>();
        try (PbfStreamSplitterClosable splitter = new PbfStreamSplitterClosable(
                new DataInputStream(new FileInputStream(TestPbf.write(dir))))) {
            // run() is called on this thread, so all callbacks for a blob finish before the next
            // blob is read, and the plain maps need no locking.
            while (splitter.hasNext()) {
                PbfRawBlob blob = splitter.next();
                new ModifiedPbfBlobDecoder(blob.getType(), blob.getData(), (n, t) -> {
                    nodes.put(n.getId(), n);
                    nodeTags.put(n.getId(), t);
                }, null, (r, t) -> {
                    relations.add(r);
                    relationTags.add(t);
                }).run();
            }
        }

        // One entry per id in TestPbf.DENSE_IDS, plus the single node stored outside the dense
        // group.
        assertEquals(TestPbf.DENSE_IDS.length + 1, nodes.size());
        for (long id : nodes.keySet()) {
            // Each decoded lat/lon pair must match TestPbf.coords(id) within 1e-9 degrees.
            assertArrayEquals(TestPbf.coords(id), new double[]{nodes.get(id).getLat(), nodes.get(id).getLon()}, 1e-9, "node " + id);
        }
        assertEquals(Map.of("amenity", "cafe", "name", "Cafe"), nodeTags.get(1L));
        assertEquals(Map.of("amenity", "bank"), nodeTags.get(2L));
        // Untagged node 10 gets an empty map, not null.
        assertTrue(nodeTags.get(10L).isEmpty());
        assertEquals(Map.of("amenity", "cafe"), nodeTags.get(3L));

        assertEquals(1, relations.size());
        assertEquals(300L, relations.get(0).getId());
        assertEquals(Arrays.asList(201L, 202L), relations.get(0).getMembers()); // the node member is left out
        assertEquals(Map.of("type", "multipolygon", "leisure", "park"), relationTags.get(0));
    }
}
