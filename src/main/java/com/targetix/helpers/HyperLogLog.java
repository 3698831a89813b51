/*
 * Estimates the number of distinct strings. offer hashes with MD5, takes the top precision bits as
 * the register index and the leading zeros of the rest as the rank, and keeps the maximum rank per
 * register. getCount applies the harmonic-mean estimate, with linear counting for small ranges.
 * Sketches merge by per-register maximum, either dense (merge) or as sparse index/value pairs
 * (getSparseBytes, mergeSparse), and serialize as bytes with the precision first.
 */
package com.targetix.helpers;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

import scala.Tuple2;

/**
 * HyperLogLog distinct counter: 2^precision one-byte registers, stored as [precision, registers...].
 */
public class HyperLogLog implements Serializable {
    /**
     * 14 index bits give 16384 registers for sketches built with the no-argument constructor.
     */
    private static final int PRECISION = 14;

    private final int precision;
    private final byte[] registers;

    public HyperLogLog() {
        precision = PRECISION;
        registers = new byte[1 << PRECISION];
    }

    /**
     * Byte 0 is the precision; the array needs at least 1 + 2^precision bytes, or arraycopy
     * throws.
     */
    public HyperLogLog(byte[] bytesWithPrecision) {
        precision = bytesWithPrecision[0];
        registers = new byte[1 << precision];
        System.arraycopy(bytesWithPrecision, 1, registers, 0, registers.length);
    }

    public void offer(String value) {
        long hash = hash(value);
        int index = (int) (hash >>> (64 - precision));
        // Shifting out the index bits leaves the rest of the hash, and the OR sets bit precision -
        // 1 so that an all-zero rest still stops the count. At precision 14 the rank is at most 64
        // - 14 + 1 = 51. A rest starting 001 gives rank 3.
        int rank = Long.numberOfLeadingZeros((hash << precision) | (1L << (precision - 1))) + 1;
        if (rank > registers[index]) {
            registers[index] = (byte) rank;
        }
    }

    public int getCount() {
        int m = registers.length;
        double sum = 0;
        int zeros = 0;
        for (byte register : registers) {
            sum += 1.0 / (1L << register);
            if (register == 0) {
                zeros++;
            }
        }
        double estimate = 0.7213 / (1 + 1.079 / m) * m * m / sum;
        // Small-range case: linear counting from the empty registers. An empty sketch has zeros =
        // m, so m * log(1) = 0 and getCount returns 0.
        if (estimate <= 2.5 * m && zeros > 0) {
            estimate = m * Math.log((double) m / zeros);
        }
        return (int) Math.round(estimate);
    }

    /**
     * Returns a new sketch with a's precision and the per-register maximum. Neither input changes,
     * and b needs at least as many registers as a, or indexing throws.
     */
    public static HyperLogLog merge(HyperLogLog a, HyperLogLog b) {
        HyperLogLog result = new HyperLogLog(a.getBytesWithPrecision());
        for (int i = 0; i < result.registers.length; i++) {
            result.registers[i] = (byte) Math.max(result.registers[i], b.registers[i]);
        }
        return result;
    }

    public byte[] getBytesWithPrecision() {
        byte[] bytes = new byte[registers.length + 1];
        bytes[0] = (byte) precision;
        System.arraycopy(registers, 0, bytes, 1, registers.length);
        return bytes;
    }

    /**
     * The non-zero registers: their indexes and values.
     */
    public Tuple2<int[], byte[]> getSparseBytes() {
        TreeMap<Integer, Byte> map = new TreeMap<>();
        for (int i = 0; i < registers.length; i++) {
            if (registers[i] != 0) {
                map.put(i, registers[i]);
            }
        }
        return toSparse(map);
    }

    /**
     * Index and value arrays pair up by position, and the larger value wins on a shared index. The
     * TreeMap returns the indexes in ascending order.
     */
    public static Tuple2<int[], byte[]> mergeSparse(int[] indexes1, byte[] registers1, int[] indexes2, byte[] registers2) {
        TreeMap<Integer, Byte> map = new TreeMap<>();
        for (int i = 0; i < indexes1.length; i++) {
            map.put(indexes1[i], registers1[i]);
        }
        for (int i = 0; i < indexes2.length; i++) {
            map.merge(indexes2[i], registers2[i], (x, y) -> (byte) Math.max(x, y));
        }
        return toSparse(map);
    }

    private static Tuple2<int[], byte[]> toSparse(TreeMap<Integer, Byte> map) {
        int[] indexes = new int[map.size()];
        byte[] values = new byte[map.size()];
        int i = 0;
        for (Map.Entry<Integer, Byte> entry : map.entrySet()) {
            indexes[i] = entry.getKey();
            values[i++] = entry.getValue();
        }
        return new Tuple2<>(indexes, values);
    }

    private static long hash(String value) {
        try {
            // The first 8 MD5 bytes, read big-endian (ByteBuffer's default order), give the 64-bit
            // hash.
            return ByteBuffer.wrap(MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8))).getLong();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
