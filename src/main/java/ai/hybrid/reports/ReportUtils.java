/*
 * Gathers visitors for board reports and moves their data between the Spark driver, remote
 * satellite processes and storage. Visitors with a qualifying action are paged out of ClickHouse
 * into a disk-persisted RDD. Each visitor's stored location history in the HBase table
 * visitor_places is then matched against target coordinates, first by geohash cell and then by
 * distance. Matches can be written to and read back from binary sequence files under a shared
 * exchange directory, which cleanUpExchange later deletes, and aggregated counts are upserted as
 * tile documents in MongoDB. establishConnections starts one satellite per configured host, feeds
 * their result messages into the caller's queue, and returns only after every satellite has sent
 * Ok.
 */
package ai.hybrid.reports;

import ai.hybrid.places.PlacesUtils;
import ai.hybrid.reports.models.ActionType;
import ai.hybrid.reports.models.BoardElement;
import ai.hybrid.reports.models.ClickhouseFilterable;
import ai.hybrid.reports.models.Coord;
import ai.hybrid.reports.models.OkMessage;
import ai.hybrid.reports.models.ResultMessage;

import au.com.bytecode.opencsv.CSVParser;

import ch.hsr.geohash.GeoHash;

import com.jcraft.jsch.JSchException;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.targetix.helpers.BaseUtil;
import com.targetix.helpers.ClickhouseUtil;
import com.targetix.helpers.MongoRepository;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.DefaultCodec;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileAsBinaryInputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileAsBinaryOutputFormat;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.storage.StorageLevel;
import org.bson.types.ObjectId;
import org.xerial.snappy.Snappy;

import scala.Tuple2;

@SuppressWarnings("Duplicates")
public class ReportUtils {
    private static final Logger LOG = LogManager.getLogger(ReportUtils.class);

    private static final Properties CONFIG = Utils.CONFIG;
    /**
     * ZooKeeper quorum used to open the visitor_places HBase table in getLocalResult.
     */
    private static final String ZK_QUORUM = CONFIG.getProperty("zk.quorum");
    private static final String MONGO_HOSTS = CONFIG.getProperty("mongo.green.hosts");
    /**
     * One collection holds both plain and chart tiles; the _t field in each query tells them
     * apart.
     */
    private static final String MONGO_COLLECTION_TILES = CONFIG.getProperty("mongo.green.collection.report_tiles");
    /**
     * The exchange methods write and read per-name directories below this root, and
     * cleanUpExchange deletes them; the path has no scheme, so it resolves against the default
     * filesystem set in the static block.
     */
    public static final String EXCHANGE_DIR = "/tmp/reports-exchange";
    private static final String SCRIPT_PATH = CONFIG.getProperty("reports.remote.script");
    /**
     * One satellite is launched per comma-separated entry, so the entry count sets how many
     * sockets are bound and how many Ok messages establishConnections waits for.
     */
    static final String[] REMOTE_HOSTS = CONFIG.getProperty("reports.remote.hosts").split(",");

    private static final CSVParser PARSER = new CSVParser();
    /**
     * Page size for the ClickHouse visitor query; a page shorter than this ends the paging loop.
     */
    private static final int CLICKHOUSE_STEP = 500000;

    private static final String NS_MAIN = CONFIG.getProperty("remote.dc.main");
    private static final Configuration CONFIGURATION = BaseUtil.getHdfsAllClustersConfig();
    static {
        // This runs once when the class loads, so every exchange read and write and
        // cleanUpExchange use this name service as the default filesystem and write
        // block-compressed sequence files with the default codec.
        BaseUtil.setDefaultNameService(CONFIGURATION, NS_MAIN);
        CONFIGURATION.setBoolean("mapred.output.compress", true);
        CONFIGURATION.set("mapred.output.compression.type", SequenceFile.CompressionType.BLOCK.toString());
        CONFIGURATION.setClass("mapred.output.compression.codec", DefaultCodec.class, CompressionCodec.class);
    }

    /**
     * Binds one server socket per remote host, starts the satellite script on that host, and
     * accepts one connection per socket on a daemon thread. Every failure on the way stops Spark
     * and exits the JVM, so a return always means all satellites reported Ok.
     */
    static ArrayList<SocketBridge> establishConnections(JavaSparkContext jsc, ArrayBlockingQueue<ResultMessage> resultMessages)
            throws IOException {
        String hostName = InetAddress.getLocalHost().getHostName();
        // The port is incremented before each bind, so the first port tried is 43429; the counter
        // carries across hosts, so a second host starts one past the port the first one took.
        int port = 43428;
        ArrayList<ServerSocket> sockets = new ArrayList<>();
        for (String remoteHost : REMOTE_HOSTS) {
            LOG.info("Starting messaging server...");
            ServerSocket socket = new ServerSocket();
            // Each new socket gets up to 100 bind attempts on successive ports; a socket is added
            // to the list only once it is bound.
            for (int i = 0; !socket.isBound() && i < 100; i++)
                try {
                    LOG.info("Try bind " + ++port + "...");
                    socket.bind(new InetSocketAddress(port));
                    LOG.info("success");
                    sockets.add(socket);
                }
                catch (BindException ignore) {
                    LOG.info("failure");
                }
            if (!socket.isBound()) {
                LOG.fatal("Bind port error. Exit...");
                jsc.stop();
                System.exit(1);
            }
            LOG.info("Try run remote satellite");
            try {
                // The script is given this machine's host name and the port just bound, which is
                // the address the accept threads below listen on.
                Utils.runRemoteScript(remoteHost, SCRIPT_PATH + " " + hostName + " " + port, false);
            }
            catch (JSchException e) {
                e.printStackTrace();
                jsc.stop();
                System.exit(1);
            }
        }
        ArrayList<SocketBridge> bridges = new ArrayList<>();
        // One count per bound socket; only an OkMessage counts down, so a satellite that connects
        // but never sends Ok holds the await below until its timeout.
        CountDownLatch latch = new CountDownLatch(sockets.size());
        for (ServerSocket socket : sockets) {
            // Each thread accepts exactly one connection and then closes the listening socket;
            // daemon threads do not keep the JVM alive if a satellite never connects.
            Thread thread = new Thread(() -> {
                LOG.info("Waiting satellite connection...");
                try {
                    Socket accept = socket.accept();
                    socket.close();
                    // The callback puts each ResultMessage into the shared queue, blocking while
                    // the queue is full; if the put is interrupted, that message is not queued and
                    // only the trace is printed.
                    SocketBridge bridge = new SocketBridge("master", accept, message -> {
                        if (message instanceof ResultMessage)
                            try {
                                resultMessages.put((ResultMessage) message);
                            }
                            catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        else if (message instanceof OkMessage) {
                            LOG.info("Received Ok");
                            latch.countDown();
                        }
                    });
                    // Several accept threads add to the same list, so each addition is
                    // synchronized on it.
                    synchronized (bridges) {
                        bridges.add(bridge);
                    }
                    LOG.info("Satellite has been connected");
                }
                catch (IOException e) {
                    LOG.error(e);
                }
            }, "Await satellite on port: " + socket.getLocalPort());
            thread.setDaemon(true);
            thread.start();
        }
        try {
            // Waits up to five minutes for Ok from every satellite; a timeout or an interrupt
            // stops Spark and exits.
            boolean isOk = latch.await(5, TimeUnit.MINUTES);
            if (isOk)
                LOG.info("Start general processing");
            else {
                LOG.fatal("Not wait Ok message");
                jsc.stop();
                System.exit(1);
            }
        }
        catch (InterruptedException e) {
            LOG.fatal("Latch interrupted. Stop");
            jsc.stop();
            System.exit(1);
        }
        return bridges;
    }

    /**
     * Returns visitor id mapped to the earliest session time in epoch milliseconds for visitors
     * whose action field is positive in the date range. Results are read page by page, and each
     * page becomes an RDD with 5 partitions.
     */
    static JavaPairRDD<String, Long> getListVisitors(
            JavaSparkContext jsc,
            ClickhouseFilterable filter,
            String startDate,
            String endDate,
            ActionType type
    )
            throws IOException {
        ArrayList<JavaPairRDD<String, Long>> rdds = new ArrayList<>();
        int current = 0;
        int counter;
        do {
            // Get visitors from clickhouse
            String limit = current + "," + CLICKHOUSE_STEP;
            current += CLICKHOUSE_STEP;
            // The filter condition is spliced between the date range and the VisitorId clause, so
            // it must be empty or a clause that starts with AND and ends with a space; ORDER BY
            // VisitorId gives each page a fixed position in the result.
            String query =
                    "SELECT VisitorId, min(toUnixTimestamp(Date)) FROM statistic.DistributedSessions WHERE " +
                    "EventDate>='" + startDate + "' AND EventDate<='" + endDate + "' " +
                    filter.getRequestCondition() +
                    "AND VisitorId!='' AND " + type.field + ">0 " +
                    "GROUP BY VisitorId ORDER BY VisitorId " +
                    "LIMIT " + limit + " FORMAT CSV;";
            counter = 0;
            ArrayList<Tuple2<String, Long>> list = new ArrayList<>();
            Scanner scanner = new Scanner(ClickhouseUtil.getStream(query));
            while (scanner.hasNextLine()) {
                counter++;
                String[] line = PARSER.parseLine(scanner.nextLine());
                // The second column is in seconds and is scaled to milliseconds, so it can serve
                // as the lower HBase time bound in getLocalResult.
                list.add(new Tuple2<>(line[0], Long.parseLong(line[1]) * 1000L));
            }
            scanner.close();
            JavaPairRDD<String, Long> rdd = jsc.parallelizePairs(list, 5);
            rdds.add(rdd);
        }
        while (counter >= CLICKHOUSE_STEP);
        // The loop body runs before its test, so there is always at least one RDD and get() finds
        // a value.
        return rdds.stream().reduce(JavaPairRDD::union).get()
                .setName("Visitors")
                .persist(StorageLevel.DISK_ONLY());
    }

    /**
     * Emits ((coordinateId, visitorId), time) for each stored point of a visitor that lies within
     * a target's radius; the time is the cell version timestamp when isNeedTs is set, otherwise 0.
     * One visitor can yield several pairs for the same coordinate, one for each matching point.
     */
    static JavaPairRDD<Tuple2<Long, String>, Long> getLocalResult(
            JavaPairRDD<String, Long> visitors,
            Map<Long, List<Coord>> ordMap,
            int precision,
            long endTime, boolean isNeedTs
    ) {
        return visitors.mapPartitionsToPair(partition -> {
            // Gets for the whole partition are sent to HBase in a single batch, so the partition
            // size sets the size of each request.
            ArrayList<Get> gets = new ArrayList<>();
            partition.forEachRemaining(t -> {
                try {
                    Get get = new Get(t._1().getBytes());
                    // The range includes the visitor's first session time and excludes endTime;
                    // setTimeRange throws when the start is after endTime, and such a visitor is
                    // skipped after its trace is printed.
                    get.setTimeRange(t._2(), endTime);
                    // All versions of each cell are requested, not only the newest.
                    get.setMaxVersions();
                    gets.add(get);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            });
            Result[] results = new Result[gets.size()];
            long tr = System.currentTimeMillis();
            Utils.getSingletonTable("visitor_places", ZK_QUORUM).batch(gets, results);
            LOG.info("Load part: " + (System.currentTimeMillis() - tr) + "ms");
            ArrayList<Tuple2<Tuple2<Long, String>, Long>> resultList = new ArrayList<>();
            tr = System.currentTimeMillis();
            for (Result result : results) {
                // Null or empty results are skipped, so a visitor with no data in the range adds
                // nothing.
                if (result != null && !result.isEmpty()) {
                    String visitorId = Bytes.toString(result.getRow());
                    for (Cell cell : result.rawCells()) {
                        // cell value holds compressed (lat, lon) pairs
                        double[] doubles = Snappy.uncompressDoubleArray(CellUtil.cloneValue(cell));
                        // Values are taken as interleaved latitude and longitude pairs; with an
                        // odd count the last double is ignored, so 5 doubles give 2 points.
                        for (int i = 0; i < doubles.length / 2; i++) {
                            double lat = doubles[i * 2];
                            double lon = doubles[i * 2 + 1];
                            // A point is distance-checked only against targets listed under its
                            // own geohash cell, so ordMap must be keyed by ords computed at this
                            // same bit precision.
                            long ord = GeoHash.withBitPrecision(lat, lon, precision).ord();
                            List<Coord> coords = ordMap.get(ord);
                            if (coords != null) {
                                for (Coord c : coords) {
                                    // The test is strict: a point exactly at the radius does not
                                    // count.
                                    if (PlacesUtils.getDistance(lat, lon, c.lat, c.lon) < c.radius) {
                                        resultList.add(new Tuple2<>(new Tuple2<>(c.coordinateId, visitorId), isNeedTs ? cell.getTimestamp() : 0L));
                                    }
                                }
                            }
                        }
                    }
                }
            }
            LOG.info("Find hits: " + (System.currentTimeMillis() - tr) + "ms");
            return resultList.iterator();
        });
    }

    /**
     * Upserts one tile matched by board id, the type name in _t and, when an element is given, the
     * element id in its target field; without an element the all-audience type is used. Statistic,
     * Summary and LastUpdateDate are replaced on every call, and TimeToVisit only when a map is
     * given, so a null map leaves an existing TimeToVisit as it was.
     */
    static void saveTile(
            ObjectId boardId, BoardElement boardElement,
            Map<Long, Long> byBuilding,
            long offline, long online, Map<Long, Long> timeToVisit
    ) {
        // try-with-resources closes the repository whether the upsert succeeds or throws.
        try (MongoRepository repo = new MongoRepository(MONGO_HOSTS)) {
            DBCollection collection = repo.getCollection(MONGO_COLLECTION_TILES);
            BasicDBObject query = new BasicDBObject("BoardReportId", boardId);
            if (boardElement == null)
                query.append("_t", "AllAudienceTile");
            else
                query
                        .append("_t", boardElement.getTypeName())
                        .append(boardElement.getTargetFieldName(), boardElement.getId());
            BasicDBList statistic = new BasicDBList();
            byBuilding.forEach((coordinateId, count) -> statistic.add(
                    new BasicDBObject("CoordinateId", coordinateId).append("Visitors", count))
            );
            Date date = new Date();
            BasicDBObject set = new BasicDBObject("Statistic", statistic)
                    .append("Summary", new BasicDBObject("Offline", offline).append("Online", online))
                    .append("LastUpdateDate", date);
            if (timeToVisit != null) {
                BasicDBList list = new BasicDBList();
                timeToVisit.forEach((day, count) -> list.add(
                        new BasicDBObject("Day", day).append("Visitors", count))
                );
                set.append("TimeToVisit", list);
            }
            BasicDBObject update = new BasicDBObject("$set", set)
                    .append("$setOnInsert", new BasicDBObject("CreateDate", date));
            // Upsert true and multi false: a document is inserted when nothing matches, otherwise
            // only one matching document is updated.
            collection.update(query, update, true, false);
        }
    }

    /**
     * Chart variant of saveTile. For each coordinate it stores (day, visitors) entries whose
     * epoch-millisecond days become Dates, and Summary holds per-date totals rather than offline
     * and online counts.
     */
    static void saveChartTile(
            ObjectId boardId, BoardElement boardElement,
            Map<Long, ArrayList<Tuple2<Long, Long>>> byBuilding,
            Map<Long, Long> byDate
    ) {
        try (MongoRepository repo = new MongoRepository(MONGO_HOSTS)) {
            DBCollection collection = repo.getCollection(MONGO_COLLECTION_TILES);
            BasicDBObject query = new BasicDBObject("BoardReportId", boardId);
            if (boardElement == null)
                query.append("_t", "AllAudienceChartTile");
            else
                query
                        .append("_t", boardElement.getTypeChartName())
                        .append(boardElement.getTargetFieldName(), boardElement.getId());
            BasicDBList statisticByCoordinate = new BasicDBList();
            byBuilding.forEach((coordinate, dayInformation) -> {
                BasicDBList dayInfo = new BasicDBList();
                dayInformation
                        .forEach(di -> dayInfo.add(new BasicDBObject("Date", new Date(di._1))
                        .append("Visitors", di._2)));
                statisticByCoordinate.add(new BasicDBObject("CoordinateId", coordinate).append("DayInfo", dayInfo));
            });
            BasicDBList statisticByDate = new BasicDBList();
            byDate.forEach((day, count) -> statisticByDate.add(
                    new BasicDBObject("Date", new Date(day)).append("Visitors", count))
            );
            Date date = new Date();
            BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("Statistic", statisticByCoordinate)
                    .append("Summary", statisticByDate)
                    .append("LastUpdateDate", date))
                    .append("$setOnInsert", new BasicDBObject("CreateDate", date));
            collection.update(query, update, true, false);
        }
    }

    /**
     * Writes each match as one sequence-file record under EXCHANGE_DIR/uniqName, with an empty key
     * and all data in the value; the Hadoop output format rejects an output directory that already
     * exists.
     */
    static void saveToExchange(JavaPairRDD<Tuple2<Long, String>, Long> rdd, String uniqName) {
        byte[] empty = new byte[0];
        rdd
                .mapToPair(element -> {
                    // record layout: coordinate id (8 bytes), value (8 bytes), visitor id
                    byte[] c = Bytes.toBytes(element._1()._1);
                    byte[] d = Bytes.toBytes(element._2);
                    byte[] v = Bytes.toBytes(element._1()._2);
                    byte[] total = new byte[16 + v.length];
                    System.arraycopy(c, 0, total, 0, 8);
                    System.arraycopy(d, 0, total, 8, 8);
                    System.arraycopy(v, 0, total, 16, v.length);
                    return new Tuple2<>(new BytesWritable(empty), new BytesWritable(total));
                })
                .saveAsNewAPIHadoopFile(
                        EXCHANGE_DIR + "/" + uniqName,
                        BytesWritable.class,
                        BytesWritable.class,
                        SequenceFileAsBinaryOutputFormat.class,
                        CONFIGURATION
                );
    }

    /**
     * Reverses saveToExchange by splitting each value at the fixed offsets 0, 8 and 16.
     */
    static JavaPairRDD<Tuple2<Long, String>, Long> loadFromExchange(JavaSparkContext jsc, String uniqName) {
        return jsc
                .newAPIHadoopFile(
                        EXCHANGE_DIR + "/" + uniqName,
                        SequenceFileAsBinaryInputFormat.class,
                        BytesWritable.class,
                        BytesWritable.class,
                        CONFIGURATION
                )
                .mapToPair(element -> {
                    // copyBytes returns only the valid length, since the backing array of a
                    // BytesWritable can be longer; everything after the 16 fixed bytes is the
                    // visitor id.
                    byte[] total = element._2.copyBytes();
                    byte[] c = new byte[8];
                    byte[] d = new byte[8];
                    byte[] v = new byte[total.length - 16];
                    System.arraycopy(total, 0, c, 0, 8);
                    System.arraycopy(total, 8, d, 0, 8);
                    System.arraycopy(total, 16, v, 0, v.length);
                    return new Tuple2<>(new Tuple2<>(Bytes.toLong(c), Bytes.toString(v)), Bytes.toLong(d));
                });
    }

    /**
     * Same scheme as saveToExchange for plain visitor pairs, with only the 8-byte value in front
     * of the id.
     */
    static void saveVisitorsToExchange(JavaPairRDD<String, Long> rdd, String uniqName) {
        byte[] empty = new byte[0];
        rdd
                .mapToPair(element -> {
                    // record layout: value (8 bytes), visitor id
                    byte[] d = Bytes.toBytes(element._2);
                    byte[] v = Bytes.toBytes(element._1);
                    byte[] total = new byte[8 + v.length];
                    System.arraycopy(d, 0, total, 0, 8);
                    System.arraycopy(v, 0, total, 8, v.length);
                    return new Tuple2<>(new BytesWritable(empty), new BytesWritable(total));
                })
                .saveAsNewAPIHadoopFile(
                        EXCHANGE_DIR + "/" + uniqName,
                        BytesWritable.class,
                        BytesWritable.class,
                        SequenceFileAsBinaryOutputFormat.class,
                        CONFIGURATION
                );
    }

    /**
     * Reverses saveVisitorsToExchange; the id length is the record length minus 8, so an 11-byte
     * record holds a 3-byte id.
     */
    static JavaPairRDD<String, Long> loadVisitorsFromExchange(JavaSparkContext jsc, String uniqName) {
        return jsc
                .newAPIHadoopFile(
                        EXCHANGE_DIR + "/" + uniqName,
                        SequenceFileAsBinaryInputFormat.class,
                        BytesWritable.class,
                        BytesWritable.class,
                        CONFIGURATION
                )
                .mapToPair(element -> {
                    byte[] total = element._2.copyBytes();
                    byte[] d = new byte[8];
                    byte[] v = new byte[total.length - 8];
                    System.arraycopy(total, 0, d, 0, 8);
                    System.arraycopy(total, 8, v, 0, v.length);
                    return new Tuple2<>(Bytes.toString(v), Bytes.toLong(d));
                });
    }

    /**
     * Recursively deletes each named exchange directory. An empty list skips opening the
     * filesystem, and an IOException ends the loop without being reported, so later names in the
     * list are left in place.
     */
    static void cleanUpExchange(ArrayList<String> uniqNames) {
        if (uniqNames.size() > 0)
            try (FileSystem fs = FileSystem.get(CONFIGURATION)) {
                for (String uniqName : uniqNames)
                    fs.delete(new Path(EXCHANGE_DIR + "/" + uniqName), true);
            }
            catch (IOException ignore) {
            }
    }


}
