/*
 * Turns one parsed place file into a MongoDB document and inserts it into a fixed collection.
 * Header fields become top-level keys under a fresh ObjectId, IsBuild is set to true, and the
 * coordinate arrays become a GeoJSON-style FeatureCollection of points carrying a radius and of
 * polygons.
 */
package ai.hybrid.processing.places.extend;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.targetix.config.Config;
import com.targetix.helpers.MongoRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public class FileWriter {
    private final static String COLLECTION_NAME = "audienceBuilderCache.places_stream";
    private final static String HOSTS = Config.MONGO.GREEN.hosts;
    private static final Logger LOG = LogManager.getLogger(FileWriter.class);

    public static void writeData (String filePath) {
        Map<String, Object> fileMap = FileParser.parsingData(filePath);

        BasicDBObject basicDocument = new BasicDBObject();
        Set<String> keys = fileMap.keySet();
        ObjectId id = new ObjectId();
        LOG.info(id + " is created!");
        basicDocument.append("_id", id);
        keys.forEach(key -> {
            // Coordinates are written under Locations instead, and Radius is left out because each
            // point feature already carries its own radius.
            if (!key.equals("Coordinates") && !key.equals("Radius")) {
                basicDocument.append(key, fileMap.get(key));
            }
        });
        basicDocument.append("IsBuild", true);

        List<double[]> coordinates = (List<double[]>) fileMap.get("Coordinates");

        List<BasicDBObject> featuresList = creatingFeatureList(coordinates);
        basicDocument.append("Locations",
                new BasicDBObject("type", "FeatureCollection")
                        .append("features", featuresList));



        // The repository is closed by try-with-resources right after the single insert.
        try (MongoRepository rep = new MongoRepository(HOSTS)) {
            DBCollection placesCollection = rep.getCollection(COLLECTION_NAME);
            placesCollection.insert(basicDocument);
        }
        LOG.info(id + " inserted successfully!");

    }


    public static void main(String[] args) {
        writeData(args[0]);
    }

    public static List<BasicDBObject> creatingFeatureList (List<double[]> coordinates) {
        List<BasicDBObject> featuresList = new ArrayList<>();

        for (double[] coordinate : coordinates) {
            // More than three values are read as alternating lat, lon pairs forming one polygon
            // ring, so the array must have even length; arrays of length one or two produce no
            // feature.
            if (coordinate.length > 3) {
                List<double[]> polygonCoords = parsePolygonCoords(coordinate);

                // The ring list is wrapped once more so that coordinates holds a list of rings, as
                // GeoJSON polygons expect.
                featuresList.add(new BasicDBObject("type", "Feature")
                        .append("geometry", new BasicDBObject("type", "Polygon")
                                .append("coordinates", Arrays.asList(polygonCoords)))
                        .append("properties", new BasicDBObject("description", "Polygon")));
            }

            if (coordinate.length == 3) {
                // Points are written as [lon, lat], the GeoJSON order, with the radius as a
                // property, e.g. {55.7, 37.6, 500} gives coordinates [37.6, 55.7].
                featuresList.add(new BasicDBObject("type", "Feature")
                        .append("geometry", new BasicDBObject("type", "Point")
                                .append("coordinates", new double[]{coordinate[1], coordinate[0]}))
                        .append("properties", new BasicDBObject("radius", coordinate[2])));
            }
        }
        return featuresList;
    }


    public static List<double[]> parsePolygonCoords(double[] coordinates) {
        List<double[]> coordinatePairs = new ArrayList<>();
        for (int i = 0; i < coordinates.length; i += 2) {
            // Each pair is swapped to lon, lat; for {1, 2, 3, 4} this yields [2, 1] and [4, 3].
            double[] pair = {coordinates[i + 1], coordinates[i]};
            coordinatePairs.add(pair);
        }
        return coordinatePairs;
    }


}
