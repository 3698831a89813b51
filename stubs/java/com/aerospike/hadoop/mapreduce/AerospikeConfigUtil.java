// Stand-in for aerospike-hadoop's AerospikeConfigUtil (not served): keeps the output settings in a Hadoop Configuration.
package com.aerospike.hadoop.mapreduce;

import org.apache.hadoop.conf.Configuration;

public class AerospikeConfigUtil {
    private static final String OUTPUT_HOST = "aerospike.output.host";
    private static final String OUTPUT_PORT = "aerospike.output.port";
    private static final String OUTPUT_NAMESPACE = "aerospike.output.namespace";
    private static final String OUTPUT_SETNAME = "aerospike.output.setname";
    private static final String ASYNC_MAX_COMMANDS = "aerospike.async.maxcommands";

    public static void setOutputHost(Configuration conf, String host) {
        conf.set(OUTPUT_HOST, host);
    }

    public static String getOutputHost(Configuration conf) {
        return conf.get(OUTPUT_HOST, "localhost");
    }

    public static void setOutputPort(Configuration conf, int port) {
        conf.setInt(OUTPUT_PORT, port);
    }

    public static int getOutputPort(Configuration conf) {
        return conf.getInt(OUTPUT_PORT, 3000);
    }

    public static void setOutputNamespace(Configuration conf, String namespace) {
        conf.set(OUTPUT_NAMESPACE, namespace);
    }

    public static String getOutputNamespace(Configuration conf) {
        return conf.get(OUTPUT_NAMESPACE);
    }

    public static void setOutputSetName(Configuration conf, String setName) {
        conf.set(OUTPUT_SETNAME, setName);
    }

    public static String getOutputSetName(Configuration conf) {
        return conf.get(OUTPUT_SETNAME);
    }

    public static void setAsyncMaxCommands(Configuration conf, int maxCommands) {
        conf.setInt(ASYNC_MAX_COMMANDS, maxCommands);
    }
}
