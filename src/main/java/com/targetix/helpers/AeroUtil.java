/*
 * Builds Aerospike output settings for UpdateListOutputFormat and runs a Spark save through them.
 * saveToAerospike takes its hosts from aerospike.hosts and adds the async command limit and the
 * last-timestamp flag. It then wraps each pair's list in a Bin named binName and lets
 * saveAsNewAPIHadoopFile drive the output format.
 */
package com.targetix.helpers;

import com.aerospike.client.Bin;
import com.aerospike.hadoop.mapreduce.AerospikeConfigUtil;
import com.targetix.config.Config;

import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.function.PairFunction;

import scala.Tuple2;

public class AeroUtil {
    /**
     * Flag key read back by UpdateListOutputFormat.getRecordWriter, where it defaults to false.
     */
    static final String PUT_LAST_TS = "aerospike.output.put_last_ts";

    /**
     * Output settings for UpdateListOutputFormat; hosts are "host:port,...", the first is used.
     */
    public static Configuration getAerospikeOutputConfig(String namespace, String set, String hosts) {
        // Example: " a:3001 , b:3000" keeps "a:3001", giving host a and port 3001; "a" alone gets
        // port 3000.
        String[] host = hosts.split(",")[0].trim().split(":");
        Configuration conf = new Configuration();
        AerospikeConfigUtil.setOutputHost(conf, host[0]);
        AerospikeConfigUtil.setOutputPort(conf, host.length > 1 ? Integer.parseInt(host[1]) : 3000);
        AerospikeConfigUtil.setOutputNamespace(conf, namespace);
        AerospikeConfigUtil.setOutputSetName(conf, set);
        return conf;
    }

    /**
     * Records also keep the time of their last write (bin UpdateListOutputFormat.LAST_TS_BIN).
     */
    public static void setPutLastTsFunc(Configuration conf) {
        conf.setBoolean(PUT_LAST_TS, true);
    }

    /**
     * Appends each visitor's values to the list bin of its record.
     */
    public static void saveToAerospike(String namespace, String set, String binName, JavaPairRDD<String, List<Long>> data,
            int partitions, int maxCommands) {
        Configuration conf = getAerospikeOutputConfig(namespace, set, Config.properties.getProperty("aerospike.hosts"));
        AerospikeConfigUtil.setAsyncMaxCommands(conf, maxCommands);
        setPutLastTsFunc(conf);
        // coalesce caps the number of write tasks, and with them the Aerospike clients opened.
        // UpdateListOutputFormat never reads the "SaveToAero" path.
        data.coalesce(partitions)
                .mapToPair((PairFunction<Tuple2<String, List<Long>>, String, Bin>) t -> new Tuple2<>(t._1(), new Bin(binName, t._2())))
                .saveAsNewAPIHadoopFile("SaveToAero", String.class, Bin.class, UpdateListOutputFormat.class, conf);
    }
}
