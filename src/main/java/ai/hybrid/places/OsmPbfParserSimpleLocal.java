/*
 * Extracts tagged OpenStreetMap features from a PBF file into a CSV of latitude and longitude
 * values, reading the file up to three times. The first pass keeps nodes, ways and relations whose
 * tags match a properties-file filter. The second collects the ways that matched relations list as
 * members and joins their open pieces into closed rings. The third gathers coordinates for the
 * nodes of every ring. Nodes are written as points, and polygons as either their centroid or their
 * full ring, depending on the optional fourth argument.
 */
package ai.hybrid.places;

import ai.hybrid.places.models.CNode;
import ai.hybrid.places.models.CRelation;
import ai.hybrid.places.models.CWay;
import ai.hybrid.places.models.SinkNode;
import ai.hybrid.places.models.SinkRelation;
import ai.hybrid.places.models.SinkWay;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.openstreetmap.osmosis.pbf2.v0_6.impl.PbfRawBlob;

import scala.Tuple2;

public class OsmPbfParserSimpleLocal {

    private static final GeometryFactory geometryFactory = new GeometryFactory(new PrecisionModel(), 4326);

    public static void main(String[] args) throws IOException {
        // Fewer than three arguments, or a fourth one other than centroid or geometry, end the
        // program with status 0. With three arguments the output defaults to centroids.
        if (args.length < 3) {
            System.out.println("Use: from.pbf to.csv tag_filter.properties [centroid|geometry]");
            System.exit(0);
        } else if(args.length == 4 && !"centroid".equalsIgnoreCase(args[3]) && !"geometry".equalsIgnoreCase(args[3])){
            System.out.println("Type to save must be only 'centroid' or 'geometry'");
            System.exit(0);
        }

        long startTime = System.currentTimeMillis();
        String fileName = args[0];
        String fileSave = args[1];
        String fileFilter = args[2];
        boolean isGeometry = (args.length == 4 && "geometry".equalsIgnoreCase(args[3]));

        Map<String, List<String>> tagFilterMap = getTagFilterMap(fileFilter);
        ArrayList<CNode> nodes = new ArrayList<>();
        ArrayList<CWay> ways = new ArrayList<>();
        ArrayList<CRelation> rels = new ArrayList<>();
        process(fileName, (n, t) -> {
            String tag = filterByTags(t, tagFilterMap);
            if (tag != null) {
                n.setTag(tag);
                nodes.add(n);
            }
        }, (w, t) -> {
            String tag = filterByTags(t, tagFilterMap);
            if (tag != null) {
                w.setTag(tag);
                ways.add(w);
            }
        }, (r, t) -> {
            String tag = filterByTags(t, tagFilterMap);
            if (tag != null) {
                r.setTag(tag);
                rels.add(r);
            }
        });
        System.out.println("Time first load: " + (System.currentTimeMillis() - startTime) + "ms");

        Tuple2<List<Point>, List<Polygon>> geometries = buildSimpleFeatures(fileName, nodes, ways, rels);
        try(PrintWriter printWriter = new PrintWriter(new File(fileSave))) {
            // Each line starts with latitude because JTS points hold longitude as x and latitude
            // as y.
            Consumer<Point> pointConsumer = p -> printWriter.println(p.getY() + "," + p.getX());
            Consumer<Polygon> centroidConsumer = p -> pointConsumer.accept(p.getCentroid());
            Consumer<Polygon> polygonConsumer = p -> {
                StringBuilder sb = new StringBuilder();
                for (Coordinate c : p.getCoordinates()) {
                    sb.append(c.y).append(',').append(c.x).append(',');
                }
                // Drops the trailing comma, leaving a flat lat,lon list that ends by repeating the
                // first point, since the ring is closed.
                printWriter.println(sb.substring(0, sb.length() - 1));
            };

            geometries._1().forEach(pointConsumer);
            geometries._2().forEach(isGeometry ? polygonConsumer : centroidConsumer);
            printWriter.flush();
        }
        System.out.println("Total time: " + (System.currentTimeMillis() - startTime) + "ms");
    }

    private static Tuple2<List<Point>, List<Polygon>> buildSimpleFeatures(String fileName, ArrayList<CNode> nodes, ArrayList<CWay> ways, ArrayList<CRelation> relations) {
        System.out.println("FNodes: " + nodes.size());
        System.out.println("FWays: " + ways.size());
        System.out.println("FRels: " + relations.size());

        // Relation members are used directly as way ids.
        Set<Long> frWayIds = relations.stream().flatMap(r -> r.getMembers().stream()).collect(Collectors.toSet());
        System.out.println("frWayIds: " + frWayIds.size());

        ArrayList<CWay> frWays = new ArrayList<>();
        // Only a way sink is given here, so process does not stop early and reads the whole file.
        process(fileName, null, (w, t) -> {
            if(frWayIds.contains(w.getId())) {
                frWays.add(w);
            }
        }, null);
        System.out.println("FRWays: " + frWays.size());

        HashMap<Long, List<Long>> frwaysMap = new HashMap<>();
        frWays.forEach(w -> frwaysMap.put(w.getId(), w.getWayNodes()));

        ArrayList<CWay> polygons = new ArrayList<>();
        relations.forEach(relation -> {
            ArrayList<LinkedList<Long>> notPolygons = new ArrayList<>();

            relation.getMembers().forEach(wayId -> {
                List<Long> idNodes = frwaysMap.get(wayId);
                if (idNodes != null) {
                    // A member way whose first and last node match is already closed and becomes a
                    // polygon of its own, keeping its way id and taking the relation's tag.
                    if(idNodes.get(0).equals(idNodes.get(idNodes.size() - 1))) {
                        CWay way = new CWay(wayId);
                        way.setTag(relation.getTag());
                        way.getWayNodes().addAll(idNodes);
                        polygons.add(way);
                    } else {
                        notPolygons.add(new LinkedList<>(idNodes));
                    }
                } else {
                    System.out.println("Way not found " + wayId);
                }
            });

            //try to merge them into polygons
            if(notPolygons.size() > 0) {
                // Joins open member ways end to end into current until it closes. strike counts
                // how many more pieces may fail to fit before current is given up. It resets to
                // dequeSize after each join and drops by one for each piece put back at the tail.
                ArrayDeque<LinkedList<Long>> deque = new ArrayDeque<>(notPolygons);
                LinkedList<Long> current = new LinkedList<>();
                int dequeSize = deque.size(),
                    strike = dequeSize;
                boolean isPrintOk = false;
                for(LinkedList<Long> elem; (elem = deque.poll()) != null;) {
                    // After a run of failed joins the partial chain is discarded and the next
                    // piece starts a fresh one. Any later closed ring for this relation then
                    // prints an Ok message.
                    if(strike <= 0) {
                        current.clear();
                        strike = dequeSize;
                        System.out.println("Not found polygon in remainder of relation: " + relation.getId());
                        isPrintOk = true;
                    }

                    if(current.size() == 0) {
                        current.addAll(elem);
                        continue;
                    }
                    Long first = current.getFirst(),
                         last = current.getLast();

                    Iterator<Long> iterator = null;
                    Consumer<Long> consumer = null;

                    // Tries the four ways a piece can touch the chain, reading it backwards when
                    // its matching end is the far one. Example: current 1,2,3 and piece 5,4,3
                    // share node 3, so the piece is read in reverse and 4 and 5 are appended,
                    // giving 1,2,3,4,5.
                    if(last.equals(elem.getFirst())) {
                        iterator = elem.iterator();
                        consumer = e -> current.addLast(e);
                    } else if(last.equals(elem.getLast())) {
                        iterator = elem.descendingIterator();
                        consumer = e -> current.addLast(e);
                    } else if(first.equals(elem.getFirst())) {
                        iterator = elem.iterator();
                        consumer = e -> current.addFirst(e);
                    } else if(first.equals(elem.getLast())) {
                        iterator = elem.descendingIterator();
                        consumer = e -> current.addFirst(e);
                    }

                    if(iterator != null) {
                        // Skips the shared node so it is not stored twice.
                        iterator.next();
                        iterator.forEachRemaining(consumer);
                        strike = --dequeSize;
                    } else {
                        deque.offer(elem);
                        --strike;
                    }

                    // A closed chain becomes a polygon carrying the relation's id and tag. A chain
                    // still open when the deque runs out is dropped.
                    if(current.getFirst().equals(current.getLast())) {
                        CWay way = new CWay(relation.getId());
                        way.setTag(relation.getTag());
                        way.getWayNodes().addAll(current);
                        polygons.add(way);
                        current.clear();
                        if(isPrintOk) {
                            System.out.println("Ok: " + relation.getId());
                        }
                    }
                }
            }
        });

        System.out.println("Polygons: " + polygons.size());
        // Directly tagged ways join the list after the relation rings, and fillWays keeps only the
        // closed ones.
        polygons.addAll(ways);
        List<Polygon> completePolygons = fillWays(polygons, fileName);
        List<Point> completeNodes = nodes.stream().map(n -> geometryFactory.createPoint(new Coordinate(n.getLon(), n.getLat()))).collect(Collectors.toList());
        return new Tuple2<>(completeNodes, completePolygons);
    }

    private static ArrayList<Polygon> fillWays(ArrayList<CWay> fWays, String fileName) {
        Set<Long> fwNodeIds = fWays.stream().flatMap(w -> w.getWayNodes().stream()).collect(Collectors.toSet());
        HashMap<Long, Coordinate> nodeMap = new HashMap<>();
        // Only a node sink is given, so process stops after the first block in which a way or
        // relation is decoded. Nodes placed after that point are not collected.
        process(fileName, (n, t) -> {
            if(fwNodeIds.contains(n.getId())) {
                nodeMap.put(n.getId(), new Coordinate(n.getLon(), n.getLat()));
            }
        }, null, null);
        ArrayList<Polygon> outResults = new ArrayList<>();
        fWays.forEach(w -> {
            List<Long> wayNodes = w.getWayNodes();
            Coordinate[] coordinates = new Coordinate[wayNodes.size()];
            // A node id with no collected coordinate leaves a null entry in the array.
            for(int i = 0; i < wayNodes.size(); i++) {
                coordinates[i] = nodeMap.get(wayNodes.get(i));
            }
            try {
                // Needs at least four node references with the first repeated as the last, the
                // smallest closed ring JTS accepts. A construction error is printed and that way
                // is skipped.
                if(wayNodes.size() > 3 && wayNodes.get(0).equals(wayNodes.get(wayNodes.size() - 1))) {
                    outResults.add(geometryFactory.createPolygon(coordinates));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        return outResults;
    }

    private static void process(String fileName, SinkNode sinkN, SinkWay sinkW, SinkRelation sinkR) {
        AtomicBoolean isStop = new AtomicBoolean(false);
        // With neither a way sink nor a relation sink supplied, both are replaced by sinks that
        // raise the stop flag, so the loop ends after the block that holds the first way or
        // relation.
        if (sinkW == null && sinkR == null) {
            sinkW = (w, t) -> {
                isStop.set(true);
            };
            sinkR = (r, t) -> {
                isStop.set(true);
            };
        }
        try (PbfStreamSplitterClosable streamSplitter = new PbfStreamSplitterClosable(new DataInputStream(new FileInputStream(new File(fileName))))) {
            while (!isStop.get() && streamSplitter.hasNext()) {
                PbfRawBlob next = streamSplitter.next();
                // Only OSMData blobs are decoded; others, such as the header blob, are skipped.
                if (next.getType().equals("OSMData")) {
                    new ModifiedPbfBlobDecoder("OSMData", next.getData(), sinkN, sinkW, sinkR).run();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Returns the tag key when the filter lists no values for it, meaning any value matches, or
     * the tag value when it is one of the listed values. It returns null when nothing matches or
     * when tags are null or empty. With several matching tags, the result follows HashMap
     * iteration order. Example: filter shop=bakery,butcher with tags shop=bakery gives bakery, and
     * an empty amenity filter with tags amenity=cafe gives amenity.
     */
    private static String filterByTags(HashMap<String, String> tags, Map<String, List<String>> tagFilterMap) {
        if (tags == null || tags.size() == 0) {
            return null;
        }

        for(Map.Entry<String, String> tag : tags.entrySet()) {
            List<String> filteredValues = tagFilterMap.get(tag.getKey());
            if (filteredValues != null) {
                if (filteredValues.size() == 0) {
                    return tag.getKey();
                } else {
                    for(String filteredValue : filteredValues) {
                        if(filteredValue.equals(tag.getValue())) {
                            return tag.getValue();
                        }
                    }
                }
            }
        }
        return null;
    }

    private static Map<String, List<String>> getTagFilterMap(String fileName) {
        HashMap<String, List<String>> map = new HashMap<>();
        Properties osmTypes = new Properties();
        try (FileInputStream in = new FileInputStream(new File(fileName))) {
            osmTypes.load(in);
            osmTypes.forEach((k, v) -> {
                ArrayList<String> list = new ArrayList<>();
                String values = (String) v;
                // An empty property value gives an empty list, which filterByTags treats as
                // matching any value. Listed values are split on commas without trimming.
                if (!values.isEmpty()) {
                    for (String s : values.split(",")) {
                        list.add(s);
                    }
                }
                map.put((String) k, list);
            });

        } catch (IOException | NullPointerException e) {
            System.out.println("Not loaded " + fileName);
            System.exit(1);
        }
        return map;
    }
}
