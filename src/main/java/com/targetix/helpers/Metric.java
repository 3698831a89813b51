package com.targetix.helpers;

/**
 * One Graphite data point: metric path, value and time in seconds.
 */
public class Metric {
    public final String path;
    public final String value;
    public final long seconds;

    public Metric(String path, String value, long seconds) {
        this.path = path;
        this.value = value;
        this.seconds = seconds;
    }
}
