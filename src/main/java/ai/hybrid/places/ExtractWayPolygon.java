/*
 * Reads an OpenStreetMap PBF file twice to write one way's node coordinates as latitude and
 * longitude CSV rows. The first pass collects the way's node ids in order. The second pass fills
 * an array of nodes indexed by each id's position. Rows are then written in way order. A separate
 * helper joins several node-id lists end to end into one chain.
 */
package ai.hybrid.places;

import ai.hybrid.places.models.CNode;
import ai.hybrid.places.models.SinkNode;
import ai.hybrid.places.models.SinkRelation;
import ai.hybrid.places.models.SinkWay;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.openstreetmap.osmosis.pbf2.v0_6.impl.PbfRawBlob;

public class ExtractWayPolygon {
    public static void main(String[] args) throws IOException {
        // With the wrong argument count, it prints usage and exits with status 0.
        if (args.length != 3) {
            System.out.println("Use: region.pbf wayId outfile");
            System.exit(0);
        }
        String regionFileName = args[0];
        long wayId = Long.parseLong(args[1]);
        String outfile = args[2];

        File file = new File(regionFileName);

        List<Long> nodeIds = new ArrayList<>();
        // Only the way sink is given here. If no way has the requested id, nodeIds stays empty and
        // the CSV is written with no rows.
        read(file, null, (way, tags) -> {
            if (way.getId() == wayId) {
                nodeIds.addAll(way.getWayNodes());
            }
        }, null);

        // A repeated id, such as the first node of a closed way, maps to its last index. Both
        // occurrences then read the same array slot when writing.
        HashMap<Long, Integer> nodeMap = new HashMap<>();
        for (int i = 0; i < nodeIds.size(); i++) {
            nodeMap.put(nodeIds.get(i), i);
        }

        CNode[] nodes = new CNode[nodeIds.size()];

        // Node ids are known only after the first pass, so the whole file is decoded again for
        // nodes.
        read(file, (node, tags) -> {
            Integer position = nodeMap.get(node.getId());
            if (position != null) {
                nodes[position] = node;
            }
        }, null, null);

        CSVWriter csvWriter = new CSVWriter(new FileWriter(outfile));
        for (Long id : nodeIds) {
            CNode node = nodes[nodeMap.get(id)];
            // A way node that the file never supplied stays null and produces no row.
            if (node != null) {
                csvWriter.writeNext(new String[]{
                        Double.toString(node.getLat()),
                        Double.toString(node.getLon())
                });
            }
        }
        csvWriter.close();
    }

    private static void read(File file, SinkNode sinkNode, SinkWay sinkWay, SinkRelation sinkRelation) throws FileNotFoundException {
        DataInputStream dataInputStream = new DataInputStream(new FileInputStream(file));
        try (PbfStreamSplitterClosable streamSplitter = new PbfStreamSplitterClosable(dataInputStream)) {
            while (streamSplitter.hasNext()) {
                PbfRawBlob next = streamSplitter.next();
                // Blobs of any other type are skipped without decoding.
                if (next.getType().equals("OSMData")) {
                    byte[] data = next.getData();
                    new ModifiedPbfBlobDecoder("OSMData", data, sinkNode, sinkWay, sinkRelation).run();
                }
            }
        }
    }

    /**
     * Expects at least two lists, each non-empty, and chains them by shared end nodes.
     */
    private static List<Long> getPath(List<Long>[] raw) {
        ArrayList<Long> nodeIds = new ArrayList<>();

        Long firstStart = raw[0].get(0);
        Long secondStart = raw[1].get(0);
        Long secondEnd = raw[1].get(raw[1].size() - 1);

        ArrayDeque<List<Long>> deq = new ArrayDeque<>(Arrays.asList(raw));

        List<Long> tmp = deq.poll();
        // If the first list's start touches the second list, it is reversed so its end is the
        // joining node. For example, [1,2] and [1,3] become [2,1] and then [2,1,3].
        if (firstStart.equals(secondStart) || firstStart.equals(secondEnd)) {
            for (int i = tmp.size() - 1; i >= 0; i--) {
                nodeIds.add(tmp.get(i));
            }
        } else {
            nodeIds.addAll(tmp);
        }

        Long last = tmp.get(tmp.size() - 1);

        while ((tmp = deq.poll()) != null) {
            Long start = tmp.get(0);
            Long end = tmp.get(tmp.size() - 1);

            if (last.equals(start)) {
                // Index 0 is the shared node already in the chain, so appending starts at 1.
                for (int i = 1; i < tmp.size(); i++) {
                    nodeIds.add(tmp.get(i));
                }

                last = end;
            } else if (last.equals(end)) {
                for (int i = tmp.size() - 2; i >= 0; i--) {
                    nodeIds.add(tmp.get(i));
                }

                last = start;
            } else {
                // A list that touches neither end of the chain goes to the back, to be retried
                // after other lists extend the chain.
                deq.offer(tmp);
            }
        }

        return nodeIds;
    }

}
