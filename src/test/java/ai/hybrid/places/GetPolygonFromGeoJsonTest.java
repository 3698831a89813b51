/*
 * Checks GetPolygonFromGeoJson on a JSON array of line strings. Lines that share end points are
 * expected to be joined into rings, the longest ring kept, and every 1000th point written as
 * "lon,lat" with the first point repeated at the end. The test ring is a 2400-point circle of
 * radius 0.1 degree around 37.6,55.7, built by point, and line writes any run of its points
 * forwards or backwards.
 */
package ai.hybrid.places;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class GetPolygonFromGeoJsonTest {
    private static final int POINTS = 2400;

    @Test
    void joinsLinesIntoTheLongestRingAndKeepsEvery1000thPoint(@TempDir Path dir) throws Exception {
        // a ring of 2400 points cut into three lines (the middle one reversed) plus a small square of two lines
        String json = "[" + line(0, 800) + "," + line(1600, 800) + "," + line(1600, 2400) + ","
                + "[[[5.0,5.0],[6.0,5.0],[6.0,6.0]]],[[[6.0,6.0],[5.0,6.0],[5.0,5.0]]]]";
        Path in = dir.resolve("in.geo_json");
        Path out = dir.resolve("out.csv");
        Files.write(in, json.getBytes());

        GetPolygonFromGeoJson.main(new String[]{in.toString(), out.toString()});

        assertEquals(Arrays.asList(point(0), point(1000), point(2000), point(0)), Files.readAllLines(out));
    }

    @Test
    void keepsAClosedRingThatComesLast(@TempDir Path dir) throws Exception {
        // The small closed square comes first; the long ring must still win although it is read
        // last.
        String json = "[[[[5.0,5.0],[6.0,5.0],[6.0,6.0],[5.0,5.0]]]," + line(0, POINTS) + "]";
        Path in = Files.write(dir.resolve("in.geo_json"), json.getBytes());
        Path out = dir.resolve("out.csv");

        GetPolygonFromGeoJson.main(new String[]{in.toString(), out.toString()});

        assertEquals(Arrays.asList(point(0), point(1000), point(2000), point(0)), Files.readAllLines(out));
    }

    private static String line(int from, int to) {
        StringBuilder sb = new StringBuilder("[[");
        // Steps by the sign of to minus from and includes both ends, so line(1600, 800) writes 801
        // points from 1600 down to 800.
        for (int i = from; i != to + Integer.signum(to - from); i += Integer.signum(to - from)) {
            sb.append(i == from ? "" : ",").append('[').append(point(i)).append(']');
        }
        return sb.append("]]").toString();
    }

    /** Point k of the ring as "lon,lat". */
    private static String point(int k) {
        // k modulo POINTS makes point(2400) produce the same string as point(0), so the ring
        // closes on exactly equal text.
        double angle = 2 * Math.PI * (k % POINTS) / POINTS;
        return (37.6 + 0.1 * Math.cos(angle)) + "," + (55.7 + 0.1 * Math.sin(angle));
    }
}
