/*
 * Builds a CSV of distinct visitor counts per named point, per day and per point-day, from local
 * files and a visitor_places lookup. It parses nine arguments and turns the day range and timezone
 * offset into millisecond borders. It loads bad coordinates and named points, and indexes the
 * points by geohash ord at the most common precision. Everything is packed into a TaskInfo for
 * ServerConversionStats.run, which returns [visitor, point, day] records. writeStats then tallies
 * these records into a table with one row per point and one column per day.
 */
package ai.hybrid.places;

import ai.hybrid.places.models.ClientConversionStats;
import ai.hybrid.places.models.PointChecker;
import ai.hybrid.places.models.ServerConversionStats;
import ai.hybrid.places.models.TaskInfo;

import au.com.bytecode.opencsv.CSVParser;
import au.com.bytecode.opencsv.CSVWriter;

import ch.hsr.geohash.GeoHash;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import scala.Tuple2;

public class GetVisitorPlacesConversionStats {
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);
    /**
     * A single static parser serves both local CSV files.
     */
    private static final CSVParser parser = new CSVParser();
    private static final String tableName = "visitor_places";


    public static void main(String[] args) throws IOException, ParseException {
        System.out.println(ClientConversionStats.class.getName());
        // With fewer than nine arguments the usage line is printed and nothing else runs.
        if (args.length < 9) {
            System.out.println("Use: visitors.txt points.csv bad-points.csv radius start(yyyy-MM-dd) finish(yyyy-MM-dd include) s_hour(UTC) f_hour(UTC) timezone");
            return;
        }

        final String visitorsFilename = args[0];
        final String pointsFilename = args[1];
        final String badFilename = args[2];
        final double radius = Double.parseDouble(args[3]);
        final String startDay = args[4];
        final String finishDay = args[5];
        final long startHour = Long.parseLong(args[6]);
        final long finishHour = Long.parseLong(args[7]);
        // The offset is in whole hours and sets the zone in which day borders are read.
        final int timezoneOffset = Integer.parseInt(args[8]);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // An offset of 3 gives "GMT+3", -5 gives "GMT-5" and 0 gives "GMT+0".
        sdf.setTimeZone(TimeZone.getTimeZone(String.format("GMT%+d", timezoneOffset)));
        long startBorder = sdf.parse(startDay).getTime();
        // Adding one DAY makes the finish day inclusive, so finishBorder is the exclusive local
        // midnight after it.
        long finishBorder = sdf.parse(finishDay).getTime() + DAY;

        // Column days are built in UTC, separately from the offset-based borders.
        String[] days = getDays(startDay, finishDay);

        ArrayList<String> pointNames = new ArrayList<>();
        HashSet<String> badCoords = new HashSet<>();

        //load bad coordinates
        Scanner sc = new Scanner(new File(badFilename));
        while (sc.hasNextLine()) {
            String[] line = parser.parseLine(sc.nextLine());
            // Same key form, the first two fields joined by a comma, that lookups build from
            // coordinates.
            badCoords.add(line[0] + "," + line[1]);
        }
        sc.close();
        System.out.println("Bad coordinates: " + badCoords.size());

        //load targets
        ArrayList<PointChecker> targets = new ArrayList<>();
        HashMap<Integer, AtomicInteger> map = new HashMap<>();
        sc = new Scanner(new File(pointsFilename));
        while (sc.hasNextLine()) {
            // Each line needs lat, lon and a point name; a line with fewer fields throws.
            String[] line = parser.parseLine(sc.nextLine());
            double lat = Double.parseDouble(line[0]);
            double lon = Double.parseDouble(line[1]);
            String pointName = line[2];
            pointNames.add(pointName);
            // Every point shares the radius from the arguments.
            targets.add(new PointChecker(lat, lon, radius, pointName));
            int precision = PlacesUtils.getPrecision(lat, lon, radius);
            map.computeIfAbsent(precision, k -> new AtomicInteger()).incrementAndGet();
        }
        sc.close();
        // The precision chosen by most points wins, and an empty points file makes get() throw.
        int precision = map.entrySet().stream().max(Comparator.comparing(e -> e.getValue().get())).get().getKey();

        System.out.println("Input targets: " + targets.size());
        System.out.println("Precision: " + precision);

        //calc cuts
        HashMap<Long, ArrayList<PointChecker>> hashMap = new HashMap<>();
        for (PointChecker target : targets) {
            Set<GeoHash> geoHashes = target.getGeoHashes(precision);
            HashSet<Long> ords = PlacesUtils.geoHashToOrds(geoHashes);
            ords.forEach(ord -> hashMap.computeIfAbsent(ord, k -> new ArrayList<>()).add(target));
        }
        System.out.println("GeoHashes: " + hashMap.size());

        TaskInfo taskInfo = new TaskInfo(tableName, startBorder, finishBorder, startHour, finishHour, hashMap, precision, badCoords, sdf);

        // Each list is read below as visitor ID, point name and day. The HashSet drops exact
        // duplicate records.
        HashSet<List<String>> data = ServerConversionStats.run(visitorsFilename, taskInfo);

        writeStats(data, days, pointNames);
    }

    /**
     * Counts distinct visitors by point, by day and by point-day, then writes them in one
     * timestamped CSV in the working directory. Points keep input order and days keep range order.
     */
    private static void writeStats(Collection<List<String>> data, String[] days, ArrayList<String> pointNames) throws IOException {
        HashSet<String> visitors = new HashSet<>();
        HashMap<String, Set<String>> byPoint = new HashMap<>();
        HashMap<String, Set<String>> byDay = new HashMap<>();
        HashMap<Tuple2<String, String>, Set<String>> byPointDay = new HashMap<>();

        // Each record adds its visitor to the overall set and to the matching point, day and
        // point-day sets, so repeats of a visitor count once per cell.
        for (List<String> line : data) {
            String vid = line.get(0);
            String point = line.get(1);
            String day = line.get(2);

            visitors.add(vid);

            byPoint.computeIfAbsent(point, k -> new HashSet<>()).add(vid);
            byDay.computeIfAbsent(day, k -> new HashSet<>()).add(vid);
            byPointDay.computeIfAbsent(new Tuple2<>(point, day), k -> new HashSet<>()).add(vid);
        }

        // Columns: point name, by point, days
        Set<String> empty = Collections.emptySet();
        try (CSVWriter writer = new CSVWriter(new FileWriter("result-places-stat-" + System.currentTimeMillis() + ".csv"))) {
            String[] newLine = new String[days.length + 2];
            newLine[0] = "Point name";
            newLine[1] = "By point";
            System.arraycopy(days, 0, newLine, 2, days.length);
            writer.writeNext(newLine);

            // One row per input point name in file order; a name listed twice gives two identical
            // rows.
            for (String pointName : pointNames) {
                String[] strings = new String[newLine.length];
                strings[0] = pointName;
                strings[1] = "" + byPoint.getOrDefault(pointName, empty).size();
                for (int i = 0; i < days.length; i++) {
                    String day = days[i];
                    // A record counts in a column only when its day string equals that column's
                    // yyyy-MM-dd value.
                    strings[i + 2] = "" + byPointDay.getOrDefault(new Tuple2<>(pointName, day), empty).size();
                }
                writer.writeNext(strings);
            }
            // Total row
            String[] strings = new String[newLine.length];
            strings[0] = "total";
            strings[1] = "" + visitors.size();
            for (int i = 0; i < days.length; i++) {
                String day = days[i];
                strings[i + 2] = "" + byDay.getOrDefault(day, empty).size();
            }
            writer.writeNext(strings);
            writer.flush();
        }
    }

    /**
     * Lists every day from from to to inclusive as yyyy-MM-dd strings in UTC.
     */
    private static String[] getDays(String from, String to) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date fromD = sdf.parse(from);
        Date toD = sdf.parse(to);
        // Example: a span of two whole days gives 2 + 1 = 3 entries. A to before from makes
        // cntDays zero or negative, so the array creation or the first store throws.
        int cntDays = (int) ((toD.getTime() - fromD.getTime())/DAY + 1);
        String[] days = new String[cntDays];
        // The ends are copied from the arguments verbatim and only the days between are formatted.
        // A one-day range writes index 0 twice with the same value.
        days[0] = from;
        days[cntDays - 1] = to;
        for (int i = 1; i < cntDays - 1; i++) {
            days[i] = sdf.format(new Date(fromD.getTime() + i*DAY));
        }
        return days;
    }
}
