/*
 * Reads a place-description text file into a map: five header lines (name, radius, numeric id,
 * begin date, end date) followed by comma-separated number lines, gathered as double arrays under
 * "Coordinates". File and date errors are rethrown wrapped in RuntimeException.
 */
package ai.hybrid.processing.places.extend;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class FileParser {
    private static final Logger LOG = LogManager.getLogger(FileParser.class);

    public static Map<String, Object> parsingData (String filePath) {
        LOG.info("Start parsing PlacesExtend!");
        Map<String, Object> parsedData = new HashMap<>();
        List<double[]> coordinates = new ArrayList<>();
        try (Scanner scanner = new Scanner(new File(filePath))) {
            // Header order is fixed; a missing line throws NoSuchElementException, which is not
            // wrapped.
            parsedData.put("Name", scanner.nextLine());

            parsedData.put("Radius", scanner.nextLine());

            // A non-numeric id throws NumberFormatException here.
            parsedData.put("OverallId", Long.parseLong(scanner.nextLine()));

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            // Dates must match yyyy-MM-dd or ParseException is thrown and wrapped below.
            Date date = formatter.parse(scanner.nextLine());

            parsedData.put("BeginDate", date);
            date = formatter.parse(scanner.nextLine());
            parsedData.put("EndDate", date);

            while (scanner.hasNextLine()){
                double[] split = Arrays.stream(scanner.nextLine().split(",")).mapToDouble(Double::parseDouble).toArray();
                // A two-value line is a point and gets the header radius appended, e.g.
                // "55.7,37.6" with radius 500 becomes {55.7, 37.6, 500.0}; a line of any other
                // length, such as a polygon vertex list, is stored as is.
                if (split.length == 2) {
                    double lat = split[0];
                    double lon = split[1];
                    double radius = Double.parseDouble(parsedData.get("Radius").toString());
                    coordinates.add(new double[]{lat, lon, radius});
                } else {
                    coordinates.add(split);
                }
            }

        } catch (FileNotFoundException | ParseException e) {
            throw new RuntimeException(e);
        }
        parsedData.put("Coordinates", coordinates);
        LOG.info("Finish parsing PlacesExtend!");
        return parsedData;
    }
}
