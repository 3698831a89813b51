// Small stand-in for OpenGIS SimpleFeature, written for this project: an id and the attribute values of its type.
package org.opengis.feature.simple;

import com.vividsolutions.jts.geom.Geometry;

import java.io.Serializable;

public class SimpleFeature implements Serializable {
    private final String id;
    private final SimpleFeatureType type;
    private final Object[] values;

    public SimpleFeature(String id, SimpleFeatureType type, Object[] values) {
        this.id = id;
        this.type = type;
        this.values = values;
    }

    public String getID() {
        return id;
    }

    public Object getAttribute(int index) {
        return values[index];
    }

    public Object getAttribute(String name) {
        int index = type.indexOf(name);
        return index < 0 ? null : values[index];
    }

    /** The first attribute whose class is a Geometry, as GeoTools takes it. */
    public Object getDefaultGeometry() {
        for (int i = 0; i < values.length; i++) {
            if (Geometry.class.isAssignableFrom(type.getBinding(i))) {
                return values[i];
            }
        }
        return null;
    }
}
