// Small stand-in for GeoTools SimpleFeatureBuilder, written for this project.
package org.geotools.feature.simple;

import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public class SimpleFeatureBuilder {
    private final SimpleFeatureType type;
    private Object[] values;

    public SimpleFeatureBuilder(SimpleFeatureType type) {
        this.type = type;
        this.values = new Object[type.getAttributeCount()];
    }

    public void set(String name, Object value) {
        int index = type.indexOf(name);
        if (index < 0) {
            throw new IllegalArgumentException("No such attribute: " + name);
        }
        values[index] = value;
    }

    /** Builds the feature and starts afresh, as GeoTools does. */
    public SimpleFeature buildFeature(String id) {
        SimpleFeature feature = new SimpleFeature(id, type, values);
        values = new Object[type.getAttributeCount()];
        return feature;
    }
}
