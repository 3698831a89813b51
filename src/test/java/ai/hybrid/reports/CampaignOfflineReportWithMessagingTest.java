/*
 * Runs CampaignOfflineReportWithMessaging once, before all tests, over three boards, and checks
 * the stored tiles. The boards test a minimum session time, day charts with time to visit, and
 * missing coordinates. Other tests rerun main and check that a finished board is skipped. They
 * also check that remote scripts are refused for unknown hosts and return when the connection
 * drops. The last one drives a lone Satellite over a local socket until a failed job makes it
 * close. Each rerun first stops the active SparkContext so main can create a new one.
 */
package ai.hybrid.reports;

import ai.hybrid.reports.models.WorkMessage;

import com.jcraft.jsch.JSchException;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.targetix.helpers.BaseUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static ai.hybrid.reports.ReportData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One run over three boards: with MinSessionTime, with charts and time to visit, without Coordinates. */
class CampaignOfflineReportWithMessagingTest {
    /**
     * MinSessionTime is given in minutes; ReportModelsTest shows 10 becoming 600000 ms.
     */
    private static final BasicDBObject SESSIONS = board(true).append("MinSessionTime", 10);
    /**
     * TimeZoneOffset 3 makes the by-day charts use GMT+3 days.
     */
    private static final BasicDBObject CHARTS = board(true)
            .append("TimeZoneOffset", 3).append("IsByDay", true).append("IsTimeToVisit", true);
    private static final BasicDBObject EMPTY = board(false);

    @BeforeAll
    static void run() throws Exception {
        load();
        insert(SESSIONS, CHARTS, EMPTY);
        // This single run builds the tiles of all three boards; the tests below read its results.
        CampaignOfflineReportWithMessaging.main(new String[0]);
    }

    @AfterAll
    static void stop() {
        stopSpark();
    }

    @Test
    void tilesChartsAndTimeToVisit() {
        ObjectId id = CHARTS.getObjectId("_id");
        // rp-g's visit after the offline end does not count
        assertEquals("2/3 P1=1 P2=1", counts(tile(id, "CampaignAudienceTile", "CampaignId", C1)));
        // C2 loses rp-g, which CampaignOfflineReportTest counts; its online count stays 3.
        assertEquals("2/3 P1=1 P2=1", counts(tile(id, "CampaignAudienceTile", "CampaignId", C2)));
        assertEquals("4/6 P1=2 P2=2", counts(tile(id, "OrderAudienceTile", "OrderId", ORDER)));
        assertEquals("2/3 P1=1 P2=1", counts(tile(id, "FolderAudienceTile", "FolderId", FOLDER)));
        DBObject all = tile(id, "AllAudienceTile");
        assertEquals("4/6 P1=2 P2=2", counts(all));
        // days from the first session to the first visit: rp-a and rp-f 2, rp-c 3, rp-b 5
        assertEquals("{2=2, 3=1, 5=1}", new TreeMap<>(pairs(all, "TimeToVisit", "Day")).toString());
        assertEquals("{2=1, 5=1}", new TreeMap<>(pairs(tile(id, "CampaignAudienceTile", "CampaignId", C1), "TimeToVisit", "Day")).toString());

        // days start at midnight GMT+3: rp-b's visit at 22:30 UTC is on the next day
        DBObject chart = tile(id, "CampaignAudienceChartTile", "CampaignId", C1);
        // rp-a's visit at 10:00 UTC on April 6 falls in the day starting 2020-04-05T21:00Z; rp-b's
        // falls in April 11, starting 2020-04-10T21:00Z.
        assertEquals("{2020-04-05T21:00:00Z=1, 2020-04-10T21:00:00Z=1}", days((List<?>) chart.get("Summary")));
        DBObject allChart = tile(id, "AllAudienceChartTile");
        Map<Object, Object> byPoint = new TreeMap<>();
        // Each Statistic entry holds the per-day visitors of one point; the TreeMap orders points
        // by id so the text compares reliably.
        for (Object o : (List<?>) allChart.get("Statistic")) {
            byPoint.put(((DBObject) o).get("CoordinateId"), days((List<?>) ((DBObject) o).get("DayInfo")));
        }
        // Point 1 gets rp-f on April 4 and rp-a on April 6; point 2 gets rp-c on April 9 and rp-b
        // on April 11, all as GMT+3 days.
        assertEquals("{1={2020-04-03T21:00:00Z=1, 2020-04-05T21:00:00Z=1}, 2={2020-04-08T21:00:00Z=1, 2020-04-10T21:00:00Z=1}}",
                byPoint.toString());
        assertEquals(2, board(id).get("Status"));
        assertEquals(100.0, board(id).get("Progress"));
    }

    @Test
    void minSessionTimeKeepsVisitorsWithALongEnoughSession() {
        ObjectId id = SESSIONS.getObjectId("_id");
        // rp-a (15 minutes) and rp-c (20) stay; rp-b (one visit) and rp-f (5 and 8 minutes) do not
        assertEquals("1/3 P1=1 P2=0", counts(tile(id, "CampaignAudienceTile", "CampaignId", C1)));
        assertEquals("1/3 P1=0 P2=1", counts(tile(id, "CampaignAudienceTile", "CampaignId", C2)));
        // Online counts stay at 3 per campaign: the session rule only removes offline visitors.
        assertEquals("2/6 P1=1 P2=1", counts(tile(id, "AllAudienceTile")));
    }

    @Test
    void satellitesAreClosedAndABoardWithoutCoordinatesIsCrushed() {
        // After main returns, no Satellite instance may still be running.
        assertEquals(0, BaseUtil.checkRunningInstance(Satellite.class));
        assertEquals(3, board(EMPTY.getObjectId("_id")).get("Status"));
    }

    @Test
    void secondRunDoesNothing() throws Exception {
        ObjectId id = CHARTS.getObjectId("_id");
        Object updated = tile(id, "AllAudienceTile").get("LastUpdateDate");
        // Frees the SparkContext left by earlier runs so the rerun can start its own.
        stopSpark();
        CampaignOfflineReportWithMessaging.main(new String[0]);
        assertEquals(updated, tile(id, "AllAudienceTile").get("LastUpdateDate"));
        assertEquals(2, board(id).get("Status"));
    }

    @Test
    void remoteScriptsRunOnlyOnKnownHostsAndEndWhenTheConnectionDrops() throws Exception {
        String knownHosts = Utils.CONFIG.getProperty("reports.local.known_hosts");
        File empty = File.createTempFile("known_hosts", "");
        // An empty known-hosts file holds no key for the remote host.
        Utils.CONFIG.setProperty("reports.local.known_hosts", empty.getPath());
        try {
            // With no matching host key the connection must fail with JSchException before the
            // command runs.
            assertThrows(JSchException.class, () -> Utils.runRemoteScript(ReportUtils.REMOTE_HOSTS[0], "true", true));
        } finally {
            // Restored in finally so later tests see the configured known-hosts file even when the
            // assertion fails.
            Utils.CONFIG.setProperty("reports.local.known_hosts", knownHosts);
            empty.delete();
        }
        // the command ends its own connection before any exit status
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> Utils.runRemoteScript(ReportUtils.REMOTE_HOSTS[0], "kill -9 $PPID", true));
    }

    @Test
    void aSatelliteWhoseWorkFailsEndsAndClosesItsBridge() throws Exception {
        // Stops any active SparkContext before the satellite does its work in this JVM.
        stopSpark();
        CountDownLatch closed = new CountDownLatch(1);
        // Port 0 picks a free port; the satellite thread connects to it as if it were the master.
        try (ServerSocket server = new ServerSocket(0)) {
            Thread satellite = new Thread(() -> {
                try {
                    Satellite.main(new String[]{"localhost", String.valueOf(server.getLocalPort())});
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            satellite.start();
            // The master ignores incoming messages; only the close of the connection matters here.
            SocketBridge master = new SocketBridge("master", server.accept(), m -> { });
            master.addCloseHook(closed::countDown);
            // visitors that are no longer in the exchange
            master.sendMessage(new WorkMessage(26, Collections.emptyMap(), "no-such-visitors", 0L, false));
            // The close hook firing shows the satellite dropped the connection after its work
            // failed; the thread must then end within a minute.
            assertTrue(closed.await(2, TimeUnit.MINUTES));
            satellite.join(60_000);
            assertFalse(satellite.isAlive());
        } finally {
            stopSpark();
        }
    }

    /**
     * Maps each entry's Date, written as an ISO-8601 UTC instant, to its Visitors; the TreeMap
     * sorts these same-format strings in time order, so the text is stable.
     */
    private static String days(List<?> list) {
        Map<String, Object> days = new TreeMap<>();
        for (Object o : list) {
            days.put(((Date) ((DBObject) o).get("Date")).toInstant().toString(), ((DBObject) o).get("Visitors"));
        }
        return days.toString();
    }
}
