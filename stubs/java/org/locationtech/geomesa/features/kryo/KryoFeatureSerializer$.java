// Small stand-in for the companion object of GeoMesa's KryoFeatureSerializer, written for this project (MODULE$.apply).
package org.locationtech.geomesa.features.kryo;

import org.opengis.feature.simple.SimpleFeatureType;
import scala.collection.immutable.Set;

public final class KryoFeatureSerializer$ {
    public static final KryoFeatureSerializer$ MODULE$ = new KryoFeatureSerializer$();

    private KryoFeatureSerializer$() {
    }

    /** The options are not used. */
    public KryoFeatureSerializer apply(SimpleFeatureType type, Set<?> options) {
        return new KryoFeatureSerializer(type);
    }
}
