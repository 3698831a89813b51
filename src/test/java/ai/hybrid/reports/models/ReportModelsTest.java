/*
 * Checks how ReportRequest.parse turns a board document into request settings. It covers action
 * type, coordinates, orders, session time, time zone and flags, and the defaults when fields are
 * missing. It also checks the campaign filter that Order, Folder and Campaign each return. The
 * expected conditions list the campaign ids as quoted hex strings.
 */
package ai.hybrid.reports.models;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReportModelsTest {
    /**
     * The same ObjectIds that ReportData.campaign gives for 8001 and 8002.
     */
    private static final ObjectId A = new ObjectId("5e8400000000000000008001");
    private static final ObjectId B = new ObjectId("5e8400000000000000008002");

    @Test
    void parseReadsTheBoardSettings() {
        BasicDBList coordinates = new BasicDBList();
        coordinates.add(new BasicDBObject("CoordinateId", 7L).append("Lat", 55.5).append("Lon", 37.5).append("Radius", 100.0));
        BasicDBList orders = new BasicDBList();
        orders.add(new BasicDBObject("ItemId", 9L).append("CampaignIds", Arrays.asList(A, B)));
        Date offlineEnd = Date.from(Instant.parse("2020-04-30T00:00:00Z"));
        BasicDBObject board = new BasicDBObject("_id", A).append("ActivityMetric", 4)
                .append("StartDate", new Date(0)).append("EndDate", offlineEnd).append("OfflineEndDate", offlineEnd)
                .append("Coordinates", coordinates).append("Campaigns", Arrays.asList(A)).append("Orders", orders)
                .append("MinSessionTime", 10).append("TimeZoneOffset", -5).append("IsByDay", true).append("IsTimeToVisit", true);

        ReportRequest request = ReportRequest.parse(board);

        assertEquals(ActionType.Click, request.actionType);
        assertEquals(7L, request.coordinates.get(0).coordinateId);
        assertEquals(100.0, request.coordinates.get(0).radius);
        assertEquals(A, request.campaigns.get(0).id);
        assertEquals(9L, request.orders.get(0).id);
        assertEquals(Arrays.asList(A, B), request.orders.get(0).campaigns);
        // A board without Folders yields null, not an empty list.
        assertNull(request.folders);
        // MinSessionTime is in minutes: 10 × 60 × 1000 = 600000 ms.
        assertEquals(600_000, request.minSessionTime);
        // An offset of -5 becomes the fixed zone GMT-5.
        assertEquals(ZoneId.of("GMT-5"), request.timeZone);
        assertTrue(request.isNeedByDay);
        assertTrue(request.isNeedTimeToVisit);
        // reports look at visits until 21:00 of the offline end day
        assertEquals(Instant.parse("2020-04-30T21:00:00Z").toEpochMilli(), request.offlineEndTime);

        // no time zone: no chart by day; unknown metric: impressions
        board.append("ActivityMetric", 3).removeField("TimeZoneOffset");
        // append above replaced ActivityMetric; removing TimeZoneOffset turns off isNeedByDay
        // although IsByDay is still true.
        board.removeField("MinSessionTime");
        request = ReportRequest.parse(board);
        assertEquals(ActionType.Impression, request.actionType);
        assertFalse(request.isNeedByDay);
        assertNull(request.timeZone);
        // A missing MinSessionTime gives null rather than zero.
        assertNull(request.minSessionTime);
        board.append("TimeZoneOffset", 3);
        // A positive offset gives GMT+3.
        assertEquals(ZoneId.of("GMT+3"), ReportRequest.parse(board).timeZone);
    }

    @Test
    void requestConditionsSelectTheCampaigns() {
        // Campaign ids appear as quoted hex strings; the trailing space lets conditions be
        // appended to a query one after another.
        String two = "AND has(['5e8400000000000000008001','5e8400000000000000008002'], toString(CampaignId)) ";
        assertEquals(two, new Order(9L, Arrays.asList(A, B)).getRequestCondition());
        // The folder's own id B does not appear; only its campaign list enters the condition, as
        // for an order.
        assertEquals(two, new Folder(B, Arrays.asList(A, B)).getRequestCondition());
        // An empty campaign list still yields a has() condition, with an empty array.
        assertEquals("AND has([], toString(CampaignId)) ", new Folder(B, Collections.emptyList()).getRequestCondition());
        // A single campaign gives an equality test instead of has().
        assertEquals("AND CampaignId='5e8400000000000000008001' ", new Campaign(A).getRequestCondition());
    }
}
