/*
 * Holds one coordinate's id, latitude, longitude and radius, and reads them from a Mongo document
 * with capitalized keys.
 */
package ai.hybrid.reports.models;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.io.Serializable;

public class Coord implements Serializable {

    public long coordinateId;
    public double lat;
    public double lon;
    public double radius;

    public Coord(long coordinateId, double lat, double lon, double radius) {
        this.coordinateId = coordinateId;
        this.lat = lat;
        this.lon = lon;
        this.radius = radius;
    }

    public static Coord parse(DBObject dbo){
        // The cast throws ClassCastException unless dbo is a BasicDBObject, and the typed getters
        // throw when a key is absent.
        BasicDBObject one = (BasicDBObject) dbo;
        long coordinateId = one.getLong("CoordinateId");
        double lat = one.getDouble("Lat");
        double lon = one.getDouble("Lon");
        double radius = one.getDouble("Radius");

        return new Coord(coordinateId, lat, lon, radius);
    }

}
