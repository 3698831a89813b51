/*
 * Work assignment message that round-trips as JSON. serialize writes the WORK ordinal, the
 * precision, a map from long keys to coordinate lists, the name, the end time and a timestamp
 * flag; deserialize reads the same keys back into this instance and returns it. Map keys become
 * JSON member names, so they travel as strings and are parsed back to longs.
 */
package ai.hybrid.reports.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkMessage implements Message {

    public int precision;
    /**
     * On the wire each key becomes a decimal string, so 42 is written as "42".
     */
    public Map<Long, List<Coord>> ordMap;
    public String name;
    public boolean isNeedTs;
    public long endTime;

    /**
     * No-argument form for an instance that deserialize then fills.
     */
    public WorkMessage() {}

    public WorkMessage(int precision, Map<Long, List<Coord>> ordMap, String name, long endTime, boolean isNeedTs) {
        this.precision = precision;
        this.ordMap = ordMap;
        this.name = name;
        this.endTime = endTime;
        this.isNeedTs = isNeedTs;
    }

    @Override
    public byte[] serialize() {
        JsonObject obj = new JsonObject();
        obj.addProperty("type", MessageType.WORK.ordinal());
        obj.addProperty("precision", precision);

        JsonObject ordMapObj = new JsonObject();
        // Throws NullPointerException if ordMap was never set, as with the no-argument constructor
        // before deserialize.
        this.ordMap.forEach((ord, list) -> {
            JsonArray coordinates = new JsonArray();
            list.forEach(c -> {
                JsonObject coordinate = new JsonObject();
                coordinate.addProperty("id", c.coordinateId);
                coordinate.addProperty("lat", c.lat);
                coordinate.addProperty("lon", c.lon);
                // Short keys id, lat, lon and r must match the ones deserialize reads.
                coordinate.addProperty("r", c.radius);
                coordinates.add(coordinate);
            });
            ordMapObj.add(String.valueOf(ord), coordinates);
        });
        obj.add("ord_map", ordMapObj);
        obj.addProperty("name", name);
        obj.addProperty("end_time", endTime);
        obj.addProperty("need_ts", isNeedTs);

        return obj.toString().getBytes();
    }

    @Override
    public Message deserialize(byte[] bytes) {
        JsonObject obj = parser.parse(new String(bytes)).getAsJsonObject();
        this.precision = obj.getAsJsonPrimitive("precision").getAsInt();

        // A fresh HashMap replaces any earlier map, so a second deserialize does not merge
        // entries, and key order is not kept.
        ordMap = new HashMap<>();
        obj.getAsJsonObject("ord_map").entrySet().forEach(entry -> {
            // A member name that is not a decimal long throws NumberFormatException.
            long ord = Long.parseLong(entry.getKey());
            ArrayList<Coord> coords = new ArrayList<>();
            entry.getValue().getAsJsonArray().forEach(c -> {
                JsonObject coordinate = c.getAsJsonObject();
                long id = coordinate.getAsJsonPrimitive("id").getAsLong();
                double lat = coordinate.getAsJsonPrimitive("lat").getAsDouble();
                double lon = coordinate.getAsJsonPrimitive("lon").getAsDouble();
                double radius = coordinate.getAsJsonPrimitive("r").getAsDouble();
                Coord coord = new Coord(id, lat, lon, radius);
                coords.add(coord);
            });
            ordMap.put(ord, coords);
        });

        this.name = obj.getAsJsonPrimitive("name").getAsString();
        // Every top-level key is required: an absent one makes getAsJsonPrimitive return null and
        // the getter call throw.
        this.endTime = obj.getAsJsonPrimitive("end_time").getAsLong();
        this.isNeedTs = obj.getAsJsonPrimitive("need_ts").getAsBoolean();

        return this;
    }
}
