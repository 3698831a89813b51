// Small stand-in for GeoMesa's SpatialRDD, written for this project: an RDD of features.
package org.locationtech.geomesa.spark;

import org.apache.spark.Partition;
import org.apache.spark.TaskContext;
import org.apache.spark.rdd.RDD;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import scala.collection.Iterator;
import scala.reflect.ClassTag;
import scala.reflect.ClassTag$;

public class SpatialRDD extends RDD<SimpleFeature> {
    private static final ClassTag<SimpleFeature> TAG = ClassTag$.MODULE$.apply(SimpleFeature.class);

    /** The features already carry their type, so the schema is not kept. */
    public SpatialRDD(RDD<SimpleFeature> rdd, SimpleFeatureType schema) {
        super(rdd, TAG);
    }

    @Override
    public Iterator<SimpleFeature> compute(Partition split, TaskContext context) {
        return firstParent(TAG).iterator(split, context);
    }

    @Override
    public Partition[] getPartitions() {
        return firstParent(TAG).partitions();
    }
}
