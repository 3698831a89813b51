/*
 * Holds one report job's parameters and builds them from a Mongo document. parse reads the
 * activity metric, optional lists of coordinates, campaigns, orders and folders, the date range
 * and the optional session, time zone and flag settings, converting units before calling the
 * all-fields constructor. Keys absent from the document leave the lists and other optional fields
 * null or false, so readers of these fields must handle null.
 */
package ai.hybrid.reports.models;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.io.Serializable;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;

public class ReportRequest implements Serializable {

    /**
     * Twenty-one hours in milliseconds, 21 × 3,600,000 = 75,600,000, added to the offline end
     * date.
     */
    private static final Long SHIFT = TimeUnit.HOURS.toMillis(21L);

    public ObjectId id;
    public ActionType actionType;
    public List<Campaign> campaigns;
    public List<Coord> coordinates;
    public List<Order> orders;
    public List<Folder> folders;
    public Date startDate;
    public Date endDate;
    /**
     * Epoch milliseconds: the OfflineEndDate instant plus SHIFT.
     */
    public long offlineEndTime;
    /**
     * Milliseconds, although the source key is in minutes; null when the key is absent.
     */
    public Integer minSessionTime;
    public ZoneId timeZone;
    /**
     * True only when IsByDay is set and a time zone was parsed.
     */
    public boolean isNeedByDay;
    public boolean isNeedTimeToVisit;

    public ReportRequest(ObjectId id,
                         ActionType actionType,
                         List<Campaign> campaigns,
                         List<Coord> coordinates,
                         List<Order> orders,
                         List<Folder> folders,
                         Date startDate,
                         Date endDate,
                         long offlineEndTime,
                         Integer minSessionTime,
                         ZoneId timeZone,
                         boolean isNeedByDay,
                         boolean isNeedTimeToVisit) {

        this.id = id;
        this.actionType = actionType;
        this.campaigns = campaigns;
        this.coordinates = coordinates;
        this.orders = orders;
        this.folders = folders;
        this.startDate = startDate;
        this.endDate = endDate;
        this.offlineEndTime = offlineEndTime;
        this.minSessionTime = minSessionTime;
        this.timeZone = timeZone;
        this.isNeedByDay = isNeedByDay;
        this.isNeedTimeToVisit = isNeedTimeToVisit;
    }

    public static ReportRequest parse(DBObject dbo) {

        BasicDBObject one = (BasicDBObject) dbo;
        ObjectId id = one.getObjectId("_id");
        // Unknown metric codes become Impression; a missing ActivityMetric makes getInt throw.
        ActionType actionType = ActionType.getByNum(one.getInt("ActivityMetric"));
        List<Coord> coordinates = null;
        List<Campaign> campaigns = null;
        List<Order> orders = null;
        List<Folder> folders = null;

        if(one.containsField("Coordinates")) {
            // Raw List casts let the stream produce typed objects; each element must be a DBObject
            // or the cast throws.
            coordinates = (List) ((List) one.get("Coordinates")).stream()
                    .map(o -> Coord.parse(((DBObject) o)))
                    .collect(Collectors.toList());
        }

        if(one.containsField("Campaigns")) {
            // Campaigns arrive as bare ObjectIds rather than subdocuments and are wrapped
            // directly.
            campaigns = (List) ((List) one.get("Campaigns")).stream()
                    .map(o -> new Campaign(((ObjectId) o)))
                    .collect(Collectors.toList());
        }

        if(one.containsField("Orders")) {
            orders = (List) ((List) one.get("Orders")).stream()
                    .map(o -> Order.parse(((DBObject) o)))
                    .collect(Collectors.toList());
        }

        if(one.containsField("Folders")) {
            folders = (List) ((List) one.get("Folders")).stream()
                    .map(o -> Folder.parse(((DBObject) o)))
                    .collect(Collectors.toList());
        }

        Date startDate = one.getDate("StartDate");
        Date endDate = one.getDate("EndDate");
        // Required: when absent, getDate returns null and the getTime call in the constructor
        // arguments throws NullPointerException.
        Date offlineEndDate = one.getDate("OfflineEndDate");
        Integer minSessionTime = null;
        if(one.containsField("MinSessionTime")) {
            // Minutes to milliseconds, so 5 becomes 300000; int arithmetic overflows above 35,791
            // minutes.
            minSessionTime = one.getInt("MinSessionTime") * 60000;
        }
        ZoneId timeZone = null;
        if(one.containsField("TimeZoneOffset")) {
            int offset = one.getInt("TimeZoneOffset");
            // A negative number carries its own sign, so 3 gives GMT+3, -5 gives GMT-5 and 0 gives
            // GMT+0; values outside -18..18 make ZoneId.of throw.
            timeZone = ZoneId.of("GMT" + (offset < 0 ? offset:"+" + offset));
        }

        boolean isByDay = false;
        if(one.containsField("IsByDay")) {
            // The per-day breakdown stays off without a time zone, even when IsByDay is true.
            isByDay = one.getBoolean("IsByDay") && timeZone != null;
        }

        boolean isTimeToVisit = false;
        if(one.containsField("IsTimeToVisit")) {
            isTimeToVisit = one.getBoolean("IsTimeToVisit");
        }


        // offlineEndTime is OfflineEndDate plus SHIFT, so midnight UTC becomes 21:00 UTC the same
        // day.
        return new ReportRequest(id,
                actionType,
                campaigns,
                coordinates,
                orders,
                folders,
                startDate,
                endDate,
                offlineEndDate.getTime() + SHIFT,
                minSessionTime,
                timeZone,
                isByDay,
                isTimeToVisit);
    }
}
