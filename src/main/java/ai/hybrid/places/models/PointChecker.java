/*
 * A circle around a point: check reports whether a coordinate lies strictly within the radius,
 * measured with PlacesUtils.getDistance, and getGeoHashes returns the cells PlacesUtils generates
 * for the circle. wrap puts the circle's name, or its center written to six decimals, in front of
 * an id.
 */
package ai.hybrid.places.models;

import ai.hybrid.places.PlacesUtils;

import ch.hsr.geohash.GeoHash;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Set;

public class PointChecker implements Checkable, Serializable {
  /**
   * US symbols force a dot as the decimal separator, so the commas in wrap stay the only
   * delimiters; e.g. 55.7 prints as 55.700000.
   */
  private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.000000", new DecimalFormatSymbols(Locale.US));

  private double lat;
  private double lon;
  private double radius;
  public String name;

  public PointChecker(double lat, double lon, double radius) {
    this.lat = lat;
    this.lon = lon;
    this.radius = radius;
  }

  public PointChecker(double lat, double lon, double radius, String name) {
    this.lat = lat;
    this.lon = lon;
    this.radius = radius;
    this.name = name;
  }

  @Override
  public boolean check(double lat, double lon) {
    // Uses a strict less-than, so a point exactly at the radius counts as outside; radius must be
    // in the same units getDistance returns.
    return PlacesUtils.getDistance(this.lat, this.lon, lat, lon) < radius;
  }

  public double getDistance(double lat, double lon) {
    return PlacesUtils.getDistance(this.lat, this.lon, lat, lon);
  }

  /**
   * e.g. lat 1.5, lon 2, no name and vid "v1" give "1.500000,2.000000,v1".
   */
  public String wrap(String vid) {
    return (name == null ? DECIMAL_FORMAT.format(lat) + "," + DECIMAL_FORMAT.format(lon) : name) + "," + vid;
  }

  @Override
  public Set<GeoHash> getGeoHashes(int precision) {
    return PlacesUtils.genGeoHashes(lat, lon, radius, precision);
  }
}
