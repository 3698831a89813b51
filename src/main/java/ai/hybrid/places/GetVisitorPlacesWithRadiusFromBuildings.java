/*
 * Outputs the id of every visitor who, at least once inside the chosen time range and hour window,
 * was closer than a given radius to any point in an input list. Points are read through Spark and
 * indexed by geohash ord at the precision most of them want. Each HBase row of visitor_places is
 * scanned cell by cell until the first match, so a visitor yields at most one id per row. Its own
 * command-line parser fills a private serializable Opt that the Spark closure reads on the
 * executors. Results go to one text file under /tmp.
 */
package ai.hybrid.places;

import au.com.bytecode.opencsv.CSVParser;

import ch.hsr.geohash.GeoHash;

import com.targetix.helpers.BaseUtil;
import com.targetix.helpers.HbaseUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableInputFormat;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.serializer.KryoSerializer;
import org.xerial.snappy.Snappy;


public class GetVisitorPlacesWithRadiusFromBuildings {

    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);

    public static void main(String[] args) throws IOException {
        Opt opt = parseArgs(args);

        SparkConf sparkConf = new SparkConf()
                .setAppName(GetVisitorPlacesWithRadiusFromBuildings.class.getSimpleName())
                .set("spark.rdd.compress", "true")
                .set("spark.shuffle.compress", "true")
                .set("spark.serializer", KryoSerializer.class.getName())
                .set("spark.memory.fraction", "0.9")
                .set("spark.memory.storageFraction", "0.01")
                .set("spark.kryo.referenceTracking", "false")
                .set("spark.ui.showConsoleProgress", "false");

        JavaSparkContext jsc = new JavaSparkContext(sparkConf);


        // The same double[] instance is stored under every cell its circle covers, so the index
        // holds references, not copies.
        HashMap<Long, ArrayList<double[]>> hashMap = new HashMap<>();
        ArrayList<double[]> raw = new ArrayList<>();
        HashMap<Integer, AtomicInteger> map = new HashMap<>();
        CSVParser parser = new CSVParser();
        // Only the first two CSV fields, lat and lon, are used. Every point gets the single -r
        // radius.
        for (String s : jsc.textFile(opt.fileName).collect()) {
            String[] line = parser.parseLine(s);

            double lat = Double.parseDouble(line[0]);
            double lon = Double.parseDouble(line[1]);

            raw.add(new double[]{lat, lon});

            int precision = PlacesUtils.getPrecision(lat, lon, opt.radius);
            map.computeIfAbsent(precision, k -> new AtomicInteger()).incrementAndGet();
        }

        // Most common precision across points, e.g. {30→8, 35→1} gives 30. An empty input file
        // makes get() throw.
        int precision = map.entrySet().stream().max(Comparator.comparing(e -> e.getValue().get())).get().getKey();
        System.out.println("Input points: " + raw.size());
        System.out.println("Precision: " + precision);


        for (double[] d : raw) {
            // Generates the geohash cells at the chosen precision that cover the radius around the
            // point.
            HashSet<GeoHash> geoHashes = PlacesUtils.genGeoHashes(d[0], d[1], opt.radius, precision);

            PlacesUtils.geoHashToOrds(geoHashes).forEach(ord ->
                    hashMap.computeIfAbsent(ord, k -> new ArrayList<>()).add(d));
        }


        System.out.println("GeoHashes: " + hashMap.size());

        Configuration visitorPlacesConfig = HbaseUtil.getHbaseConfig("visitor_places");

        HbaseUtil.setScan(visitorPlacesConfig, new Scan()
                .setTimeRange(opt.startBorder, opt.finishBorder)
                .setMaxVersions());

        boolean isCheckHour = opt.startHour != 0 || opt.finishHour != 24;

        // map returns the visitor id at the first matching point and skips the rest of the row's
        // cells. A null result means no match and is removed by the filter below.
        JavaRDD<String> visitors = jsc.newAPIHadoopRDD(visitorPlacesConfig, TableInputFormat.class,
                ImmutableBytesWritable.class, Result.class).map(t -> {
            String visitorId = Bytes.toString(t._1.copyBytes());

            for (Cell cell : t._2.rawCells()) {
                if (isCheckHour) {
                    long timestamp = cell.getTimestamp();
                    // (timestamp % DAY) / HOUR gives the UTC hour, and cells outside [startHour,
                    // finishHour) are skipped.
                    long hour = (timestamp % DAY) / HOUR;
                    if (hour < opt.startHour || hour >= opt.finishHour)
                        continue;
                }

                // The cell value decodes to lat, lon pairs. Every pair is looked up in the cell
                // index at the same precision used to build it.
                double[] coordinates = Snappy.uncompressDoubleArray(CellUtil.cloneValue(cell));
                for (int i = 0; i < coordinates.length / 2; i++) {
                    double lat = coordinates[i * 2];//lat
                    double lon = coordinates[i * 2 + 1];//lon

                    long ord = GeoHash.withBitPrecision(lat, lon, precision).ord();
                    ArrayList<double[]> buildings = hashMap.get(ord);
                    if (buildings != null) {
                        for (double[] building : buildings) {
                            // The test is strict, so a point exactly at the radius distance does
                            // not match. getDistance and -r must use the same unit.
                            if (PlacesUtils.getDistance(lat, lon, building[0], building[1]) < opt.radius)
                                return visitorId;
                        }
                    }
                }

            }
            return null;
        }).filter(v1 -> v1 != null);

        // One partition makes one output file. The path embeds the args, with '/' and ':'
        // replaced, plus the current millis to keep each run's directory distinct.
        visitors.repartition(1).saveAsTextFile("/tmp/visitor_places_" + Arrays.toString(args)
                .replace('/', '-').replace(':', '-') + "_" + System.currentTimeMillis());
    }


    /**
     * -i and -r are required, and missing either raises ParseException, which prints help and
     * exits with 1. -d overrides -s/-f and sets the range to the last d days ending now, e.g. -d 7
     * gives startBorder = now − 604,800,000 ms. Otherwise -s/-f are parsed as UTC dates, and an
     * absent one keeps its default open bound.
     */
    private static Opt parseArgs(String[] args) {
        Options options = new Options();
        Option inputFile = new Option("i", true, "Input file");
        Option radius = new Option("r", true, "Radius");
        inputFile.setRequired(true);
        radius.setRequired(true);
        options.addOption(inputFile)
                .addOption(radius)
                .addOption("d", true, "History days")
                .addOption("s", true, "Start date (UTC timezone)")
                .addOption("f", true, "Finish date (UTC timezone)")
                .addOption("sh", true, "Start hour(0-24)")
                .addOption("fh", true, "Finish hour(0-24)")
                .addOption("h", false, "Show this usage");

        CommandLineParser parser = new GnuParser();
        HelpFormatter formatter = new HelpFormatter();
        CommandLine commandLine;
        Opt opt = new Opt();
        try {
            commandLine = parser.parse(options, args);

            // -h only prints help, and parsing still continues afterwards.
            if (commandLine.hasOption('h'))
                formatter.printHelp("this", options);

            opt.fileName = commandLine.getOptionValue(inputFile.getOpt());
            opt.radius = Double.parseDouble(commandLine.getOptionValue(radius.getOpt()));
            if (commandLine.hasOption('d')) {
                opt.finishBorder = System.currentTimeMillis();
                opt.startBorder = opt.finishBorder - TimeUnit.DAYS.toMillis(Integer.parseInt(commandLine.getOptionValue('d')));
            } else {
                if (commandLine.hasOption('s'))
                    opt.startBorder = BaseUtil.parseDateUtc(commandLine.getOptionValue('s')).getTime();
                if (commandLine.hasOption('f'))
                    opt.finishBorder = BaseUtil.parseDateUtc(commandLine.getOptionValue('f')).getTime();
            }

            if (commandLine.hasOption("sh")) {
                int sh = Integer.parseInt(commandLine.getOptionValue("sh"));
                // Hours must be 0–24, where 24 as finish means up to the end of the day.
                // Out-of-range values print help and exit with 1.
                if (sh < 0 || sh > 24) {
                    formatter.printHelp("Bad option 'sh': " + sh + ". Need 0-24", options);
                    System.exit(1);
                }
                opt.startHour = sh;
            }

            if (commandLine.hasOption("fh")) {
                int fh = Integer.parseInt(commandLine.getOptionValue("fh"));
                if (fh < 0 || fh > 24) {
                    formatter.printHelp("Bad option 'fh': " + fh + ". Need 0-24", options);
                    System.exit(1);
                }
                opt.finishHour = fh;
            }

        } catch (ParseException e) {
            formatter.printHelp("Parse options problem", options);
            System.exit(1);
        } catch (java.text.ParseException e) {
            formatter.printHelp("Bad date format", options);
            System.exit(1);
        }
        return opt;
    }


    /**
     * Serializable because the Spark closure captures this instance and ships it to executors.
     */
    private static class Opt implements Serializable {
        String fileName;
        double radius;
        /**
         * The defaults 0 and Long.MAX_VALUE make the HBase time range cover every timestamp.
         */
        long startBorder = 0, finishBorder = Long.MAX_VALUE;
        /**
         * With the defaults 0 and 24, isCheckHour is false and no hour filtering happens.
         */
        int startHour = 0, finishHour = 24;
    }
}
