/*
 * Runs a Spark Streaming job that, every five minutes, turns a queue of (id, provider) messages
 * into HBase columns and reports a count to Graphite. create builds the streaming context and
 * wires the whole pipeline, and main then starts it and blocks. In each batch, duplicate pairs are
 * collapsed and each surviving pair becomes a Put on row id with the column
 * "<provider>_<dayNumber>" in family f. The persisted batch is written once and then counted for
 * the metric.
 */
package ai.hybrid.places;

import ai.hybrid.places.models.NullDecoder;
import ai.hybrid.places.models.ProviderDataDecoder;

import com.targetix.helpers.HbaseUtil;
import com.targetix.helpers.StreamUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.mapreduce.TableOutputFormat;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.serializer.KryoSerializer;
import org.apache.spark.storage.StorageLevel;
import org.apache.spark.streaming.Duration;
import org.apache.spark.streaming.api.java.JavaPairDStream;
import org.apache.spark.streaming.api.java.JavaStreamingContext;

import scala.Tuple2;

public class ProviderDataSave {

    private static final Logger LOG = LogManager.getLogger(ProviderDataSave.class);
    private static final Properties CONFIG = PlacesUtils.getConfig();
    private static final String METRIC_PREFIX = CONFIG.getProperty("metric.prefix");
    /**
     * Graphite metric name; its _5m suffix matches the five-minute batch interval in DURATION.
     */
    private static final String METRIC_PROVIDER_DATA = METRIC_PREFIX + ".provider_data_5m";
    private static final String QUORUM = CONFIG.getProperty("zk.quorum");
    private static final String GROUP_NAME = "black_pearl";
    private static final String INPUT_QUEUE_NAME = "geo_queue";
    private static final Configuration CONFIG_PROVIDER = HbaseUtil.getHbaseConfig("provider_data", QUORUM);
    private static final String CHECKPOINT_DIR = "/tmp/checkpoint/provider-data";
    private static final Duration DURATION = new Duration(TimeUnit.MINUTES.toMillis(5));
    private static final byte[] famBytes = "f".getBytes();
    /**
     * Milliseconds per day, used to turn a batch time into a whole day count since the epoch.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    /**
     * Raises the root logger to WARN while keeping this class at INFO, then runs the context from
     * create until it is stopped externally.
     */
    public static void main(String[] args) throws InterruptedException {
        LogManager.getRootLogger().setLevel(Level.WARN);
        LOG.setLevel(Level.INFO);

    	JavaStreamingContext jssc = new ProviderDataSave().create();

        jssc.start();
        jssc.awaitTermination();
    }

    /**
     * Returns the context unstarted, so the caller must call start and then awaitTermination.
     */
    public JavaStreamingContext create() {
        SparkConf sparkConf = new SparkConf()
                .setAppName(ProviderDataSave.class.getSimpleName())
                .set("spark.serializer", KryoSerializer.class.getName())
                .set("spark.memory.fraction", "0.9")
                .set("spark.memory.storageFraction", "0.1")
                .set("spark.rdd.compress", "true")
                .set("spark.shuffle.compress", "true");

        JavaStreamingContext jssc = new JavaStreamingContext(sparkConf, DURATION);
        // Streaming needs a checkpoint directory on a filesystem that every executor can reach.
        jssc.checkpoint(CHECKPOINT_DIR);

        HashMap<String, Integer> map = new HashMap<String, Integer>();
        map.put(INPUT_QUEUE_NAME, 1);

        // mapToPair(Tuple2::_2) keeps only the decoded value, itself a (String, String) pair, and
        // coalesce narrows each batch to at most 4 partitions before the shuffle below.
        JavaPairDStream<String, String> stream = StreamUtil
                .getStreamPair(jssc, GROUP_NAME, map, 3, Object.class, Tuple2.class, NullDecoder.class, ProviderDataDecoder.class, (st) ->
                        st
                                .mapToPair(Tuple2::_2)
                                .transformToPair(rdd -> rdd.coalesce(4))
                );

        stream.foreachRDD((rdd, time) -> {

            // Integer division floors the time, so a batch at 1.5 days (129600000 ms) gives "1",
            // and every batch in one UTC day writes the same column name.
            String daysNum = Integer.toString((int) (time.milliseconds() / DAY));
            // Distinct (id, provider) pairs become one column per provider and day
            JavaPairRDD<Object, Put> providerData = rdd
                    .filter(m -> m != null && !"00000000-0000-0000-0000-000000000000".equals(m._1) && !"%5bifa%5d".equals(m._1))
                    .mapToPair((PairFunction<Tuple2<String, String>, Tuple2<String, String>, String>) t -> new Tuple2<>(t, null))
                    .reduceByKey((a, b) -> null)
                    .mapToPair(d -> {
                        // The key is the (id, provider) pair, so each distinct pair gives exactly
                        // one Put whose column holds no value and records only presence.
                        Put put = new Put(d._1._1.getBytes());
                        put.addColumn(famBytes, (d._1._2 + "_" + daysNum).getBytes(), null);
                        return new Tuple2<>(null, put);
                    })
                    .setName("Provider data")
                    .persist(StorageLevel.DISK_ONLY());
            // TableOutputFormat writes each Put to the table set in CONFIG_PROVIDER, so the null
            // key and the path argument carry no data.
            providerData.saveAsNewAPIHadoopFile("SaveToHbase", Object.class, Put.class, TableOutputFormat.class, CONFIG_PROVIDER);
            // Disk persistence lets this count reuse the rows already computed for the save
            // instead of reading the batch again.
            long countProviderData = providerData.count();

            Map<String, Integer> stats = new HashMap<>();
            stats.put(METRIC_PROVIDER_DATA, (int) countProviderData);
            PlacesUtils.sendStatsToGraphite(stats, time);
        });

        return jssc;
    }
}
