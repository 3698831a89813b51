/*
 * Parses one JSON message into a visitor location record whose fields stay null when their key is
 * absent.
 */
package ai.hybrid.places.models;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DruidModel {
  private final static Logger LOG = LogManager.getLogger(DruidModel.class);

  private static final JsonParser PARSER = new JsonParser();

  private static final String VID = "vid";
  private static final String LAT = "lat";
  private static final String LON = "lon";
  private static final String APP = "app";
  private static final String LOC_TYPE = "loc_type";
  private static final String IP = "ip";

  public String vid;
  public Double lat;
  public Double lon;
  public String app;
  public LocType locType;
  public String ip;

  public static DruidModel parseJson(byte[] bytes) {
    try {
      // Bytes.toString decodes as UTF-8; input that is not a JSON object throws and ends in the
      // null return.
      JsonObject json = PARSER.parse(Bytes.toString(bytes)).getAsJsonObject();
      DruidModel model = new DruidModel();
      if (json.has(VID)) model.vid = json.getAsJsonPrimitive(VID).getAsString();
      if (json.has(LAT)) model.lat = json.getAsJsonPrimitive(LAT).getAsDouble();
      if (json.has(LON)) model.lon = json.getAsJsonPrimitive(LON).getAsDouble();
      if (json.has(APP)) model.app = json.getAsJsonPrimitive(APP).getAsString();
      // loc_type is an ordinal into LocType; an out-of-range number throws and the whole record
      // becomes null.
      if (json.has(LOC_TYPE)) model.locType = LocType.values()[json.getAsJsonPrimitive(LOC_TYPE).getAsInt()];
      if (json.has(IP)) model.ip = json.getAsJsonPrimitive(IP).getAsString();
      return model;
    } catch (Exception e) {
      // Any parse failure is logged, and the caller gets null rather than an exception.
      LOG.error(e);
    }
    return null;
  }

}
