/*
 * Combiner that merges two collections by adding the second into the first, mutating and returning
 * v1.
 */
package ai.hybrid.reports.models;

import java.util.Collection;

import org.apache.spark.api.java.function.Function2;

public class CombCollFunction<T1 extends Collection<T2>, T2> implements Function2<T1, T1, T1> {

    @Override
    public T1 call(T1 v1, T1 v2) {
        v1.addAll(v2);
        return v1;
    }

}
