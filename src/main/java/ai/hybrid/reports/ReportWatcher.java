/*
 * Counts accepted, non-deleted AudienceBoard documents in the report boards collection whose
 * OfflineEndDate is at or before now, and runs the script path given as the first argument when at
 * least one exists. The run stops early when BaseUtil reports an already running instance.
 */
package ai.hybrid.reports;

import ai.hybrid.reports.models.BuildStatus;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.targetix.helpers.BaseUtil;
import com.targetix.helpers.MongoRepository;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@SuppressWarnings({"MagicNumber", "Duplicates"})
public class ReportWatcher {
    private static final Logger LOG = LogManager.getLogger(ReportWatcher.class);

    private static final Properties CONFIG = Utils.CONFIG;
    private static final String MONGO_HOSTS = CONFIG.getProperty("mongo.green.hosts");
    private static final String MONGO_COLLECTION_BOARDS = CONFIG.getProperty("mongo.green.collection.report_boards");

    public static void main(String[] args) throws IOException {
        // Without a script path, it prints usage and exits with status 0, the same status as a
        // normal run.
        if (args.length < 1) {
            System.out.println("Use: script_path");
            System.exit(0);
        }
        String scriptPath = args[0];
        if (BaseUtil.checkRunningInstance(CampaignOfflineReportWithMessaging.class) > 0) {
            LOG.info("Already running");
            System.exit(0);
        }
        Date currentDate = new Date();
        // The lambda can't modify a local int, so the count goes into an AtomicInteger.
        AtomicInteger counter = new AtomicInteger();
        try (MongoRepository repo = new MongoRepository(MONGO_HOSTS)) {
            for (String colName : new String[]{MONGO_COLLECTION_BOARDS}) {
                DBCollection collection = repo.getCollection(colName);
                // Status is matched by enum ordinal, so reordering the BuildStatus constants
                // changes which boards count as accepted.
                collection
                        .find(new BasicDBObject("Status", BuildStatus.Accepted.ordinal())
                                .append("_t", "AudienceBoard")
                                .append("IsDeleted", false)
                                .append("OfflineEndDate", new BasicDBObject("$lte", currentDate)))
                        .forEach(dbo -> counter.incrementAndGet());
            }
        }
        int readyCount = counter.get();
        LOG.info("Ready boards: " + readyCount);
        if (readyCount > 0) {
            LOG.info("Start " + scriptPath);
            // exec splits the path on whitespace and returns without waiting for the script to
            // finish.
            Runtime.getRuntime().exec(scriptPath);
        }
    }
}
