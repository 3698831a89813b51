/*
 * Loads one period file through FileParser and inserts it as a new document into a
 * places-by-period cache collection. Every parsed header field except the radius is copied under
 * its own key, under a freshly generated ObjectId. A StorageTTL is added, taken from the
 * DuringPeriod of the audience record with the same OverallId. The coordinates are stored under
 * Locations as a list of latitude/longitude/radius objects. The audience lookup and the insert
 * each open their own repository connection.
 */
package ai.hybrid.processing.places.period;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.targetix.config.Config;
import com.targetix.helpers.MongoRepository;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public class FileWriter {

    private static final String collectionByPeriod = "audienceBuilderCache.places_period";
    private static final String HOSTS = Config.MONGO.GREEN.hosts;
    private static final String AUDIENCE_COLLECTION = "hybrid.RemarketingAudience";

    /**
     * Holds the DuringPeriod value read during the most recent writingData call.
     */
    private static Integer TTL = 0;

    private static final Logger LOG = LogManager.getLogger(FileWriter.class);

    /**
     * It takes result from FileParser.parsingData(String filePath) and puts it into MongoDB collection.
     *
     * @param filePath A String object which contains path of document.
     */
    public static void writingData(String filePath) {

        Map<String, Object> fileMap = FileParser.parsingData(filePath);
        BasicDBObject document = new BasicDBObject();
        List<BasicDBObject> coordinatesList = new LinkedList<>();

        Set<String> keys = fileMap.keySet();
        ObjectId id = new ObjectId();
        LOG.info("Writing ObjectId: " + id);
        document.append("_id", id);
        for (String key : keys) {
            // Radius is left out because its value is already carried in the third slot of every
            // coordinate.
            if (!key.equals("Coordinates") && !key.equals("Radius")) {
                document.append(key, fileMap.get(key));
            }
        }

        try (MongoRepository rep = new MongoRepository(HOSTS)) {
            DBCollection audienceCollection = rep.getCollection(AUDIENCE_COLLECTION);
            // Only the first matching audience document is used. If none matches, cursor.next()
            // throws and nothing is inserted.
            DBCursor cursor = audienceCollection.find(new BasicDBObject("OverallId", fileMap.get("OverallId")));
            BasicDBObject cursorDocument = (BasicDBObject) cursor.next();
            TTL = cursorDocument.getInt("DuringPeriod");
            document.append("StorageTTL", TTL);
        }

        // This cast relies on FileParser storing a List of double[] under "Coordinates". Slots 0,
        // 1 and 2 become latitude, longitude and radius.
        for (double[] coordinatesArray : (List<double[]>) fileMap.get("Coordinates")) {
            coordinatesList.add(
                    new BasicDBObject("latitude", coordinatesArray[0])
                            .append("longitude", coordinatesArray[1])
                            .append("radius", coordinatesArray[2])
            );
        }
        BasicDBObject locations = new BasicDBObject();
        locations
                .append("type", "MultiPoint")
                .append("coordinates", coordinatesList);
        document.append("Locations", locations);

        try (MongoRepository rep = new MongoRepository(HOSTS)) {
            DBCollection placesCollection = rep.getCollection(collectionByPeriod);
            placesCollection.insert(document);
        }
        LOG.info(id + " Was written successfully!");
    }

    /**
     * Expects the path of the period file as the first argument.
     */
    public static void main(String[] args) {
        writingData(args[0]);
    }
}
