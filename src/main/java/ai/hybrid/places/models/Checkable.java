/*
 * Tests whether a coordinate lies inside a shape and lists the geohash cells covering it.
 */
package ai.hybrid.places.models;

import ch.hsr.geohash.GeoHash;

import java.util.Set;

public interface Checkable {

  boolean check(double lat, double lon);

  Set<GeoHash> getGeoHashes(int precision);

}
