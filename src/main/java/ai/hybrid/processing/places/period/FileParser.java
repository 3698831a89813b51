/*
 * Reads a plain-text period description into a map that FileWriter turns into a database document.
 * The file has five header lines (id, note, radius, begin date, end date) followed by one
 * coordinate line per point. Each coordinate line becomes a three-number array holding two
 * coordinates and a radius.
 */
package ai.hybrid.processing.places.period;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class FileParser {

    private static final Logger LOG = LogManager.getLogger(FileParser.class);

    /**
     * Key under which the coordinate list is stored; FileWriter reads the same entry with the
     * literal "Coordinates", so the two strings must stay equal.
     */
    private static String COORDINATES = "Coordinates";

    /**
     * It takes document's path, parses it and adds data into Map object.
     *
     * @param filePath A String object which contains path of document.
     * @return A Map data container filled by data from file.
     */
    public static Map<String, Object> parsingData(String filePath) {
        LOG.info("Start to parse the document!");
        Map<String, Object> parsedData = new HashMap<>();
        List<double[]> coordinates = new ArrayList<>();
        // Lines are consumed strictly in order. A file with fewer than five lines makes nextLine
        // throw, and a non-numeric id or radius throws NumberFormatException.
        try (Scanner scanner = new Scanner(new File(filePath))) {
            parsedData.put("OverallId", Long.parseLong(scanner.nextLine()));
            parsedData.put("Note", scanner.nextLine());
            parsedData.put("Radius", Long.parseLong(scanner.nextLine()));
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            // Both dates must be in yyyy-MM-dd form; a parse failure is rethrown unchecked, so no
            // partial map is returned.
            try {
                Date date = formatter.parse(scanner.nextLine());
                parsedData.put("BeginPeriod", date);

                date = formatter.parse(scanner.nextLine());
                parsedData.put("EndPeriod", date);
            } catch (ParseException exception) {
                throw new RuntimeException(exception);
            }
            // Each remaining line is "first, second[, radius]", and the header radius fills in a
            // missing third field: "55.7, 37.6" with Radius 500 gives {55.7, 37.6, 500.0}. A blank
            // line fails in parseDouble.
            while (scanner.hasNextLine()) {
                String[] fields = scanner.nextLine().split(",");
                coordinates.add(new double[]{
                        Double.parseDouble(fields[0].trim()),
                        Double.parseDouble(fields[1].trim()),
                        fields.length == 3 ?
                                Double.parseDouble(fields[2]) :
                                Double.parseDouble(parsedData.get("Radius").toString())});
            }
        } catch (IOException exception) {
            // A missing file surfaces here as an unchecked exception.
            throw new RuntimeException(exception);
        }
        parsedData.put(COORDINATES, coordinates);
        LOG.info("Finish to parse the document!");
        return parsedData;
    }
}
