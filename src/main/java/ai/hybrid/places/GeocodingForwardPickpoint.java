/*
 * Sends each address line of the input file as a query to the Pickpoint URL from the config and
 * keeps coordinates only for answers that carry a house number. Every raw JSON response is logged
 * to a CSV file next to its address. Each matching result's latitude and longitude go to the
 * output file as "lat,lon" with six decimals. Requests are made back to back with no pacing.
 */
package ai.hybrid.places;

import au.com.bytecode.opencsv.CSVWriter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Scanner;

public class GeocodingForwardPickpoint {

    private static final JsonParser jsonParser = new JsonParser();
    /**
     * US symbols force a dot as decimal separator whatever the default locale is; 55.7 becomes
     * "55.700000".
     */
    private static final DecimalFormat format = new DecimalFormat("0.000000", new DecimalFormatSymbols(Locale.US));

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.out.println("Use: input_file.txt output_file.csv log_file");
            System.exit(0);
        }

        String inputFile = args[0];
        String outputFile = args[1];
        String logFile = args[2];

        String key = "YOUR_PICKPOINT_API_KEY";
        // The base URL ends in "q=" so that the encoded address can be appended directly.
        String base = PlacesUtils.getConfig().getProperty("geocoding.pickpoint.url") + "?namedetails=1&addressdetails=1&key=" + key + "&q=";

        CSVWriter csvWriter = new CSVWriter(new PrintWriter(new File(logFile)));
        PrintWriter pw = new PrintWriter(new File(outputFile));
        Scanner scanner = new Scanner(new File(inputFile));
        while (scanner.hasNextLine()) {
            String address = scanner.nextLine();

            // UTF-8 form encoding turns spaces into "+" and percent-escapes non-ASCII characters.
            URL url = new URL(base + URLEncoder.encode(address, "UTF-8"));
            InputStreamReader reader = new InputStreamReader(url.openStream());
            // The response body must be a JSON array; getAsJsonArray throws on anything else,
            // which ends the run.
            JsonArray buildings = jsonParser.parse(reader).getAsJsonArray();
            reader.close();
            // The log gets every response, empty arrays included, before any filtering.
            csvWriter.writeNext(new String[]{address, buildings.toString()});
            csvWriter.flush();

            buildings.forEach(building -> {
                JsonObject obj = building.getAsJsonObject();
                // Only results whose address object has a house_number are written, so one address
                // can yield zero or several lines.
                if (obj.has("address") && obj.getAsJsonObject("address").has("house_number")) {
                    double lat = obj.getAsJsonPrimitive("lat").getAsDouble();
                    double lon = obj.getAsJsonPrimitive("lon").getAsDouble();
                    pw.println(format.format(lat) + "," + format.format(lon));
                    pw.flush();
                }
            });
        }
        pw.close();
        csvWriter.close();
    }

}
