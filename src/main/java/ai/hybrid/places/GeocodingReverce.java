/*
 * Reads "lat,lon" lines and reverse-geocodes each through OpenCage at the configured host, at most
 * one request per second. For each line that gets a result, the original line and the formatted
 * address of the single result are written to the output CSV. Pacing works the same way as in the
 * forward geocoder: a start timestamp is carried across loop turns.
 */
package ai.hybrid.places;

import au.com.bytecode.opencsv.CSVWriter;

import com.byteowls.jopencage.JOpenCageGeocoder;
import com.byteowls.jopencage.model.JOpenCageResponse;
import com.byteowls.jopencage.model.JOpenCageResult;
import com.byteowls.jopencage.model.JOpenCageReverseRequest;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Scanner;

public class GeocodingReverce {

    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length != 2) {
            System.out.println("Use: input_file.csv output_file.csv");
            System.exit(0);
        }

        String inputFile = args[0];
        String outputFile = args[1];

        JOpenCageGeocoder jOpenCageGeocoder = new JOpenCageGeocoder("YOUR_OPENCAGE_API_KEY");
        jOpenCageGeocoder.setHost(PlacesUtils.getConfig().getProperty("geocoding.opencage.host"));

        CSVWriter csvWriter = new CSVWriter(new PrintWriter(new File(outputFile)));
        Scanner scanner = new Scanner(new File(inputFile));
        long lastTs = System.currentTimeMillis() - 1_000L;
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            // Only the first two comma-separated fields are used and extra fields are ignored. A
            // line with fewer than two fields, or with non-numeric values, throws and ends the
            // run.
            String[] coordinate = line.split(",");

            double lat = Double.parseDouble(coordinate[0]);
            double lon = Double.parseDouble(coordinate[1]);

            JOpenCageReverseRequest request = new JOpenCageReverseRequest(lat, lon);
            request.setNoDedupe(true);
            // With a limit of 1, results.get(0) below is the only candidate.
            request.setLimit(1); // get only one result
            request.setNoAnnotations(true);

            // keep at most one request per second
            long curTs = System.currentTimeMillis();
            // Sleeps out the rest of the second since the previous request start; for example, 400
            // ms elapsed means a 600 ms sleep.
            if (curTs - lastTs < 1000) {
                Thread.sleep(1000 - (curTs - lastTs));
                curTs = System.currentTimeMillis();
            }

            JOpenCageResponse response = jOpenCageGeocoder.reverse(request);
            lastTs = curTs;

            List<JOpenCageResult> results = response.getResults();

            // Lines with no result write nothing, so output rows may be fewer than input lines.
            if (results.size() > 0) {
                String formatted = results.get(0).getFormatted();

                // The raw input line is kept as the first column, so the coordinates keep their
                // original text.
                csvWriter.writeNext(new String[]{line, formatted});
                csvWriter.flush();
            }
        }
        csvWriter.close();
    }
}
