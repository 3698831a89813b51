// Small stand-in for GeoMesa's JavaSpatialRDD, written for this project: the Java face of a SpatialRDD.
package org.locationtech.geomesa.spark.api.java;

import org.apache.spark.api.java.JavaRDD;
import org.locationtech.geomesa.spark.SpatialRDD;
import org.opengis.feature.simple.SimpleFeature;
import scala.reflect.ClassTag$;

public class JavaSpatialRDD extends JavaRDD<SimpleFeature> {
    public JavaSpatialRDD(SpatialRDD rdd) {
        super(rdd, ClassTag$.MODULE$.apply(SimpleFeature.class));
    }
}
