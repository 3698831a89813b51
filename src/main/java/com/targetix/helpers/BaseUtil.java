/*
 * Static helpers shared by jobs: UTC date parsing, MD5 hex digests, counting JVMs that run a main
 * class, pushing metrics to Graphite, and Hadoop configurations for HA HDFS nameservices built
 * from hdfs.* properties. The HDFS methods share addNameService, which writes the namenode
 * addresses, the nn ids and the failover provider of a nameservice into a Configuration.
 * getHdfsAllClustersConfigs gives one such configuration per nameservice, with that nameservice as
 * the default file system. getHdfsAllClustersConfig gives one configuration holding all of them
 * and sets no default.
 */
package com.targetix.helpers;

import com.targetix.config.Config;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.hadoop.conf.Configuration;

public class BaseUtil {
    private static final Properties CONFIG = Config.properties;

    /**
     * Parses the date as midnight UTC. The format is lenient, so an out-of-range day rolls into
     * the next month, and text after the date is ignored.
     */
    public static Date parseDateUtc(String date) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(date);
    }

    /**
     * Gives 32 lowercase hex characters. Formatter treats a negative byte as unsigned for %x, so
     * each byte gives exactly two digits (-1 gives "ff").
     */
    public static String generateMd5Hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Number of running JVMs (this one included) whose main class is the given one.
     */
    public static long checkRunningInstance(Class<?> mainClass) {
        // A process counts only when the OS reports its arguments and one of them equals the
        // class's full name exactly. Processes whose arguments are hidden, or that were launched
        // without that name as an argument, are not counted.
        return ProcessHandle.allProcesses()
                .filter(p -> p.info().arguments()
                        .map(args -> Arrays.asList(args).contains(mainClass.getName()))
                        .orElse(false))
                .count();
    }

    /**
     * Sends the metrics to Graphite (plaintext protocol); a Graphite that does not answer is skipped.
     */
    public static void sendGraphite(Metric... metrics) {
        // Opens a new connection on each call. Only IOException is caught, so a missing or
        // non-numeric graphite.port throws NumberFormatException to the caller.
        try (Socket socket = new Socket(CONFIG.getProperty("graphite.host"),
                Integer.parseInt(CONFIG.getProperty("graphite.port")));
             PrintWriter writer = new PrintWriter(socket.getOutputStream())) {
            for (Metric metric : metrics) {
                // Graphite plaintext line "path value seconds", ended by \n itself rather than the
                // platform line separator.
                writer.print(metric.path + " " + metric.value + " " + metric.seconds + "\n");
            }
            writer.flush();
        } catch (IOException e) {
            System.out.println("Graphite is not available: " + e.getMessage());
        }
    }

    /**
     * One configuration a nameservice of hdfs.nameservices, each the default file system of its own.
     */
    public static Configuration[] getHdfsAllClustersConfigs() {
        // Names are split on commas without trimming, so spaces around a name become part of it
        // and of the property keys looked up with it.
        String[] nameServices = CONFIG.getProperty("hdfs.nameservices").split(",");
        Configuration[] configurations = new Configuration[nameServices.length];
        for (int i = 0; i < nameServices.length; i++) {
            configurations[i] = new Configuration();
            addNameService(configurations[i], nameServices[i]);
            setDefaultNameService(configurations[i], nameServices[i]);
        }
        return configurations;
    }

    /**
     * One configuration that knows every nameservice of hdfs.nameservices.
     */
    public static Configuration getHdfsAllClustersConfig() {
        Configuration configuration = new Configuration();
        for (String nameService : CONFIG.getProperty("hdfs.nameservices").split(",")) {
            addNameService(configuration, nameService);
        }
        return configuration;
    }

    public static void setDefaultNameService(Configuration conf, String nameService) {
        conf.set("fs.defaultFS", "hdfs://" + nameService);
    }

    private static void addNameService(Configuration conf, String nameService) {
        // Example: hdfs.namenodes.ns1 = "h1:8020,h2:8020" sets rpc-address.ns1.nn0 = h1:8020 and
        // rpc-address.ns1.nn1 = h2:8020, and then dfs.ha.namenodes.ns1 = "nn0,nn1".
        String[] namenodes = CONFIG.getProperty("hdfs.namenodes." + nameService).split(",");
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < namenodes.length; i++) {
            ids.append(i == 0 ? "" : ",").append("nn").append(i);
            conf.set("dfs.namenode.rpc-address." + nameService + ".nn" + i, namenodes[i]);
        }
        // Adds the nameservice to dfs.nameservices only when it is missing, so calling this twice
        // for one name leaves no duplicate.
        String known = conf.getTrimmed("dfs.nameservices", "");
        if (!Arrays.asList(known.split(",")).contains(nameService)) {
            conf.set("dfs.nameservices", known.isEmpty() ? nameService : known + "," + nameService);
        }
        conf.set("dfs.ha.namenodes." + nameService, ids.toString());
        // Lets the HDFS client fail over between the namenodes set above.
        conf.set("dfs.client.failover.proxy.provider." + nameService,
                "org.apache.hadoop.hdfs.server.namenode.ha.ConfiguredFailoverProxyProvider");
    }
}
