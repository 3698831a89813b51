/*
 * Builds Spark Streaming DStreams from Kafka topics with the kafka010 direct API. decoded
 * subscribes with byte-array deserializers, then on each partition creates the given Decoder
 * classes by name and turns every record into a (key, value) pair. getStream and getStreamPair
 * pass that pair stream to the caller's transform and return the transform's result.
 */
package com.targetix.helpers;

import com.targetix.config.Config;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kafka.serializer.Decoder;
import kafka.utils.VerifiableProperties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.apache.spark.streaming.api.java.JavaDStream;
import org.apache.spark.streaming.api.java.JavaPairDStream;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.apache.spark.streaming.kafka010.ConsumerStrategies;
import org.apache.spark.streaming.kafka010.KafkaUtils;
import org.apache.spark.streaming.kafka010.LocationStrategies;

import scala.Tuple2;

/**
 * Kafka streams of decoded messages: brokers from kafka.brokers, decoders built with their (VerifiableProperties) constructor.
 */
public class StreamUtil {

    /**
     * The transform runs once, on the driver, while the streaming graph is built.
     */
    public static <K, V, R> JavaDStream<R> getStream(JavaStreamingContext jssc, String group, Map<String, Integer> topics,
            int receivers, Class<?> keyClass, Class<?> valueClass, Class<? extends Decoder<K>> keyDecoder,
            Class<? extends Decoder<V>> valueDecoder, Function<JavaPairDStream<K, V>, JavaDStream<R>> transform) {
        return transform.apply(decoded(jssc, group, topics, keyDecoder, valueDecoder));
    }

    public static <K, V, RK, RV> JavaPairDStream<RK, RV> getStreamPair(JavaStreamingContext jssc, String group,
            Map<String, Integer> topics, int receivers, Class<?> keyClass, Class<?> valueClass,
            Class<? extends Decoder<K>> keyDecoder, Class<? extends Decoder<V>> valueDecoder,
            Function<JavaPairDStream<K, V>, JavaPairDStream<RK, RV>> transform) {
        return transform.apply(decoded(jssc, group, topics, keyDecoder, valueDecoder));
    }

    private static <K, V> JavaPairDStream<K, V> decoded(JavaStreamingContext jssc, String group, Map<String, Integer> topics,
            Class<? extends Decoder<K>> keyDecoder, Class<? extends Decoder<V>> valueDecoder) {
        Map<String, Object> params = new HashMap<>();
        // Kafka hands over raw bytes only; the Decoder classes do the decoding later.
        params.put("bootstrap.servers", Config.properties.getProperty("kafka.brokers"));
        params.put("group.id", group);
        params.put("key.deserializer", ByteArrayDeserializer.class);
        params.put("value.deserializer", ByteArrayDeserializer.class);
        // Applies only when the group has no committed offset; such a group starts at the oldest
        // retained message.
        params.put("auto.offset.reset", "earliest");

        // Only these names are captured by the partition function, and the decoders are created
        // from them on the executors, so the classes must be on the executor classpath.
        String keyDecoderName = keyDecoder.getName();
        String valueDecoderName = valueDecoder.getName();
        return KafkaUtils.createDirectStream(jssc, LocationStrategies.PreferConsistent(),
                        ConsumerStrategies.<byte[], byte[]>Subscribe(new ArrayList<>(topics.keySet()), params))
                .mapPartitionsToPair((PairFlatMapFunction<Iterator<ConsumerRecord<byte[], byte[]>>, K, V>) records -> {
                    Decoder<K> keys = newDecoder(keyDecoderName);
                    Decoder<V> values = newDecoder(valueDecoderName);
                    List<Tuple2<K, V>> list = new ArrayList<>();
                    // Each partition is fully buffered into a list. A null key stays null, while
                    // every value goes through the value decoder.
                    records.forEachRemaining(r -> list.add(new Tuple2<>(
                            r.key() == null ? null : keys.fromBytes(r.key()), values.fromBytes(r.value()))));
                    return list.iterator();
                });
    }

    @SuppressWarnings("unchecked")
    private static <T> Decoder<T> newDecoder(String className) throws ReflectiveOperationException {
        // A class without a public (VerifiableProperties) constructor fails here with a
        // ReflectiveOperationException, which fails the Spark task.
        Constructor<?> constructor = Class.forName(className).getConstructor(VerifiableProperties.class);
        // Empty properties, so each decoder sees only its defaults.
        return (Decoder<T>) constructor.newInstance(new VerifiableProperties());
    }
}
