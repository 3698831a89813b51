/*
 * Shared fixtures of the report tests. They seed ClickHouse sessions and HBase visits once per
 * database and insert board documents into Mongo. They read boards and tiles back as short strings
 * that the tests compare. load and insert must run before a report main, and stopSpark after it.
 * The helpers open and close a Mongo or HBase connection per call, so they hold no state between
 * tests.
 */
package ai.hybrid.reports;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.targetix.helpers.ClickhouseUtil;
import com.targetix.helpers.HbaseUtil;
import com.targetix.helpers.MongoRepository;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.bson.types.ObjectId;
import org.xerial.snappy.Snappy;

/**
 * Data of the report tests: visitors "rp-*", sessions of campaigns ...8001-8003 in April 2020 (ClickHouse),
 * their visits (HBase visitor_places), boards and tiles in Mongo.
 * Points: 1 at (55.75, 37.62), 2 at (55.76, 37.64), radius 150 m; FAR is outside both.
 */
final class ReportData {
    /**
     * Collection names are read from Utils.CONFIG.
     */
    static final String BOARDS = Utils.CONFIG.getProperty("mongo.green.collection.report_boards");
    static final String TILES = Utils.CONFIG.getProperty("mongo.green.collection.report_tiles");
    /**
     * C1 and C2 are the campaigns of every board; the order groups both, the folder only C2 (see
     * board).
     */
    static final ObjectId C1 = campaign(8001);
    static final ObjectId C2 = campaign(8002);
    static final ObjectId FOLDER = campaign(8050);
    /**
     * The order id is a plain long, not an ObjectId like the campaigns.
     */
    static final long ORDER = 8001L;

    /**
     * Points are {lat, lon}.
     */
    private static final double[] P1 = {55.75, 37.62};
    private static final double[] P2 = {55.76, 37.64};
    private static final double[] FAR = {55.70, 37.50};

    // EventDate time, visitor, campaign, impressions, clicks
    private static final String[][] SESSIONS = {
            {"2020-04-05 10:00:00", "rp-a", "8001", "1", "0"},
            {"2020-04-06 10:00:00", "rp-b", "8001", "1", "0"},
            {"2020-04-05 12:00:00", "rp-e", "8001", "1", "0"},
            {"2020-05-10 10:00:00", "rp-z", "8001", "1", "0"},
            {"2020-04-07 10:00:00", "rp-c", "8002", "1", "0"},
            {"2020-04-08 10:00:00", "rp-d", "8002", "0", "1"},
            {"2020-04-03 09:00:00", "rp-f", "8002", "1", "0"},
            {"2020-04-02 10:00:00", "rp-g", "8002", "1", "0"},
    };

    /**
     * Pads n to six digits after an 18-character prefix, giving the 24 hex characters an ObjectId
     * needs: campaign(8001) is 5e8400000000000000008001. n must stay within 0..999999.
     */
    static ObjectId campaign(int n) {
        return new ObjectId(String.format("5e8400000000000000%06d", n));
    }

    /** Sessions and visits; loading twice changes nothing. */
    static void load() throws IOException {
        // Sessions are inserted only when no rp- visitor exists yet, so a second load adds no
        // duplicate rows.
        try (InputStream in = ClickhouseUtil.getStream(
                "SELECT count() FROM statistic.DistributedSessions WHERE VisitorId LIKE 'rp-%'")) {
            // The count comes back as text; trim drops its line end before the comparison.
            if (new String(in.readAllBytes()).trim().equals("0")) {
                StringBuilder sql = new StringBuilder("INSERT INTO statistic.DistributedSessions "
                        + "(EventDate, Date, VisitorId, AdvertiserId, CampaignId, ImpressionsCount, ClicksCount) VALUES ");
                for (String[] s : SESSIONS) {
                    // Date is the day part of EventDate, the advertiser is fixed to 8001,
                    // CampaignId is the ObjectId hex: the rp-a row becomes ('2020-04-05',
                    // '2020-04-05 10:00:00', 'rp-a', '8001', '5e8400000000000000008001', 1, 0).
                    sql.append(String.format("('%s', '%s', '%s', '8001', '%s', %s, %s),",
                            s[0].substring(0, 10), s[0], s[1], campaign(Integer.parseInt(s[2])), s[3], s[4]));
                }
                // Cuts the comma after the last tuple; closing the returned stream ends the
                // request.
                ClickhouseUtil.getStream(sql.substring(0, sql.length() - 1)).close();
            }
        }
        // Every Put has a fixed timestamp, so loading again rewrites the same cells instead of
        // adding visits.
        try (Connection connection = ConnectionFactory.createConnection(HbaseUtil.getHbaseConfig("visitor_places"));
             Table table = connection.getTable(TableName.valueOf("visitor_places"))) {
            List<Put> puts = new ArrayList<>();
            visit(puts, "rp-a", "2020-04-06T10:00:00Z", P1);
            visit(puts, "rp-a", "2020-04-06T10:15:00Z", P1);
            visit(puts, "rp-b", "2020-04-01T08:00:00Z", P1);  // before its session
            visit(puts, "rp-b", "2020-04-10T22:30:00Z", P2);  // 2020-04-11 at GMT+3
            visit(puts, "rp-c", "2020-04-09T11:00:00Z", P2);
            visit(puts, "rp-c", "2020-04-09T11:20:00Z", P2);
            visit(puts, "rp-c", "2020-04-09T12:00:00Z", FAR);
            visit(puts, "rp-e", "2020-04-05T13:00:00Z", FAR);
            visit(puts, "rp-f", "2020-04-04T10:00:00Z", P1);  // two sessions of 5 and 8 minutes
            visit(puts, "rp-f", "2020-04-04T10:05:00Z", P1);
            visit(puts, "rp-f", "2020-04-04T14:00:00Z", P1);
            visit(puts, "rp-f", "2020-04-04T14:08:00Z", P1);
            visit(puts, "rp-g", "2020-06-15T10:00:00Z", P2);  // after OfflineEndDate
            visit(puts, "rp-z", "2020-05-11T10:00:00Z", P1);
            table.put(puts);
        }
    }

    private static void visit(List<Put> puts, String visitor, String time, double[] point) throws IOException {
        // Row key is the visitor, column h:l, cell timestamp the visit time in epoch ms, value the
        // Snappy-compressed {lat, lon} array.
        puts.add(new Put(visitor.getBytes()).addColumn("h".getBytes(), "l".getBytes(),
                Instant.parse(time).toEpochMilli(), Snappy.compress(point)));
    }

    /** An accepted board of April 2020 over points 1 and 2 (no Coordinates when coordinates is false). */
    static BasicDBObject board(boolean coordinates) {
        // rp-z's session of May 10 lies after EndDate and is not among C1's 3 online visitors.
        Date start = Date.from(Instant.parse("2020-04-01T00:00:00Z"));
        Date end = Date.from(Instant.parse("2020-04-30T00:00:00Z"));
        // Each call gets a fresh ObjectId, so boards from different runs never share an _id;
        // Status 0 is the state these tests insert before a report run.
        BasicDBObject board = new BasicDBObject("_id", new ObjectId())
                .append("_t", "AudienceBoard").append("Status", 0).append("IsDeleted", false)
                .append("ActivityMetric", 2).append("StartDate", start).append("EndDate", end)
                .append("OfflineEndDate", end)
                .append("Campaigns", list(C1, C2))
                .append("Orders", list(new BasicDBObject("ItemId", ORDER).append("CampaignIds", list(C1, C2))))
                .append("Folders", list(new BasicDBObject("ItemId", FOLDER).append("CampaignIds", list(C2))));
        // A board built without Coordinates is expected to end with Status 3 in the report tests.
        if (coordinates) {
            board.append("Coordinates", list(coord(1, P1), coord(2, P2)));
        }
        return board;
    }

    static BasicDBList list(Object... items) {
        BasicDBList list = new BasicDBList();
        for (Object item : items) {
            list.add(item);
        }
        return list;
    }

    private static BasicDBObject coord(long id, double[] point) {
        // Every point uses the same 150 m radius; CoordinateId is a long, which counts relies on.
        return new BasicDBObject("CoordinateId", id).append("Lat", point[0]).append("Lon", point[1]).append("Radius", 150.0);
    }

    static void insert(DBObject... boards) {
        try (MongoRepository repo = new MongoRepository(Utils.CONFIG.getProperty("mongo.green.hosts"))) {
            // The boards already carry their _id, so callers can look them up afterwards.
            repo.getCollection(BOARDS).insert(boards);
        }
    }

    /**
     * Opens a repository per lookup and closes it before returning; findOne gives null when
     * nothing matches.
     */
    static DBObject find(String collection, DBObject query) {
        try (MongoRepository repo = new MongoRepository(Utils.CONFIG.getProperty("mongo.green.hosts"))) {
            return repo.getCollection(collection).findOne(query);
        }
    }

    static DBObject board(ObjectId id) {
        return find(BOARDS, new BasicDBObject("_id", id));
    }

    /** The tile of the board: type, then target field and id when given. */
    static DBObject tile(ObjectId board, String type, Object... target) {
        BasicDBObject query = new BasicDBObject("BoardReportId", board).append("_t", type);
        if (target.length > 0) {
            // Only the first field/value pair is used, as in tile(id, "OrderAudienceTile",
            // "OrderId", ORDER).
            query.append((String) target[0], target[1]);
        }
        return find(TILES, query);
    }

    /** "offline/online P1=n P2=n" of a tile. */
    static String counts(DBObject tile) {
        DBObject summary = (DBObject) tile.get("Summary");
        Map<Object, Object> byPoint = pairs(tile, "Statistic", "CoordinateId");
        // Statistic keys come back as Long, matching coord's long ids; a point without an entry
        // prints as null.
        return summary.get("Offline") + "/" + summary.get("Online") + " P1=" + byPoint.get(1L) + " P2=" + byPoint.get(2L);
    }

    /** The field's list as a map from key to Visitors. */
    static Map<Object, Object> pairs(DBObject tile, String field, String key) {
        Map<Object, Object> map = new HashMap<>();
        for (Object o : (List<?>) tile.get(field)) {
            DBObject item = (DBObject) o;
            // A repeated key keeps the last entry's Visitors.
            map.put(item.get(key), item.get("Visitors"));
        }
        return map;
    }

    static void stopSpark() {
        // getActive returns a Scala Option, so foreach stops a context only if one exists; the
        // lambda returns null because the Scala function it implements must return a value.
        org.apache.spark.SparkContext$.MODULE$.getActive().foreach(sc -> {
            sc.stop();
            return null;
        });
    }
}
