/*
 * Spark batch job that builds offline-visit reports for accepted, undeleted audience boards whose
 * end date has already passed. For each board it groups the board's buildings by geohash cell and
 * collects its campaign, order and folder filters. For each filter it fetches from ClickHouse the
 * visitors with impressions in the board's date range. Their stored location points are then read
 * from the visitor_places HBase table on two clusters, and each point is matched to buildings
 * first by geohash cell and then by exact distance. One tile per filter and a final
 * AllAudienceTile are upserted into a tiles collection, while the board's Status and Progress are
 * updated along the way.
 */
package ai.hybrid.reports;

import ai.hybrid.places.PlacesUtils;
import ai.hybrid.reports.models.ActionType;
import ai.hybrid.reports.models.BuildStatus;
import ai.hybrid.reports.models.Campaign;
import ai.hybrid.reports.models.ClickhouseFilterable;
import ai.hybrid.reports.models.Coord;
import ai.hybrid.reports.models.Folder;
import ai.hybrid.reports.models.Order;
import ai.hybrid.reports.models.ReportRequest;

import au.com.bytecode.opencsv.CSVParser;

import ch.hsr.geohash.GeoHash;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.targetix.helpers.BaseUtil;
import com.targetix.helpers.ClickhouseUtil;
import com.targetix.helpers.MongoRepository;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.function.Consumer;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.serializer.KryoSerializer;
import org.apache.spark.storage.StorageLevel;
import org.bson.types.ObjectId;
import org.xerial.snappy.Snappy;

import scala.Tuple2;

public class CampaignOfflineReport {
    private final static Properties CONFIG = Utils.CONFIG;
    private final static String ZK_QUORUM = CONFIG.getProperty("zk.quorum");
    private final static String ZK_QUORUM2 = CONFIG.getProperty("zk.quorum2");
    /**
     * Shared CSV parser used to split the ClickHouse rows returned by getListVisitors.
     */
    private final static CSVParser parser = new CSVParser();
    /**
     * Formats board start and end dates into the day strings compared with EventDate in the
     * ClickHouse query.
     */
    private final static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
    private final static String MONGO_HOSTS = CONFIG.getProperty("mongo.green.hosts");
    private final static String MONGO_COLLECTION_BOARDS = CONFIG.getProperty("mongo.green.collection.report_boards");
    private final static String MONGO_COLLECTION_TILES = CONFIG.getProperty("mongo.green.collection.report_tiles");

    public static void main(String[] args) throws IOException {
        SparkConf sparkConf = new SparkConf()
                .setAppName(CampaignOfflineReport.class.getSimpleName())
                .set("spark.rdd.compress", "true")
                .set("spark.shuffle.compress", "true")
                .set("spark.serializer", KryoSerializer.class.getName())
                .set("spark.memory.fraction", "0.9")
                .set("spark.memory.storageFraction", "0.01")
                .set("spark.kryo.referenceTracking", "false")
                .set("spark.ui.showConsoleProgress", "false");

        JavaSparkContext jsc = new JavaSparkContext(sparkConf);

        // Check another instance of Spark job
        if (BaseUtil.checkRunningInstance(CampaignOfflineReport.class) > 1) {
            System.out.println("Already running");
            jsc.stop();
            System.exit(0);
        }

        long currentTime = System.currentTimeMillis();
        Date currentDate = new Date(currentTime);
        long timer = System.currentTimeMillis();
        ArrayList<ReportRequest> reportRequests = new ArrayList<>();
        // Load report settings
        try (MongoRepository repo = new MongoRepository(MONGO_HOSTS)) {
            DBCollection collection = repo.getCollection(MONGO_COLLECTION_BOARDS);
            // Selects boards that are Accepted, typed AudienceBoard, not deleted and whose EndDate
            // is at or before the moment the job started.
            collection.find(new BasicDBObject("Status", BuildStatus.Accepted.ordinal())
                    .append("_t", "AudienceBoard")
                    .append("IsDeleted", false)
                    .append("EndDate", new BasicDBObject("$lte", currentDate)))
                    .forEach((Consumer<DBObject>) dbo -> reportRequests.add(ReportRequest.parse(dbo)));
        }
        // Boards are processed in a random order on each run.
        Collections.shuffle(reportRequests);
        System.out.println("Load report settings: " + (System.currentTimeMillis() - timer) + "ms");
        for (ReportRequest reportRequest : reportRequests) {
            // The board is marked Running at 0 before any work, so a failure later in the loop
            // leaves it either Running or Crushed.
            updateStatus(reportRequest.id, BuildStatus.Running, 0);
            try {
                String timeMin = SDF.format(reportRequest.startDate);
                String timeMax = SDF.format(reportRequest.endDate);
                List<Coord> buildings = reportRequest.coordinates;
                // A board with no coordinates cannot be matched against anything, so it is marked
                // Crushed and skipped.
                if (buildings == null || buildings.size() == 0) {
                    updateStatus(reportRequest.id, BuildStatus.Crushed, 0);
                    continue;
                }
                // find minimal and best precision for ready points
                int precision = buildings.stream().map(b -> PlacesUtils.getPrecision(b.lat, b.lon, b.radius)).min(Integer::compareTo).get();
                // generate ord map
                HashMap<Long, ArrayList<Coord>> ordMap = new HashMap<>();
                // Each building is registered under every geohash cell that genGeoHashes returns
                // for it. A cell can therefore map to several buildings, and a building can appear
                // under several cells.
                buildings.forEach(b -> PlacesUtils.genGeoHashes(b.lat, b.lon, b.radius, precision)
                        .forEach(g -> ordMap.computeIfAbsent(g.ord(), k -> new ArrayList<>()).add(b)));

                long totalVisitorsCount = 0;
                long totalLoadTime = 0;

                // prepare filter list
                ArrayList<ClickhouseFilterable> list = new ArrayList<>();
                if (reportRequest.campaigns != null) {
                    list.addAll(reportRequest.campaigns);
                }
                if (reportRequest.orders != null) {
                    list.addAll(reportRequest.orders);
                }
                if (reportRequest.folders != null) {
                    list.addAll(reportRequest.folders);
                }

                // confirmedMap collects, per coordinate id, the visitors matched under any filter,
                // while allVisitors collects every online visitor across filters.
                HashMap<Long, HashSet<String>> confirmedMap = new HashMap<>();
                HashSet<String> allVisitors = new HashSet<>();

                // Each finished filter adds an equal share of progress: with 4 filters the saved
                // values are 25, 50, 75, 100, then Finished at 100. With no filters the loop body
                // never runs.
                double progressDelta = 100.0 / list.size();
                double progress = 0.0;
                for (ClickhouseFilterable filter : list) {
                    timer = System.currentTimeMillis();
                    ArrayList<Tuple2<String, Long>> listVisitors = getListVisitors(filter, timeMin, timeMax, ActionType.Impression);
                    listVisitors.forEach(t -> allVisitors.add(t._1()));
                    // summaryOnline counts only this filter, so a visitor present under two
                    // filters is counted twice in totalVisitorsCount.
                    int summaryOnline = listVisitors.size();
                    totalVisitorsCount += summaryOnline;
                    long loadTime = System.currentTimeMillis() - timer;
                    totalLoadTime += loadTime;
                    System.out.println("List visitors count: " + summaryOnline);
                    System.out.println("Load list visitors: " + loadTime + "ms");

                    // Each pair holds a visitor id and that visitor's first impression time in
                    // milliseconds, spread over 10 partitions.
                    JavaPairRDD<String, Long> visitors = jsc.parallelizePairs(listVisitors, 10);
                    JavaPairRDD<Tuple2<Long, String>, Long> rdd = visitors
                            .mapPartitionsToPair(part -> {
                                ArrayList<Get> gets = new ArrayList<>();
                                part.forEachRemaining(t -> {
                                    try {
                                        Get get = new Get(t._1().getBytes());
                                        // The time range starts at the first impression, so only
                                        // location cells written at or after it are returned.
                                        // setMaxVersions asks for all stored versions rather than
                                        // just the latest.
                                        get.setTimeRange(t._2(), Long.MAX_VALUE);
                                        get.setMaxVersions();
                                        gets.add(get);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                });
                                // The same Gets are run against both clusters, and their results
                                // are concatenated. One visitor can therefore yield hits from
                                // both, and duplicates collapse later in reduceByKey and in the
                                // visitor sets.
                                Result[] results = new Result[2 * gets.size()];
                                Result[] results1 = new Result[gets.size()];
                                Result[] results2 = new Result[gets.size()];
                                long tr = System.currentTimeMillis();
                                Utils.getSingletonTable("visitor_places", ZK_QUORUM).batch(gets, results1);
                                System.out.println("StoreData load part: " + (System.currentTimeMillis() - tr) + "ms");
                                tr = System.currentTimeMillis();
                                Utils.getSingletonTable("visitor_places", ZK_QUORUM2).batch(gets, results2);
                                System.out.println("WebAir load part: " + (System.currentTimeMillis() - tr) + "ms");

                                System.arraycopy(results1, 0, results, 0, results1.length);
                                System.arraycopy(results2, 0, results, results1.length, results2.length);

                                ArrayList<Tuple2<Tuple2<Long, String>, Long>> resultList = new ArrayList<>();
                                tr = System.currentTimeMillis();
                                for (Result result : results) {
                                    // A visitor with no stored row on a cluster leaves a null or
                                    // empty result, which is skipped.
                                    if (result == null || result.isEmpty()) {
                                        continue;
                                    }
                                    String visitorId = Bytes.toString(result.getRow());
                                    for (Cell cell : result.rawCells()) {
                                        // Each cell value is a Snappy-compressed array of
                                        // alternating latitude and longitude values: 6 doubles
                                        // give 3 points. An odd trailing value is ignored by the
                                        // integer division.
                                        double[] doubles = Snappy.uncompressDoubleArray(CellUtil.cloneValue(cell));
                                        for (int i = 0; i < doubles.length / 2; i++) {
                                            double lat = doubles[i * 2];
                                            double lon = doubles[i * 2 + 1];
                                            // The ord must be computed at the same precision used
                                            // to build ordMap, otherwise no key would match.
                                            long ord = GeoHash.withBitPrecision(lat, lon, precision).ord();
                                            ArrayList<Coord> coords = ordMap.get(ord);
                                            if (coords == null) {
                                                continue;
                                            }
                                            for (Coord c : coords) {
                                                // Check exact distance between points
                                                if (PlacesUtils.getDistance(lat, lon, c.lat, c.lon) < c.radius) {
                                                    // Key is (coordinate id, visitor id) and value is
                                                    // the cell timestamp, so one visitor seen many times
                                                    // at a building produces many entries.
                                                    resultList.add(new Tuple2<>(new Tuple2<>(c.coordinateId, visitorId), cell.getTimestamp()));
                                                }
                                            }
                                        }
                                    }
                                }
                                System.out.println("Find hits: " + (System.currentTimeMillis() - tr) + "ms");
                                return resultList.iterator();
                            })
                            .reduceByKey(Math::min)
                            .setName("ResultData")
                            .persist(StorageLevel.DISK_ONLY());

                    // remove time info
                    rdd
                            .mapToPair(Tuple2::_1)
                            .aggregateByKey(new HashSet<>(), (Function2<HashSet<String>, String, HashSet<String>>) (r, v) -> {
                                r.add(v);
                                return r;
                            }, (Function2<HashSet<String>, HashSet<String>, HashSet<String>>) (r1, r2) -> {
                                r1.addAll(r2);
                                return r1;
                            })
                            .collectAsMap()
                            .forEach((point, vids) -> confirmedMap.computeIfAbsent(point, k -> new HashSet<>()).addAll(vids));

                    // Distinct visitors with at least one confirmed hit at any of the board's
                    // buildings for this filter.
                    long summaryOffline = rdd.map(t -> t._1()._2()).distinct().count();
                    Map<Long, Long> byBuilding = new HashMap<>();
                    // Every coordinate is seeded with 0 so buildings without hits still appear in
                    // the tile. putAll then overwrites the seeds with counts, and each count
                    // equals the distinct visitors at that coordinate because pairs are unique
                    // after reduceByKey.
                    reportRequest.coordinates.forEach(b -> byBuilding.put(b.coordinateId, 0L));
                    byBuilding.putAll(rdd
                            .mapToPair(t -> new Tuple2<>(t._1()._1(), 1L))
                            .reduceByKey((count1, count2) -> count1 + count2)
                            .collectAsMap());
                    String targetFieldName = null;
                    String typeName = null;
                    // The filter's concrete type chooses the tile type and the field that
                    // identifies the filter in the tile query.
                    if (filter instanceof Campaign) {
                        targetFieldName = "CampaignId";
                        typeName = "CampaignAudienceTile";
                    } else if (filter instanceof Order) {
                        targetFieldName = "OrderId";
                        typeName = "OrderAudienceTile";
                    } else if (filter instanceof Folder) {
                        targetFieldName = "FolderId";
                        typeName = "FolderAudienceTile";
                    }
                    saveTile(reportRequest.id, typeName, byBuilding, summaryOffline, summaryOnline, targetFieldName, filter.getId());

                    updateStatus(reportRequest.id, BuildStatus.Running, progress += progressDelta);
                }
                // After all filters, each coordinate's count becomes its number of distinct
                // visitors across every filter, and summary is the union of those visitors.
                HashSet<String> visitors = new HashSet<>();
                HashMap<Long, Long> byPointStats = new HashMap<>();
                reportRequest.coordinates.forEach(b -> byPointStats.put(b.coordinateId, 0L));
                confirmedMap.forEach((coordinateId, set) -> {
                    byPointStats.put(coordinateId, (long) set.size());
                    visitors.addAll(set);
                });
                int summary = visitors.size();

                // The board-wide tile has no target field, so it is found only by board id and
                // type.
                saveTile(reportRequest.id, "AllAudienceTile", byPointStats, summary, allVisitors.size(), null, null);
                updateStatus(reportRequest.id, BuildStatus.Finished, 100);
                System.out.println("Total list visitors size: " + totalVisitorsCount);
                System.out.println("Total list visitors load time: " + totalLoadTime + "ms");
            } catch (Exception e) {
                e.printStackTrace();
                updateStatus(reportRequest.id, BuildStatus.Crushed, 0);
            }
        }
    }

    /**
     * Writes the status as its enum ordinal together with the progress percentage, opening a fresh
     * repository connection for every call.
     */
    private static void updateStatus(ObjectId id, BuildStatus status, double progress) {
        BasicDBObject query = new BasicDBObject("_id", id);
        BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("Status", status.ordinal())
                .append("Progress", progress));

        try (MongoRepository repo = new MongoRepository(MONGO_HOSTS)) {
            repo.getCollection(MONGO_COLLECTION_BOARDS).update(query, update);
        }
    }

    /**
     * Upserts one tile keyed by board id, type and, when both are given, the target field and id.
     * A rerun replaces Statistic, Summary and LastUpdateDate, while CreateDate is only written
     * when the tile is first inserted.
     */
    private static void saveTile(ObjectId boardId, String typeName, Map<Long, Long> byBuilding, long offline, long online, String targetFieldName, Object targetId) {
        try (MongoRepository repo = new MongoRepository(MONGO_HOSTS)) {
            DBCollection collection = repo.getCollection(MONGO_COLLECTION_TILES);
            BasicDBObject query = new BasicDBObject("BoardReportId", boardId)
                    .append("_t", typeName);
            if (targetFieldName != null && targetId != null) {
                query.append(targetFieldName, targetId);
            }
            BasicDBList statistic = new BasicDBList();
            byBuilding.forEach((coordinateId, count) -> statistic.add(new BasicDBObject("CoordinateId", coordinateId).append("Visitors", count)));
            Date date = new Date();
            BasicDBObject update = new BasicDBObject("$set",
                    new BasicDBObject("Statistic", statistic)
                            .append("Summary", new BasicDBObject("Offline", offline).append("Online", online))
                            .append("LastUpdateDate", date))
                    .append("$setOnInsert", new BasicDBObject("CreateDate", date));
            // The flags request an upsert on a single document: insert if no tile matches,
            // otherwise update the first match.
            collection.update(query, update, true, false);
        }

    }

    /**
     * Returns each visitor with an event of the given type in the inclusive date range, paired
     * with that visitor's earliest timestamp. The filter condition is pasted directly before "AND
     * VisitorId", so it must be empty or end with a space.
     */
    private static ArrayList<Tuple2<String, Long>> getListVisitors(ClickhouseFilterable filter, String startDate, String endDate, ActionType type) throws IOException {
        String query = "SELECT VisitorId, min(toUnixTimestamp(Date)) FROM statistic.DistributedSessions" +
                " WHERE EventDate>='" + startDate + "' AND EventDate<='" + endDate + "' " +
                filter.getRequestCondition() + "AND VisitorId!='' AND " + type.field + ">0 GROUP BY VisitorId FORMAT CSV;";
        ArrayList<Tuple2<String, Long>> list = new ArrayList<>();
        Scanner scanner = new Scanner(ClickhouseUtil.getStream(query));
        while (scanner.hasNextLine()) {
            String[] line = parser.parseLine(scanner.nextLine());
            // ClickHouse returns Unix seconds; multiplying by 1000 gives milliseconds, the unit of
            // the HBase cell time range, so 1600000000 becomes 1600000000000.
            list.add(new Tuple2<>(line[0], Long.parseLong(line[1]) * 1000L));
        }
        scanner.close();
        return list;
    }

}
