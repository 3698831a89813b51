/*
 * Builds a time-window job from a MongoDB document. The constructor reads the id, TTL and period,
 * narrows the window to where the period overlaps the span from the last update to the data
 * consume date, and loads a list of circles. prepareCoordinaes must then be called to set a shared
 * geohash precision, a set of precision-5 cell names and a map from cell ords to the circles in
 * them. A skipped document leaves its borders and circle list at their defaults.
 */
package ai.hybrid.places.models;

import ai.hybrid.places.PlacesUtils;

import au.com.bytecode.opencsv.CSVParser;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public class PlacesPeriodModel implements Serializable {

  public static CSVParser parser = new CSVParser();
  private static final Logger LOG = LogManager.getLogger(PlacesPeriodModel.class);

  public ObjectId id;
  public long overallId;
  public int ttl;
  public Date beginPeriod;
  public Date endPeriod;
  public long startBorder;
  public long finishBorder;
  public int precision;
  public HashMap<Long, ArrayList<double[]>> ordMap;
  public boolean isSkip;
  public boolean isIgnoreBadCoods = false;
  public HashSet<String> hashSet = new HashSet<>();
  public List<double[]> coordinatesValues = new LinkedList<>();

  /**
   * OverallId must be stored as a Long and StorageTTL as an Integer, because the unboxing casts
   * throw on a null value or any other boxed type.
   */
  public PlacesPeriodModel(DBObject dbo, String lastUpdateFieldName, Date dataConsumeDate) {
    this.id = (ObjectId) dbo.get("_id");
    this.overallId = (long) dbo.get("OverallId");
    this.ttl = (int) dbo.get("StorageTTL");
    this.beginPeriod = (Date) dbo.get("BeginPeriod");
    this.endPeriod = (Date) dbo.get("EndPeriod");
    Date lastUpdate = (Date) dbo.get(lastUpdateFieldName);
    // A missing last-update time counts as the epoch, so the whole period is eligible.
    if (lastUpdate == null) lastUpdate = new Date(0);
    // Skips the period if it begins after the consume date or was last updated after its end; e.g.
    // begin 10:00 with consume date 09:00 is skipped.
    if (dataConsumeDate.before(beginPeriod) || lastUpdate.after(endPeriod)) {
      this.isSkip = true;
      return;
    }
    // Epoch milliseconds of the overlap; e.g. period 08:00–12:00, last update 09:00 and consume
    // date 11:00 give 09:00 to 11:00. startBorder exceeds finishBorder when the last update is
    // later than the consume date.
    startBorder = Math.max(lastUpdate.getTime(), beginPeriod.getTime());
    finishBorder = Math.min(dataConsumeDate.getTime(), endPeriod.getTime());
    BasicDBObject locations = (BasicDBObject) dbo.get("Locations");
    BasicDBList coordinates = (BasicDBList) locations.get("coordinates");
    // Each circle is stored as {latitude, longitude, radius}; entries that are not objects are
    // logged and dropped.
    for (Object obj : coordinates) {
      if (obj instanceof BasicDBObject) {
        BasicDBObject coordinate = (BasicDBObject) obj;
        double longitude = coordinate.getDouble("longitude");
        double latitude = coordinate.getDouble("latitude");
        final double radiusMeters = coordinate.getDouble("radius");
        coordinatesValues.add(new double[]{latitude, longitude, radiusMeters});
      } else LOG.error("Unexpected object type found in coordinate list");
    }
    // IgnoreBadCoords is optional and stays false when absent.
    Boolean ignoreBad = (Boolean) dbo.get("IgnoreBadCoords");
    if (ignoreBad != null) this.isIgnoreBadCoods = ignoreBad;
  }

  /**
   * With no circles, precision stays 64 and ordMap is left empty.
   */
  public void prepareCoordinaes() {
    // Keeps the lowest precision PlacesUtils returns for any circle and applies it to every
    // circle.
    int prec = 64;
    for (double[] building : coordinatesValues) {
      prec = Math.min(PlacesUtils.getPrecision(building[0], building[1], building[2]), prec);
    }
    this.precision = prec;
    this.ordMap = new HashMap<>();
    for (double[] build : coordinatesValues) {
      // Adds to hashSet without clearing it first, so calling this method again keeps the earlier
      // names.
      PlacesUtils.genGeoHashes(build[0], build[1], build[2], 5).forEach(hash -> hashSet.add(hash.toBase32()));
      // Files each circle under the ord of each geohash generated for it, so a circle can sit in
      // several buckets and a bucket can hold several circles.
      PlacesUtils.genGeoHashes(build[0], build[1], build[2], precision).forEach(g -> {
        this.ordMap.computeIfAbsent(g.ord(), k -> new ArrayList<>()).add(build);
      });
    }
  }
}
