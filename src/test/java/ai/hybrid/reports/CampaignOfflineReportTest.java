/*
 * Runs CampaignOfflineReport once over one board with coordinates and one without, using the
 * shared ReportData fixtures. It then checks the per-campaign, order, folder and overall tiles,
 * and the final board statuses. A second run checks that a finished board is left alone.
 */
package ai.hybrid.reports;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static ai.hybrid.reports.ReportData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

class CampaignOfflineReportTest {

    @AfterEach
    void stop() {
        stopSpark();
    }

    @Test
    void buildsTilesOnceAndCrushesABoardWithoutCoordinates() throws Exception {
        load();
        BasicDBObject board = board(true);
        BasicDBObject empty = board(false);
        insert(board, empty);
        ObjectId id = board.getObjectId("_id");

        CampaignOfflineReport.main(new String[0]);

        // rp-b's visit before its session does not count, rp-g's visit in June does
        assertEquals("2/3 P1=1 P2=1", counts(tile(id, "CampaignAudienceTile", "CampaignId", C1)));
        // C2 counts rp-c and rp-g at point 2 and rp-f at point 1; all three also had sessions.
        assertEquals("3/3 P1=1 P2=2", counts(tile(id, "CampaignAudienceTile", "CampaignId", C2)));
        assertEquals("5/6 P1=2 P2=3", counts(tile(id, "OrderAudienceTile", "OrderId", ORDER)));
        assertEquals("3/3 P1=1 P2=2", counts(tile(id, "FolderAudienceTile", "FolderId", FOLDER)));
        DBObject all = tile(id, "AllAudienceTile");
        assertEquals("5/6 P1=2 P2=3", counts(all));
        assertEquals(2, board(id).get("Status"));
        assertEquals(100.0, board(id).get("Progress"));
        assertEquals(3, board(empty.getObjectId("_id")).get("Status"));

        // The active SparkContext is stopped so the second main can start its own; the unchanged
        // LastUpdateDate shows the finished board is not built again.
        stopSpark();
        CampaignOfflineReport.main(new String[0]);
        assertEquals(all.get("LastUpdateDate"), tile(id, "AllAudienceTile").get("LastUpdateDate"));
    }
}
