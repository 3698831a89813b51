/*
 * Builds offline visit reports for audience boards stored in MongoDB, using Spark on the driver
 * together with remote satellites reached through socket bridges. buildReport loads accepted
 * boards whose offline end date has passed and handles them one at a time. For each campaign,
 * order or folder element it loads the online visitors, publishes them to an exchange, sends a
 * WorkMessage to every bridge, computes a local share and waits on a shared queue for one result
 * per bridge. It then unions the results into per-coordinate, time-to-visit and per-day tiles.
 * Board status and progress are written back through updateStatus, and exchange names gathered in
 * toCleanUp are removed by a shutdown hook.
 */
package ai.hybrid.reports;

import ai.hybrid.places.PlacesUtils;
import ai.hybrid.reports.models.BoardElement;
import ai.hybrid.reports.models.BuildStatus;
import ai.hybrid.reports.models.CloseMessage;
import ai.hybrid.reports.models.CombCollFunction;
import ai.hybrid.reports.models.Coord;
import ai.hybrid.reports.models.OkMessage;
import ai.hybrid.reports.models.ReportRequest;
import ai.hybrid.reports.models.ResultMessage;
import ai.hybrid.reports.models.SeqCollFunction;
import ai.hybrid.reports.models.WorkMessage;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.targetix.helpers.BaseUtil;
import com.targetix.helpers.MongoRepository;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.HashPartitioner;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.serializer.KryoSerializer;
import org.apache.spark.storage.StorageLevel;
import org.bson.types.ObjectId;

import scala.Tuple2;

public class CampaignOfflineReportWithMessaging {

    private static final Logger LOG = LogManager.getLogger(CampaignOfflineReportWithMessaging.class);

    private static final Properties CONFIG = Utils.CONFIG;
    /**
     * Formats a board's start and end dates as day strings, which become the timeMin and timeMax
     * bounds for loading the visitor list.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");

    static {
        // Pins formatting to UTC, so the day strings do not depend on the host's default time
        // zone.
        SDF.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private static final String MONGO_HOSTS = CONFIG.getProperty("mongo.green.hosts");
    private static final String MONGO_COLLECTION_BOARDS = CONFIG.getProperty("mongo.green.collection.report_boards");

    /**
     * In the session filter, a gap between consecutive sorted hits that is shorter than this joins
     * them into one session. A gap of this size or more closes the session.
     */
    private static final long BETWEEN_SESSION_TIME = TimeUnit.MINUTES.toMillis(30);

    /**
     * An element list longer than this is dropped whole, not cut down to the limit.
     */
    private static final int BOARD_ELEMENTS_LIMIT = 50;

    /**
     * These are the sequence and combine functions for aggregateByKey and reduceByKey calls that
     * gather visitor ids into a set per key.
     */
    private static final Function2<HashSet<String>, String, HashSet<String>> FUNC_SEQ = new SeqCollFunction<>();
    private static final Function2<HashSet<String>, HashSet<String>, HashSet<String>> FUNC_COMB = new CombCollFunction<>();

    public static void main(String[] args) throws IOException {

        LogManager.getRootLogger().setLevel(Level.WARN);
        LogManager.getLogger(ReportUtils.class).setLevel(Level.INFO);
        LogManager.getLogger(SocketBridge.class).setLevel(Level.INFO);
        LOG.setLevel(Level.INFO);

        // The RDDs this job persists all use DISK_ONLY, alongside a very small storage fraction.
        SparkConf sparkConf = new SparkConf()
                .setAppName(CampaignOfflineReportWithMessaging.class.getSimpleName())
                .set("spark.rdd.compress", "true")
                .set("spark.shuffle.compress", "true")
                .set("spark.serializer", KryoSerializer.class.getName())
                .set("spark.memory.fraction", "0.9")
                .set("spark.memory.storageFraction", "0.01")
                .set("spark.kryo.referenceTracking", "false")
                .set("spark.ui.showConsoleProgress", "false");
        JavaSparkContext jsc = new JavaSparkContext(sparkConf);

        // A count above 1 means another instance is already running. The Spark context is stopped
        // before the process exits.
        if (BaseUtil.checkRunningInstance(CampaignOfflineReportWithMessaging.class) > 1) {
            LOG.info("Already running");
            jsc.stop();
            System.exit(0);
        }
        buildReport(jsc);
    }

    /**
     * Handles every due board in turn on the driver thread. A satellite timeout returns from this
     * method at once, so the remaining boards wait for a later run.
     */
    private static void buildReport(JavaSparkContext jsc) throws IOException {
        long currentTime = System.currentTimeMillis();
        Date currentDate = new Date(currentTime);

        long timer = System.currentTimeMillis();
        ArrayList<ReportRequest> reportRequests = new ArrayList<>();
        try (MongoRepository repo = new MongoRepository(MONGO_HOSTS)) {
            DBCollection collection = repo.getCollection(MONGO_COLLECTION_BOARDS);
            // Selects boards that are Accepted, of type AudienceBoard, not deleted and whose
            // OfflineEndDate is at or before now. A timed-out board is reset to Accepted, so it
            // matches this query again.
            collection.find(new BasicDBObject("Status", BuildStatus.Accepted.ordinal())
                    .append("_t", "AudienceBoard")
                    .append("IsDeleted", false)
                    .append("OfflineEndDate", new BasicDBObject("$lte", currentDate)))
                    .forEach(dbo -> reportRequests.add(ReportRequest.parse(dbo)));
        }
        // Boards are handled in random order, not in the order the query returns them.
        Collections.shuffle(reportRequests);
        LOG.info("Load report settings: " + (System.currentTimeMillis() - timer) + "ms");

        if (reportRequests.size() == 0) {
            LOG.info("Nothing to run");
            return;
        }
        final ArrayList<String> toCleanUp = new ArrayList<>();
        // Removes every exchange name collected during the run when the JVM exits, including the
        // exit after a satellite timeout.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            ReportUtils.cleanUpExchange(toCleanUp);
        }));

        // The queue holds one slot per remote host plus one spare. The bridges put the satellites'
        // ResultMessages on it.
        final ArrayBlockingQueue<ResultMessage> resultMessages = new ArrayBlockingQueue<>(ReportUtils.REMOTE_HOSTS.length + 1);
        final ArrayList<SocketBridge> bridges = ReportUtils.establishConnections(jsc, resultMessages);

        // This daemon timer does not keep the JVM alive. It sends an OkMessage to every bridge
        // once a minute, starting one minute after startup.
        new Timer("Watcher", true).schedule(new TimerTask() {
            @Override
            public void run() {
                bridges.forEach(br -> br.sendMessage(new OkMessage()));
            }
        }, 60_000, 60_000);

        long totalWorkTime = 0;
        long totalWaitTime = 0;
        LOG.info("Time from startup driver: " + (System.currentTimeMillis() - currentTime) + "ms");

        for (final ReportRequest reportRequest : reportRequests) {
            LOG.info("Start next: " + reportRequest.id);

            // Timestamps are requested from the local and remote computations when any of session
            // checking, per-day charts or time-to-visit is enabled.
            boolean checkSessions = reportRequest.minSessionTime != null;
            boolean isNeedTs = checkSessions || reportRequest.isNeedByDay || reportRequest.isNeedTimeToVisit;

            // The board is marked Running before any work starts. Any later exception is caught
            // below and turns it into Crushed.
            updateStatus(reportRequest.id, BuildStatus.Running, 0.0);

            try {
                String timeMin = SDF.format(reportRequest.startDate);
                String timeMax = SDF.format(reportRequest.endDate);

                final List<Coord> buildings = reportRequest.coordinates;
                // A board with no coordinates cannot be matched against hits, so it is marked
                // Crushed and skipped.
                if (buildings == null || buildings.size() == 0) {
                    updateStatus(reportRequest.id, BuildStatus.Crushed, 0.0);
                    continue;
                }

                // get common precision
                final int precision = buildings.stream().map(c -> PlacesUtils.getPrecision(c.lat, c.lon, c.radius)).min(Integer::compareTo).get();
                // Maps each geohash ordinal at the shared precision to the coordinates whose area
                // produces it. One coordinate may sit under several ordinals, and one ordinal may
                // list several coordinates.
                HashMap<Long, List<Coord>> ordMap = new HashMap<>();
                buildings.forEach(c -> PlacesUtils.genGeoHashes(c.lat, c.lon, c.radius, precision)
                        .forEach(g -> ordMap.computeIfAbsent(g.ord(), k -> new ArrayList<>()).add(c))
                );

                long totalVisitorsCount = 0;
                long totalLoadTime = 0;

                ArrayList<BoardElement> list = new ArrayList<>();

                // A null list, or one longer than BOARD_ELEMENTS_LIMIT, adds nothing. If all three
                // are skipped, the later reduce over confirmedMap finds no element and throws,
                // which marks the board Crushed.
                if (reportRequest.campaigns != null && reportRequest.campaigns.size() <= BOARD_ELEMENTS_LIMIT)
                    list.addAll(reportRequest.campaigns);
                if (reportRequest.orders != null && reportRequest.orders.size() <= BOARD_ELEMENTS_LIMIT)
                    list.addAll(reportRequest.orders);
                if (reportRequest.folders != null && reportRequest.folders.size() <= BOARD_ELEMENTS_LIMIT)
                    list.addAll(reportRequest.folders);

                // prepare data containers
                ArrayList<JavaPairRDD<Long, String>> confirmedMap = new ArrayList<>();
                ArrayList<JavaPairRDD<String, Long>> allVisitors = new ArrayList<>();
                ArrayList<JavaPairRDD<Tuple2<Long, Long>, HashSet<String>>> rddsByCoordinateDay = new ArrayList<>();
                ArrayList<JavaPairRDD<Long, HashSet<String>>> rddsByDay = new ArrayList<>();
                ArrayList<JavaPairRDD<String, Long>> allRawTimeToVisit = new ArrayList<>();

                // Each element adds an equal share of progress. For example, 4 elements give 25.0
                // each, so progress reaches 100 after the last one.
                double progressDelta = 100.0 / list.size();
                double progress = 0;

                for (BoardElement boardElement : list) {
                    LOG.info("##########################################");
                    timer = System.currentTimeMillis();
                    // Pairs are keyed by visitor id. The time-to-visit step below takes the
                    // minimum of the values as the visitor's earliest online time.
                    JavaPairRDD<String, Long> visitors = ReportUtils.getListVisitors(jsc, boardElement, timeMin, timeMax, reportRequest.actionType);

                    // count runs the load. Its result is the element's online visitor total,
                    // summed over elements only for logging.
                    long summaryOnline = visitors.count();
                    totalVisitorsCount += summaryOnline;
                    long loadTime = System.currentTimeMillis() - timer;
                    totalLoadTime += loadTime;
                    LOG.info("List visitors count: " + summaryOnline);
                    LOG.info("Load list visitors: " + loadTime + "ms");

                    final JavaPairRDD<Tuple2<Long, String>, Long> union;

                    // compute remote
                    if (summaryOnline > 0) {
                        //publish visitors rdd into exchange
                        String uniqName = UUID.randomUUID().toString();
                        // The name is registered for cleanup before saving, so a crash during or
                        // after the save still lets the shutdown hook remove it.
                        toCleanUp.add(uniqName);
                        ReportUtils.saveVisitorsToExchange(visitors, uniqName);
                        allVisitors.add(visitors);

                        WorkMessage workMessage = new WorkMessage(
                                precision,
                                ordMap,
                                uniqName,
                                reportRequest.offlineEndTime,
                                isNeedTs
                        );
                        // Every satellite receives the same work. Each is expected to answer with
                        // exactly one ResultMessage on the shared queue.
                        for (SocketBridge bridge : bridges) {
                            bridge.sendMessage(workMessage);
                        }

                        // compute local
                        timer = System.currentTimeMillis();
                        // Yields ((coordinateId, visitorId), hit time) pairs for the driver's own
                        // share. count forces the computation here, so the working time logged
                        // below covers it.
                        JavaPairRDD<Tuple2<Long, String>, Long> rddLocal = ReportUtils
                                .getLocalResult(
                                        visitors,
                                        ordMap,
                                        precision,
                                        reportRequest.offlineEndTime,
                                        isNeedTs)
                                .setName("ResultDataMaster")
                                .persist(StorageLevel.DISK_ONLY());

                        long masterRawHitData = rddLocal.count();
                        LOG.info("Master hits: " + masterRawHitData);

                        long workTime = System.currentTimeMillis() - timer;
                        LOG.info("Working time: " + workTime + "ms");
                        totalWorkTime += workTime;

                        ArrayList<JavaPairRDD<Tuple2<Long, String>, Long>> listRdds = new ArrayList<>();

                        // Waits once per bridge, up to 20 minutes for each result.
                        for (int i = 0; i < bridges.size(); i++) {
                            timer = System.currentTimeMillis();
                            ResultMessage resultMessage = resultMessages.poll(20, TimeUnit.MINUTES);
                            long waitTime = System.currentTimeMillis() - timer;
                            LOG.info("Waiting satellite time: " + waitTime + "ms");
                            totalWaitTime += waitTime;

                            // On timeout, a notification is sent, the board goes back to Accepted
                            // to be rebuilt later, and all bridges are closed. The method then
                            // returns without sending CloseMessage or handling the remaining
                            // boards.
                            if (resultMessage == null) {
                                String message = "Satellite waiting timeout exceeded";
                                LOG.fatal(message);
                                Utils.sendMessage(message);
                                updateStatus(reportRequest.id, BuildStatus.Accepted, 0.0);
                                for (SocketBridge bridge : bridges) {
                                    bridge.close();
                                }
                                return;
                            }
                            // Even an unmatched result is recorded for cleanup, so its exchange
                            // data is removed at exit.
                            toCleanUp.add(resultMessage.name);
                            // a satellite names its result after the work; a late result of a failed report is not ours
                            if (!resultMessage.name.startsWith(uniqName)) {
                                // Undoing the increment means an unmatched result does not count
                                // toward the per-bridge total. The loop waits again, with a fresh
                                // 20 minute limit.
                                i--;
                                continue;
                            }
                            listRdds.add(ReportUtils.loadFromExchange(jsc, resultMessage.name));
                        }

                        // merge local and remote results
                        union = listRdds.stream().reduce(rddLocal, JavaPairRDD::union).setName("Union").persist(StorageLevel.DISK_ONLY());
                    } else {
                        // With no online visitors, an empty union gives zero counts and empty maps
                        // in every step below.
                        union = jsc.parallelizePairs(Collections.emptyList());
                    }

                    // Collects all hit times per (coordinate, visitor), keeps the pairs that pass
                    // the session rule, and reduces each survivor to (coordinateId, visitorId).
                    JavaPairRDD<Long, String> rdd = union
                            // aggregate duplicates and timestamps, timestamps only used in few cases
                            .aggregateByKey(
                                    new ArrayList<Long>(),
                                    new SeqCollFunction<ArrayList<Long>, Long>(),
                                    new CombCollFunction<ArrayList<Long>, Long>())
                            .filter(t -> {
                                // Without a minimum session time, any coordinate–visitor pair with
                                // a hit passes.
                                if (!checkSessions)
                                    return true;

                                ArrayList<Long> listTimes = t._2;
                                // Sorting in ascending order turns consecutive differences into
                                // gaps between hits.
                                listTimes.sort(Comparator.comparing(v -> v));
                                // Gaps under 30 minutes add to the running session length. A
                                // longer gap ends the session, which passes if long enough and
                                // otherwise resets to 0. Example with a 10 minute minimum and hits
                                // at 0, 5, 12 and 60 minutes: the gaps of 5 and 7 give 12, and the
                                // gap of 48 then tests 12 against 10, so the pair passes.
                                if (listTimes.size() > 1) {
                                    Iterator<Long> iterator = listTimes.iterator();
                                    Long prev = iterator.next();
                                    long time = 0;
                                    while (iterator.hasNext()) {
                                        Long next = iterator.next();
                                        long delta = next - prev;
                                        if (delta < BETWEEN_SESSION_TIME) {
                                            time += delta;
                                        } else if (time > 0) {
                                            if (time >= reportRequest.minSessionTime) {
                                                return true;
                                            }
                                            time = 0;
                                        }
                                        prev = next;
                                    }
                                    // The session still open after the last hit is tested here.
                                    return time >= reportRequest.minSessionTime;
                                }
                                // When sessions are checked, a single hit never passes.
                                return false;
                            })
                            .mapToPair(t -> t._1)
                            .setName("ResultDataUnion")
                            .persist(StorageLevel.DISK_ONLY());

                    // Each element's confirmed pairs are kept for the board-wide totals after the
                    // loop.
                    confirmedMap.add(rdd);

                    Map<Long, Long> mapTimeToVisit = null;
                    if (reportRequest.isNeedTimeToVisit) {
                        // The partition count is the larger of the two inputs' partition counts.
                        HashPartitioner partitioner = new HashPartitioner(Math.max(union.getNumPartitions(), visitors.getNumPartitions()));
                        // Only visitors present both online and offline survive the join. Days
                        // equal 1 plus whole days between the earliest online time and the
                        // earliest offline hit. For example, online at day 0 10:00 and offline at
                        // day 2 09:00 is 47 hours, so 1 + 1 = 2. Java division truncates toward
                        // zero, so a gap between minus one and plus one day also gives 1.
                        JavaPairRDD<String, Long> rawTimeToVisit = visitors
                                .reduceByKey((v1, v2) -> Math.min(v1, v2))
                                .join(
                                        union
                                                .mapToPair(t -> new Tuple2<>(t._1._2, t._2))
                                                .reduceByKey((v1, v2) -> Math.min(v1, v2)),
                                        partitioner)
                                .mapToPair(t ->
                                        new Tuple2<>(t._1, 1 + ((t._2._2 - t._2._1) / TimeUnit.DAYS.toMillis(1))))
                                .setName("RawTimeToVisit")
                                .persist(StorageLevel.DISK_ONLY());

                        allRawTimeToVisit.add(rawTimeToVisit);

                        // Builds a histogram from day count to number of visitors.
                        JavaPairRDD<Long, Long> timeToVisit = rawTimeToVisit
                                .mapToPair(t -> new Tuple2<>(t._2, 1L))
                                .reduceByKey(Long::sum);

                        mapTimeToVisit = timeToVisit.collectAsMap();
                    }

                    // Counts distinct visitors confirmed at any coordinate, so a visitor seen at
                    // two coordinates counts once.
                    long summaryOffline = rdd.map(t -> t._2)
                            .distinct()
                            .count();

                    Map<Long, Long> byBuilding = new HashMap<>();
                    // Every coordinate is seeded with 0, so coordinates with no confirmed visitors
                    // still appear in the tile.
                    reportRequest.coordinates.forEach(c -> byBuilding.put(c.coordinateId, 0L));
                    byBuilding.putAll(rdd
                            .mapToPair(t -> new Tuple2<>(t._1, 1L))
                            .reduceByKey((v1, v2) -> v1 + v2)
                            .collectAsMap());

                    ReportUtils.saveTile(reportRequest.id, boardElement, byBuilding, summaryOffline, summaryOnline, mapTimeToVisit);

                    if (reportRequest.isNeedByDay) {
                        // This is built from union, not from the session-filtered rdd. Each hit is
                        // moved to the start of its day in the board's time zone, in epoch
                        // milliseconds, and visitor ids are gathered per (coordinate, day).
                        JavaPairRDD<Tuple2<Long, Long>, HashSet<String>> byCoordinateDay = union
                                .mapToPair(t -> {
                                    long date = Instant.ofEpochMilli(t._2)
                                            .atZone(reportRequest.timeZone)
                                            .truncatedTo(ChronoUnit.DAYS)
                                            .toEpochSecond() * 1000;
                                    return new Tuple2<>(new Tuple2<>(t._1._1, date), t._1._2);
                                })
                                .aggregateByKey(new HashSet<String>(), FUNC_SEQ, FUNC_COMB)
                                .setName("ByCoordinateDay")
                                .persist(StorageLevel.DISK_ONLY());

                        // Merging the sets across coordinates counts a visitor seen at several
                        // coordinates on one day only once for that day.
                        JavaPairRDD<Long, HashSet<String>> byDay = byCoordinateDay
                                .mapToPair(t -> new Tuple2<>(t._1._2, t._2))
                                .reduceByKey(new CombCollFunction<HashSet<String>, String>())
                                .setName("ByDay")
                                .persist(StorageLevel.DISK_ONLY());

                        rddsByCoordinateDay.add(byCoordinateDay);
                        rddsByDay.add(byDay);

                        Map<Long, ArrayList<Tuple2<Long, Long>>> mapByDayCoordinate = mapDayInfoByCoordinate(byCoordinateDay);
                        Map<Long, Long> mapByDay = mapVisitorsByDay(byDay);

                        ReportUtils.saveChartTile(reportRequest.id, boardElement, mapByDayCoordinate, mapByDay);
                    }

                    // Progress grows by one share after each element.
                    updateStatus(reportRequest.id, BuildStatus.Running, progress += progressDelta);
                }

                Map<Long, Long> mapTimeToVisit = null;
                if (reportRequest.isNeedTimeToVisit) {
                    // Across all elements, the smallest day count per visitor is kept before
                    // building the histogram. Each visitor therefore lands in exactly one bucket.
                    JavaPairRDD<Long, Long> timeToVisit = allRawTimeToVisit.stream().reduce(JavaPairRDD::union).get()
                            .reduceByKey((v1, v2) -> Math.min(v1, v2))
                            .mapToPair(t -> new Tuple2<>(t._2, 1L))
                            .reduceByKey(Long::sum);

                    mapTimeToVisit = timeToVisit.collectAsMap();
                }

                JavaPairRDD<Long, String> confirmedMapUnion = confirmedMap.stream().reduce(JavaPairRDD::union).get();
                // Sets, not sums, are used here, so a visitor confirmed at one coordinate under
                // several elements counts once for that coordinate.
                Map<Long, Long> byPointStats = new HashMap<>(confirmedMapUnion
                        .aggregateByKey(new HashSet<String>(), FUNC_SEQ, FUNC_COMB)
                        .mapToPair(t -> new Tuple2<>(t._1, (long) t._2.size()))
                        .collectAsMap());

                // putIfAbsent keeps the real counts and only adds zeros for coordinates no element
                // matched.
                reportRequest.coordinates.forEach(coord -> byPointStats.putIfAbsent(coord.coordinateId, 0L));

                long summary = confirmedMapUnion
                        .map(t -> t._2)
                        .distinct()
                        .count();

                // Counts distinct visitor ids across all elements that had online visitors. It is
                // 0 when none had any.
                long allVisitorsSize = allVisitors.size() > 0 ? allVisitors.stream().reduce(JavaPairRDD::union).get()
                        .map(t -> t._1)
                        .distinct()
                        .count() : 0;

                // A null element marks the board-wide tile, as opposed to the per-element tiles
                // saved in the loop.
                ReportUtils.saveTile(reportRequest.id, null, byPointStats, summary, allVisitorsSize, mapTimeToVisit);

                // Merging the per-element sets by key removes visitors repeated across elements
                // before counting.
                if (reportRequest.isNeedByDay && rddsByCoordinateDay.size() > 0) {
                    Map<Long, ArrayList<Tuple2<Long, Long>>> mapByDayCoordinate =
                            mapDayInfoByCoordinate(rddsByCoordinateDay.stream().reduce(JavaPairRDD::union).get()
                                    .reduceByKey(FUNC_COMB));

                    Map<Long, Long> mapByDay = mapVisitorsByDay(rddsByDay.stream().reduce(JavaPairRDD::union).get()
                            .reduceByKey(FUNC_COMB));

                    ReportUtils.saveChartTile(reportRequest.id, null, mapByDayCoordinate, mapByDay);
                }

                // Finished is only reached when every step above completed without an exception.
                updateStatus(reportRequest.id, BuildStatus.Finished, 100.0);

                LOG.info("Total list visitors size: " + totalVisitorsCount);
                LOG.info("Total list visitors load time: " + totalLoadTime + "ms");
            } catch (Exception e) {
                LOG.error("Runtime error: ", e);
                // Any failure in this board is logged and marks it Crushed. The loop then
                // continues with the next board.
                updateStatus(reportRequest.id, BuildStatus.Crushed, 0.0);
            }
        }
        LOG.info("------------------------------------------");
        LOG.info("Total work time: " + totalWorkTime);
        LOG.info("Total wait time: " + totalWaitTime);

        // Reached only when no satellite timed out. Each bridge is told to close, and the method
        // then pauses 10 seconds before returning.
        for (SocketBridge bridge : bridges) {
            bridge.sendMessage(new CloseMessage());
        }
        try {
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a new repository for each call and sets Status, as the enum ordinal, together with
     * Progress on the board document.
     */
    private static void updateStatus(ObjectId id, BuildStatus status, double progress) {
        BasicDBObject query = new BasicDBObject("_id", id);
        BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("Status", status.ordinal()).append("Progress", progress));
        try (MongoRepository repo = new MongoRepository(MONGO_HOSTS)) {
            repo.getCollection(MONGO_COLLECTION_BOARDS).update(query, update);
        }
    }

    /**
     * Returns, per coordinate id, a list of (day start in epoch milliseconds, distinct visitor
     * count). The order of the list is not fixed by this code.
     */
    private static Map<Long, ArrayList<Tuple2<Long, Long>>> mapDayInfoByCoordinate(JavaPairRDD<Tuple2<Long, Long>, HashSet<String>> rdd) {
        return rdd.mapToPair(t -> new Tuple2<>(t._1._1, new Tuple2<>(t._1._2, (long) t._2.size())))
                .aggregateByKey(new ArrayList<Tuple2<Long, Long>>(), new SeqCollFunction<ArrayList<Tuple2<Long, Long>>, Tuple2<Long, Long>>(), new CombCollFunction<ArrayList<Tuple2<Long, Long>>, Tuple2<Long, Long>>())
                .collectAsMap();
    }

    /**
     * Returns a map from day start to the number of distinct visitors seen that day.
     */
    private static Map<Long, Long> mapVisitorsByDay(JavaPairRDD<Long, HashSet<String>> rdd) {
        return rdd.mapToPair(t -> new Tuple2<>(t._1, (long) t._2.size())).collectAsMap();
    }
}
