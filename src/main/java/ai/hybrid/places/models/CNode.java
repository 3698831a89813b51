/*
 * Serializable node with an id, latitude and longitude fixed at construction, plus a tag that
 * stays null until setTag.
 */
package ai.hybrid.places.models;

import java.io.Serializable;

public class CNode implements Serializable {
    private long id;
    private double lat;
    private double lon;
    private String tag;

    public CNode(long id, double lat, double lon) {
        this.id = id;
        this.lat = lat;
        this.lon = lon;
    }

    public long getId() {
        return id;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
