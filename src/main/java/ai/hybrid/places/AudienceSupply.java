/*
 * Loads visitor ids, one per line, into an Aerospike set as members of an audience. From the
 * command line, `main` reads an HDFS file and writes each line keyed to the given audience id.
 * `saveInAllDatacenters` writes the RDD as gzip part files to one temp path on every configured
 * HDFS cluster, and starts a daemon thread per remote host that runs a script on that path. It
 * optionally writes locally too, waits up to an hour for the threads, then deletes the temp path
 * everywhere.
 */
package ai.hybrid.places;

import ai.hybrid.reports.Utils;

import com.jcraft.jsch.JSchException;
import com.targetix.config.Config;
import com.targetix.helpers.AeroUtil;
import com.targetix.helpers.BaseUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionOutputStream;
import org.apache.hadoop.io.compress.GzipCodec;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.serializer.KryoSerializer;

import scala.Tuple2;

@SuppressWarnings("ALL")
public class AudienceSupply {
    private static final Logger LOG = LogManager.getLogger(AudienceSupply.class);
    /**
     * Filled from every property whose key starts with "zk.quorum", except the keys "zk.quorum"
     * and "zk.quorum.main" themselves.
     */
    private static final ArrayList<String> quorums = new ArrayList<>();
    private static final String remoteScript = Config.properties.getProperty("upload_visitor_places.script");
    private static final String[] remoteHosts = Config.properties.getProperty("upload_visitor_places.hosts").split(",");
    private static final String namespace = "visitorAudience";
    private static final String setname = "VisitorAudience";
    private static final String binName = "f";
    private static final int maxCommands = 40;
    private static final Class<? extends CompressionCodec> codecClass = GzipCodec.class;
    /**
     * The codec is built through `ReflectionUtils` so it gets a Hadoop Configuration; its default
     * extension names the part files, ".gz" for gzip.
     */
    private static final CompressionCodec codec = ReflectionUtils.newInstance(codecClass, new Configuration());
    private static final String codecExtension = codec.getDefaultExtension();
    private static final Configuration[] configurations;

    static {
        configurations = BaseUtil.getHdfsAllClustersConfigs();
    }

    static {
        Config.properties.forEach((k, v) -> {
            if (k.toString().startsWith("zk.quorum") && !"zk.quorum".equals(k.toString()) && !"zk.quorum.main".equals(k.toString())) {
                quorums.add(v.toString());
            }
        });
    }

    public static void main(String[] args) {
        // A wrong argument count prints usage and exits with status 0.
        if (args.length != 2) {
            System.out.println("Use: file_in_hdfs audience_id");
            System.exit(0);
        }

        String filePath = args[0];
        Long audienceId = Long.parseLong(args[1]);

        saveFromHdfsToAerospike(filePath, audienceId);
    }

    private static void saveFromHdfsToAerospike(String filePath, Long audienceId) {
        SparkConf sparkConf = new SparkConf().setAppName(AudienceSupply.class.getSimpleName())
                .set("spark.rdd.compress", "true")
                .set("spark.shuffle.compress", "true")
                .set("spark.serializer", KryoSerializer.class.getName())
                .set("spark.memory.fraction", "0.9")
                .set("spark.memory.storageFraction", "0.01")
                .set("spark.kryo.referenceTracking", "false");

        JavaSparkContext jsc = new JavaSparkContext(sparkConf);

        saveToAerospike(jsc.textFile(filePath), audienceId);
    }

    private static void saveToAerospike(JavaRDD<String> rdd, Long audienceId) {
        // Every line becomes a key whose bin value is a one-element list holding the audience id.
        List<Long> list = Collections.singletonList(audienceId);
        JavaPairRDD<String, List<Long>> data = rdd.mapToPair(value -> new Tuple2<>(value, list));
        AeroUtil.saveToAerospike(namespace, setname, binName, data, 1, maxCommands);
    }

    private static Path copyToOtherDatacenters(JavaRDD<String> rdd) {
        FileSystem[] fileSystems = new FileSystem[configurations.length];
        // Probes each cluster with `exists("/")` to force contact with its namenode. The first
        // unreachable cluster aborts the whole copy with null, before any directory is made.
        for (int i = 0; i < configurations.length; i++) {
            try {
                fileSystems[i] = FileSystem.get(configurations[i]);
                fileSystems[i].exists(new Path("/"));
            } catch (IOException e) {
                fileSystems[i] = null;
                System.out.println("Non active namenode: " + configurations[i].get("fs.defaultFS"));
            }

            if (fileSystems[i] == null) {
                Utils.sendMessage("Upload audiences: Not found active namenode");

                return null;
            }
        }

        try {
            Path path = new Path("/tmp/upload-aud-" + UUID.randomUUID().toString());
            String pathStr = path.toString();

            for (FileSystem fs : fileSystems) {
                fs.mkdirs(path);
            }

            rdd
                    .mapPartitionsWithIndex((index, partition) -> {
                        ArrayList<byte[]> list = new ArrayList<>();

                        partition.forEachRemaining(v -> list.add(v.getBytes()));

                        return Collections.singletonList(new Tuple2<>(index, list)).iterator();
                    }, true)
                    .mapToPair(tuple -> tuple)
                    .reduceByKey((list1, list2) -> {
                        list1.addAll(list2);

                        return list1;
                    })
                    .foreach(tuple -> {
                        Integer idx = tuple._1;
                        ArrayList<byte[]> list = tuple._2;

                        // Each partition's lines go to every cluster under the same name, for
                        // example part-00003.gz for index 3.
                        for (Configuration configuration : configurations) {
                            FileSystem fs = FileSystem.get(configuration);
                            Path partPath = new Path(pathStr, String.format("part-%05d%s", idx, codecExtension));
                            // Opens the file with overwrite disabled, a 1 MiB buffer and
                            // replication 1, then gzips newline-terminated lines into it.
                            try (CompressionOutputStream cos = codec.createOutputStream(fs.create(partPath, false, 1024 * 1024, (short) 1, fs.getDefaultBlockSize(partPath)))) {
                                for (byte[] bytes : list) {
                                    cos.write(bytes);
                                    cos.write('\n');
                                }

                                cos.flush();
                            }
                        }
                    });

            // The same path is valid on every cluster, which is what the remote script receives.
            return path;
        } catch (IOException e) {
            e.printStackTrace();

            Utils.sendMessage("Upload audiences: Unknown exception - " + e.getMessage());

            return null;
        }
    }

    private static void deleteFromOtherDatacenters(Path path) {
        // Deletes the temp tree recursively on each cluster; an unreachable cluster only triggers
        // a message, and the loop goes on to the rest.
        for (Configuration configuration : configurations) {
            FileSystem fs = null;
            try {
                fs = FileSystem.get(configuration);
                fs.exists(new Path("/"));

                fs.delete(path, true);
            } catch (IOException e) {
                fs = null;
                System.out.println("Non active namenode: " + configuration.get("fs.defaultFS"));
            }

            if (fs == null) {
                Utils.sendMessage("Upload audiences: Not found active namenode");
            }
        }
    }

    public static void saveInAllDatacenters(JavaRDD<String> rdd, Long overallId) {
        saveInAllDatacenters(rdd, overallId, false);
    }

    /**
     * `skipLocal` omits the local Aerospike write but still runs the remote copies and the
     * cleanup.
     */
    public static void saveInAllDatacenters(JavaRDD<String> rdd, Long overallId, boolean skipLocal) {
        Path path = copyToOtherDatacenters(rdd);

        // Each host's thread counts down whether its script succeeds, fails, or is skipped because
        // no path was made.
        CountDownLatch latch = new CountDownLatch(remoteHosts.length);
        Consumer<String> consumer = remoteHost -> {
            if (path != null) {
                try {
                    // The remote command is the configured script followed by the HDFS path and
                    // the id.
                    Utils.runRemoteScript(remoteHost, remoteScript + " " + path + " " + overallId, true);
                } catch (JSchException e) {
                    LOG.error("Execute remote script error: ", e);
                }
            } else {
                LOG.error("Not possible to save in other DC");
            }

            latch.countDown();
        };

        for (String remoteHost : remoteHosts) {
            Thread thread = new Thread(() -> consumer.accept(remoteHost), "Save to " + remoteHost);
            // Daemon threads don't keep the JVM alive if a remote script hangs.
            thread.setDaemon(true);
            thread.start();
        }

        if (!skipLocal) {
            saveToAerospike(rdd, overallId);
        }

        try {
            // After one hour the method goes on to the cleanup whether or not every host has
            // finished.
            latch.await(1, TimeUnit.HOURS);
        } catch (InterruptedException e) {
            LOG.error(e);
        }

        if (path != null) deleteFromOtherDatacenters(path);
    }
}
