/*
 * Wraps a JTS polygon as a Checkable region; point containment and geohash generation both
 * delegate to PlacesUtils using the same stored polygon.
 */
package ai.hybrid.places.models;

import ai.hybrid.places.PlacesUtils;

import ch.hsr.geohash.GeoHash;

import com.vividsolutions.jts.geom.Polygon;

import java.io.Serializable;
import java.util.Set;

public class PolygonChecker implements Checkable, Serializable{
    /**
     * Set only by the constructor and used by both checks.
     */
    private Polygon polygon;

    @Override
    public boolean check(double lat, double lon) {
        return PlacesUtils.containsInPolygon(lat, lon, polygon);
    }

    public PolygonChecker(Polygon polygon) {
        this.polygon = polygon;
    }

    @Override
    public Set<GeoHash> getGeoHashes(int precision) {
        return PlacesUtils.genGeoHashes(polygon, precision);
    }
}
