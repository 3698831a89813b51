// Small stand-in for GeoMesa's GeoMesaSparkKryoRegistrator, written for this project: Kryo's defaults do for the features.
package org.locationtech.geomesa.spark;

import com.esotericsoftware.kryo.Kryo;
import org.apache.spark.serializer.KryoRegistrator;

public class GeoMesaSparkKryoRegistrator implements KryoRegistrator {
    @Override
    public void registerClasses(Kryo kryo) {
    }
}
