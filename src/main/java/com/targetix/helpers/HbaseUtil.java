/*
 * Builds HBase client configurations from HBaseConfiguration.create plus the ZooKeeper quorum
 * (zk.quorum unless one is passed). The same table is set as both the input and the output table.
 * setScan stores a Scan for TableInputFormat.
 */
package com.targetix.helpers;

import com.targetix.config.Config;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.mapreduce.TableInputFormat;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableOutputFormat;

public class HbaseUtil {

    public static Configuration getHbaseConfig(String tableName) {
        return getHbaseConfig(tableName, Config.properties.getProperty("zk.quorum"));
    }

    /**
     * HBase configuration for the table, usable by ConnectionFactory, TableInputFormat and TableOutputFormat.
     */
    public static Configuration getHbaseConfig(String tableName, String quorum) {
        Configuration conf = HBaseConfiguration.create();
        conf.set(HConstants.ZOOKEEPER_QUORUM, quorum);
        conf.set(TableInputFormat.INPUT_TABLE, tableName);
        conf.set(TableOutputFormat.OUTPUT_TABLE, tableName);
        return conf;
    }

    public static void setScan(Configuration conf, Scan scan) throws IOException {
        // Configuration holds only strings, so the Scan is serialized; it must be set before
        // TableInputFormat reads the configuration.
        conf.set(TableInputFormat.SCAN, TableMapReduceUtil.convertScanToString(scan));
    }
}
