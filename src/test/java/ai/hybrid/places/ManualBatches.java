/*
 * Drives a Spark streaming job one batch at a time for tests by creating its context with Spark's
 * manual clock, which only the test moves forward. The constructor must run first: it builds the
 * context, reads the clock and batch duration, registers a completion listener and starts the
 * context. After that, produce() puts JSON messages on the Kafka topic, and runBatch() advances
 * the clock by one batch and blocks until the listener reports that batch done. Completed batch
 * infos pass from Spark's listener thread to the test thread through a blocking queue, and close()
 * stops the context.
 */
package ai.hybrid.places;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.apache.spark.streaming.scheduler.BatchInfo;
import org.apache.spark.streaming.scheduler.OutputOperationInfo;
import org.apache.spark.streaming.scheduler.StreamingListener;
import org.apache.spark.streaming.scheduler.StreamingListenerBatchCompleted;
import org.apache.spark.util.ManualClock;

import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import scala.collection.JavaConverters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * Runs a streaming job's context batch by batch: its batch clock is a ManualClock the test advances.
 */
class ManualBatches implements AutoCloseable {
    private final JavaStreamingContext jssc;
    private final ManualClock clock;
    private final long batchMillis;
    /**
     * Filled on the listener thread and drained by runBatch; a batch that completes while nobody
     * waits stays queued and satisfies the next poll.
     */
    private final LinkedBlockingQueue<BatchInfo> completed = new LinkedBlockingQueue<>();

    ManualBatches(Callable<JavaStreamingContext> create, long startMillis) throws Exception {
        // The property has to be set while create runs so the new context uses ManualClock; the
        // finally clears it so contexts created later in the same JVM use their default clock.
        System.setProperty("spark.streaming.clock", ManualClock.class.getName());
        try {
            jssc = create.call();
        } finally {
            System.clearProperty("spark.streaming.clock");
        }
        // The cast holds only because of the property set above.
        clock = (ManualClock) jssc.ssc().scheduler().clock();
        clock.setTime(startMillis);
        // Taken from the job's own graph, so every advance covers exactly one batch interval.
        batchMillis = jssc.ssc().graph().batchDuration().milliseconds();
        // Registered before start so that no completion event can be missed.
        jssc.addStreamingListener(new StreamingListener() {
            @Override
            public void onBatchCompleted(StreamingListenerBatchCompleted batchCompleted) {
                completed.add(batchCompleted.batchInfo());
            }
        });
        jssc.start();
    }

    /** Sends the JSON messages to geo_queue. */
    void produce(String... messages) {
        Properties props = new Properties();
        props.put("bootstrap.servers", PlacesUtils.getConfig().getProperty("kafka.brokers"));
        props.put("key.serializer", StringSerializer.class.getName());
        props.put("value.serializer", StringSerializer.class.getName());
        // Closing the producer waits for the pending sends, so every message is in the topic
        // before the caller's next runBatch.
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(props)) {
            for (String message : messages) {
                producer.send(new ProducerRecord<>("geo_queue", message));
            }
        }
    }

    /** Moves the clock one batch on and waits until that batch has run; its output operations must not fail. */
    void runBatch() throws InterruptedException {
        clock.advance(batchMillis);
        // Returns null after five minutes without a completed batch, which the assertion below
        // reports.
        BatchInfo info = completed.poll(5, TimeUnit.MINUTES);
        assertNotNull(info, "the batch did not finish");
        for (OutputOperationInfo operation : JavaConverters.asJavaCollection(info.outputOperationInfos().values())) {
            // failureReason is a Scala Option; an absent reason maps to "", so any failure fails
            // the assertion and shows its reason.
            assertEquals("", operation.failureReason().getOrElse(() -> ""));
        }
    }

    @Override
    public void close() {
        // The first flag also stops the underlying SparkContext; the second makes the stop
        // immediate rather than waiting for queued data.
        jssc.stop(true, false);
    }
}
