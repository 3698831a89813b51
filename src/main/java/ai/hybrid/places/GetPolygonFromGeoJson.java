/*
 * Turns a JSON list of coordinate lines into one closed ring and writes a thinned copy of it as
 * CSV. Each line becomes a list of "lon,lat" strings, and these are joined end to end by exact
 * text match, reversed where needed, until the start and end points meet. Every closed ring is
 * kept, the longest is chosen, and every thousandth point plus the closing point is written.
 */
package ai.hybrid.places;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.function.Consumer;

public class GetPolygonFromGeoJson {

    public static void main(String[] args) throws FileNotFoundException {
        if (args.length != 2) {
            System.out.println("Use: input_file.geo_json output_file.csv");
            System.exit(0);
        }

        String inputFile = args[0];
        String outputFile = args[1];

        JsonParser parser = new JsonParser();
        JsonArray data = parser.parse(new FileReader(new File(inputFile))).getAsJsonArray();
        ArrayDeque<LinkedList<String>> deque = new ArrayDeque<>();

        data.forEach(el -> {
            // Only the first coordinate list of each element is read; the endpoints are kept as
            // text so joining relies on identical number formatting.
            JsonArray line = el.getAsJsonArray().get(0).getAsJsonArray();
            LinkedList<String> list = new LinkedList<>();
            line.forEach(c -> {
                JsonArray coords = c.getAsJsonArray();
                double lon = coords.get(0).getAsJsonPrimitive().getAsDouble();
                double lat = coords.get(1).getAsJsonPrimitive().getAsDouble();
                list.add(lon + "," + lat);
            });
            deque.add(list);
        });

        ArrayList<LinkedList<String>> ways = new ArrayList<>();
        LinkedList<String> current = new LinkedList<>();
        LinkedList<String> elem;
        int dequeSize = deque.size();
        // strike counts the remaining failed attempts before the current chain is abandoned; it is
        // reset to the number of unjoined segments after each successful join.
        int strike = dequeSize;
        boolean isPrintOk = false;
        // Join line segments end to end until each closes into a ring
        while ((elem = deque.poll()) != null) {
            // When every remaining segment has been tried against the open chain without fitting,
            // that chain is dropped and the next segment starts a new one.
            if (strike <= 0) {
                current.clear();
                strike = dequeSize;
                System.out.println("Not found polygon in remainder of relation");
                isPrintOk = true;
            }
            if (current.size() == 0) {
                current.addAll(elem);
                continue;
            }
            String first = current.getFirst();
            String last = current.getLast();

            Iterator<String> iterator = null;
            Consumer<String> consumer = null;
            // The four cases attach the segment after the chain's end or before its start,
            // reversing it when its matching point is its own last point.
            if (last.equals(elem.getFirst())) {
                iterator = elem.iterator();
                consumer = e -> current.addLast(e);
            } else if (last.equals(elem.getLast())) {
                iterator = elem.descendingIterator();
                consumer = e -> current.addLast(e);
            } else if (first.equals(elem.getFirst())) {
                iterator = elem.iterator();
                consumer = e -> current.addFirst(e);
            } else if (first.equals(elem.getLast())) {
                iterator = elem.descendingIterator();
                consumer = e -> current.addFirst(e);
            }

            if (iterator != null) {
                // Skips the shared endpoint so the joining point is not repeated.
                iterator.next();
                iterator.forEachRemaining(consumer);
                dequeSize--;
                strike = dequeSize;
            } else {
                // A segment that does not fit yet goes back to the tail of the deque to be retried
                // after others have extended the chain.
                deque.offer(elem);
                strike--;
            }

            // A chain whose first and last points match is a closed ring and is saved as a copy,
            // because current is cleared and reused.
            if (current.getFirst().equals(current.getLast())) {
                ways.add(new LinkedList<>(current));
                current.clear();

                if (isPrintOk) System.out.println("Ok");
            }
        }
        // Catches a ring that closed with the final loop pass; an unclosed remainder is discarded.
        if (!current.isEmpty() && current.getFirst().equals(current.getLast())) ways.add(current);

        if (ways.isEmpty()) {
            System.out.println("Not found closed ring");
            System.exit(1);
        }
        // Sorts by descending point count so index 0 is the largest ring.
        ways.sort(Comparator.comparing(s -> -s.size()));
        PrintWriter printWriter = new PrintWriter(new File(outputFile));
        int iter = 0;
        // Writes points 0, 1000, 2000 and so on; for a 2501-point ring that is three points.
        for (String s : ways.get(0)) {
            if (iter++ % 1000 == 0) printWriter.println(s);
        }
        // Appends the ring's last point, equal to its first, so the thinned output closes again.
        printWriter.println(ways.get(0).getLast());
        printWriter.flush();
        printWriter.close();
        System.out.println();
    }
}
