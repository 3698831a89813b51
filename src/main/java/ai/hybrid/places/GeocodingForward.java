/*
 * Reads addresses one per line, forward-geocodes each through OpenCage at the host named in the
 * config, and writes the best match for each to a CSV file. Requests are paced to one per second
 * using a timestamp kept across loop turns. For each response, the result with the highest
 * confidence becomes a row of address, formatted address, latitude, longitude and confidence. That
 * row is printed and also written to the CSV. Addresses with no results produce no row, so the
 * output can be shorter than the input.
 */
package ai.hybrid.places;

import au.com.bytecode.opencsv.CSVWriter;

import com.byteowls.jopencage.JOpenCageGeocoder;
import com.byteowls.jopencage.model.JOpenCageForwardRequest;
import com.byteowls.jopencage.model.JOpenCageLatLng;
import com.byteowls.jopencage.model.JOpenCageResponse;
import com.byteowls.jopencage.model.JOpenCageResult;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Scanner;

public class GeocodingForward {
    public static void main(String[] args) throws IOException, InterruptedException {
        // Exactly two arguments are required; any other count prints the usage line and exits with
        // status 0.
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
        // Starting one second in the past lets the first request go out without waiting.
        long lastTs = System.currentTimeMillis() - 1_000L;
        while (scanner.hasNextLine()) {
            String address = scanner.nextLine();

            JOpenCageForwardRequest request = new JOpenCageForwardRequest(address);
            // Options ask for up to 20 undeduplicated results without annotations, in Russian,
            // limited to Russia, with confidence of at least 9.
            request.setNoDedupe(true);
            request.setLimit(20);
            request.setNoAnnotations(true);
            request.setLanguage("RU"); // setting result language
            request.setRestrictToCountryCode("ru");
            request.setMinConfidence(9);

            // keep at most one request per second
            long curTs = System.currentTimeMillis();
            // Example: if the last request started at 1000 ms and now is 1300 ms, the thread
            // sleeps 700 ms. The time is then re-read, so lastTs records when the request actually
            // starts.
            if (curTs - lastTs < 1000) {
                Thread.sleep(1000 - (curTs - lastTs));
                curTs = System.currentTimeMillis();
            }

            JOpenCageResponse response = jOpenCageGeocoder.forward(request);
            // The start time of the request, not its end, is recorded, so the one-second gap is
            // measured between request starts.
            lastTs = curTs;

            List<JOpenCageResult> results = response.getResults();

            if (results.size() > 0) {
                // Starting at -1 makes the first result always win. Because the comparison is
                // strictly greater, ties keep the earlier result; for confidences 7, 9, 9 the
                // first 9 is chosen.
                int confidence = -1;
                JOpenCageResult result = null;
                for (JOpenCageResult r : results) {
                    if (r.getConfidence() > confidence) {
                        confidence = r.getConfidence();
                        result = r;
                    }
                }
                String formatted = result.getFormatted();
                JOpenCageLatLng geometry = result.getGeometry();

                System.out.println(address + "," + formatted + "," + geometry.getLat() + "," + geometry.getLng() + "," + confidence);
                csvWriter.writeNext(new String[]{
                        address,
                        formatted,
                        geometry.getLat() + "",
                        geometry.getLng() + "",
                        confidence + ""
                });
                // Flushing after each row keeps the rows written so far if a later request throws.
                csvWriter.flush();
            }
        }
        csvWriter.close();
    }
}
