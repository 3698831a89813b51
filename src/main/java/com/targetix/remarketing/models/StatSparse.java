/*
 * Reads one stored sparse sketch document. _id is kept as it is, Hll.indexes becomes int[] when it
 * is a list of numbers (other forms pass through), and Hll.bytes is kept as stored. A document
 * without Hll throws NullPointerException.
 */
package com.targetix.remarketing.models;

import com.mongodb.DBObject;

import java.util.List;

/**
 * Sparse HyperLogLog stat as PlacesExtend saves it: {_id, Hll: {indexes, bytes}}.
 */
public class StatSparse {
    public final Object id;
    public final Object indexes;
    public final Object registers;

    public StatSparse(DBObject dbObject) {
        id = dbObject.get("_id");
        DBObject hll = (DBObject) dbObject.get("Hll");
        Object rawIndexes = hll.get("indexes");
        if (rawIndexes instanceof List) {
            List<?> list = (List<?>) rawIndexes;
            int[] array = new int[list.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = ((Number) list.get(i)).intValue();
            }
            rawIndexes = array;
        }
        indexes = rawIndexes;
        registers = hll.get("bytes");
    }
}
