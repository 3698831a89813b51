/*
 * Runs GeocodingForward, GeocodingReverce and GeocodingForwardPickpoint through their mains on
 * files in a JUnit temporary directory and compares the lines they write. Input files are written
 * with write and output paths built with path, both under the same directory. The last test times
 * whole runs to check that requests are paced.
 */
package ai.hybrid.places;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

// The three geocoding programs through their mains against the geocoder stand-in that bin/hosts starts.
class GeocodingTest {

    @TempDir
    Path dir;

    @Test
    void forwardWritesTheBestResultOfKnownAddresses() throws Exception {
        // The middle address is unknown and yields no output line. Each written line quotes every
        // field: the input, the full address, latitude, longitude and a last field of 10.
        GeocodingForward.main(new String[]{write("in.csv", "Москва, Тверская улица, 7",
                "Москва, улица Несуществующая, 99", "Санкт-Петербург, Невский проспект, 28"), path("out.csv")});
        assertEquals(Arrays.asList(
                "\"Москва, Тверская улица, 7\",\"Центральный телеграф, Тверская улица, 7, Москва, Россия, 125009\",\"55.757718\",\"37.611347\",\"10\"",
                "\"Санкт-Петербург, Невский проспект, 28\",\"Дом Зингера, Невский проспект, 28, Санкт-Петербург, Россия, 191186\",\"59.93571\",\"30.32587\",\"10\""),
                Files.readAllLines(dir.resolve("out.csv")));
    }

    @Test
    void reverseWritesTheNearestAddress() throws Exception {
        // The input pair lat,lon is kept as one quoted field, followed by the address found.
        GeocodingReverce.main(new String[]{write("in.csv", "55.7577,37.6113", "59.9357,30.3259"), path("out.csv")});
        assertEquals(Arrays.asList(
                "\"55.7577,37.6113\",\"Центральный телеграф, Тверская улица, 7, Москва, Россия, 125009\"",
                "\"59.9357,30.3259\",\"Дом Зингера, Невский проспект, 28, Санкт-Петербург, Россия, 191186\""),
                Files.readAllLines(dir.resolve("out.csv")));
    }

    @Test
    void pickpointWritesTheBuildingsFound() throws Exception {
        // Takes a third path for the log. The output holds one lat,lon per building found; the
        // unknown address is logged with an empty list on the second log line.
        GeocodingForwardPickpoint.main(new String[]{write("in.txt", "Москва, Тверская улица",
                "Москва, улица Несуществующая, 99"), path("out.csv"), path("log")});
        assertEquals(Arrays.asList("55.761240,37.609530", "55.757718,37.611347"), Files.readAllLines(dir.resolve("out.csv")));
        // get(1) is the second line of the log.
        assertEquals("\"Москва, улица Несуществующая, 99\",\"[]\"", Files.readAllLines(dir.resolve("log")).get(1));
    }

    @Test
    void forwardAndReverseSendAtMostOneRequestASecond() throws Exception {
        // four requests take at least three seconds, also after a request that had to wait
        long start = System.currentTimeMillis();
        // Four identical requests at no more than one a second leave three gaps of at least one
        // second, so the run takes at least 3000 ms.
        GeocodingForward.main(new String[]{write("f.csv", "Москва, Тверская улица, 7", "Москва, Тверская улица, 7",
                "Москва, Тверская улица, 7", "Москва, Тверская улица, 7"), path("f-out.csv")});
        assertTrue(System.currentTimeMillis() - start >= 3000);
        start = System.currentTimeMillis();
        // The same bound for reverse lookups: four points, three gaps.
        GeocodingReverce.main(new String[]{write("r.csv", "55.7577,37.6113", "55.7577,37.6113", "55.7577,37.6113",
                "55.7577,37.6113"), path("r-out.csv")});
        assertTrue(System.currentTimeMillis() - start >= 3000);
    }

    private String write(String name, String... lines) throws IOException {
        // Files.write with a list writes UTF-8 lines and returns the path, which main receives as
        // a string.
        return Files.write(dir.resolve(name), List.of(lines)).toString();
    }

    private String path(String name) {
        return dir.resolve(name).toString();
    }
}
