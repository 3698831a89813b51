// Small stand-in for GeoMesa's GeoHash, written for this project: GeoHash.apply(point, bits).hash() via ch.hsr geohash.
package org.locationtech.geomesa.utils.geohash;

import com.vividsolutions.jts.geom.Point;

public class GeoHash {
    private final String hash;

    private GeoHash(String hash) {
        this.hash = hash;
    }

    /** The geohash of the point (x = lon, y = lat) with the given number of bits, a multiple of 5. */
    public static GeoHash apply(Point point, int bits) {
        return new GeoHash(ch.hsr.geohash.GeoHash.withBitPrecision(point.getY(), point.getX(), bits).toBase32());
    }

    public String hash() {
        return hash;
    }
}
