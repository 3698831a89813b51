/*
 * Serializable holder of task parameters: a table name, start and finish borders, a start and
 * finish hour, PointChecker lists keyed by long, a precision, a set of coordinate strings held in
 * badCoords, and a date formatter.
 */
package ai.hybrid.places.models;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class TaskInfo implements Serializable {
    public String tableName;
    public long startBorder;
    public long finishBorder;
    public long startHour;
    public long finishHour;
    /**
     * The constructor stores this map by reference, so later changes through either reference are
     * visible to both.
     */
    public HashMap<Long, ArrayList<PointChecker>> hashMap;
    public int precision;
    public HashSet<String> badCoords;
    public SimpleDateFormat sdf;

    public TaskInfo(String tableName, long startBorder, long finishBorder, long startHour, long finishHour, HashMap<Long, ArrayList<PointChecker>> hashMap, int precision, HashSet<String> badCoords, SimpleDateFormat sdf) {
        this.tableName = tableName;
        this.startBorder = startBorder;
        this.finishBorder = finishBorder;
        this.startHour = startHour;
        this.finishHour = finishHour;
        this.hashMap = hashMap;
        this.precision = precision;
        this.badCoords = badCoords;
        this.sdf = sdf;
    }
}
