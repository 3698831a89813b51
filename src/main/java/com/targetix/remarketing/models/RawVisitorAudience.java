package com.targetix.remarketing.models;

/**
 * Columns of the HBase rows that join a visitor to an audience (imported_audiences, raw_visitor_audience).
 */
public class RawVisitorAudience {
    public static final byte[] FAM = "d".getBytes();
    public static final byte[] COLUMN_VID = "vid".getBytes();
    public static final byte[] COLUMN_AID = "aid".getBytes();
}
