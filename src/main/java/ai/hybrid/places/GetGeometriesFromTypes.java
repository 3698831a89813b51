/*
 * Reads an OpenStreetMap PBF file three times to collect the coordinates of nodes, ways and
 * relations whose tags match a type filter given on the command line, then writes each geometry as
 * one CSV row of alternating latitude and longitude values. The first pass records the member way
 * ids of matching relations in wayMap. The second pass stores node lists for matching ways and for
 * those recorded members, and marks their node ids in nodeMap. The third pass fills in coordinates
 * for the marked nodes. The passes must run in this order because each one learns from the
 * previous pass which ids it needs. Rows are written in order: matching nodes, then matching ways,
 * then closed rings assembled from each relation's member ways.
 */
package ai.hybrid.places;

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
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.util.Pair;

import org.openstreetmap.osmosis.pbf2.v0_6.impl.PbfRawBlob;

public class GetGeometriesFromTypes {

    public static void main(String[] args) throws IOException {

        // Exactly three arguments are required; otherwise usage is printed and the process exits
        // with status 0.
        if (args.length != 3) {
            System.out.println("Use: region.rbf out.csv type1:subtype1:subtype2,type2");
            System.exit(0);
        }

        final String inputFile = args[0];
        final String outputFile = args[1];
        final String rawTypes = args[2];

        // Builds the filter, e.g. "amenity:cafe:bar,shop" gives amenity→[cafe, bar] and shop→[];
        // an empty list accepts any value, and a repeated type replaces its earlier entry.
        HashMap<String, List<String>> tagFilterMap = new HashMap<>();
        for (String typeRaw : rawTypes.split(",")) {
            String[] split = typeRaw.split(":");
            final String type = split[0];

            ArrayList<String> subTypes = new ArrayList<>();
            if (split.length > 1) {
                for (int i = 1; i < split.length; i++) {
                    subTypes.add(split[i]);
                }
            }
            tagFilterMap.put(type, subTypes);
        }

        final File file = new File(inputFile);

        System.out.print("Check relations..");
        long time = System.currentTimeMillis();

        // One shared empty list serves as the placeholder; only the presence of the key matters
        // until the way pass stores the real node list.
        final List<Long> emptyList = Collections.emptyList();

        final ArrayList<List<Long>> relationSet = new ArrayList<>();
        final HashMap<Long, List<Long>> wayMap = new HashMap<>();

        // Only the relation sink is supplied, so this pass handles relations alone.
        read(file, null, null, (relation, tags) -> {
            if (filterByTags(tagFilterMap, tags)) {
                final List<Long> wayIds = relation.getMembers();
                relationSet.add(wayIds);
                for (Long wayId : wayIds) {
                    wayMap.put(wayId, emptyList); // placeholder marks the way as needed
                }
            }
        });

        System.out.println(System.currentTimeMillis() - time + "ms\t: " + relationSet.size());
        System.out.print("Check ways.......");
        time = System.currentTimeMillis();

        // Placeholder for needed nodes; a node id that never appears in the node pass keeps this
        // pair and is written as "NaN".
        final Pair<Double, Double> emptyPair = new Pair<>(Double.NaN, Double.NaN);

        final HashMap<Long, Pair<Double, Double>> nodeMap = new HashMap<>();
        final ArrayList<List<Long>> waySet = new ArrayList<>();

        read(file, null, (way, tags) -> {
            final long wayId = way.getId();
            final List<Long> wayNodes = way.getWayNodes();
            boolean isNeedNodes = false;

            if (filterByTags(tagFilterMap, tags)) {
                waySet.add(wayNodes);
                isNeedNodes = true;
            }

            // A way can both match the filter and belong to a matching relation, so both checks
            // run independently.
            if (wayMap.containsKey(wayId)) {
                wayMap.put(wayId, wayNodes);
                isNeedNodes = true;
            }

            if (isNeedNodes) {
                for (Long nodeId : wayNodes) {
                    nodeMap.put(nodeId, emptyPair); // placeholder marks the node as needed
                }
            }

        }, null);

        System.out.println(System.currentTimeMillis() - time + "ms\t: " + waySet.size());
        System.out.print("Check nodes......");
        time = System.currentTimeMillis();

        final ArrayList<Pair<Double, Double>> nodeSet = new ArrayList<>();

        // Only the node sink is supplied; coordinates are stored for every node marked by the way
        // pass, whether or not its own tags match.
        read(file, (node, tags) -> {
            if (filterByTags(tagFilterMap, tags)) {
                nodeSet.add(new Pair<>(node.getLat(), node.getLon()));
            }

            if (nodeMap.containsKey(node.getId())) {
                nodeMap.put(node.getId(), new Pair<>(node.getLat(), node.getLon()));
            }

        }, null, null);

        System.out.println(System.currentTimeMillis() - time + "ms\t:" + nodeSet.size());

        final ArrayList<String[]> resultList = new ArrayList<>();

        System.out.print("Fill nodes.......");
        time = System.currentTimeMillis();

        // Each matching node becomes a two-cell row: latitude, then longitude.
        for (Pair<Double, Double> pair : nodeSet) {
            resultList.add(new String[]{
                    Double.toString(pair.getKey()),
                    Double.toString(pair.getValue())}
            );
        }

        System.out.println(System.currentTimeMillis() - time + "ms");
        System.out.print("Fill ways........");
        time = System.currentTimeMillis();

        for (List<Long> list : waySet) {
            // Node i of the way fills cells 2i and 2i+1, so a way with 3 nodes gives a 6-cell row;
            // every id here was marked in nodeMap during the way pass.
            final String[] path = new String[list.size() * 2];
            int index = 0;
            for (Long nodeId : list) {
                final Pair<Double, Double> pair = nodeMap.get(nodeId);
                path[index * 2] = Double.toString(pair.getKey());
                path[index * 2 + 1] = Double.toString(pair.getValue());
                index++;
            }

            resultList.add(path);
        }

        System.out.println(System.currentTimeMillis() - time + "ms");
        System.out.print("Fill relations...");
        time = System.currentTimeMillis();

        // Each member id maps to its node list, or to the empty placeholder if no way with that id
        // was read; getRings skips empty and null lists.
        for (List<Long> list : relationSet) {
            final List<List<Long>> nodes = new ArrayList<>();
            for (Long wayId : list) {
                nodes.add(wayMap.get(wayId));
            }

            for (List<Long> polygon : getRings(nodes)) {
                final String[] path = new String[polygon.size() * 2];
                int index = 0;
                for (Long nodeId : polygon) {
                    final Pair<Double, Double> pair = nodeMap.get(nodeId);
                    path[index * 2] = Double.toString(pair.getKey());
                    path[index * 2 + 1] = Double.toString(pair.getValue());
                    index++;
                }
                resultList.add(path);
            }
        }

        System.out.println(System.currentTimeMillis() - time + "ms");

        // Rows differ in length, since each holds one geometry's full coordinate list.
        try (CSVWriter csvWriter = new CSVWriter(new FileWriter(new File(outputFile)))) {
            for (String[] line : resultList) {
                csvWriter.writeNext(line);
            }
        }
    }

    /**
     * Streams the file blob by blob and decodes only blobs of type "OSMData"; the three sinks are
     * handed to the decoder as given, and each caller passes just one of them.
     */
    private static void read(final File file, SinkNode sinkNode, SinkWay sinkWay, SinkRelation sinkRelation) throws FileNotFoundException {
        try (PbfStreamSplitterClosable streamSplitter = new PbfStreamSplitterClosable(new DataInputStream(new FileInputStream(file)));) {

            while (streamSplitter.hasNext()) {
                final PbfRawBlob next = streamSplitter.next();
                if (next.getType().equals("OSMData")) {
                    final byte[] data = next.getData();

                    final ModifiedPbfBlobDecoder blobDecoder =
                            new ModifiedPbfBlobDecoder("OSMData", data, sinkNode, sinkWay, sinkRelation);
                    blobDecoder.run();
                }

            }
        }
    }

    /**
     * Keeps already closed ways (first node equals last) as they are and stitches the open ones
     * end to end into rings. Example with [1,2,3], [5,4,3], [5,1]: current becomes [1,2,3];
     * [5,4,3] ends at 3, so it is walked backwards after skipping 3, giving [1,2,3,4,5]; [5,1]
     * starts at 5, giving [1,2,3,4,5,1], which closes and is emitted.
     */
    private static List<List<Long>> getRings(List<List<Long>> raw) {
        final List<List<Long>> ways = new ArrayList<>();

        final ArrayList<LinkedList<Long>> notPolygons = new ArrayList<>();
        for (List<Long> nodeIds : raw) {
            if (nodeIds == null || nodeIds.size() == 0) continue;
            if (nodeIds.get(0).equals(nodeIds.get(nodeIds.size() - 1))) {
                ways.add(nodeIds);
            } else {
                notPolygons.add(new LinkedList<>(nodeIds));
            }
        }

        if (notPolygons.size() > 0) {
            final ArrayDeque<LinkedList<Long>> deque = new ArrayDeque<>(notPolygons);
            LinkedList<Long> elem;
            LinkedList<Long> current = new LinkedList<>();

            // strike counts segments polled in a row without a join; when it reaches zero, every
            // remaining segment has failed against current, so the partial chain is dropped and
            // assembly restarts from the next segment.
            int dequeSize = deque.size();
            int strike = dequeSize;
            boolean isPrintOk = false;

            while ((elem = deque.poll()) != null) {
                if (strike <= 0) {
                    current.clear();
                    strike = dequeSize;
                    System.out.println("Not found polygon in remainder of relation: ???");
                    isPrintOk = true;
                }
                // An empty chain is seeded with the polled segment, and the closure test is
                // skipped for it.
                if (current.size() == 0) {
                    current.addAll(elem);
                    continue;
                }

                final Long first = current.getFirst();
                final Long last = current.getLast();

                Iterator<Long> iterator = null;
                Consumer<Long> consumer = null;

                // The four cases attach the segment forward or reversed to the tail or the head,
                // chosen by which of its ends equals the chain's first or last node.
                if (last.equals(elem.getFirst())) {
                    iterator = elem.iterator();
                    consumer = nodeId -> current.addLast(nodeId);
                } else if (last.equals(elem.getLast())) {
                    iterator = elem.descendingIterator();
                    consumer = nodeId -> current.addLast(nodeId);
                } else if (first.equals(elem.getFirst())) {
                    iterator = elem.iterator();
                    consumer = nodeId -> current.addFirst(nodeId);
                } else if (first.equals(elem.getLast())) {
                    iterator = elem.descendingIterator();
                    consumer = nodeId -> current.addFirst(nodeId);
                }

                if (iterator != null) {
                    iterator.next(); // skip the shared end node
                    iterator.forEachRemaining(consumer);
                    // A consumed segment leaves the deque for good, so the remaining count shrinks
                    // and the failure budget resets to it.
                    strike = --dequeSize;
                } else {
                    // A segment that fits neither end goes to the tail of the deque so it can be
                    // retried after the chain grows.
                    deque.offer(elem);
                    strike--;
                }

                // Checked after every join: once the ends meet, the ring is copied out and the
                // chain is cleared for the next one.
                if (current.getFirst().equals(current.getLast())) {
                    ways.add(new ArrayList<>(current));
                    current.clear();
                    if (isPrintOk) System.out.println("Ok: ???");
                }
            }
        }

        return ways;
    }


    /**
     * Returns true as soon as any tag key is in the filter and its value is accepted. Example:
     * with amenity→[cafe], tags {amenity=bar} give false and {amenity=cafe} give true; null or
     * empty tags always give false.
     */
    private static boolean filterByTags(final HashMap<String, List<String>> tagFilterMap, final HashMap<String, String> tags) {
        if (tags == null || tags.size() == 0) return false;
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            final List<String> tagFilterValues = tagFilterMap.get(tag.getKey());
            if (tagFilterValues != null) {
                // no subtypes given: any value of the tag matches
                if (tagFilterValues.size() == 0) {
                    return true;
                } else {
                    for (String tagFilterValue : tagFilterValues) {
                        if (tagFilterValue.equals(tag.getValue())) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }
}
