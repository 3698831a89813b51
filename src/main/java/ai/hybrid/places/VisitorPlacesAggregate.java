/*
 * Moves one day of visitor location records from the streaming parquet area into the batch area,
 * regrouped by a coarse geohash cell, then deletes that day's stream directories. One Spark read
 * of the day is cached on disk. The distinct cells go into a shared queue that ten threads drain,
 * each writing one cell's rows as gzip parquet under day and hash subdirectories. The stream is
 * deleted only after every thread drained the queue successfully within five hours; any exception
 * skips deletion and is reported.
 */
package ai.hybrid.places;

import ai.hybrid.reports.Utils;

import ch.hsr.geohash.GeoHash;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.serializer.KryoSerializer;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.api.java.UDF1;
import org.apache.spark.sql.api.java.UDF2;
import org.apache.spark.sql.expressions.UserDefinedFunction;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.storage.StorageLevel;

import static org.apache.spark.sql.functions.col;

public class VisitorPlacesAggregate {

  private static final Logger LOG = LogManager.getLogger(VisitorPlacesAggregate.class);
  private static final String BASE_PATH = "/visitor_places";
  private static final String STREAM_PATH = BASE_PATH + "/stream";
  private static final String BATCH_PATH = BASE_PATH + "/batch";

  /**
   * Five bits give a one-character base32 geohash, so a day splits into at most 32 cells and as
   * many batch directories.
   */
  private final static UserDefinedFunction addHash = functions
          .udf((UDF2) (lat, lon) -> GeoHash.withBitPrecision((double) lat, (double) lon, 5).toBase32(), DataTypes.StringType);
  /**
   * Turns the minute-level dt value, which uses an underscore in place of a colon, into epoch
   * millis; a value not matching this pattern makes parse throw and fails the job. A new formatter
   * per call avoids sharing a SimpleDateFormat, which is not thread-safe.
   */
  private final static UserDefinedFunction dt2Ts = functions
          .udf((UDF1) dt -> new SimpleDateFormat("yyyy-MM-dd'T'HH_mm").parse((String) dt).getTime(), DataTypes.LongType);

  static {
    LogManager.getRootLogger().setLevel(Level.WARN);
    LOG.setLevel(Level.INFO);
  }

  public static void main(String[] args) {
    if (args.length != 1) {
      System.out.println("Use: day(yyyy-MM-dd)");
      return;
    }
    aggregateAndCleanupDay(args[0]);
  }

  public static void aggregateAndCleanupDay(String day) {
    LOG.info("Work with day: " + day);
    // We create new spark config
    SparkConf sparkConf = new SparkConf().setAppName(VisitorPlacesAggregate.class.getSimpleName())
            .set("spark.rdd.compress", "true")
            .set("spark.shuffle.compress", "true")
            .set("spark.serializer", KryoSerializer.class.getName())
            .set("spark.memory.fraction", "0.9")
            .set("spark.memory.storageFraction", "0.01")
            .set("spark.kryo.referenceTracking", "false")
            .set("spark.ui.showConsoleProgress", "false");
    JavaSparkContext jsc = new JavaSparkContext(sparkConf);
    SQLContext sql = new SQLContext(jsc);
    // Keeps partition values such as dt as strings, so the startsWith filter and the date UDF
    // receive text rather than inferred types.
    sql.setConf("spark.sql.sources.partitionColumnTypeInference.enabled", "false");

    try {
      // Disk-only persistence lets the distinct-hash pass and every per-hash write reuse one read
      // of the stream instead of rescanning it.
      Dataset<Row> df = sql.read().option("ignoreCorruptFiles", "true")
              .parquet(STREAM_PATH)
              .filter(col("dt").startsWith(day))
              .withColumn("hash", addHash.apply(col("lat"), col("lon")))
              .withColumn("ts", dt2Ts.apply(col("dt")))
              .drop("dt", "dc")
              .persist(StorageLevel.DISK_ONLY());
      List<String> hashes = df.select("hash").distinct().toJavaRDD().map(row -> row.getString(0)).collect();
      LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>(hashes);
      LOG.info("Queue size: " + queue.size());

      Consumer<String> consumer = hash -> {
        LOG.info("Next: " + hash);
        Dataset<Row> dataset = df.filter(col("hash").equalTo(hash)).persist(StorageLevel.DISK_ONLY());
        // One output file per five million rows, plus one: 12,000,000 rows give 1 + 2 = 3
        // partitions, and 10 rows give 1.
        int parts = (int) (1 + dataset.count() / 5000000);
        // Columns day and hash are dropped since the output path carries those values.
        dataset.drop("day", "hash").repartition(parts).write().option("compression", "gzip").parquet(BATCH_PATH + "/day=" + day + "/hash=" + hash);
      };

      // Prepare threads
      int numThreads = 10;
      CountDownLatch latch = new CountDownLatch(numThreads);
      AtomicInteger finished = new AtomicInteger();
      for (int i = 0; i < numThreads; i++) {
        final Thread thread = new Thread(() -> {
          String next;
          try {
            while ((next = queue.poll()) != null) consumer.accept(next);
            // Reached only when the queue ran empty without an exception, so a thread whose write
            // failed still counts down the latch but is not counted as finished.
            finished.incrementAndGet();
          } finally {
            latch.countDown();
          }
        }, "Run thread #" + i);
        thread.start();
      }
      // Requires both that the latch opened in time and that all ten threads finished; a timeout
      // or one failed cell leaves the stream untouched.
      boolean complete = latch.await(5, TimeUnit.HOURS) && finished.get() == numThreads;
      LOG.info("All threads complete: " + complete);
      // Keep the stream of the day unless every hash is written
      if (!complete) throw new IllegalStateException("Not all hashes of " + day + " are written, the stream is kept");

      FileSystem fs = FileSystem.get(jsc.hadoopConfiguration());
      for (FileStatus status : fs.listStatus(new Path(STREAM_PATH))) {
        Path path = status.getPath();
        // Deletes every stream partition directory whose name begins with dt= followed by the day,
        // which covers all minute partitions of that day.
        if (path.getName().startsWith("dt=" + day)) fs.delete(path, true);
      }
    } catch (Exception e) {
      // Failures are reported and logged but not rethrown, so main returns normally.
      Utils.sendMessage("VisitorPlacesAggregate: " + e.getMessage());
      LOG.error(e);
      e.printStackTrace();
    }
  }
}
